/*
 * A filter node joining two filter expressions with And or Or; copy builds a new node whose sides
 * are the sides' own copies, a null side staying null.
 */
package ZalriVia;

/**
 * Two conditions joined by AND or OR.
 */
public class LogicalExpression extends FilterExpression {

    public LogicalOperator operator;
    public FilterExpression left;
    public FilterExpression right;

    public LogicalExpression(LogicalOperator operator, FilterExpression left, FilterExpression right) {
        this.operator = operator;
        this.left = left;
        this.right = right;
    }

    public FilterExpression copy() {
        return new LogicalExpression(operator, left == null ? null : left.copy(), right == null ? null : right.copy());
    }
}
