package ZalriVia;

/**
 * XmlDocument that also sends its parse events to an ODataVisitor, the way the OData parsers
 * read a response: qualified names, character data as it stands in the text (entity references
 * not decoded) as UTF-8, and, while the visitor handles an element's start or end, the attributes
 * of that element (getAttribute, getAttributeCount/Name/Value, size/nameAt/valueAt). A malformed
 * document throws ServiceException with the reader's code.
 */
public class XmlReader extends XmlDocument {

    private ODataVisitor handler;

    private boolean namespaceAware = true;

    private boolean preserveWhitespace = true;

    public XmlReader() {
        super(null, null);
    }

    public void setHandler(ODataVisitor handler) {
        this.handler = handler;
    }

    /** Whether end tags must match their start tags. */
    public void setValidating(boolean on) {
        setValidate(on);
    }

    /** Without it, the events carry "" for the namespace URI. */
    public void setNamespaceAware(boolean on) {
        namespaceAware = on;
    }

    /** Without it, character data of white space only is not sent. */
    public void setPreserveWhitespace(boolean on) {
        preserveWhitespace = on;
    }

    @Override
    public void parse(String xml) {
        try {
            super.parse(xml);
        } catch (EncodingException e) {
            // Malformed input reaches callers as ServiceException, keeping the reader's code and
            // message.
            throw new ServiceException(e.getCode(), e.getMessage());
        }
    }

    @Override
    protected void startElement(XPathNode node, boolean empty) {
        // current is set before the handler runs, so the attribute methods answer for this element
        // during the call.
        current = node;
        if (handler != null) {
            // With namespaces off, the URI is "", but local and qualified names still go out.
            handler.startElement(namespaceAware ? node.getUri() : "", node.getLocalName(), node.getName(), empty);
        }
    }

    @Override
    protected void endElement(XPathNode node, boolean empty) {
        // Same as startElement: the attributes stay readable while the handler handles the end
        // tag.
        current = node;
        if (handler != null) {
            handler.endElement(namespaceAware ? node.getUri() : "", node.getLocalName(), node.getName(), empty);
        }
    }

    @Override
    protected void characters(String raw) {
        // White space only text is dropped only when preserveWhitespace is off. It is sent as
        // UTF-8 bytes, not decoded.
        if (handler != null && (preserveWhitespace || raw.trim().length() > 0)) {
            handler.onCharacters(TextUtil.toBytes(raw));
        }
    }

    @Override
    protected void comment(String text) {
        if (handler != null) {
            handler.onComment(text);
        }
    }

    private XmlAttribute attributeAt(int i) {
        // An index outside 0 to getAttributeCount() - 1 throws from Vector.get.
        return (XmlAttribute) node().attributes.get(i);
    }

    /** The number of attributes of the element the cursor is on. */
    public int getAttributeCount() {
        return node().attributes.size();
    }

    /** The qualified name of the i-th attribute. */
    public String getAttributeName(int i) {
        return attributeAt(i).getName();
    }

    public String getAttributeValue(int i) {
        return attributeAt(i).getValue();
    }

    /** The same as getAttributeCount. */
    public int size() {
        return getAttributeCount();
    }

    /** The local name of the i-th attribute. */
    public String nameAt(int i) {
        return attributeAt(i).getLocalName();
    }

    /** The same as getAttributeValue. */
    public String valueAt(int i) {
        return getAttributeValue(i);
    }
}
