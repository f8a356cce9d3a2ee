package ZalriVia;

import java.nio.charset.Charset;

/**
 * Text encoding by Windows code page number (65001 UTF-8, 1200 UTF-16LE, 1252, 28591 ISO-8859-1...).
 */
class CodePages {

    /** Encodes value in the code page; null when the code page is unknown or the value is null. */
    public static byte[] getBytes(String value, int codePage) {
        return Encodings.getBytes(value, charsetName(codePage));
    }

    /** String terminator of the code page: two zero bytes for UTF-16, else one. */
    public static byte[] getTerminator(int codePage) {
        // Only 1200 and 1201 get two bytes. Every other code page gets one, including unknown
        // ones.
        return codePage == 1200 || codePage == 1201 ? new byte[2] : new byte[1];
    }

    /** Java charset name of a code page, or null. */
    private static String charsetName(int codePage) {
        switch (codePage) {
        case 65001: return "UTF-8";
        case 1200: return "UTF-16LE";
        case 1201: return "UTF-16BE";
        case 20127: return "US-ASCII";
        case 28591: return "ISO-8859-1";
        case 28592: return "ISO-8859-2";
        case 28605: return "ISO-8859-15";
        case 932: return "Shift_JIS";
        case 936: return "GBK";
        case 949: return "EUC-KR";
        case 950: return "Big5";
        case 51932: return "EUC-JP";
        case 54936: return "GB18030";
        default:
            // The Windows code pages 874 and 1250 to 1258, and the IBM ones, by their Java names.
            if (codePage >= 1250 && codePage <= 1258) {
                // Returned without checking that the JVM supports the charset.
                return "windows-" + codePage;
            }
            // Tries the IBM name first, then the x-IBM one; for example, 437 gives "IBM437". Null
            // when the JVM supports neither name.
            return Charset.isSupported("IBM" + codePage) ? "IBM" + codePage
                    : Charset.isSupported("x-IBM" + codePage) ? "x-IBM" + codePage : null;
        }
    }
}
