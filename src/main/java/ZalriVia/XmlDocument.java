package ZalriVia;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Reads an XML document into a tree of XmlElement nodes (XPathNode) and reads the tree through a
 * cursor moved by paths: absolute ("/a/b[2]/c") or relative to the selected node, "[n]" for the
 * n-th child of any name, "." and "..", and prefixed steps resolved through the namespace
 * declarations in scope (see XPathNode.select). Text and attribute values in the tree have their
 * entity references decoded. While it parses, the owner, when it is a TransportListener, hears the
 * parse events. Malformed text throws EncodingException: 201 unbalanced end tag, 204 invalid
 * markup, 205 the text ends inside the document.
 */
public class XmlDocument {

    protected Object context;

    /**
     * Set only when the owner is a TransportListener; while it is null, events go nowhere.
     */
    TransportListener listener;

    /** The parsed text, kept for getSubTree while CacheContent is true. */
    String source = "";

    /** The document element, and the node the cursor is on. */
    XPathNode top, current;

    /**
     * When false, top stays null, so path lookups find nothing, selectPath throws 207 and the
     * cursor getters throw 210.
     */
    boolean buildDom = true;

    /** When true, what follows the document element is ignored instead of being an error. */
    boolean ignoreExtraChars;

    private boolean validate = true;

    /**
     * When off, source stays "", so getSubTree and getInnerXml return "" and loadRange cannot
     * work.
     */
    private boolean cacheContent = true;

    /** Scan state: the text, the position in it and the line there. */
    String text;

    /**
     * pos moves only through advance, which keeps line right for error messages.
     */
    int pos, line;

    public XmlDocument(Object owner, Object context) {
        this.context = context;
        if (owner instanceof TransportListener) {
            listener = (TransportListener) owner;
        }
    }

    /** Drops the document and the cursor. */
    public void reset() {
        top = current = null;
        source = "";
    }

    public void dispose() {
        reset();
    }

    /** Parses a whole document; the cursor goes to its document element. */
    public void parse(String xml) {
        // Runs first, so a parse that throws leaves no tree and no cursor behind.
        reset();
        begin(xml);
        XPathNode open = null;
        boolean rootSeen = false;
        int n = text.length();
        while (pos < n) {
            // The text up to the next '<', or to the end when there is none.
            int lt = text.indexOf('<', pos);
            if (lt != pos) {
                int end = lt < 0 ? n : lt;
                String raw = text.substring(pos, end);
                // Inside an element the text goes into the tree decoded and also to the listener.
                if (open != null) {
                    if (buildDom) {
                        open.text.append(decode(raw));
                    }
                    characters(raw);
                } else if (raw.trim().length() > 0) {
                    if (rootSeen && ignoreExtraChars) {
                        break;
                    }
                    throw error(204, "Text outside the document element");
                }
                advance(end);
            } else if (text.startsWith("<!--", pos)) {
                int end = find("-->", pos + 4);
                comment(text.substring(pos + 4, end));
                advance(end + 3);
            } else if (text.startsWith("<![CDATA[", pos)) {
                // CDATA content goes into the element text as written, without entity decoding;
                // the event gets the whole section with its markup.
                int end = find("]]>", pos + 9);
                if (open == null) {
                    throw error(204, "CDATA section outside the document element");
                }
                if (buildDom) {
                    open.text.append(text, pos + 9, end);
                }
                specialSection(text.substring(pos, end + 3));
                advance(end + 3);
            } else if (text.startsWith("<!", pos)) {
                // Declarations such as DOCTYPE are only passed on; decode never uses entities they
                // define.
                int end = declarationEnd();
                specialSection(text.substring(pos, end));
                advance(end);
            } else if (text.startsWith("<?", pos)) {
                int end = find("?>", pos + 2);
                instruction(text.substring(pos + 2, end));
                advance(end + 2);
            } else if (text.startsWith("</", pos)) {
                open = endTag(open);
            } else {
                // A second top-level start tag.
                if (open == null && rootSeen) {
                    if (ignoreExtraChars) {
                        break;
                    }
                    throw error(204, "More than one document element");
                }
                rootSeen = true;
                open = startTag(open);
            }
        }
        if (!rootSeen) {
            throw error(205, "The document has no element");
        }
        // Without validation, elements left open are closed at the end of the text, innermost
        // first, each with an end event.
        if (open != null && validate) {
            throw error(205, "Unexpected end of the document: element " + open.getName() + " is not closed");
        }
        for (; open != null; open = open.getParent()) {
            open.endOffset = n;
            endElement(open, false);
        }
        // The cursor starts at the document element; the scan text is dropped and only source is
        // kept.
        current = top;
        text = null;
    }

