package ZalriVia;

/**
 * The HTTP request a script runs for, seen apart from the server that received it; the server
 * variables are the CGI ones (url, request_method, https, http_host, server_port, remote_user,
 * auth_user, path_translated).
 */
interface RequestInfo {

    String getContextPath();

    String[] getCookieNames();

    String getCookieValue(String name);

    String getRequestUri();

    String[] getHeaderNames();

    String getHeader(String name);

    String getMethod();

    String getParameter(String name);

    String[] getParameterNames();

    String[] getParameterValues(String value);

    String getRequestPath();

    String getServletPath();

    /**
     * Takes one of the CGI variable names listed in the type comment, such as request_method or
     * http_host.
     */
    String getServerVariable(String value);

    String[] getEmptyStringArray();

    int getContentLength();

    String getRequestUrlWithQuery();

    String getRemoteAddr();

    String getRemoteHost();

    /**
     * The raw body; readBody gives the same body as text, and it can be read once.
     */
    java.io.InputStream getInputStream() throws java.io.IOException;

    /** The body as text, read once. */
    String readBody() throws java.io.IOException;

    String getParameterAlias(String param);

    String getParameterAlt(String param);

    String[] getParameterNamesAlt();

    String getParameterAlias2(String param);

    String[] getParameterNamesAlt2();

    String getPathInfo();

    String getQueryString();

    boolean isAuthenticated();

    boolean isUserInRole(String role);

    /** Forwards the request to url on the same server. */
    void transfer(String url) throws ODataException;
}
