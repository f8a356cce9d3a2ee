/*
 * Declares a package-level element type that adds nothing to ElementBase.
 */
package ZalriVia;

class XmlElementBase extends ElementBase {

}
