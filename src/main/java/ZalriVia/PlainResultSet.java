/*
 * Adds nothing to PlainResultSetBase; all behavior is inherited.
 */
package ZalriVia;

class PlainResultSet extends PlainResultSetBase {
}
