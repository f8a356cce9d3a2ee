/*
 * One sort key: a column name and its direction, ascending by default.
 */
package ZalriVia;

public class OrderByItem {

    public String column;
    public SortDirection direction = SortDirection.Asc;
}
