package ZalriVia;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * A mutable string, as the SOAP clients build requests and cut answers with it. Several names
 * of a member come from the callers: the text is read by getText, get, getValue, value and
 * toString, set by set and setValue; the leading characters are dropped by keepFrom, dropFirst,
 * deleteLeading and deleteTo. Indexes that are not found are -1, as in String.
 */
public class TextBuffer {

    /**
     * Never null: every setter and append turns null into "".
     */
    private final StringBuffer text = new StringBuffer();

    public TextBuffer() {
    }

    public void set(String s) {
        text.setLength(0);
        text.append(TextUtil.nullToEmpty(s));
    }

    public void setValue(String s) {
        set(s);
    }

    public String getText() {
        return text.toString();
    }

    public String get() {
        return getText();
    }

    public String getValue() {
        return getText();
    }

    public String value() {
        return getText();
    }

    @Override
    public String toString() {
        return getText();
    }

    public void copyFrom(TextBuffer other) {
        set(other.getText());
    }

    public void append(String s) {
        text.append(TextUtil.nullToEmpty(s));
    }

    public void append(char c) {
        text.append(c);
    }

    public void append(int i) {
        text.append(i);
    }

    public void appendChar(char c) {
        text.append(c);
    }

    public void appendInt(int i) {
        text.append(i);
    }

    public void appendBuffer(TextBuffer other) {
        text.append(other.getText());
    }

    /** Appends s percent-encoded as UTF-8 (letters, digits and "-_.*" stay; a space is %20). */
    public void appendEncoded(String s) {
        try {
            // URLEncoder writes a space as "+" and a literal "+" as %2B, so only spaces become
            // %20: "a b+c" gives "a%20b%2Bc".
            text.append(URLEncoder.encode(TextUtil.nullToEmpty(s), "UTF-8").replace("+", "%20"));
        } catch (UnsupportedEncodingException e) {
            throw new DerException(e);
        }
    }

    /**
     * Appends s percent-encoded as UTF-8, where keep[c - 32] tells for each character c from 32
     * to 127 whether it stays as it is.
     */
    public void appendEncoded(String s, boolean[] keep) {
        // Works on UTF-8 bytes, so "é" is written as %C3%A9. Bytes below 32, or at or above 32 +
        // keep.length, are always encoded, in upper-case hex.
        byte[] b = TextUtil.toBytes(s);
        for (int i = 0; i < b.length; i++) {
            int c = b[i] & 0xff;
            if (c >= 32 && c - 32 < keep.length && keep[c - 32]) {
                text.append((char) c);
            } else {
                text.append('%').append(TextUtil.toHex(b[i]).toUpperCase());
            }
        }
    }

    public void appendUrlEncoded(String s) {
        appendEncoded(s);
    }

    /** Appends s with its percent-encoding (UTF-8) decoded; "+" is a space. */
    public void appendDecoded(String s) {
        try {
            // Input with a bad escape, such as "%G1", throws IllegalArgumentException before
            // anything is appended.
            text.append(java.net.URLDecoder.decode(TextUtil.nullToEmpty(s), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new DerException(e);
        } catch (IllegalArgumentException e) {
            // Such input is appended unchanged, escapes and all.
            text.append(s);
        }
    }

    /** Appends s escaped for XML text or attribute values. */
    public void appendEscaped(String s) {
        s = TextUtil.nullToEmpty(s);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // The index picks the replacement from the table, so the two lists must keep the same
            // order.
            int k = "&<>\"'".indexOf(c);
            text.append(k < 0 ? String.valueOf(c) : new String[] {"&amp;", "&lt;", "&gt;", "&quot;", "&apos;"}[k]);
        }
    }

    /**
     * Sets the text with its character references decoded: &amp;amp; &amp;lt; &amp;gt; &amp;quot;
     * &amp;apos;, &amp;#n; and &amp;#xh;, and &amp;n; (a reference whose '#' was taken out).
     */
    public void setUnescaped(String s) {
        s = TextUtil.nullToEmpty(s);
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Up to 9 characters between "&" and ";" count as a reference name; longer runs stay
            // as text.
            int semi = c == '&' ? s.indexOf(';', i) : -1;
            String name = semi > i + 1 && semi - i <= 10 ? s.substring(i + 1, semi) : "";
            String named = name.equals("amp") ? "&" : name.equals("lt") ? "<" : name.equals("gt") ? ">"
                : name.equals("quot") ? "\"" : name.equals("apos") ? "'" : null;
            if (named == null && name.length() > 0) {
                // With or without '#', "&65;", "&#65;" and "&#x41;" all give "A".
                String digits = name.startsWith("#") ? name.substring(1) : name;
                try {
                    int code = digits.startsWith("x") || digits.startsWith("X")
                        ? Integer.parseInt(digits.substring(1), 16) : Integer.parseInt(digits);
                    // A bad number, or a code point outside Unicode, throws and is caught below.
                    named = new String(Character.toChars(code));
                } catch (RuntimeException e) {
                    // not a character reference: the text stays
                }
            }
            if (named != null) {
                sb.append(named);
                // Moves past the reference; the loop's i++ then steps past the ';'.
                i = semi;
            } else {
                sb.append(c);
            }
        }
        set(sb.toString());
    }

