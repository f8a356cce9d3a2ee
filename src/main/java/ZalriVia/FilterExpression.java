package ZalriVia;

/**
 * A WHERE or ON condition.
 */
public abstract class FilterExpression {

    public abstract FilterExpression copy();
}
