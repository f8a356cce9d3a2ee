package ZalriVia;

import java.util.Vector;

/**
 * The parse state of XmlTextParser: the text given to it (kept while CacheContent is on) and the
 * document parsed from it, XML or, when the text starts with '{' or '[', JSON. Text may come in
 * pieces: a document that ends early stays pending (getLastError says why) and is parsed again
 * with the next piece. Once a document is complete its owner (ParserEvents) hears its text, its
 * CDATA sections and its comments, once; malformed text throws the reader's EncodingException.
 */
class ContentCache {

    private ParserEvents owner;

    /**
     * Only filled while cacheContent is on. The pending text is kept separately and is always
     * parsed.
     */
    private final StringBuffer content = new StringBuffer();

    /** Text not yet parsed into a complete document. */
    private String pending = "";

    private XmlDocument document;

    private String lastError = "";

    /** The events of the document being parsed, as {kind ('t', 'c' or 'd'), text}. */
    private final Vector events = new Vector();

    private boolean enabled = true;

    private boolean cacheContent = true;

    private boolean decodeStrings = true;

    private boolean ignoreExtraChars;

    /* Settings XmlTextParser keeps here for its configuration; nothing in this parse reads them. */

    private boolean fireEventsOnBrackets;

    private boolean fireCharactersByXText;

    private boolean xPathZeroBased;

    ContentCache(Object owner, Object context) {
        if (owner instanceof ParserEvents) {
            // With any other owner the events are recorded but never delivered.
            this.owner = (ParserEvents) owner;
        }
    }

    public void dispose() {
        reset();
    }

    /** Drops the cached text, the pending text, the document and the last error. */
    public void reset() {
        content.setLength(0);
        pending = "";
        document = null;
        lastError = "";
    }

    /** Adds text and parses the pending text; does nothing while the cache is disabled. */
    public void parse(String s) {
        // While disabled, the text is neither cached nor parsed.
        if (!enabled) {
            return;
        }
        if (cacheContent) {
            content.append(s);
        }
        // Pieces pile up until they make a complete document, and each attempt parses all of them
        // again.
        pending += s;
        // Trimmed so that leading whitespace does not hide a JSON '{' or '['.
        String start = pending.trim();
        XmlDocument doc = reader(start.startsWith("{") || start.startsWith("["));
        // Cleared on each attempt because the whole pending text is parsed again. Events of an
        // earlier partial attempt would otherwise be sent twice.
        events.clear();
        try {
            doc.parse(pending);
        } catch (DerException e) {
            lastError = e.getMessage();
            // 205 means the document ended early. The text stays pending, no events go out and the
            // previous document stays current. Any other error drops the text, so the next piece
            // starts a new document.
            if (e.getCode() != 205) {
                pending = "";
                throw e;
            }
            return;
        }
        pending = "";
        lastError = "";
        document = doc;
        // Events go out only after a complete parse, so each is heard once.
        for (int i = 0; i < events.size() && owner != null; i++) {
            String[] event = (String[]) events.get(i);
            if (event[0].equals("t")) {
                owner.onText(event[1]);
            } else if (event[0].equals("c")) {
                owner.onCdata(event[1]);
            } else {
                owner.onComment(event[1]);
            }
        }
    }

    /** A reader that records the events this cache passes on. */
    private XmlDocument reader(boolean json) {
        XmlDocument doc;
        if (json) {
            doc = new JsonReader(null, null) {
                @Override
                protected void characters(String raw) {
                    // Only quoted JSON strings are decoded; the substring strips their quotes.
                    // Numbers, true, false and null pass raw.
                    boolean string = decodeStrings && raw.startsWith("\"");
                    events.add(new String[] {"t", string ? unescape(raw.substring(1, raw.length() - 1)) : raw});
                }
            };
        } else {
            doc = new XmlDocument(null, null) {
                @Override
                protected void characters(String raw) {
                    events.add(new String[] {"t", decodeStrings ? decode(raw) : raw});
                }

                @Override
                protected void specialSection(String section) {
                    if (section.startsWith("<![CDATA[")) {
                        // 9 is the length of "<![CDATA[" and 3 of "]]>". Other special sections
                        // give no event.
                        events.add(new String[] {"c", section.substring(9, section.length() - 3)});
                    }
                }

                @Override
                protected void comment(String text) {
                    events.add(new String[] {"d", text});
                }
            };
        }
        // Read when the reader is made, so a change takes effect from the next parse.
        doc.ignoreExtraChars = ignoreExtraChars;
        return doc;
    }

    /** Adds text to the cached text without parsing it. */
    public void add(String s) {
        // Does not touch the pending text, so added text is never parsed.
        content.append(s);
    }

    /** Whether the cached text holds s. */
    public boolean contains(String s) {
        return content.indexOf(s) >= 0;
    }

    public boolean hasContent() {
        return content.length() > 0;
    }

    /** The cached text. */
    public String getText() {
        return content.toString();
    }

    /** Why the last parse failed or stopped early; "" after a complete document. */
    public String getLastError() {
        return lastError;
    }

    /** The children of the last document's top element (XmlElement or JsonNode). */
    public Vector getItems() {
        return document != null && document.top != null ? document.top.getChildren() : new Vector();
    }

    /** The name of the last document's top element ("json" for JSON); "" without one. */
    public String getKey() {
        return document != null && document.top != null ? document.top.getName() : "";
    }

    /** The text of the last document's top element. */
    public String getValue() {
        return document != null && document.top != null ? document.top.getText() : "";
    }

    /** The last document's top element as it stands in the text. */
    public String getResult() {
        return document != null && document.top != null ? document.getSubTree() : "";
    }

    public void setEnabled(boolean on) {
        enabled = on;
    }

    public boolean isCacheContent() {
        return cacheContent;
    }

    public void setCacheContent(boolean on) {
        cacheContent = on;
    }

    /** Whether text events carry decoded text (entities, JSON escapes and quotes) or the raw text. */
    public boolean isDecodeStrings() {
        return decodeStrings;
    }

    public void setDecodeStrings(boolean on) {
        decodeStrings = on;
    }

    /** Whether what follows a complete document in the same text is ignored instead of an error. */
    public boolean isIgnoreExtraChars() {
        return ignoreExtraChars;
    }

    public void setIgnoreExtraChars(boolean on) {
        ignoreExtraChars = on;
    }

    public boolean isFireEventsOnBrackets() {
        return fireEventsOnBrackets;
    }

    public void setFireEventsOnBrackets(boolean on) {
        fireEventsOnBrackets = on;
    }

    public boolean isFireCharactersByXText() {
        return fireCharactersByXText;
    }

    public void setFireCharactersByXText(boolean on) {
        fireCharactersByXText = on;
    }

    public boolean isXPathZeroBased() {
        return xPathZeroBased;
    }

    public void setXPathZeroBased(boolean on) {
        xPathZeroBased = on;
    }
}
