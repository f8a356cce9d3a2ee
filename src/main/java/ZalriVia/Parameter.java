package ZalriVia;

/**
 * A parameter of a function import.
 */
class Parameter {

    String mode;

    String name;

    int maxLength;

    int precision;

    int scale;

    int srid;

    /**
     * A parameter is nullable unless set otherwise.
     */
    boolean nullable = true;
}
