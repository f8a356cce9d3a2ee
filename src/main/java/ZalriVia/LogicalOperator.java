/*
 * The operators a LogicalExpression can join its two conditions with.
 */
package ZalriVia;

public enum LogicalOperator {
    And, Or
}
