/*
 * Declares a public handler type that adds nothing to HandlerBase.
 */
package ZalriVia;

public class ExtensionHandler extends HandlerBase {
}
