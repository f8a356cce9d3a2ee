package ZalriVia;

import java.util.Vector;

/**
 * A function call: its name and its arguments (FunctionExpression, ColumnExpression or Operand).
 */
public class FunctionExpression extends ColumnExpression {

    public Vector arguments = new Vector();

    public FunctionExpression() {
        kind = ExpressionKind.Formula;
    }

    public ColumnExpression copy() {
        FunctionExpression f = new FunctionExpression();
        copyTo(f);
        // A new Vector, so adding arguments to the copy leaves this one alone; the argument
        // objects themselves are shared.
        f.arguments = new Vector(arguments);
        return f;
    }
}
