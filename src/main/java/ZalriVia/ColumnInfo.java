package ZalriVia;

/**
 * A column as the daemon describes it to its clients: name, TDS type code and sizes.
 */
public class ColumnInfo {

    public String name;
    /**
     * TDS type codes fit in one byte. Java bytes are signed, so codes above 127 read as negative.
     */
    public byte tdsType;
    public int size;
    public int precision;
    public int scale;
    public boolean nullable;
    public boolean readOnly;
    public boolean isKey;
}
