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
            // Out-of-range or non-numeric text gives the default: "200" and "1.5" both do.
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
            // Any failure of BooleanParser, not only a format error, falls back to the default.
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
        // from >= to gives ""; a null part is appended as "null".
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
            // Trimming comes before the empty check, so blanks between separators are dropped: "a,
            // ,b" at "," gives "a", "b".
            if (trim) {
                part = part.trim();
            }
            if (keepEmpty || part.length() > 0) {
                parts.addElement(part);
            }
            if (at < 0) {
                break;
            }
            // start moves past the whole separator; a separator at the very end yields a final
            // empty part, kept only with keepEmpty.
            start = at + separator.length();
        }
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    /** Whether one of the values equals s. */
    public static boolean contains(String[] values, String s) {
        for (int i = 0; i < values.length; i++) {
            // s may be null; it then matches no element.
            if (values[i].equals(s)) {
                return true;
            }
        }
        return false;
    }

    /** Parses a whole decimal number, ignoring surrounding spaces. */
    public static long parseNumber(String s) {
        // Null throws NullPointerException; anything but an optional sign and digits throws
        // NumberFormatException.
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
        // Inside [ ], quotes or backticks everything up to the closing character, separators too,
        // belongs to the part; an unclosed opener takes the rest of the text. [dbo].[My Table].Col
        // with unquote gives dbo, My Table, Col.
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
                // Minus one because the loop adds one: a two-character separator moves i on by
                // two.
                i += separator.length() - 1;
            } else {
                part.append(ch);
            }
        }
        // The last part is always added, so an empty name gives one empty part and a trailing
        // separator an empty last part.
        parts.add(part.toString());
        return parts.toArray(new String[parts.size()]);
    }

    /**
     * The name a template calls a formatter or function by: its class name without the Formatter or
     * Function ending, in lower case (PowerFormatter gives "power").
     */
    public static String nameOf(Object fn) {
        // Only one ending, at the very end, is removed: XFunctionFormatter gives "xfunction".
        return fn.getClass().getSimpleName().replaceAll("(Formatter|Function)$", "").toLowerCase();
    }

    public static String defaultIfEmpty(String s, String defaultValue) {
        return isNullOrEmpty(s) ? defaultValue : s;
    }

    /** Reads a date with the pattern (null: the forms DateConverter.parse knows); empty text gives the fallback. */
    public static DateConverter parseDate(String s, DateConverter fallback, String format) {
        return isNullOrEmpty(s) ? fallback : DateConverter.parse(s, format);
    }

    /** Decodes base64 text to the UTF-8 text it holds. */
    public static String base64Decode(String s) {
        // The MIME decoder skips line breaks and other characters outside the base64 alphabet.
        return new String(java.util.Base64.getMimeDecoder().decode(s), java.nio.charset.StandardCharsets.UTF_8);
    }

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static int toInt(String s) {
        return toInt(s, 0);
    }

    /** Replaces every occurrence of the plain text a; null gives "". */
    public static String replace(String s, String a, String b) {
        return s == null ? "" : s.replace(a, b);
    }

    /** Decodes bytes with the named charset (UTF-8 when the name is unknown). */
    public static String bytesToString(byte[] b, String charset) {
        return TextUtil.decode(b, charset);
    }

    /** Joins a URL and a path with one '/' between them. */
    public static String joinUrl(String url, String path) {
        // "a/" with "/b" and "a" with "b" both give "a/b"; neither argument may be null.
        if (url.endsWith("/") && path.startsWith("/")) {
            return url + path.substring(1);
        }
        return url.endsWith("/") || path.startsWith("/") ? url + path : url + "/" + path;
    }

    /** Escapes &lt;, &gt;, &amp;, quotes and apostrophes for XML text or attribute values. */
    public static String escapeXml(String s) {
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // The index into this string picks the entity at the same index below, so both lists
            // must stay in the same order.
            int k = "<>&\"'".indexOf(c);
            sb.append(k < 0 ? String.valueOf(c) : new String[] {"&lt;", "&gt;", "&amp;", "&quot;", "&apos;"}[k]);
        }
        return sb.toString();
    }

    /** Decodes the predefined XML entities and character references. */
    public static String unescapeXml(String s) {
        return XmlDocument.decode(s);
    }

    /** A JSON string literal of s. */
    public static String quoteJson(String s) {
        StringBuffer sb = new StringBuffer(s.length() + 2).append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // k indexes both strings: position k of the second holds the escape letter for the
            // k-th character of the first, so their orders must match.
            int k = "\"\\\b\f\n\r\t".indexOf(c);
            if (k >= 0) {
                sb.append('\\').append("\"\\bfnrt".charAt(k));
            } else if (c < 0x20) {
                sb.append(String.format("\\u%04x", Integer.valueOf(c)));
            } else {
                sb.append(c);
            }
        }
        return sb.append('"').toString();
    }

    /** Decodes the backslash escapes of JSON text; quotes around it stay. */
    public static String unescapeJson(String s) {
        return JsonReader.unescape(s);
    }

    /** The value as a JSON string literal, or as it is. */
    public static String formatValue(String value, boolean quote) {
        return quote ? quoteJson(value) : value;
    }

    /**
     * A value or name for an OData key predicate in a URL: apostrophes doubled, and what a URL
     * path cannot hold percent-encoded (UTF-8).
     */
    public static String encodeKeyPart(String s) {
        // Apostrophes are doubled before encoding and then kept, since ' is in the allowed set:
        // O'Neil gives O''Neil.
        byte[] b = TextUtil.toBytes(s.replace("'", "''"));
        StringBuffer sb = new StringBuffer(b.length);
        for (int i = 0; i < b.length; i++) {
            char c = (char) (b[i] & 0xff);
            // Bytes of 128 and above, so every byte of a non-ASCII character, are percent-encoded:
            // é gives %C3%A9 and a space gives %20.
            if (c < 128 && (Character.isLetterOrDigit(c) || "-._~!$&'()*+,;=:@".indexOf(c) >= 0)) {
                sb.append(c);
            } else {
                sb.append('%').append(Character.toUpperCase(Character.forDigit(c >> 4, 16)))
                        .append(Character.toUpperCase(Character.forDigit(c & 15, 16)));
            }
        }
        return sb.toString();
    }

    /**
     * The column name of an XML element or property name: each _xHHHH_ escape (which stands for a
     * character a name cannot hold, such as _x0020_ for a space) decoded.
     */
    public static String toColumnName(String name) {
        StringBuffer sb = new StringBuffer(name.length());
        for (int i = 0; i < name.length(); i++) {
            // The bound i + 6 < length makes sure the closing underscore exists: A_x0020_B gives
            // "A B", while a trailing _x0020 stays as it is.
            if (name.startsWith("_x", i) && i + 6 < name.length() && name.charAt(i + 6) == '_'
                    && name.substring(i + 2, i + 6).matches("[0-9A-Fa-f]{4}")) {
                sb.append((char) Integer.parseInt(name.substring(i + 2, i + 6), 16));
                // With the loop's increment this skips all seven characters of the escape.
                i += 6;
            } else {
                sb.append(name.charAt(i));
            }
        }
        return sb.toString();
    }
}
