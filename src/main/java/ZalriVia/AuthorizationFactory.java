package ZalriVia;

/**
 * The Authorization header value for a request carrying an OAuth access token.
 */
public class AuthorizationFactory {

    /** A bearer token's header does not depend on the request's verb or URL. */
    public static String createHeader(String token, String verb, String url) {
        // The token is neither checked nor encoded; a null token gives "Bearer null".
        return "Bearer " + token;
    }
}