    /** Starts a scan of the given text. */
    void begin(String s) {
        text = s;
        source = cacheContent ? s : "";
        pos = 0;
        line = 1;
    }

    /** Moves the scan position, counting lines. */
    void advance(int to) {
        for (; pos < to; pos++) {
            if (text.charAt(pos) == '\n') {
                line++;
            }
        }
    }

    /** Position of s from the given index; the text ending before it is an error. */
    private int find(String s, int from) {
        int i = text.indexOf(s, from);
        if (i < 0) {
            throw truncated();
        }
        return i;
    }

    EncodingException truncated() {
        return error(205, "Unexpected end of the document");
    }

    EncodingException error(int code, String message) {
        return new EncodingException(code, message + " (line " + line + ").");
    }

    /** End of a "<!...>" declaration, skipping quoted text and an internal subset in brackets. */
    private int declarationEnd() {
        // Quotes and brackets hide the '>' characters inside them: in "<!DOCTYPE a [<!ENTITY b
        // 'c'>]>" only the last '>' ends the declaration.
        int depth = 0;
        char quote = 0;
        for (int i = pos + 2; i < text.length(); i++) {
            char c = text.charAt(i);
            if (quote != 0) {
                if (c == quote) {
                    quote = 0;
                }
            } else if (c == '"' || c == '\'') {
                quote = c;
            } else if (c == '[') {
                depth++;
            } else if (c == ']') {
                depth--;
            } else if (c == '>' && depth <= 0) {
                return i + 1;
            }
        }
        throw truncated();
    }

    private int skipSpace(int i) {
        while (i < text.length() && Character.isWhitespace(text.charAt(i))) {
            i++;
        }
        // Running out of text inside a tag counts as truncation (205), not invalid markup.
        if (i >= text.length()) {
            throw truncated();
        }
        return i;
    }

    private int nameEnd(int i) {
        // A name stops at whitespace or at any of / > = < " ', so "<a/>" gives "a".
        while (i < text.length() && !Character.isWhitespace(text.charAt(i)) && "/>=<\"'".indexOf(text.charAt(i)) < 0) {
            i++;
        }
        return i;
    }

