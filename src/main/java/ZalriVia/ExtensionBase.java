/*
 * Declares a subclass of BaseHandler that adds no members of its own.
 */
package ZalriVia;

public class ExtensionBase extends BaseHandler {
}
