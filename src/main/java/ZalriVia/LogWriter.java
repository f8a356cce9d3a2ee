package ZalriVia;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The driver's log file (Logfile): lines of a detail level up to Verbosity are appended; once the
 * file holds MaxLogFileSize bytes, later lines go to a new file in the same folder whose name has
 * the date and time appended.
 */
public class LogWriter {

    private final String path;
    private final int verbosity;
    private final long maxSize;
    private File file;

    /** maxSize as in MaxLogFileSize: bytes, or a number with KB, MB or GB; empty for no limit. */
    public LogWriter(String path, String verbosity, String maxSize) {
        this.path = path;
        this.verbosity = StringUtils.toInt(verbosity, 1);
        this.maxSize = size(maxSize);
        file = new File(path);
    }

    /**
     * "10 MB" gives 10485760, "2KB" gives 2048, "500" or "500B" gives 500, and "" gives 0 (no
     * limit). Text that is not a number throws.
     */
    private static long size(String text) {
        String t = text.trim().toUpperCase();
        long unit = t.endsWith("KB") ? 1024L : t.endsWith("MB") ? 1024L * 1024 : t.endsWith("GB") ? 1024L * 1024 * 1024 : 1L;
        t = unit > 1 ? t.substring(0, t.length() - 2).trim() : t.endsWith("B") ? t.substring(0, t.length() - 1).trim() : t;
        return t.length() == 0 ? 0L : Long.parseLong(t) * unit;
    }

    /** Whether lines of the level are written. */
    public boolean logs(int level) {
        return level <= verbosity;
    }

    /** Appends a line with the time, when the level is within Verbosity. */
    public synchronized void write(int level, String text) {
        if (!logs(level)) {
            return;
        }
        // Checked before every line. After a switch the new file starts empty and takes lines
        // until it reaches maxSize.
        if (maxSize > 0 && file.length() >= maxSize) {
            int dot = path.lastIndexOf('.');
            String stamp = "_" + new SimpleDateFormat("yyyyMMdd_HHmmssSSS").format(new Date());
            // "app.log" becomes "app_<stamp>.log". A dot before the last separator does not count,
            // so the stamp then goes at the end.
            file = new File(dot > path.lastIndexOf(File.separatorChar) ? path.substring(0, dot) + stamp + path.substring(dot) : path + stamp);
        }
        String line = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS").format(new Date()) + " [" + level + "] " + text + "\n";
        try {
            // Opened and closed per line, so no handle stays open between lines.
            OutputStream out = new FileOutputStream(file, true);
            try {
                out.write(line.getBytes("UTF-8"));
            } finally {
                out.close();
            }
        } catch (IOException e) {
            // a log that cannot be written does not stop the statement
        }
    }
}
