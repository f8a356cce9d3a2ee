package ZalriVia;

import java.util.Enumeration;

/**
 * Walks the keys of a table, as {@link ArrayUtil#keys} hands them out.
 */
public class KeyEnumerator {

    private final Enumeration keys;

    public KeyEnumerator(Enumeration keys) {
        this.keys = keys;
    }

    public boolean hasNext() {
        return keys.hasMoreElements();
    }

    public Object next() {
        // Throws like the wrapped Enumeration once the keys run out.
        return keys.nextElement();
    }
}
