package ZalriVia;

/**
 * The HTTP engine as the REST client (DualFormatParser) builds on it.
 */
public class RestClientBase extends HttpClientBase {

    /**
     * Owner and context go to HttpClientBase unchanged.
     */
    public RestClientBase(Object owner, Object context) {
        super(owner, context);
    }
}
