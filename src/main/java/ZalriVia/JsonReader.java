package ZalriVia;

import java.util.regex.Pattern;

/**
 * Reads a JSON text into a tree of JsonNode values and reads it through XmlDocument's cursor: the
 * top value is "json", members are named by their names and array items are reached by "[n]", as
 * in "/json/d/results/[2]/Name". Scalars keep their raw token as text. While it parses, the owner,
 * when it is a TransportListener, hears each value start and end (by name) and each scalar token.
 * Malformed text throws EncodingException: 204 invalid JSON, 205 the text ends inside the value.
 */
public class JsonReader extends XmlDocument {

    /**
     * Leading zeros and bare fractions are rejected: "012" and "1." fail, "-0.5e+3" passes.
     */
    private static final Pattern NUMBER = Pattern.compile("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?");

    /**
     * A bare word ends at any of these, so "true}" yields "true".
     */
    private static final String DELIMITERS = ",:[]{}\"' \t\r\n";

    private boolean lenient;

    /** Also hears the events, as the OData parsers read a JSON answer. */
    private ResultListener handler;

    public JsonReader(Object owner, Object context) {
        super(owner, context);
    }

    public JsonReader() {
        this(null, null);
    }

    public void setHandler(ResultListener handler) {
        this.handler = handler;
    }

    /** When on, strings may also be single-quoted and member names need no quotes. */
    public void setLenient(boolean on) {
        lenient = on;
    }

    /** Parses a whole JSON text; the cursor goes to the top value. */
    @Override
    public void parse(String json) {
        reset();
        begin(json);
        XPathNode root = value(null, "json");
        // skip() steps over trailing whitespace, so only non-blank trailing text fails.
        if (skip() < text.length() && !ignoreExtraChars) {
            throw error(204, "Text after the JSON value");
        }
        // Without buildDom no tree is kept, and the listener events are the only output.
        top = buildDom ? root : null;
        current = top;
        text = null;
    }

    private int skip() {
        int i = pos;
        while (i < text.length() && Character.isWhitespace(text.charAt(i))) {
            i++;
        }
        advance(i);
        return pos;
    }

    private char peek() {
        // Running out of text where a value or separator is due is the 205 case, not 204.
        if (skip() >= text.length()) {
            throw truncated();
        }
        return text.charAt(pos);
    }

    private XPathNode value(XPathNode parent, String name) {
        char c = peek();
        JsonNode node = new JsonNode(parent, name, pos, line);
        if (buildDom && parent != null) {
            parent.addChild(node);
        }
        startElement(node, false);
        if (c == '{' || c == '[') {
            char close = c == '{' ? '}' : ']';
            advance(pos + 1);
            // An empty object or array skips the loop. A trailing comma, as in "[1,]", fails
            // because the ']' is then read as a scalar.
            boolean more = peek() != close;
            while (more) {
                value(node, c == '{' ? member() : "");
                char d = peek();
                if (d != ',' && d != close) {
                    throw error(204, "Expected ',' or '" + close + "' in JSON");
                }
                more = d == ',';
                if (more) {
                    advance(pos + 1);
                }
            }
            advance(pos + 1);
        } else {
            String token = scalar();
            node.text.append(token);
            characters(token);
        }
        // This is just past the closing bracket or the token.
        node.endOffset = pos;
        endElement(node, false);
        return node;
    }

    /** Reads a string, number, true, false or null and returns its raw token. */
    private String scalar() {
        int start = pos;
        char c = text.charAt(pos);
        if (c == '"' || lenient && c == '\'') {
            int i = pos + 1;
            while (i < text.length() && text.charAt(i) != c) {
                // A backslash skips the next character, so an escaped quote does not end the
                // string.
                i += text.charAt(i) == '\\' ? 2 : 1;
            }
            if (i >= text.length()) {
                throw truncated();
            }
            advance(i + 1);
        } else {
            String word = text.substring(pos, wordEnd());
            boolean literal = word.equals("true") || word.equals("false") || word.equals("null");
            if (!literal && !NUMBER.matcher(word).matches()) {
                // When the word is empty, the error quotes the delimiter found instead.
                throw error(204, "Invalid JSON value at '" + (word.length() > 0 ? word : String.valueOf(c)) + "'");
            }
            advance(pos + word.length());
        }
        return text.substring(start, pos);
    }

    private int wordEnd() {
        int i = pos;
        while (i < text.length() && DELIMITERS.indexOf(text.charAt(i)) < 0) {
            i++;
        }
        return i;
    }

    /** Reads a member name and its ':'. */
    private String member() {
        char c = peek();
        String name;
        if (c == '"' || lenient && c == '\'') {
            String raw = scalar();
            name = unescape(raw.substring(1, raw.length() - 1));
        } else if (lenient && wordEnd() > pos) {
            name = text.substring(pos, wordEnd());
            advance(pos + name.length());
        } else {
            throw error(204, "Expected a member name in JSON");
        }
        if (peek() != ':') {
            throw error(204, "Expected ':' after member " + name);
        }
        advance(pos + 1);
        return name;
    }

    /** Decodes the backslash escapes of a string's content (the text between its quotes). */
    static String unescape(String s) {
        if (s.indexOf('\\') < 0) {
            return s;
        }
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // A lone trailing backslash is kept as it is.
            if (c == '\\' && i + 1 < s.length()) {
                c = s.charAt(++i);
                int k = "bfnrt".indexOf(c);
                if (k >= 0) {
                    c = "\b\f\n\r\t".charAt(k);
                } else if (c == 'u' && i + 4 < s.length()) {
                    try {
                        c = (char) Integer.parseInt(s.substring(i + 1, i + 5), 16);
                        i += 4;
                    } catch (NumberFormatException e) {
                        // not an escape: the 'u' stays
                    }
                }
            }
            sb.append(c);
        }
        return sb.toString();
    }

    @Override
    protected void startElement(XPathNode node, boolean empty) {
        if (listener != null) {
            listener.onStartElementName(node.getName());
        }
        if (handler != null) {
            handler.onJsonStartElement(node.getName());
        }
    }

    @Override
    protected void endElement(XPathNode node, boolean empty) {
        if (listener != null) {
            listener.onEndElementName(node.getName());
        }
        if (handler != null) {
            handler.onJsonEndElement(node.getName());
        }
    }

    /** The raw token of a scalar. */
    @Override
    protected void characters(String raw) {
        if (listener != null) {
            listener.onCharacters(raw);
        }
        if (handler != null) {
            // The handler gets the raw token, quotes and escapes included.
            handler.onCharacters(TextUtil.toBytes(raw));
        }
    }
}
