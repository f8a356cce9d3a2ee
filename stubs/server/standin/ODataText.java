package standin;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Part of the Excel Services stand-in (see README): OData's text forms of values.
 */
class ODataText {

    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

    static String number(double d) {
        if (d == Math.rint(d) && Math.abs(d) < 1e15) {
            return Long.toString((long) d);
        }
        return BigDecimal.valueOf(d).stripTrailingZeros().toPlainString();
    }

    /** The text of a value as its Edm type writes it. */
    static String format(Object v) {
        if (v instanceof Double) {
            return number((Double) v);
        }
        if (v instanceof LocalDateTime) {
            return ((LocalDateTime) v).format(DATE_TIME);
        }
        return String.valueOf(v);
    }

    /** Reads yyyy-MM-ddTHH:mm[:ss[.f]] with an optional offset or Z, or a date alone. */
    static LocalDateTime parseDateTime(String s) {
        s = s.trim();
        if (s.length() == 10) {
            return LocalDateTime.parse(s + "T00:00:00");
        }
        if (s.endsWith("Z") || s.matches(".*[+-]\\d\\d:\\d\\d$")) {
            return OffsetDateTime.parse(s).toLocalDateTime();
        }
        return LocalDateTime.parse(s.replace(' ', 'T'));
    }

    static String escape(String s) {
        StringBuilder sb = new StringBuilder();
        for (char ch : s.toCharArray()) {
            switch (ch) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                default: sb.append(ch);
            }
        }
        return sb.toString();
    }
}