    /** The text as UTF-8. */
    public byte[] getBytes() {
        return TextUtil.toBytes(getText());
    }

    public void setBytes(byte[] b) {
        set(TextUtil.toText(b));
    }

    /** The text as ISO-8859-1, one byte a character: for bytes kept as text, such as a key. */
    public byte[] getRawBytes() {
        // Characters above U+00FF become '?', so only text made by setRawBytes round-trips
        // exactly.
        return TextUtil.fromAscii(getText());
    }

    public void setRawBytes(byte[] b) {
        set(TextUtil.toAscii(b));
    }

    public int length() {
        return text.length();
    }

    public void clear() {
        text.setLength(0);
    }

    public char charAt(int i) {
        return text.charAt(i);
    }

    public int indexOf(String s) {
        return text.indexOf(s);
    }

    public int indexOf(String s, int from) {
        return text.indexOf(s, from);
    }

    public int indexOfFrom(String s, int from) {
        return text.indexOf(s, from);
    }

    public int indexOf(char c) {
        return text.indexOf(String.valueOf(c));
    }

    public int indexOfChar(char c, int from) {
        return text.indexOf(String.valueOf(c), from);
    }

    public int lastIndexOf(String s) {
        return text.lastIndexOf(s);
    }

    public int lastIndexOfChar(char c) {
        return text.lastIndexOf(String.valueOf(c));
    }

    public boolean startsWith(String s) {
        return getText().startsWith(s);
    }

    public boolean endsWith(String s) {
        return getText().endsWith(s);
    }

    /** Whether the text is s, case included. */
    public boolean equalsText(String s) {
        return getText().equals(s);
    }

    /** Whether the text is s, ignoring case. */
    public boolean isSameText(String s) {
        return getText().equalsIgnoreCase(s);
    }

    /** Keeps the text from index n on. */
    public void keepFrom(int n) {
        // An n past the end empties the text.
        text.delete(0, Math.min(n, text.length()));
    }

    public void dropFirst(int n) {
        keepFrom(n);
    }

    public void deleteLeading(int n) {
        keepFrom(n);
    }

    public void deleteTo(int n) {
        keepFrom(n);
    }

    /** Keeps the text from start up to end (exclusive); an end below 0 keeps to the end. */
    public void keepRange(int start, int end) {
        set(text.substring(start, end < 0 ? text.length() : end));
    }

    /** Replaces every occurrence of a with b. */
    public void replace(String a, String b) {
        set(getText().replace(a, b));
    }

    public void trim() {
        set(getText().trim());
    }

    /** Folds the text to lower case, for comparisons that ignore case. */
    public void normalize() {
        set(getText().toLowerCase());
    }

    /** The number the text starts with (after white space), 0 when there is none. */
    public int toInt() {
        String s = getText().trim();
        // One leading '-' is accepted but '+' is not: " 42px" gives 42 and "+5" gives 0.
        int end = s.startsWith("-") ? 1 : 0;
        while (end < s.length() && Character.isDigit(s.charAt(end))) {
            end++;
        }
        try {
            // No digits, or a value outside the int range, throws here and gives 0.
            return Integer.parseInt(s.substring(0, end));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
