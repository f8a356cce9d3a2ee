package ZalriVia;

import java.util.Hashtable;

/**
 * The context calls run in: the connection's properties (the "_connection" properties of its
 * "language.service"), the operations that calls name, the scope names resolve in, the input
 * stack of fetching calls, the records a CallHandler works on (parameters, results, output) and
 * the writer its flushes go to. An operation runs in a ServiceContext over its input values; each
 * row it ends goes to the call's output items and then to its callback.
 */
public class ExecutionContext implements LanguageService {

    /** Options of the context. */
    public static class Options {

        /** Whether flushed records go through ContextUtil.transform before they are written. */
        public boolean transformOutput;
    }

    public final Options options = new Options();

    /** Scopes (paths) that operation names resolve in; the root scope is "/". */
    public final ObjectStack scopeStack = new ObjectStack();

    private final ObjectStack inputs = new ObjectStack();

    /** Named property sets, such as "_connection". */
    private final Hashtable properties = new Hashtable();

    /** Operations by path. */
    private final Hashtable operations = new Hashtable();

    private final XmlNode parameterData = new XmlNode();

    private final XmlNode resultData = new XmlNode();

    private final XmlNode outputData = new XmlNode();

    private final ResultWriter resultWriter;

    /** A context over the connection's properties, without a writer for flushes. */
    public ExecutionContext(PropertyBag connection) {
        this(connection, null);
    }

    public ExecutionContext(PropertyBag connection, ResultWriter writer) {
        properties.put("_connection", connection);
        resultWriter = writer;
        scopeStack.push("/");
    }

    /** The services of the context: "language.service" is the context itself. */
    public Object getService(String name) {
        return "language.service".equals(name) ? this : null;
    }

    /** The named property set, or null. */
    public PropertyBag getProperties(String name) {
        return (PropertyBag) properties.get(name);
    }

    /** Makes the operation callable by name (resolved in the current scope). */
    public void addOperation(String name, QueryOperation operation) {
        operations.put(ContextUtil.resolvePath(this, name), operation);
    }

    /** The record of the output attributes a CallHandler sets and flushes. */
    public XmlNode getParameterData() {
        return parameterData;
    }

    /** The record holding the row a call hands to its callback. */
    public XmlNode getResultData() {
        return resultData;
    }

    /** The record holding the output of the last fetching call. */
    public XmlNode getOutputData() {
        return outputData;
    }

    public ResultWriter getResultWriter() {
        return resultWriter;
    }

    public void pushInput(XmlNode input) {
        inputs.push(input);
    }

    public XmlNode popInput() {
        return (XmlNode) inputs.pop();
    }

    /** The input on top of the input stack. */
    public XmlNode getInput() {
        return (XmlNode) inputs.peek();
    }

    private QueryOperation find(String name) throws ServiceException {
        QueryOperation operation = (QueryOperation) operations.get(ContextUtil.resolvePath(this, name));
        if (operation == null) {
            throw new ServiceException("rsb:call", "The operation '" + name + "' was not found.");
        }
        return operation;
    }

    /** Runs the operation of that name; see invoke(QueryOperation, ...). */
    public void invoke(String name, XmlNode in, CallbackAdapter callback, XmlNode out1, XmlNode out2) throws ServiceException {
        invoke(find(name), in, callback, out1, out2);
    }

    /**
     * Runs the operation over the input values (none when in is null). Each row it ends is put
     * into the output items given, then, with a callback, into the results record and to the
     * callback; the output items keep the last row.
     */
    public void invoke(QueryOperation operation, XmlNode in, final CallbackAdapter callback, final XmlNode out1,
            final XmlNode out2) throws ServiceException {
        NodeRow values = new NodeRow(in == null ? new XmlNode() : in);
        new ServiceContext(values).run(operation, values, new RowHandler() {
            public void addRow(DataRow row) throws ODataException {
                copy(row, out1);
                copy(row, out2);
                if (callback != null) {
                    copy(row, resultData);
                    callback.addRow(row);
                }
            }
        });
    }

    private static void copy(DataRow row, XmlNode to) {
        if (to != null) {
            to.clearValues();
            new NodeRow(to).putAll(row);
        }
    }

    /** Runs the operation of that name on a thread of its own; its rows are not kept. */
    public void invokeAsync(String name, final XmlNode in) throws ServiceException {
        final QueryOperation operation = find(name);
        Thread thread = new Thread(new Runnable() {
            public void run() {
                invoke(operation, in, null, null, null);
            }
        }, "callasync " + name);
        thread.setDaemon(true);
        thread.start();
    }
}
