/*
 * A list of sort items, kept in the order they were added.
 */
package ZalriVia;

import java.util.ArrayList;
import java.util.List;

public class OrderByExpression {

    public List<OrderByItem> items = new ArrayList<OrderByItem>();
}
