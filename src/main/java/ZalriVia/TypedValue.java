/*
 * Name and value holder whose typeName starts as "String" and whose kind starts at 0. Both fields
 * are public and can be changed later.
 */
package ZalriVia;

public class TypedValue {
    public static final int KIND_0 = 0;
    public static final int KIND_1 = 1;
    public static final int KIND_2 = 2;

    public String typeName;
    public String name;
    public Object value;
    public int kind;

    public TypedValue(String name, Object value) {
        this.name = name;
        this.value = value;
        typeName = "String";
    }
}
