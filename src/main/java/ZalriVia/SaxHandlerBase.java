package ZalriVia;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Incremental XML parser fed one character at a time, for streams whose root element stays open
 * (XMPP). It resolves namespace prefixes and calls {@link #startElement} and {@link #endElement}
 * (the second right after the first for an empty element) when a tag's last character arrives.
 * Comments, processing instructions and DOCTYPE are skipped; CDATA counts as text.
 */
abstract class SaxHandlerBase {

    /**
     * The xml prefix is fixed to this URI and needs no declaration.
     */
    private static final String XML_NS = "http://www.w3.org/XML/1998/namespace";

    protected Object eventSink;

    protected Object owner;

    /**
     * When false, text outside markup and CDATA content are dropped instead of buffered.
     */
    private boolean trackText = true;

    /** Character data not yet handed to {@link #characters}. */
    private final StringBuilder text = new StringBuilder();

    /** Markup after its '&lt;', while inMarkup. */
    private final StringBuilder markup = new StringBuilder();

    private boolean inMarkup = false;

    /** Quote character open inside a tag, or 0. */
    private char quote = 0;

    /** Open elements' qualified names, innermost last. */
    private final Vector<String> open = new Vector<String>();

    /** Namespace declarations (prefix to URI, "" for the default) of each open element. */
    private final Vector<Hashtable<String, String>> scopes = new Vector<Hashtable<String, String>>();

    public SaxHandlerBase(Object eventSink, Object owner) {
        this.eventSink = eventSink;
        this.owner = owner;
    }

    /** Feeds each character of s to the parser. */
    public void write(String s) throws DerException {
        // Parser state carries over between calls, so a tag may be split across writes.
        for (int i = 0; i < s.length(); i++) {
            onChar(s.charAt(i));
        }
    }

    /** Whether character data is collected for {@link #characters}. */
    public void setTrackText(boolean value) {
        trackText = value;
    }

    /** Hands the character data collected so far to {@link #characters}. */
    public void flushText() {
        // The buffer is cleared before characters runs, so a subclass that feeds more text from
        // there starts from empty.
        if (text.length() > 0) {
            String s = text.toString();
            text.setLength(0);
            characters(s);
        }
    }

    /** Forgets all parser state, ready for a new document. */
    public void reset() {
        text.setLength(0);
        markup.setLength(0);
        inMarkup = false;
        quote = 0;
        open.clear();
        scopes.clear();
    }

    /** Resets the parser and throws e. */
    protected void fail(DerException e) throws DerException {
        // The reset comes first so the parser can take a fresh document after the exception.
        reset();
        throw e;
    }

    public void startElement(String uri, String localName, String qName, boolean empty) {
    }

    public void endElement(String uri, String localName, String qName, boolean empty) {
    }

    /** Character data, when text is tracked. */
    protected void characters(String s) {
    }

    protected void onChar(char c) throws DerException {
        if (!inMarkup) {
            if (c == '<') {
                inMarkup = true;
                // markup holds what follows '<', so its first characters decide what kind of
                // markup it is.
                markup.setLength(0);
            } else if (trackText) {
                text.append(c);
            }
            return;
        }
        markup.append(c);
        String m = markup.toString();
        // At least 6 characters, so "!--" followed by "-->" can close, but "!-->" cannot close on
        // its own dashes.
        if (m.startsWith("!--")) {
            if (m.length() >= 6 && m.endsWith("-->")) {
                inMarkup = false;
            }
        } else if (m.startsWith("![CDATA[")) {
            // 11 is "![CDATA[" plus "]]>", so an empty section closes; characters 8 to length - 3
            // are the content, kept verbatim.
            if (m.length() >= 11 && m.endsWith("]]>")) {
                inMarkup = false;
                if (trackText) {
                    text.append(m, 8, m.length() - 3);
                }
            }
        } else if ("!--".startsWith(m) || "![CDATA[".startsWith(m)) {
            return;
        } else if (m.charAt(0) == '?') {
            // At least 3 characters, so that the "?>" of "<?>" alone does not end it.
            if (m.length() >= 3 && m.endsWith("?>")) {
                inMarkup = false;
            }
        } else if (quote != 0) {
            if (c == quote) {
                quote = 0;
            }
        } else if (c == '"' || c == '\'') {
            quote = c;
        } else if (c == '>') {
            inMarkup = false;
            // DOCTYPE and other '!' declarations end at the first unquoted '>' and raise no event.
            if (m.charAt(0) != '!') {
                tag(m.substring(0, m.length() - 1));
            }
        }
    }

    private void tag(String t) throws DerException {
        if (trackText) {
            // Pending text goes out first so characters and element events keep document order.
            flushText();
        }
        if (t.startsWith("/")) {
            String qName = t.substring(1).trim();
            // The close tag must equal the innermost open name exactly, prefix included; fail
            // throws, so nothing after it runs.
            if (open.isEmpty() || !open.lastElement().equals(qName)) {
                fail(new DerException(603, "XML data is invalid: unexpected close tag \"" + qName + "\"."));
            }
            endElement(uriOf(qName), localOf(qName), qName, false);
            // endElement fires before the scope pops, so the element's own declarations still
            // resolve its name.
            open.removeElementAt(open.size() - 1);
            scopes.removeElementAt(scopes.size() - 1);
            return;
        }
        // "br/" becomes "br", so a trailing slash is not read as part of the name or an attribute.
        boolean empty = t.endsWith("/");
        if (empty) {
            t = t.substring(0, t.length() - 1);
        }
        int i = 0;
        while (i < t.length() && !Character.isWhitespace(t.charAt(i))) {
            i++;
        }
        String qName = t.substring(0, i);
        Hashtable<String, String> scope = new Hashtable<String, String>();
        // Attributes: name, '=', a quoted value; only namespace declarations are kept.
        while (true) {
            int eq = t.indexOf('=', i);
            if (eq < 0) {
                break;
            }
            // The name is all text from the previous value's closing quote to '=', trimmed.
            String name = t.substring(i, eq).trim();
            int q = eq + 1;
            while (q < t.length() && Character.isWhitespace(t.charAt(q))) {
                q++;
            }
            // The first non-space after '=' serves as the quote, and the value runs to its next
            // occurrence.
            int close = q < t.length() ? t.indexOf(t.charAt(q), q + 1) : -1;
            if (close < 0) {
                fail(new DerException(603, "XML data is invalid: attribute \"" + name + "\" of \"" + qName
                    + "\" has no quoted value."));
            }
            String value = decode(t.substring(q + 1, close));
            if (name.equals("xmlns")) {
                scope.put("", value);
            } else if (name.startsWith("xmlns:")) {
                scope.put(name.substring(6), value);
            }
            i = close + 1;
        }
        // The scope is pushed before startElement so that the element's own xmlns declarations
        // apply to its name.
        open.add(qName);
        scopes.add(scope);
        startElement(uriOf(qName), localOf(qName), qName, empty);
        if (empty) {
            // For an empty element, the end event carries empty = true and the element never stays
            // open.
            endElement(uriOf(qName), localOf(qName), qName, true);
            open.removeElementAt(open.size() - 1);
            scopes.removeElementAt(scopes.size() - 1);
        }
    }

    private static String localOf(String qName) {
        // With no colon, indexOf gives -1, so the whole name is the local name.
        return qName.substring(qName.indexOf(':') + 1);
    }

    /** The namespace URI of the name's prefix in the open elements' scope; "" when undeclared. */
    private String uriOf(String qName) {
        int colon = qName.indexOf(':');
        String prefix = colon < 0 ? "" : qName.substring(0, colon);
        if (prefix.equals("xml")) {
            return XML_NS;
        }
        // Innermost scope first, so a nearer declaration of a prefix shadows an outer one.
        for (int k = scopes.size() - 1; k >= 0; k--) {
            String uri = scopes.get(k).get(prefix);
            if (uri != null) {
                return uri;
            }
        }
        return "";
    }

    private static String decode(String s) {
        // &amp; is replaced last, so "&amp;lt;" decodes to "&lt;" and not to "<".
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'")
            .replace("&amp;", "&");
    }
}
