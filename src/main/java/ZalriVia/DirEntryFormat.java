package ZalriVia;

import java.util.StringTokenizer;

/**
 * A listing line format (the DirEntryFormat setting) for servers whose LIST output the built-in
 * patterns do not read. The format names the blank-separated columns of a line in order, such as
 * "type - - - size time time time name" for a Unix "ls -l" line or "time time size name" for a
 * DOS one:
 * <ul>
 * <li>type: a directory when the column begins with "d" or is "&lt;DIR&gt;";</li>
 * <li>size: the size in bytes (commas are ignored), or "&lt;DIR&gt;" for a directory;</li>
 * <li>time: the column is part of the time; several are joined with one space;</li>
 * <li>name: the name, from this column to the end of the line, blanks kept;</li>
 * <li>any other word skips its column.</li>
 * </ul>
 */
class DirEntryFormat {

    private final String format;

    private final String[] columns;

    private boolean directory;

    private long size;

    private String time = "";

    private String fileName = "";

    DirEntryFormat(String format) {
        this.format = format;
        StringTokenizer st = new StringTokenizer(format);
        // Column words are lower-cased, so "Name" and "NAME" both work.
        columns = new String[st.countTokens()];
        for (int i = 0; i < columns.length; i++) {
            columns[i] = st.nextToken().toLowerCase();
        }
    }

    String getFormat() {
        return format;
    }

    /**
     * Reads a line; the fields a short line lacks stay empty.
     *
     * @throws NumberFormatException when the size column is not a number.
     */
    void parse(String line) {
        // Every field is reset, so nothing carries over from the previous line.
        directory = false;
        size = 0L;
        time = "";
        fileName = "";
        int pos = 0;
        for (int i = 0; i < columns.length; i++) {
            while (pos < line.length() && Character.isWhitespace(line.charAt(pos))) {
                pos++;
            }
            // When the line ends before the format does, the remaining fields keep their empty
            // values.
            if (pos >= line.length()) {
                break;
            }
            int end = pos;
            while (end < line.length() && !Character.isWhitespace(line.charAt(end))) {
                end++;
            }
            String column = line.substring(pos, end);
            if (columns[i].equals("name")) {
                // The name takes the rest of the line with its inner blanks, so any column listed
                // after name is never read.
                fileName = line.substring(pos).trim();
                break;
            } else if (columns[i].equals("type")) {
                // For example, "drwxr-xr-x" or "<DIR>" marks a directory.
                directory = column.toLowerCase().startsWith("d") || column.equalsIgnoreCase("<DIR>");
            } else if (columns[i].equals("size")) {
                if (column.equalsIgnoreCase("<DIR>")) {
                    directory = true;
                } else {
                    // For example, "1,234" reads 1234. A non-number throws, and fields read before
                    // it stay set.
                    size = Long.parseLong(column.replace(",", ""));
                }
            } else if (columns[i].equals("time")) {
                // For example, the columns "Jan", "5" and "12:00" join as "Jan 5 12:00".
                time = time.length() == 0 ? column : time + " " + column;
            }
            pos = end;
        }
    }

    boolean isDirectory() {
        return directory;
    }

    long getSize() {
        return size;
    }

    String getTime() {
        return time;
    }

    String getFileName() {
        return fileName;
    }
}
