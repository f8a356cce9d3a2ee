/*
 * Mutable pair of public strings, both null until assigned.
 */
package ZalriVia;

class StringPair {
    public String first;
    public String second;
}
