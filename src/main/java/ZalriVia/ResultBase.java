/*
 * Declares a package-level result type that adds nothing to AbstractResult.
 */
package ZalriVia;

class ResultBase extends AbstractResult {

}
