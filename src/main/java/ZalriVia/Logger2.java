package ZalriVia;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;

/**
 * Appends log lines to a file: one logger per file name, each line the time (UTC), the verbosity
 * level and the message.
 */
public class Logger2 {

    private static final Hashtable loggers = new Hashtable();

    private final String file;

    private Logger2(String file) {
        this.file = file;
    }

    /**
     * Synchronized so that two callers never make two loggers for the same file name.
     */
    public static synchronized Logger2 getLogger(String file) {
        Logger2 logger = (Logger2) loggers.get(file);
        if (logger == null) {
            logger = new Logger2(file);
            loggers.put(file, logger);
        }
        return logger;
    }

    /** Writes a line; a file that cannot be written is reported as an ODataException. */
    public synchronized void write(int level, String message) throws ODataException {
        // Lines end in CRLF.
        String line = DateConverter.now().format("yyyy-MM-dd'T'HH:mm:ss.fff") + " [" + level + "] " + message + "\r\n";
        try {
            OutputStream out = new FileOutputStream(file, true);
            try {
                out.write(TextUtil.toBytes(line));
            } finally {
                out.close();
            }
        } catch (IOException e) {
            throw new ODataException("log", "Cannot write the log file " + file + ": " + DerException.describe(e));
        }
    }
}
