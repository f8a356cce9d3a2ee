/*
 * Presents a list of column-description rows and a list of value rows as a forward-only
 * ValueSource. The set method copies the string entries of one description row into a ColumnInfo,
 * supplying a default for each field, and toEntry converts a ColumnInfo back into a DataRow with
 * the same keys. Value rows are read by calling next to advance the cursor and then getValue for
 * each column. Every conversion failure surfaces as CodedException code 20.
 */
package ZalriVia;

import java.util.Vector;

class ColumnMetadataCursor implements ValueSource {

    private Vector metaRows;
    private Vector dataRows;
    /**
     * Index of the current value row; it starts at -1 so that the first next() moves to row 0.
     */
    private int cursor;

    public ColumnMetadataCursor(Vector metaRows, Vector dataRows) throws CodedException {
        this.metaRows = metaRows;
        this.dataRows = dataRows;
        this.cursor = -1;
    }

    public int size() {
        // The column count comes from the description rows, not from the width of any value row.
        return this.metaRows.size();
    }

    /**
     * The row is fetched before the try block, so an out-of-range index fails in Vector.get and is
     * not wrapped in a CodedException.
     */
    public void set(int index, final ColumnInfo info) throws CodedException {
        DataRow row = (DataRow) metaRows.get(index);
        try {
            info.name = row.get("COLUMN_NAME");
            info.tdsType = StringUtils.toByte(row.get("TDS_TYPE"), (byte) 231);
            info.size = StringUtils.toInt(row.get("COLUMN_SIZE"), 2000);
            // Precision falls back to the size parsed on the line above, so the two lines must
            // keep this order; when both entries yield their defaults, size and precision are both
            // 2000.
            info.precision = StringUtils.toInt(row.get("NUMERICPRECISION"), info.size);
            info.scale = StringUtils.toInt(row.get("NUMERICSCALE"), 0);
            info.nullable = StringUtils.toBoolean(row.get("NULLABLE"), true);
            info.readOnly = StringUtils.toBoolean(row.get("ISREADONLY"), false);
            info.isKey = StringUtils.toBoolean(row.get("ISKEY"), false);
        } catch (ODataException e) {
            throw new CodedException(20, ExceptionUtil.messageOf(e));
        }
    }

    public boolean next() {
        // The cursor advances before the test, so it keeps moving on calls past the end; when
        // there are no value rows, the result is always false.
        this.cursor++;
        return this.dataRows != null && this.cursor < this.dataRows.size();
    }

    /**
     * Reads column i of the row under the cursor; a call before the first next() leaves the cursor
     * at -1, and that failure, like any other here, becomes CodedException code 20.
     */
    public Object getValue(int i) throws CodedException {
        try {
            return ((Vector) this.dataRows.get(this.cursor)).get(i);
        } catch (Exception e) {
            throw new CodedException(20, ExceptionUtil.messageOf(e));
        }
    }

    public ResultSetRef getIterator() throws CodedException {
        return null;
    }

    /**
     * Writes each ColumnInfo field under the same key that set reads, turning numbers and booleans
     * into text by string concatenation so that set can parse them back.
     */
    public static DataRow toEntry(
            final ColumnInfo info) throws CodedException {
        DataRow entry = new DefaultEntry();
        try {
            entry.put("COLUMN_NAME", info.name);
            entry.put("TDS_TYPE", info.tdsType + "");
            entry.put("COLUMN_SIZE", info.size + "");
            entry.put("NUMERICPRECISION", info.precision + "");
            entry.put("NUMERICSCALE", info.scale + "");
            entry.put("NULLABLE", info.nullable + "");
            entry.put("ISREADONLY", info.readOnly + "");
            entry.put("ISKEY", info.isKey + "");
        } catch (ODataException e) {
            throw new CodedException(20, ExceptionUtil.messageOf(e));
        }
        return entry;
    }
}
