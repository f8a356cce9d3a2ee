package ZalriVia;

/**
 * Reads property values out of an {@link IcalReader}.
 */
class IcalPropertyReader {

    /** The value of the property at the path, or "" when there is none; selects it in r. */
    public String readProperty(IcalReader r, String path) throws IcalException {
        // Checking first makes a missing path give "" rather than selectNode's 602 error, and
        // leaves the selection unchanged.
        if (!r.hasNode(path)) {
            return "";
        }
        r.selectNode(path);
        return r.getValue();
    }
}
