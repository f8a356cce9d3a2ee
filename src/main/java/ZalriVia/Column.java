package ZalriVia;

/**
 * A result column: its name, size and java.sql.Types type.
 */
public class Column {

    public String name;
    public int size;
    /**
     * One of the java.sql.Types constants, such as Types.VARCHAR.
     */
    public int sqlType;

    public Column(String name, int size, int sqlType) {
        this.name = name;
        this.size = size;
        this.sqlType = sqlType;
    }
}