    /** Reads a start tag at pos and returns the element left open (the parent if it was empty). */
    private XPathNode startTag(XPathNode open) {
        int start = pos;
        int i = nameEnd(pos + 1);
        String name = text.substring(pos + 1, i);
        // "< " or "<>" has no name.
        if (name.length() == 0) {
            throw error(204, "Invalid markup");
        }
        Vector attributes = new Vector();
        Vector mappings = new Vector();
        boolean empty = false;
        while (true) {
            i = skipSpace(i);
            char c = text.charAt(i);
            if (c == '>' || c == '/') {
                empty = c == '/';
                // '/' must be followed by '>'. A '/' that is the last character means the text is
                // truncated instead.
                if (empty && !text.startsWith("/>", i)) {
                    throw i + 1 < text.length() ? error(204, "Invalid markup in element " + name) : truncated();
                }
                i += empty ? 2 : 1;
                break;
            }
            int e = nameEnd(i);
            String attr = text.substring(i, e);
            i = skipSpace(e);
            if (attr.length() == 0 || text.charAt(i) != '=') {
                throw error(204, "Invalid attribute in element " + name);
            }
            i = skipSpace(i + 1);
            char quote = text.charAt(i);
            int close = text.indexOf(quote, i + 1);
            if (quote != '"' && quote != '\'') {
                throw error(204, "Value of attribute " + attr + " is not quoted");
            } else if (close < 0) {
                throw truncated();
            }
            String value = decode(text.substring(i + 1, close));
            // Declarations are kept apart from attributes. The prefix is what follows "xmlns:":
            // "xmlns" gives "" (default namespace) and "xmlns:p" gives "p".
            if (attr.equals("xmlns") || attr.startsWith("xmlns:")) {
                mappings.add(new NameMapping(attr.substring(Math.min(6, attr.length())), value));
            } else {
                attributes.add(new XmlAttribute(attr, value));
            }
            i = close + 1;
        }
        int colon = name.indexOf(':');
        String prefix = colon < 0 ? "" : name.substring(0, colon);
        // The element's own declarations override the one seen from its parent; the last matching
        // declaration wins.
        String uri = open != null ? open.getAttribute(prefix) : "";
        for (int m = 0; m < mappings.size(); m++) {
            NameMapping nm = (NameMapping) mappings.get(m);
            if (nm.getPrefix().equals(prefix)) {
                uri = nm.getUri();
            }
        }
        // Unprefixed attributes keep namespace ""; they do not take the default namespace. The
        // "xml" prefix is bound without a declaration.
        for (int a = 0; a < attributes.size(); a++) {
            XmlAttribute attribute = (XmlAttribute) attributes.get(a);
            String p = attribute.getPrefix();
            if (p.length() > 0) {
                attribute.setNamespace(p.equals("xml") ? "http://www.w3.org/XML/1998/namespace" : namespaceOf(p, open, mappings));
            }
        }
        // When colon is -1, name.substring(colon + 1) is the whole name. start is later the
        // startOffset that getSubTree begins at.
        XmlElement element = new XmlElement(open, uri, name, prefix, name.substring(colon + 1), attributes, mappings,
                start, line);
        if (buildDom) {
            if (open == null) {
                top = element;
            } else {
                open.addChild(element);
            }
        }
        advance(i);
        startElement(element, empty);
        if (!empty) {
            return element;
        }
        // A self-closing element ends where its tag ends and gets its end event at once, with
        // empty true; the parent stays open.
        element.endOffset = i;
        endElement(element, true);
        return open;
    }

    /** The URI a prefix stands for in a start tag with these declarations, under open; "" if none. */
    private static String namespaceOf(String prefix, XPathNode open, Vector mappings) {
        for (int m = 0; m < mappings.size(); m++) {
            NameMapping nm = (NameMapping) mappings.get(m);
            if (nm.getPrefix().equals(prefix)) {
                return nm.getUri();
            }
        }
        return open != null ? open.getAttribute(prefix) : "";
    }

    /**
     * Reads an end tag at pos and returns the element left open. Without validation an end tag
     * also closes the elements left open inside its element, and one that closes nothing is
     * skipped.
     */
    private XPathNode endTag(XPathNode open) {
        int gt = find(">", pos + 2);
        String name = text.substring(pos + 2, gt).trim();
        // known says whether any open element has this name. Without validation, an end tag that
        // matches none closes nothing.
        boolean known = false;
        for (XPathNode n = open; n != null; n = n.getParent()) {
            known |= n.getName().equals(name);
        }
        // With validation, only the innermost open element may be closed.
        if (validate && (open == null || !open.getName().equals(name))) {
            throw error(201, "End tag </" + name + "> does not match "
                    + (open == null ? "any start tag" : "<" + open.getName() + ">"));
        }
        advance(gt + 1);
        // Closes elements from the innermost outward up to and including the one with this name;
        // each ends just after the '>'.
        while (known) {
            known = !open.getName().equals(name);
            open.endOffset = gt + 1;
            endElement(open, false);
            open = open.getParent();
        }
        return open;
    }

