package ZalriVia;

import java.io.IOException;

/**
 * Error in reading or rewriting a zip archive, with the library's error code (101 bad format, 105 password,
 * 199 other).
 */
@SuppressWarnings("serial")
public class ZipException extends IOException {

    private int code;

    /**
     * The code is kept apart from the message so callers can branch on it.
     */
    public ZipException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
