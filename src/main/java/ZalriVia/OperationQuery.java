package ZalriVia;

import java.util.Vector;

/**
 * One fetching call of an operation, given by name (resolved in a scope) or as an object: it
 * runs the operation with the context's current input (hasInput) or none, and keeps the output
 * record followed by the result rows (getRows).
 */
public class OperationQuery {

    /** The only mode: rows are kept for getRows. */
    public static final int MODE_DEFAULT = 0;

    public int mode = MODE_DEFAULT;

    /** Whether the operation reads the input on top of the context's input stack. */
    public boolean hasInput;

    /**
     * Exactly one of path and operation is set, depending on the constructor used.
     */
    private final String path;

    private final QueryOperation operation;

    private final Vector rows = new Vector();

    public OperationQuery(ExecutionContext context, String scope, String cmd) {
        path = ContextUtil.resolvePath(scope, cmd);
        operation = null;
    }

    public OperationQuery(ExecutionContext context, String scope, QueryOperation operation) {
        path = null;
        this.operation = operation;
    }

    /** Runs the operation with a new output record. */
    public void execute(ExecutionContext context) throws ServiceException {
        executeInto(context, new XmlNode());
    }

    /** Runs the operation; out holds its output (the last row it ends). */
    public void executeInto(ExecutionContext context, XmlNode out) throws ServiceException {
        // Rows of an earlier run are dropped; index 0 is always out, and result rows follow from
        // 1.
        rows.clear();
        rows.add(out);
        // Without hasInput, the operation runs with no input at all.
        XmlNode in = hasInput ? context.getInput() : null;
        CallbackAdapter callback = new CallbackAdapter(new ResultCallback() {
            public void onResult(PropertyBag item) {
                // Each result must be a DataItem; its node is kept as it is.
                rows.add(((DataItem) item).getNode());
            }
        });
        if (operation != null) {
            context.invoke(operation, in, callback, out, null);
        } else {
            context.invoke(path, in, callback, out, null);
        }
    }

    /** The output record, then one record per result row. */
    public Vector getRows() {
        // Returns the live list, which the next execute clears and refills.
        return rows;
    }
}
