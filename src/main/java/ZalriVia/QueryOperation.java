package ZalriVia;

/**
 * An operation that runs in a ServiceContext: it reads its input values there and writes its rows
 * there (setProperty ... finish).
 */
public interface QueryOperation {

    /** A name for the operation's rows, or null. */
    String getLabel();

    /**
     * Reads its input and writes its rows through context.
     */
    void execute(ServiceContext context) throws ODataException;
}
