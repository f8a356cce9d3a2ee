package ZalriVia;

import java.util.Vector;

/**
 * Reads the multipart/mixed answer to an OData $batch request: parse takes the body, process
 * splits it into its parts, opening changesets (parts that are multipart/mixed themselves), and
 * each part is then the HTTP response it carries: status line, headers, a blank line, the body.
 */
public class BatchResponse {

    private String body = "";

    private final Vector parts = new Vector();

    public void parse(String body) {
        // A null body is kept as empty text, so split finds no delimiter and adds no parts.
        this.body = body == null ? "" : body;
        parts.clear();
    }

    public void process() {
        split(body);
    }

    /** Adds the parts of a multipart body, whose boundary is the first line's "--" delimiter. */
    private void split(String multipart) {
        int start = multipart.indexOf("--");
        if (start < 0) {
            return;
        }
        int eol = multipart.indexOf("\r\n", start);
        if (eol < 0) {
            return;
        }
        // The delimiter includes the CRLF before it, so each part ends before its own line break;
        // a first line "--b1" gives "\r\n--b1".
        String delimiter = "\r\n" + multipart.substring(start, eol).trim();
        int at = eol;
        while (true) {
            int next = multipart.indexOf(delimiter, at);
            if (next < 0) {
                return;
            }
            // at + 2 skips the CRLF that ends the delimiter line.
            String part = multipart.substring(at + 2, next);
            int blank = part.indexOf("\r\n\r\n");
            String headers = blank < 0 ? part : part.substring(0, blank);
            String content = blank < 0 ? "" : part.substring(blank + 4);
            // A nested changeset adds its own parts in place, keeping document order.
            if (headers.toLowerCase().indexOf("multipart/mixed") >= 0) {
                split(content);
            } else {
                parts.add(content);
            }
            at = next + delimiter.length();
            // "--" right after a delimiter marks the closing delimiter, which ends the parts.
            if (multipart.startsWith("--", at)) {
                return;
            }
        }
    }

    public int count() {
        return parts.size();
    }

    /** The HTTP response the index-th part carries, as UTF-8 bytes. */
    public byte[] partAt(int index) {
        return TextUtil.toBytes((String) parts.get(index));
    }
}
