/*
 * Adapts a servlet request, response and context to the RequestInfo interface, forwarding most
 * calls directly to the request. On top of that it builds string arrays of cookie, header and
 * parameter names, maps a small set of server-variable names to request values, caches the decoded
 * request body, and forwards the request server-side through the response. readBody reads the
 * request input stream to its end and keeps the text, so later readBody calls return the same
 * string without rereading.
 */
package ZalriVia;

class ServletRequestInfo implements RequestInfo {
    private javax.servlet.http.HttpServletRequest request = null;

    private javax.servlet.http.HttpServletResponse response = null;
    private javax.servlet.ServletContext context = null;
    private String body = null;

    public ServletRequestInfo(javax.servlet.http.HttpServletRequest request, javax.servlet.http.HttpServletResponse response, javax.servlet.ServletContext context) {
        this.request = request;
        this.response = response;
        this.context = context;
    }

    /**
     * Package-level access to the wrapped request for code in this package.
     */
    javax.servlet.http.HttpServletRequest getRequest() { return request; }

    public String getContextPath() {
        return request.getContextPath();
    }

    public String[] getCookieNames() {
		int i = 0;
        javax.servlet.http.Cookie cookies[] = request.getCookies();
        // getCookies returns null when the request has no cookies, which yields an empty array
        // here.
        int count = (cookies != null) ? cookies.length : 0;
		String[] vals = new String[count];
		for (i = 0; i < count; i++) {
            vals[i] = cookies[i].getName();
		}
		return vals;
    }

    public String getCookieValue(String name) {
		int i = 0;
        javax.servlet.http.Cookie cookies[] = request.getCookies();
        
        if (cookies != null) {
            for (i = 0; i < cookies.length; i++) {
                // Names compare case-sensitively and the first matching cookie wins; null is
                // returned when none matches or there are no cookies.
                if (cookies[i].getName().equals(name)) {
                    return cookies[i].getValue();
                }
            }
        }

		return null;
    }

    public String getRequestUri() {
        return request.getRequestURI();
    }
    
    public String[] getHeaderNames() {
		int i = 0;
        // An Enumeration cannot report its size, so the headers are walked once to count them and
        // again to fill the array.
        java.util.Enumeration e = request.getHeaderNames();
		while (e.hasMoreElements()) {
			e.nextElement();
			i++;
		}

        // A fresh enumeration is needed because the first one is already exhausted.
        e = request.getHeaderNames();
        String[] names = new String[i];
        for (i = 0; e.hasMoreElements(); i++) {
            names[i] = (String)e.nextElement();
        }
		
        return names;
    }

    public String getHeader(String name) {
        return request.getHeader(name);
    }

    public String getMethod() {
        return request.getMethod();
    }

    public String getParameter(String name) {
        return request.getParameter(name);
    }

    public String[] getParameterNames() {
        int i = 0;
        // The parameter map has one key per distinct name, so its size matches the number of names
        // the enumeration yields.
        int size = request.getParameterMap().size();
        java.util.Enumeration myparams = request.getParameterNames();
        String[] params = new String[size];

        while(myparams.hasMoreElements()) {
            params[i++] = (String) myparams.nextElement();
        }

        return params;
    }

    public String[] getParameterValues(String value) {
        return request.getParameterValues(value);
    }

    public String getRequestPath() {
        // Returns the same value as getRequestUri.
        return request.getRequestURI();
    }

    public String getServletPath() {
        return request.getServletPath();
    }

    public String getServerVariable(String value) {
        // The name is compared case-insensitively by lowering it; any name not listed below
        // returns null.
        if (value.toLowerCase().equals("path_translated")) {
            // Maps the servlet path to a file-system path through the servlet context, which can
            // return null when no such path is available.
            return context.getRealPath(request.getServletPath());
        } else if (value.toLowerCase().equals("url")) {
            return request.getRequestURI();
        } else if (value.toLowerCase().equals("remote_user")) {
            return request.getRemoteUser();
        } else if (value.toLowerCase().equals("auth_user")) {
            java.security.Principal up = request.getUserPrincipal();
            return (up == null) ? null : up.getName();
        } else if (value.toLowerCase().equals("request_method")) {
            return request.getMethod();
        } else if (value.toLowerCase().equals("https")) {
            // Reports "ON" only when the request scheme is https, in any letter case, and "OFF"
            // otherwise.
            return (request.getScheme().toLowerCase().equals("https") ? "ON" : "OFF");
        } else if (value.toLowerCase().equals("http_host")) {
            return request.getHeader("Host");
        } else if (value.toLowerCase().equals("server_port")) {
            // The port number is converted to text, for example 8080 becomes "8080".
            return "" + request.getServerPort();
        } else {
            return null;
        }
    }

    public String[] getEmptyStringArray() {
        return new String[0];
    }
    
    public int getContentLength() {
        return request.getContentLength();
    }

    public String getRequestUrlWithQuery() {
        // getRequestURL omits the query string, so it is appended after a "?": a URL ending in
        // /items with query "a=1" becomes /items?a=1.
        StringBuffer buff = request.getRequestURL();
        if (request.getQueryString() != null) {
            buff.append("?" + request.getQueryString());
        }

        return buff.toString();
    }
    
	public String getRemoteAddr() {
        return request.getRemoteAddr();
    }

    public String getRemoteHost() {
        return request.getRemoteHost();
    }
    
    public java.io.InputStream getInputStream() throws java.io.IOException {
        return request.getInputStream();
    }

    public String readBody() throws java.io.IOException {
        // the body is read once and cached for later calls
        if (body != null) {
            return body;
        }

        java.io.InputStream reader = request.getInputStream();

        java.io.ByteArrayOutputStream buff = new java.io.ByteArrayOutputStream();
        // Reads in 64 KiB chunks until read returns -1 at the end of the stream.
        byte[] chars = new byte[65536];
        int i = -1;
        while ((i = reader.read(chars)) >= 0) {
            // The bytes are gathered and the whole body decoded once, so no character is split.
            buff.write(chars, 0, i);
        }

        body = TextUtil.toText(buff.toByteArray());
        return body;
    }
    
    /**
     * This and the following alternate accessors all delegate to getParameter or getParameterNames
     * with no change.
     */
    public String getParameterAlias(String param) {
        return getParameter(param);
    }
    
    public String getParameterAlt(String param) {
        return getParameter(param);
    }
    
    public String[] getParameterNamesAlt() {
        return getParameterNames();
    }
    
    public String getParameterAlias2(String param) {
        return getParameter(param);
    }
    
    public String[] getParameterNamesAlt2() {
        return getParameterNames();
    }
    
    public String getPathInfo() {
    		return request.getPathInfo();
    	}
    
    public String getQueryString() {
    		return request.getQueryString();
    	}

    public boolean isAuthenticated() {
        // A request counts as authenticated only when the container supplies a user principal.
        return (request.getUserPrincipal() != null);
    }

    public boolean isUserInRole(String role) {
        return request.isUserInRole(role);
    }

    public void transfer(String url) throws ODataException {
        try {
            // getRequestDispatcher may return null for a path it cannot resolve, and forward
            // throws when the response is already committed; any such failure becomes an
            // ODataException whose message starts with "Server transfer failed".
            request.getRequestDispatcher(url).forward(request, response);
        } catch (Exception e) {
            throw new ODataException("transfer", "Server transfer failed: " + e.getMessage());
        }

    }
}
