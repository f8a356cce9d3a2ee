package ZalriVia;

/**
 * Helpers that write iCalendar properties.
 */
class IcalUtils {

    private IcalUtils() {
    }

    /** Writes "NAME:value" as written; nothing when the value is empty. */
    public static void writeProperty(IcalWriter w, String name, String value) {
        // Null and empty values write no line at all, not a bare "NAME:".
        if (value != null && value.length() > 0) {
            w.writeLine(name + ":" + value);
        }
    }
}