    /** Decodes the predefined entities and character references; others stay as they are. */
    static String decode(String s) {
        // Handles only the five predefined entities and numeric references: "&lt;&#65;&#x42;"
        // gives "<AB". Unknown names such as "&nbsp;" stay as written.
        int amp = s.indexOf('&');
        if (amp < 0) {
            return s;
        }
        StringBuffer sb = new StringBuffer(s.length());
        int from = 0;
        for (; amp >= 0; amp = s.indexOf('&', amp + 1)) {
            int semi = s.indexOf(';', amp);
            // With no ';' after it, the rest is copied unchanged.
            if (semi < 0) {
                break;
            }
            String ent = s.substring(amp + 1, semi);
            String rep = ent.equals("lt") ? "<" : ent.equals("gt") ? ">" : ent.equals("amp") ? "&"
                    : ent.equals("quot") ? "\"" : ent.equals("apos") ? "'" : null;
            try {
                if (rep == null && ent.startsWith("#")) {
                    boolean hex = ent.startsWith("#x");
                    // Character.toChars gives a surrogate pair above U+FFFF. It throws for an
                    // invalid code point, and parseInt throws for a bad number; either way the
                    // reference stays as written.
                    rep = new String(Character.toChars(Integer.parseInt(ent.substring(hex ? 2 : 1), hex ? 16 : 10)));
                }
            } catch (RuntimeException e) {
                // not a character reference: kept as it is
            }
            if (rep != null) {
                sb.append(s, from, amp).append(rep);
                from = semi + 1;
            }
        }
        return sb.append(s.substring(from)).toString();
    }

    /* Parse events; each tells the owner when it is a TransportListener. */

    protected void startElement(XPathNode node, boolean empty) {
        if (listener != null) {
            listener.onStartElement(node.getUri(), node.getLocalName(), node.getName(), empty);
        }
    }

    protected void endElement(XPathNode node, boolean empty) {
        if (listener != null) {
            listener.onEndElement(node.getUri(), node.getLocalName(), node.getName(), empty);
        }
    }

    /** Character data as it stands in the text (entity references not decoded). */
    protected void characters(String raw) {
        if (listener != null) {
            // raw is decoded here, so the listener gets the same text the tree holds.
            listener.onCharacters(decode(raw));
        }
    }

    protected void comment(String text) {
        if (listener != null) {
            listener.onComment(text);
        }
    }

    /** A CDATA section or a "<!...>" declaration, markup included. */
    protected void specialSection(String section) {
        if (listener != null) {
            listener.onSpecialSection(section);
        }
    }

    /** The text between "<?" and "?>". */
    protected void instruction(String text) {
        if (listener != null) {
            listener.onProcessingInstruction(text);
        }
    }

    /* The cursor */

    /** The node at a path, or null when there is none. */
    XPathNode find(String path) {
        if (top == null) {
            return null;
        }
        StringTokenizer steps = new StringTokenizer(path, "/");
        // The tokenizer drops empty steps, so "a//b" reads as "a/b". "/" alone is the document
        // element, and "" is the node at the cursor.
        boolean absolute = path.startsWith("/");
        if (!steps.hasMoreTokens()) {
            return absolute ? top : current;
        }
        return absolute ? top.select(steps, true) : current.select(steps, false);
    }

    public boolean hasPath(String path) {
        return find(path) != null;
    }

    /** The same as selectPath, for callers that only move the cursor. */
    public void setXPath(String path) {
        selectPath(path);
    }

    /**
     * Moves the cursor to the node at the path and returns that node.
     * @throws EncodingException 207 if there is none
     */
    public XPathNode selectPath(String path) {
        XPathNode node = find(path);
        // When the path finds nothing, the cursor stays where it was.
        if (node == null) {
            throw new EncodingException(207, "No element at path " + path + ".");
        }
        current = node;
        return node;
    }

    /** The node at the cursor. @throws EncodingException 210 when no tree was built */
    XPathNode node() {
        if (current == null) {
            throw new EncodingException(210, "No document tree: parse a document with BuildDom set.");
        }
        return current;
    }

    public String getText() {
        return node().getText();
    }

    /** The selected element's text as it stands in the document, markup included; "" without CacheContent. */
    public String getSubTree() {
        // The offsets index the text of the last parse; after loadRange they refer to that range.
        return source.length() > 0 ? source.substring(node().startOffset, node().endOffset) : "";
    }

