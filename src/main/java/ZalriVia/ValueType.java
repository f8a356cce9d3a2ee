package ZalriVia;

/**
 * The kind of an operand in a parsed SQL statement.
 */
public enum ValueType {
    Identifier, Str, UnquotedStr, Number, Bool, Null, Parameter
}
