package ZalriVia;

import java.util.Vector;

/**
 * An element of the tree XmlDocument builds: an XPathNode with its namespace URI, names,
 * attributes (XmlAttribute), namespace declarations (NameMapping), start offset and line.
 */
public class XmlElement extends XPathNode {

    public XmlElement(XPathNode parent, String namespace, String name, String prefix, String localName,
            Vector attributes, Vector mappings, int start, int line) {
        // The four name parts become one NodeName; the attribute and mapping Vectors go to
        // XPathNode as given.
        super(parent, new NodeName(name, namespace, prefix, localName), attributes, mappings, start, line);
    }

    /** The first child with this name (see XPathNode.matches), or null. */
    @Override
    public XmlElement findChild(String name) {
        // The cast expects every child to be an XmlElement; any other node type throws
        // ClassCastException.
        return (XmlElement) super.findChild(name);
    }

    /** The i-th child (from 0), or null. */
    public XmlElement getChild(int i) {
        return (XmlElement) getChildAt(i);
    }

    /** Replaces the text content. */
    public void setText(String value) {
        // Clearing first makes this a replacement rather than an append.
        text.setLength(0);
        text.append(value);
    }
}
