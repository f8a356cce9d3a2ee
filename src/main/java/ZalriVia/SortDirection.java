/*
 * Sort order of one ORDER BY item, ascending or descending.
 */
package ZalriVia;

public enum SortDirection {
    Asc, Desc
}
