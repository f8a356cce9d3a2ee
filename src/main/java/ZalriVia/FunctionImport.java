package ZalriVia;

import java.util.Vector;

/**
 * A function import of a $metadata document, with its parameters; the flags have the CSDL
 * defaults.
 */
class FunctionImport {

    String name;

    String returnType;

    String entitySet;

    String entitySetPath;

    String httpMethod;

    boolean isBindable;

    boolean isComposable;

    /**
     * CSDL's default for IsSideEffecting is true; the other flags default to false.
     */
    boolean isSideEffecting = true;

    Vector parameters = new Vector();
}
