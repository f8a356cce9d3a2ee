/*
 * Parses XML through an XmlReader that calls back into this object. It tracks the current element
 * path and the text under the latest opened element. When a uri element closes directly inside a
 * top-level links element, it stores that text as a links-prefixed attribute ending in '#' on the
 * context and calls finish. Callback errors are kept in one field, and later callbacks then skip
 * their work.
 */
package ZalriVia;

/**
 * XmlLinkParser is used to parse items
 */
public class XmlLinkParser extends AbstractWriter implements ODataVisitor {

    XmlReader reader = new XmlReader();

    private String text = "";
    private String path = "";
    private String pendingValue = "";
    private Exception error = null;
    private boolean collectingValue = false;

    public XmlLinkParser(ServiceContext context) throws ServiceException {
        this.context = context;
    }

    public void validateUrl(String url) throws ServiceException {
        reader.setHandler(this);
        reader.setValidating(false);
        reader.setPreserveWhitespace(false);
        reader.parse(url);
        // Errors caught inside callbacks only surface here, after parse returns; a
        // ServiceException is rethrown as it is, and any other exception is wrapped.
        if (error != null) {
            if (error instanceof ServiceException) throw (ServiceException)error;
            throw new ServiceException("xml", DerException.describe(error));
        }
    }

    public void onCharacters(byte[] b) {
        try {
            if (error != null) return;

            if (collectingValue) {
                pendingValue += FunctionUtil.normalizeText(TextUtil.decode(b, charset));
            } else if (text != null) {
                text += FunctionUtil.normalizeText(TextUtil.decode(b, charset));
            }
        } catch (Exception e) {
            // Clearing text drops the partial value, and the stored error turns later callbacks
            // into no-ops.
            text = "";
            error = e;
        }
    }

    public void onElementStart(String p) {}

    public void onElementEnd(String p) {}

    public void onProcessingInstruction(int target, String p) {}

    public void onAttributes(String a, String[] av) {}

    public void urlEncode(String src) {}

    public void onEntity(String p) {}

    public void onComment(String p) {}

    public void onNamespace(String a, String b) {}

    public void onNamespaceEnd(String a, String b) {}

    public void startElement(String a, String b, String p, boolean hasNS) {
        // The path grows by the local name only; for example, opening links then uri gives
        // "/links/uri". Resetting text keeps only text after the latest start tag.
        path += "/" + urlDecode(p);
        text = "";
    }

    public void endElement(String a, String b, String p, boolean hasNS) {
        // This cuts the last segment, so closing uri in "/links/uri" leaves "/links", which the
        // check below matches.
        path = path.substring(0, path.lastIndexOf('/'));
        if (path.equals("/links") && p.equals("uri")) {
            emitLink("links", p, text);
            flushResults();
        }
    }

    private void emitLink(String a, String p, String value) {
        try {
            if (error != null) return;
            p = StringUtils.toColumnName(urlDecode(p));
            if (StringUtils.isNullOrEmpty(a)) {
                context.setAttribute(p + "#", value);
            } else {
                context.setAttribute(a + ":" + p + "#", value);
            }
        } catch (Exception e) {
            error = e;
        }
    }

    private void flushResults() {
        try {
            if (error != null) return;

            context.finish();
        } catch (Exception e) {
            error = e;
        }
    }

    /**
     * Strips the namespace prefix from a qualified name.
     *
     *
     * @param p	The qualified name
     *
     * @return	The part after the first colon, or the name itself if it has none
     */
    private String urlDecode(String p) {
        // Only the first colon splits, so "a:b:c" gives "b:c".
        if (p.indexOf(':') != -1) {
            return p.substring(p.indexOf(':') + 1);
        }
        return p;
    }
}
