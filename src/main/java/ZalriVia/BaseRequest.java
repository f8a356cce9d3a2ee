package ZalriVia;

/**
 * The HTTP engine as the request components (MultipartFormPost, XmlTextParser) build on it.
 */
public class BaseRequest extends HttpClientBase {

    public BaseRequest(Object owner, Object context) {
        // The owner and context go unchanged to HttpClientBase.
        super(owner, context);
    }
}
