package ZalriVia;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServletRequestInfoTest {

    /** What ServletRequestInfo made of the last request, read on the server's thread. */
    private final Map<String, String> seen = new TreeMap<>();

    @SuppressWarnings("serial")
    private class Probe extends HttpServlet {
        @Override
        protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            ServletRequestInfo info = new ServletRequestInfo(req, resp, getServletContext());
            // The servlet thread writes and the test thread reads; the shared lock also makes the
            // writes visible.
            synchronized (seen) {
                // The header is found by its lowercase name, while the listed names keep the case
                // that was sent.
                seen.put("header", info.getHeader("x-test") + " " + Arrays.asList(info.getHeaderNames()).contains("X-Test"));
                // Cookie names come in the order sent, and a cookie that is absent reads as null.
                seen.put("cookies", Arrays.toString(info.getCookieNames()) + " " + info.getCookieValue("lang") + " " + info.getCookieValue("none"));
                String[] names = info.getParameterNames();
                // Sorted because the container does not fix the order of parameter names.
                Arrays.sort(names);
                seen.put("parameters", Arrays.toString(names) + " " + Arrays.toString(info.getParameterValues("a")) + " " + info.getParameter("b"));
                // Read twice: the second call must return the same text, so the body is kept after
                // the first read.
                seen.put("body", info.readBody() + "|" + info.readBody());
                seen.put("paths", info.getContextPath() + " " + info.getServletPath() + " " + info.getPathInfo() + " " + info.getRequestUrlWithQuery());
                StringBuilder vars = new StringBuilder();
                for (String v : new String[] {"URL", "request_method", "https", "http_host", "server_port", "path_translated", "auth_user", "other"}) {
                    vars.append(info.getServerVariable(v)).append(' ');
                }
                seen.put("variables", vars.toString().trim());
            }
            // The forward keeps the POST, so doPost at "/done" answers; it sees a=1 because
            // getParameter returns the first value.
            info.transfer("/done");
        }
    }

    @Test
    void adaptsARequestInAServletContainer(@TempDir Path root) throws Exception {
        // The "run" folder under the resource base is what path_translated is expected to resolve
        // to.
        Files.createDirectory(root.resolve("run"));
        // Port 0 lets the system pick a free port; it is read back from the connector.
        Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
        ServletContextHandler context = new ServletContextHandler();
        context.setContextPath("/app");
        context.setResourceBase(root.toString());
        context.addServlet(new ServletHolder(new Probe()), "/run/*");
        context.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
                resp.getWriter().write("forwarded a=" + req.getParameter("a"));
            }
        }), "/done");
        server.setHandler(context);
        server.start();
        try {
            int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
            String url = "http://127.0.0.1:" + port + "/app/run/extra?a=1&a=2&b=x";
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("X-Test", "yes");
            c.setRequestProperty("Cookie", "sid=abc; lang=ja");
            c.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
            try (OutputStream out = c.getOutputStream()) {
                out.write("h\u00e9llo body".getBytes(StandardCharsets.UTF_8));
            }
            assertEquals(200, c.getResponseCode());
            assertEquals("forwarded a=1", new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));

            Map<String, String> expected = new TreeMap<>();
            expected.put("header", "yes true");
            expected.put("cookies", "[sid, lang] ja null");
            expected.put("parameters", "[a, b] [1, 2] x");
            expected.put("body", "h\u00e9llo body|h\u00e9llo body");
            // Context path, servlet path and path info split "/app/run/extra"; the full URL keeps
            // the query.
            expected.put("paths", "/app /run /extra " + url);
            // "URL" is the path without the query, https is OFF over plain HTTP, http_host is
            // host:port, and both auth_user and the unknown "other" are null.
            expected.put("variables", "/app/run/extra POST OFF 127.0.0.1:" + port + " " + port + " "
                    + root.toRealPath().resolve("run") + " null null");
            synchronized (seen) {
                assertEquals(expected, seen);
            }
        } finally {
            server.stop();
        }
    }

    @Test
    void readsABodySentInSmallChunksWhole() throws Exception {
        Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
                // The body is echoed back as UTF-8, so the client compares exactly the text
                // readBody decoded.
                resp.getOutputStream().write(new ServletRequestInfo(req, resp, getServletContext()).readBody().getBytes(StandardCharsets.UTF_8));
            }
        }), "/*");
        server.setHandler(context);
        server.start();
        try {
            // Characters take 2, 3 and 4 UTF-8 bytes, the last one a surrogate pair; 20 repeats
            // put many chunk edges inside a character.
            String body = "h\u00e9llo \u65e5\u672c\u8a9e \ud83d\ude00 ".repeat(20);
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/").openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setChunkedStreamingMode(10); // 5 data bytes a chunk, so characters are split between the server's reads
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            assertEquals(body, new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        } finally {
            server.stop();
        }
    }
}
