package ZalriVia;

/**
 * String helpers shared by the library's components.
 */
class StringUtils {

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static byte toByte(String s, byte defaultValue) {
        try {
            return isNullOrEmpty(s) ? defaultValue : Byte.parseByte(s.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static int toInt(String s, int defaultValue) {
        try {
            return isNullOrEmpty(s) ? defaultValue : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static boolean toBoolean(String s, boolean defaultValue) {
        try {
            return isNullOrEmpty(s) ? defaultValue : BooleanParser.parse(s);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /** Joins the parts with the separator between them. */
    public static String joinWith(String separator, String[] parts) {
        return joinWith(separator, parts, 0, parts.length);
    }

    /** Joins parts[from] up to, not including, parts[to] with the separator between them. */
    public static String joinWith(String separator, String[] parts, int from, int to) {
        StringBuilder sb = new StringBuilder();
        for (int i = from; i < to; i++) {
            if (i > from) {
                sb.append(separator);
            }
            sb.append(parts[i]);
        }
        return sb.toString();
    }

    /** Splits at each separator, trimming the parts and dropping empty ones. */
    public static String[] split(String s, String separator) {
        return split(s, separator, true, false);
    }

    /** Splits at each separator, dropping empty parts. */
    public static String[] split(String s, String separator, boolean trim) {
        return split(s, separator, trim, false);
    }

    /**
     * Splits at each occurrence of the separator (plain text, not a pattern): "|||6446|" split at
     * "|" keeping empty parts gives "", "", "", "6446", "". Null gives no parts.
     */
    public static String[] split(String s, String separator, boolean trim, boolean keepEmpty) {
        java.util.Vector parts = new java.util.Vector();
        if (s == null) {
            return new String[0];
        }
        int start = 0;
        while (true) {
            int at = s.indexOf(separator, start);
            String part = at < 0 ? s.substring(start) : s.substring(start, at);
            if (trim) {
                part = part.trim();
            }
            if (keepEmpty || part.length() > 0) {
                parts.addElement(part);
            }
            if (at < 0) {
                break;
            }
            start = at + separator.length();
        }
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    /** Whether one of the values equals s. */
    public static boolean contains(String[] values, String s) {
        for (int i = 0; i < values.length; i++) {
            if (values[i].equals(s)) {
                return true;
            }
        }
        return false;
    }

    /** Parses a whole decimal number, ignoring surrounding spaces. */
    public static long parseNumber(String s) {
        return Long.parseLong(s.trim());
    }

    public static boolean parseBoolean(String s, boolean defaultValue) {
        return toBoolean(s, defaultValue);
    }

    public static double parseDouble(String s, double defaultValue) {
        try {
            return isNullOrEmpty(s) ? defaultValue : Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Splits a qualified name such as [dbo].[My Table].Col at the separator, not inside [ ] or
     * quotes; with unquote, the brackets and quotes are taken off the parts.
     */
    public static String[] splitQualified(String name, boolean unquote, String separator) {
        java.util.List<String> parts = new java.util.ArrayList<String>();
        StringBuilder part = new StringBuilder();
        char close = 0;
        for (int i = 0; i < name.length(); i++) {
            char ch = name.charAt(i);
            if (close != 0) {
                if (ch == close) {
                    close = 0;
                    if (!unquote) {
                        part.append(ch);
                    }
                } else {
                    part.append(ch);
                }
            } else if (ch == '[' || ch == '"' || ch == '`') {
                close = ch == '[' ? ']' : ch;
                if (!unquote) {
                    part.append(ch);
                }
            } else if (name.startsWith(separator, i)) {
                parts.add(part.toString());
                part.setLength(0);
                i += separator.length() - 1;
            } else {
                part.append(ch);
            }
        }
        parts.add(part.toString());
        return parts.toArray(new String[parts.size()]);
    }
}
