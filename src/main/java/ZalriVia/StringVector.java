package ZalriVia;

import java.util.Vector;

/**
 * A list of strings.
 */
@SuppressWarnings("serial")
class StringVector extends Vector<String> {
}
