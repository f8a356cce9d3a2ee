package ZalriVia;

/**
 * A value or name in a parsed SQL statement: its text (unquoted) and its kind. A parameter
 * marker has the value "?" and type Parameter; the end of the statement is an empty operand.
 */
public class Operand {

    public String value;
    public ValueType type;

    public Operand(String value, ValueType type) {
        this.value = value;
        this.type = type;
    }

    public boolean isParameter() {
        return type == ValueType.Parameter;
    }

    /** True for the operand after the last token. */
    public boolean isEnd() {
        // Only an empty value of type UnquotedStr ends the statement; an empty value of any other
        // type does not.
        return value.length() == 0 && type == ValueType.UnquotedStr;
    }

    /** True when this is the keyword (an unquoted name, any case) given. */
    public boolean isKeyword(String keyword) {
        // Only Identifier operands match, so a name of another type never counts as a keyword,
        // even with the same text.
        return type == ValueType.Identifier && value.equalsIgnoreCase(keyword);
    }

    public String toString() {
        return value;
    }
}
