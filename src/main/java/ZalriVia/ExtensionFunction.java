/*
 * Declares a public extension function type that adds nothing to its base class or contract.
 */
package ZalriVia;

public class ExtensionFunction extends ExtensionBase implements ExtensionContract {
}
