package ZalriVia;

/**
 * A comparison: left operator right, where the operator is =, <>, !=, <, <=, >, >=, IS, IS NOT or
 * LIKE; a side that is a function call has its FunctionExpression set.
 */
public class ComparisonExpression extends FilterExpression {

    public String operator;
    public Operand left;
    public Operand right;
    public FunctionExpression leftFunction;
    public FunctionExpression rightFunction;

    public FilterExpression copy() {
        ComparisonExpression c = new ComparisonExpression();
        c.operator = operator;
        // The copy shares its operands and functions with the original; only the comparison object
        // is new.
        c.left = left;
        c.right = right;
        c.leftFunction = leftFunction;
        c.rightFunction = rightFunction;
        return c;
    }
}
