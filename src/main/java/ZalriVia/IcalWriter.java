package ZalriVia;

import java.nio.charset.Charset;

/**
 * Collects iCalendar content lines; lines longer than 75 octets (UTF-8) are folded (RFC 5545
 * §3.1) and each ends in CRLF.
 */
class IcalWriter {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    private final StringBuilder text = new StringBuilder();

    /**
     * Appends one content line, folding it so no physical line exceeds 75 octets. For example, 80
     * ASCII characters give a line of 75, then a line of a space and 5.
     */
    public void writeLine(String line) {
        int octets = 0;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            // A surrogate pair is measured as one character of 4 UTF-8 octets.
            int n = Character.isHighSurrogate(c) && i + 1 < line.length()
                ? String.valueOf(new char[] {c, line.charAt(i + 1)}).getBytes(UTF8).length
                : String.valueOf(c).getBytes(UTF8).length;
            // A continuation line starts with a space, which counts towards its 75 octets.
            if (octets + n > 75) {
                // The fold goes before the character, so a multi-octet character is never split
                // across lines.
                text.append("\r\n ");
                octets = 1;
            }
            text.append(c);
            // Only a surrogate pair is 4 octets. Its low half is appended now and skipped by the
            // loop.
            if (n == 4) {
                text.append(line.charAt(++i));
            }
            octets += n;
        }
        text.append("\r\n");
    }

    public String getText() {
        return text.toString();
    }
}
