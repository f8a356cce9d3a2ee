package ZalriVia;

/**
 * What a select-list item is: a column, a function call, or a constant.
 */
public enum ExpressionKind {
    Column, Formula, Constant
}
