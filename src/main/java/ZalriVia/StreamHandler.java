/*
 * Splits an XML stream into raw text pieces for a listener. Every character is copied into a
 * buffer, and at element boundaries the buffer is handed out and cleared. The outermost element
 * must be stream in the jabber streams namespace. Its open tag goes to onStreamOpen, each
 * depth-one child's text to onChildElement, and the text left at the end to onStreamClose. Without
 * a listener no buffer exists and element events are ignored.
 */
package ZalriVia;

/**
 * Parses an XMPP XML stream and passes the raw text of the stream open tag,
 * of each top-level child element and of the stream close tag to a StreamListener.
 *
 */
class StreamHandler extends SaxHandlerBase {

    private StreamListener listener = null;
    private int depth = 0;
    private StringBuffer buffer = null;

    public StreamHandler(StreamListener listener, Object owner) {
        super(null, owner);
        this.setTrackText(false);
        this.listener = listener;
        if (this.listener != null) {
            this.buffer = new StringBuffer();
        }
    }

    @Override
    protected void onChar(char b) throws DerException {
        // The buffer is null only when no listener was given.
        if (this.buffer != null) {
            this.buffer.append(b);
        }
        // The character is buffered before the base class handles it, so any element callback
        // raised while handling it finds that character in the buffer.
        super.onChar(b);
        this.flushText();
    }

    @Override
    public void reset() {
        // Clears depth and buffered text so a new stream starts from the outer element.
        this.depth = 0;
        if (this.buffer != null) {
            this.buffer.setLength(0);
        }
        super.reset();
    }

    private String takeBuffer() {
        String data = this.buffer.toString();
        this.buffer.setLength(0);
        return data;
    }

    @Override
    public void startElement(String uri, String localName, String name, boolean isAncestor) {
        if (this.listener != null) {
            // Depth 0 means this is the outermost element. A wrong name or namespace is reported
            // through fail with code 603.
            if (this.depth == 0) {
                if (!localName.equalsIgnoreCase("stream") || !uri.equalsIgnoreCase("http://etherx.jabber.org/streams")) {
                    String expectedTag = "\"stream\"";
                    String tagName = "\"" + localName + "\"";
                    String msg = "XML data is invalid: expected " + expectedTag + " open tag but found " + tagName + ".";
                    this.fail(new DerException(603, msg));
                }
                this.listener.onStreamOpen(this.takeBuffer());
            }
            this.depth++;
        }
    }

    @Override
    public void endElement(String uri, String localName, String name, boolean isAncestor) {
        if (this.listener != null) {
            // For stream, message and a nested body, opening raises depth to 1, 2 and 3. Closing
            // body leaves depth 2 and emits nothing. Closing message reaches 1 and emits its whole
            // text, including text buffered before its open tag.
            this.depth--;
            if (this.depth == 0) {
                if (!localName.equalsIgnoreCase("stream") || !uri.equalsIgnoreCase("http://etherx.jabber.org/streams")) {
                    String expectedTag = "\"stream\"";
                    String tagName = "\"" + localName + "\"";
                    String msg = "XML data is invalid: expected " + expectedTag + " close tag but found " + tagName + ".";
                    this.fail(new DerException(603, msg));
                }
                this.listener.onStreamClose(this.takeBuffer());
            } else if (this.depth == 1) {
                this.listener.onChildElement(this.takeBuffer());
            }
        }
    }
}
