package ZalriVia;

/**
 * Common base of element classes; it has no members of its own.
 */
class ElementBase {
}
