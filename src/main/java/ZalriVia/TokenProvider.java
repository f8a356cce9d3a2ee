package ZalriVia;

/**
 * The OAuth access token the requests of a context carry: its "token" value.
 */
public class TokenProvider {

    public static String getToken(ServiceContext context) throws ODataException {
        // The stored value is returned as it is; this method neither fetches nor refreshes it.
        return context.getProperty("token");
    }
}
