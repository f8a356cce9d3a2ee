package ZalriVia;

/**
 * The OData (Edm) names of the driver's column types, and the date and time patterns OData
 * literals are written in.
 */
public class ODataPayloadBuilder {

    public static final String dateTimeFormat = "yyyy-MM-dd'T'HH:mm:ss.fffzzz";
    public static final String dateFormat = "yyyy-MM-dd";
    public static final String timeFormat = "HH:mm:ss";

    /** The Edm type of a driver type name; "" for a type OData has no name for. */
    public static String toEdmType(String type) {
        if (type == null) {
            return "";
        }
        String t = type.toLowerCase();
        if (t.equals("string") || t.equals("varchar") || t.equals("text")) {
            return "Edm.String";
        }
        if (t.equals("int") || t.equals("integer")) {
            return "Edm.Int32";
        }
        if (t.equals("long") || t.equals("bigint")) {
            return "Edm.Int64";
        }
        // Both floating kinds map to Edm.Double; no name maps to a single-precision type.
        if (t.equals("double") || t.equals("float")) {
            return "Edm.Double";
        }
        if (t.equals("decimal")) {
            return "Edm.Decimal";
        }
        if (t.equals("bool") || t.equals("boolean") || t.equals("bit")) {
            return "Edm.Boolean";
        }
        if (t.equals("datetime") || t.equals("timestamp")) {
            return "Edm.DateTime";
        }
        if (t.equals("date")) {
            return "Edm.Date";
        }
        if (t.equals("time")) {
            return "Edm.Time";
        }
        if (t.equals("guid") || t.equals("uuid")) {
            return "Edm.Guid";
        }
        if (t.equals("binary") || t.equals("varbinary")) {
            return "Edm.Binary";
        }
        // Callers must read "" as "no Edm type", not as a type name.
        return "";
    }
}
