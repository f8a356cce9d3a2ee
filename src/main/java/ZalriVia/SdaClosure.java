/*
 * Declares an empty package-private class with no members.
 */
package ZalriVia;

class SdaClosure {}
