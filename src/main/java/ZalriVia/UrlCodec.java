package ZalriVia;

import java.io.ByteArrayOutputStream;

/**
 * Percent-encodes text for a URL (UTF-8; letters, digits and "-_.~" stay as they are) and decodes
 * it. Flags: 1 writes a space as "%20" instead of "+"; 2 reads "+" as a plus sign instead of a
 * space.
 */
public class UrlCodec {

    private static final String HEX = "0123456789ABCDEF";

    private int flags;

    private String text = "";

    private String encoded = "";

    public void setFlags(int flags) {
        this.flags = flags;
    }

    /** The text to encode. */
    public void setText(String text) {
        this.text = text == null ? "" : text;
    }

    /** The text to decode. */
    public void setEncoded(String encoded) {
        this.encoded = encoded == null ? "" : encoded;
    }

    public void encode() {
        byte[] b = TextUtil.toBytes(text);
        StringBuffer sb = new StringBuffer(b.length * 3);
        for (int i = 0; i < b.length; i++) {
            // This loop works on UTF-8 bytes, so each byte of a multi-byte character is escaped on
            // its own: "é" gives "%C3%A9".
            char c = (char) (b[i] & 0xff);
            // The c < 128 test keeps the bytes of multi-byte characters escaped, since
            // Character.isLetterOrDigit would take them as Latin-1 letters.
            if (c < 128 && (Character.isLetterOrDigit(c) || "-_.~".indexOf(c) >= 0)) {
                sb.append(c);
            } else if (c == ' ' && (flags & 1) == 0) {
                sb.append('+');
            } else {
                sb.append('%').append(HEX.charAt(c >> 4)).append(HEX.charAt(c & 15));
            }
        }
        encoded = sb.toString();
    }

    /** Decodes; a '%' not followed by two hex digits stays as it is. */
    public void decode() {
        StringBuffer sb = new StringBuffer(encoded.length());
        // Bytes of consecutive escapes are gathered and turned into text together, so a character
        // spread over several escapes decodes whole.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int i = 0; i < encoded.length(); i++) {
            char c = encoded.charAt(i);
            if (c == '%' && i + 2 < encoded.length() && isHex(encoded.charAt(i + 1)) && isHex(encoded.charAt(i + 2))) {
                bytes.write(Integer.parseInt(encoded.substring(i + 1, i + 3), 16));
                i += 2;
                continue;
            }
            // Pending escaped bytes are flushed before each literal character.
            sb.append(TextUtil.toText(bytes.toByteArray()));
            bytes.reset();
            sb.append(c == '+' && (flags & 2) == 0 ? ' ' : c);
        }
        // Flushes the bytes of escapes that end the text.
        text = sb.append(TextUtil.toText(bytes.toByteArray())).toString();
    }

    private static boolean isHex(char c) {
        // Either case of hex digit is accepted.
        return HEX.indexOf(Character.toUpperCase(c)) >= 0;
    }

    /** The encoded text, as UTF-8 bytes. */
    public byte[] getEncoded() {
        return TextUtil.toBytes(encoded);
    }

    /** The decoded text, as UTF-8 bytes. */
    public byte[] getDecoded() {
        return TextUtil.toBytes(text);
    }
}