    /**
     * What stands between the selected element's start and end tags, markup included; "" for an
     * empty element or without CacheContent.
     */
    public String getInnerXml() {
        XPathNode n = node();
        if (source.length() == 0) {
            return "";
        }
        // Finds the '>' that ends the start tag, skipping quoted attribute values, which may
        // contain '>'.
        char quote = 0;
        int open = n.startOffset;
        for (; open < n.endOffset; open++) {
            char c = source.charAt(open);
            if (quote != 0) {
                quote = c == quote ? 0 : quote;
            } else if (c == '"' || c == '\'') {
                quote = c;
            } else if (c == '>') {
                break;
            }
        }
        // No '>', or a '/' just before it, means a self-closing tag, which has no inner part.
        if (open >= n.endOffset || source.charAt(open - 1) == '/') {
            return "";
        }
        // The last "</" before the end is taken as the element's own end tag.
        int close = source.lastIndexOf("</", n.endOffset - 1);
        return close > open ? source.substring(open + 1, close) : "";
    }

    /** The text of the selected element and of all its descendants, the element's own first. */
    public String getInnerText() {
        StringBuffer sb = new StringBuffer();
        innerText(node(), sb);
        return sb.toString();
    }

    private static void innerText(XPathNode n, StringBuffer sb) {
        // Depth-first with all own text first: for <a>x<b>y</b>z</a> this gives "xzy".
        sb.append(n.getText());
        for (int i = 0; i < n.getChildCount(); i++) {
            innerText(n.getChildAt(i), sb);
        }
    }

    /** The i-th child (from 0) of the selected element, or null. */
    public XmlElement getChild(int i) {
        return (XmlElement) node().getChildAt(i);
    }

    public int getChildCount() {
        return node().getChildCount();
    }

    /** The qualified name of the selected element's parent; "" for the document element. */
    public String getParentName() {
        XPathNode parent = node().getParent();
        return parent == null ? "" : parent.getName();
    }

    /** The qualified name of the selected element's i-th attribute. */
    public String getAttributeName(int i) {
        // Namespace declarations are not counted in i; an index out of range throws from Vector.
        return ((XmlAttribute) node().attributes.get(i)).getName();
    }

    public String getAttributeValue(int i) {
        return ((XmlAttribute) node().attributes.get(i)).getValue();
    }

    /**
     * Parses the part of the last parsed text between two offsets (an element's startOffset and
     * endOffset) as a document of its own; needs CacheContent.
     */
    public void loadRange(int start, int end) {
        // Parses into this document, replacing the tree and the cursor. With CacheContent the
        // range becomes the new source, so offsets restart at 0.
        parse(source.substring(start, end));
    }

    public String getElementName() {
        return node().getName();
    }

    public String getLocalName() {
        return node().getLocalName();
    }

    public String getPrefix() {
        return node().getPrefix();
    }

    public String getNamespace() {
        return node().getUri();
    }

    public String getCurrentPath() {
        return node().getPath();
    }

    public Vector getChildren() {
        return node().getChildren();
    }

    /** The selected element's attributes (XmlAttribute), namespace declarations left out. */
    public Vector getAttributes() {
        return node().attributes;
    }

    /** The namespace declarations (NameMapping) of the selected element. */
    public Vector getNamespaces() {
        return node().nameMappings;
    }

    /** The value of the selected element's attribute with this qualified or local name, or "". */
    public String getAttribute(String name) {
        Vector attributes = node().attributes;
        for (int i = 0; i < attributes.size(); i++) {
            XmlAttribute a = (XmlAttribute) attributes.get(i);
            // The first attribute that matches either way wins, so "lang" finds "xml:lang".
            if (a.getName().equals(name) || a.getLocalName().equals(name)) {
                return a.getValue();
            }
        }
        return "";
    }

    /** Whether the tree is built; without it parsing only fires the events. */
    public boolean isBuildDom() {
        return buildDom;
    }

    public void setBuildDom(boolean on) {
        // Takes effect on the next parse; the present tree is kept.
        buildDom = on;
    }

    /** Whether end tags must match their start tags and every element be closed. */
    public boolean isValidate() {
        return validate;
    }

    public void setValidate(boolean on) {
        validate = on;
    }

    /** Whether the parsed text is kept (for getSubTree). */
    public boolean getCacheContent() {
        return cacheContent;
    }

    public void setCacheContent(boolean on) {
        cacheContent = on;
    }
}
