package ZalriVia;

/**
 * The connection properties of a driver session.
 */
public interface ConnectionProps {

    /** Returns the property's value; names ignore case and spaces. */
    String getProperty(String name);
}
