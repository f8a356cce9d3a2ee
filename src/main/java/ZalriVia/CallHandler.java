package ZalriVia;

import java.util.Vector;

/**
 * QueryContext implementation that runs operations through an ExecutionContext.
 */
public class CallHandler implements QueryContext {
    /**
     * Destination for flush(); taken from the context by the first constructor and passed in by
     * the second.
     */
    private ResultWriter writer = null;
    private ExecutionContext context = null;

    /**
     * Each of these stays null when the first constructor finds no matching data on the context;
     * methods that use them then fail on a null reference.
     */
    private DataItem results = null;
    private DataItem output = null;
    private DataItem parameters = null;

    private static final String MSG_OPERATION_REQUIRED = "The operation must be specified.";

    /**
     * Constructor for the query context.
     *
     * @param context The execution context that supplies the parameter, result and output data.
     */
    public CallHandler(ExecutionContext context) {
        this.context = context;

        // Parameters and output are marked as output items; results are not, so the results item
        // cannot be passed as an output to another call.
        XmlNode d = context.getParameterData();
        if (d != null) {
            parameters = new DataItem(d);
            parameters.setOutput(true);
        }

        d = context.getResultData();
        if (d != null) {
            results = new DataItem(d);
        }

        d = context.getOutputData();
        if (d != null) {
            output = new DataItem(d);
            output.setOutput(true);
        }

        writer = context.getResultWriter();
    }

    /**
     * Unlike the first constructor, this one calls setOutput on parameters and output directly, so
     * neither may be null here.
     */
    public CallHandler(ExecutionContext context, DataItem results, DataItem parameters, DataItem output, ResultWriter writer) {
        this.context = context;

        this.parameters = parameters;
        this.parameters.setOutput(true);

        this.results = results;
        this.output = output;
        this.output.setOutput(true);

        this.writer = writer;
    }

    /**
     * Defines a parameter on the parameters item.
     *
     * @param param Name of the parameter.
     * @param aliases Value passed along with the parameter name.
     */
    public void setParameter(String param, String aliases) throws ServiceException {
        parameters.set(param, aliases);
    }

    /**
     * Executes the operation with the given name without input.
     *
     * @param name	- The name of the operation that is to be executed.
     *
     * @throws ServiceException
     */
    public void execute(String name) throws ServiceException {
        // Every entry point rejects a missing operation with the same message before reaching the
        // context, so the context never sees a null name or operation.
        if (name == null) throw new ServiceException("rsb:call", MSG_OPERATION_REQUIRED);
        context.invoke(name, null, null, null, null);
    }

    /**
     * Executes the given operation without input.
     *
     * @param op - The operation that is to be executed.
     *
     * @throws ServiceException
     */
    public void executeItem(QueryOperation op) throws ServiceException {
        if (op == null) throw new ServiceException("rsb:call", MSG_OPERATION_REQUIRED);
        context.invoke(op, null, null, null, null);
    }

    /**
     * Calls the operation with the given name asynchronously, without input.
     *
     * @param name The name of the operation that is to be executed.
     *
     * @throws ServiceException
     */
    public void startAsync(String name) throws ServiceException {
        // The cast picks the callAsync overload that takes a PropertyBag; a null input reaches
        // invokeAsync as null data rather than an empty item.
        callAsync(name, (PropertyBag)null);
    }

    /**
     * Executes the given operation with the values of the given item as input.
     *
     * @param op The operation that is to be executed.
     * @param in The item containing the input for the operation.
     *
     * @throws ServiceException
     */
    public void executeItemWith(QueryOperation op, PropertyBag in) throws ServiceException {
        executeInput(null, op, in);
    }

    /**
     * Executes the operation with the given name with the values of the given item as input.
     *
     * @param name The name of the operation that is to be executed.
     * @param in The item containing the input for the operation.
     *
     * @throws ServiceException
     */
    public void executeWith(String name, PropertyBag in) throws ServiceException {
        executeInput(name, (QueryOperation)null, in);
    }

    /**
     * Either name or op must be set; when both are set the name wins and op is ignored.
     */
    public void executeInput(String name, QueryOperation op, PropertyBag in) throws ServiceException {
        XmlNode mdIn = null;

        if (name == null && op == null) {
            throw new ServiceException("rsb:call", MSG_OPERATION_REQUIRED);
        }

        // A missing input is replaced with an empty item, so invoke always receives input data
        // rather than null.
        if (in == null) {
            in = new DataItem(new XmlNode());
        }

        // Only DataItem carries the XmlNode that invoke needs; other PropertyBag implementations
        // are refused here instead of failing on a cast.
        if (!(in instanceof DataItem)) {
            throw new ServiceException("rsb:call", "The input item used with the call is not a valid Kestrel item.");
        }

        DataItem rin = (DataItem)in;

        if (name != null) {
            context.invoke(name, rin.getNode(), null, null, null);
        } else {
            context.invoke(op, rin.getNode(), null, null, null);
        }
    }

    /**
     * Calls the operation with the given name asynchronously, using the values of the given item as input.
     *
     * @param name The name of the operation that is to be executed.
     * @param in The item containing the input for the operation.
     *
     * @throws ServiceException
     */
    public void callAsync(String name, PropertyBag in) throws ServiceException {
        if (name == null) throw new ServiceException("rsb:callasync", MSG_OPERATION_REQUIRED);

        XmlNode mdIn = null;

        if (in != null) {
            // Unlike the synchronous calls, there is no type check here, so a PropertyBag that is
            // not a DataItem fails with a ClassCastException.
            mdIn = ((DataItem)in).getNode();
        }

        context.invokeAsync(name, mdIn);
    }

    /**
     * Executes the operation with the given name, passing results to the callback.
     *
     * @param name	  - The name of the operation that is to be executed.
     * @param callback  - The ResultCallback that is to be used.
     *
     * @throws ServiceException
     */
    public void executeWithCallback(String name, PropertyBag in, ResultCallback callback) throws ServiceException {
        executeInputWithCallback(name, null, in, callback);
    }

    /**
     * Executes the given operation, passing results to the callback.
     *
     * @param op - The operation that is to be executed.
     * @param callback - The ResultCallback that is to be used.
     *
     * @throws ServiceException
     */
    public void executeItemWithCallback(QueryOperation op, PropertyBag in, ResultCallback callback) throws ServiceException {
        executeInputWithCallback(null, op, in, callback);
    }

    /**
     * Same rules as executeInput, with the callback wrapped in a CallbackAdapter before it is
     * passed to the context.
     */
    public void executeInputWithCallback(String name, QueryOperation op, PropertyBag in, ResultCallback callback) throws ServiceException {
        XmlNode mdIn = null;
        QueryOperation rop = null;

        if (name == null && op == null) {
            throw new ServiceException("rsb:call", MSG_OPERATION_REQUIRED);
        }

        if (in == null) {
            in = new DataItem(new XmlNode());
        }

        if (!(in instanceof DataItem)) {
            throw new ServiceException("rsb:call", "The input item used with the call is not a valid Kestrel item.");
        }

        DataItem rin = (DataItem)in;

        CallbackAdapter cb = new CallbackAdapter(callback);
        if (name != null) {
            context.invoke(name, rin.getNode(), cb, null, null);
        } else {
            context.invoke(op, rin.getNode(), cb, null, null);
        }
    }

    public void executeWithCallbackUnsupported(String name, PropertyBag in, ResultCallback callback) throws ServiceException {
        throw new ServiceException("", "Not implemented.");
    }

    /**
     * Executes the operation with the given name, passing results to the callback and writing output to the given item.
     *
     * @param name	  - The name of the operation that is to be executed.
     * @param callback  - The ResultCallback that is to be used.
     * @param out - The item that receives the output from the operation.
     *
     * @throws ServiceException
     */
    public void executeWithCallbackOutput(String name, PropertyBag in, ResultCallback callback, PropertyBag out) throws ServiceException {
        executeInputWithCallbackOutput(name, null, in, callback, out);
    }

    /**
     * Executes the given operation, passing results to the callback and writing output to the given item.
     *
     * @param op - The operation that is to be executed.
     * @param callback - The ResultCallback that is to be used.
     * @param out - The item that receives the output from the operation.
     *
     * @throws ServiceException
     */
    public void executeItemWithCallbackOutput(QueryOperation op, PropertyBag in, ResultCallback callback, PropertyBag out) throws ServiceException {
        executeInputWithCallbackOutput(null, op, in, callback, out);
    }

    /**
     * A missing output item is created already marked as output, so only caller-supplied items can
     * fail the isOutput check below.
     */
    public void executeInputWithCallbackOutput(String name, QueryOperation op, PropertyBag in, ResultCallback callback, PropertyBag out) throws ServiceException {
        XmlNode mdIn = null;
        XmlNode mdOut = null;
        QueryOperation rop = null;

        if (name == null && op == null) {
            throw new ServiceException("rsb:call", MSG_OPERATION_REQUIRED);
        }

        if (in == null) {
            in = new DataItem(new XmlNode());
        }

        if (out == null) {
            out = new DataItem(new XmlNode());
            ((DataItem)out).setOutput(true);
        }

        if (!(in instanceof DataItem)) {
            throw new ServiceException("rsb:call", "The input item used with the call is not a valid Kestrel item.");
        }

        DataItem rin = (DataItem)in;

        if (!(out instanceof DataItem)) {
            throw new ServiceException("rsb:call", "The input item used with the call is not a valid Kestrel item.");
        }

        DataItem rout = (DataItem)out;
        // An item not marked as output, such as a results item or an input created by
        // executeInput, is refused as an output destination.
        if (rout.isOutput() == false) throw new ServiceException("rsb:call", "Input item cannot be used as an output item for another operation.");

        CallbackAdapter cb = new CallbackAdapter(callback);
        if (name != null) {
            context.invoke(name, rin.getNode(), cb, rout.getNode(), null);
        } else {
            context.invoke(op, rin.getNode(), cb, rout.getNode(), null);
        }
    }

    public void executeWithCallbackOutputUnsupported(String name, PropertyBag in, ResultCallback callback, PropertyBag out) throws ServiceException {
        throw new ServiceException("", "Not implemented.");
    }

    /**
     * Executes the operation with the given name, passing results to the callback and writing output to two items.
     *
     * @param name	  - The name of the operation that is to be executed.
     * @param callback  - The ResultCallback that is to be used.
     * @param out1 - The first item that receives output from the operation.
     * @param out2 - The second item that receives output from the operation.
     *
     * @throws ServiceException
     */
    public void executeWithCallbackTwoOutputs(String name, PropertyBag in, ResultCallback callback, PropertyBag out1, PropertyBag out2) throws ServiceException {
        executeInputWithCallbackTwoOutputs(name, null, in, callback, out1, out2);
    }

    /**
     * Executes the given operation, passing results to the callback and writing output to two items.
     *
     * @param op - The operation that is to be executed.
     * @param callback - The ResultCallback that is to be used.
     * @param out1 - The first item that receives output from the operation.
     * @param out2 - The second item that receives output from the operation.
     *
     * @throws ServiceException
     */
    public void executeItemWithCallbackTwoOutputs(QueryOperation op, PropertyBag in, ResultCallback callback, PropertyBag out1, PropertyBag out2) throws ServiceException {
        executeInputWithCallbackTwoOutputs(null, op, in, callback, out1, out2);
    }

    /**
     * Same rules as executeInputWithCallbackOutput, applied to each output item separately; both
     * are checked before anything is invoked.
     */
    public void executeInputWithCallbackTwoOutputs(String name, QueryOperation op, PropertyBag in, ResultCallback callback, PropertyBag out1, PropertyBag out2) throws ServiceException {
        XmlNode mdIn = null;
        XmlNode mdOut1 = null;
        XmlNode mdOut2 = null;
        QueryOperation rop = null;

        if (name == null && op == null) {
            throw new ServiceException("rsb:call", MSG_OPERATION_REQUIRED);
        }

        if (in == null) {
            in = new DataItem(new XmlNode());
        }

        if (out1 == null) {
            out1 = new DataItem(new XmlNode());
            ((DataItem)out1).setOutput(true);
        }

        if (out2 == null) {
            out2 = new DataItem(new XmlNode());
            ((DataItem)out2).setOutput(true);
        }

        if (!(in instanceof DataItem)) {
            throw new ServiceException("rsb:call", "The input item used with the call is not a valid Kestrel item.");
        }

        DataItem rin = (DataItem)in;

        if (!(out1 instanceof DataItem)) {
            throw new ServiceException("rsb:call", "The input item used with the call is not a valid Kestrel item.");
        }

        DataItem rout1 = (DataItem)out1;

        if (!(out2 instanceof DataItem)) {
            throw new ServiceException("rsb:call", "The input item used with the call is not a valid Kestrel item.");
        }

        DataItem rout2 = (DataItem)out2;

        if (rout1.isOutput() == false) throw new ServiceException("rsb:call", "Input item cannot be used as an output item for another operation.");
        if (rout2.isOutput() == false) throw new ServiceException("rsb:call", "Input item cannot be used as an output item for another operation.");

        CallbackAdapter cb = new CallbackAdapter(callback);
        if (name != null) {
            context.invoke(name, rin.getNode(), cb, rout1.getNode(), rout2.getNode());
        } else {
            context.invoke(op, rin.getNode(), cb, rout1.getNode(), rout2.getNode());
        }
    }

    public void executeWithCallbackTwoOutputsUnsupported(String name, PropertyBag in, ResultCallback callback, PropertyBag out1, PropertyBag out2) throws ServiceException {
        throw new ServiceException("", "Not implemented.");
    }

    /**
     * Removes the specified parameter from the parameters item.
     *
     * @param param		Name of the parameter to remove.
     *
     */
    public void removeParameter(String param) throws ServiceException {
        parameters.remove(param);
    }


    /**
     * New items are marked as output, so they can be passed as output items to the execute
     * methods.
     */
    public PropertyBag newPropertyBag() {
        XmlNode d = new XmlNode();

        DataItem item = new DataItem(d);
        item.setOutput(true);
        return item;
    }

    /**
     * Only the type of the returned item depends on items: the non-null entries are collected but
     * never copied in, so the result is always a new empty output item.
     */
    public PropertyBag buildItem(PropertyBag[] items) throws ServiceException {
        XmlNode d = new XmlNode();

        if (items != null) {
            Vector v = new Vector();
            for (int i = 0; i < items.length; i++) {
                if (items[i] == null) continue;
                v.add(items[i]);
            }


        }

        DataItem item = new DataItem(d);
        item.setOutput(true);
        return item;
    }

    public ExecutionContext getBus() {
        return this.context;
    }

    public Object getService(String name) {
        return context.getService(name);
    }

    /**
     * Executes the command provided.
     *
     * @param q - The command to run
     * @param in - Item with command arguments, or null
     * @return The result items of the command; empty if no results were returned.
     */
    public PropertyBag[] executeAndFetch(String q, PropertyBag in) throws ServiceException {
        // The query runs in the scope on top of the context's scope stack; peek leaves that scope
        // on the stack.
        OperationQuery query = new OperationQuery(this.context, (String)context.scopeStack.peek(), q);
        return runQuery(query, in, null);
    }

    /**
     * Executes the command provided, writing its output to the given item.
     *
     * @param q - The command to run
     * @param in - Item with command arguments, or null
     * @param out - Item that receives the output, or null
     *
     * @return The result items of the command; empty if no results were returned.
     */
    public PropertyBag[] executeAndFetchInto(String q, PropertyBag in, PropertyBag out) throws ServiceException {
        OperationQuery query = new OperationQuery(this.context, (String)context.scopeStack.peek(), q);
        return runQuery(query, in, out);
    }

    /**
     * Gets a value from the results.
     *
     * @param name	   - The name of the value to query.
     *
     * @return	A single value from the results.
     */
    public String getResultString(String name) throws ServiceException {
        return results.get(name);
    }

    /**
     * Gets a value from the results.
     *
     * @param name	   - The name of the value to query.
     * @param recordNum - The index of the record to retrieve.
     *
     * @return	A single value from the results.
     */
    public String getResultStringAt(String name, int recordNum) throws ServiceException {
        return results.getStringAt(name, recordNum);
    }

    /**
     * Gets an integer value from the results.
     *
     * @param name	   - The name of the value to query.
     *
     * @return	A single value from the results.
     */
    public int getResultInt(String name) throws ServiceException {
        return results.getInt(name);
    }

    /**
     * Returns the results item.
     *
     */
    public PropertyBag getResults() {
        return (PropertyBag)results;
    }

    /**
     * Returns the output item.
     *
     */
    public PropertyBag getOutputs() {
        return (PropertyBag)output;
    }

    /**
     * Returns the parameters item.
     */
    public PropertyBag getParameters() {
        return (PropertyBag)parameters;
    }

    public String resolvePath(String name) throws ServiceException {
        if (name == null ) return null;
        return ContextUtil.resolvePath(context, name);
    }

    /**
     * The parameters are written out as one record, and then every parameter is cleared even if
     * the transform or the write throws, so each flush starts empty.
     */
    public void flush() throws ServiceException {
        try {
            XmlNode mdOut = parameters.getNode();
            if (context.options.transformOutput) {
                mdOut = ContextUtil.transform(mdOut, true);
            }
            writer.write(context, mdOut);
        } finally {
            removeParameter("*");
        }
    }

    /**
     * Title and description are set just before the flush, and the flush then clears them along
     * with every other parameter.
     */
    public void flushWithTitle(String title, String description) throws ServiceException {
        parameters.set("rss:title", title);
        parameters.set("rss:description", description);
        flush();
    }

    public void setAttribute(String name, String value) throws ServiceException {
        parameters.set(name, value);
    }

    public void setAttributeAt(String name, String value, int recordNum) throws ServiceException {
        parameters.setAt(name, value, recordNum);
    }

    public Object lookupVariable(String name) {
        return context.getProperties(name);
    }

    public Object getUnsupportedObject(String name) throws ServiceException {
        throw new ServiceException("", "The getObject method is not supported.");
    }

    public void setUnsupportedObject(String name, Object value) throws ServiceException {
        throw new ServiceException("", "The setObject method is not supported.");
    }

    /**
     * Executes the given operation and fetches its results.
     *
     * @param q - The operation to run
     * @param in - Item with command arguments, or null
     *
     * @return The result items of the operation; empty if no results were returned.
     */
    public PropertyBag[] execute(QueryOperation q, PropertyBag in) throws ServiceException {
        OperationQuery query = new OperationQuery(context, (String)context.scopeStack.peek(), q);
        return runQuery(query, in, null);
    }

    public PropertyBag[] executeItemAndFetchInto(QueryOperation q, PropertyBag in, PropertyBag out) throws ServiceException {
        OperationQuery query = new OperationQuery(context, (String)context.scopeStack.peek(), q);
        return runQuery(query, in, out);
    }

    /**
     * The returned array is never null; it is empty when the query yields no result rows.
     */
    private PropertyBag[] runQuery(OperationQuery query, PropertyBag in, PropertyBag out) throws ServiceException {
        PropertyBag[] items = new PropertyBag[0];
        // The mode is reset on every run, so a query object reused after another mode runs here in
        // the default mode.
        query.mode = OperationQuery.MODE_DEFAULT;

        try {
            if (in != null) {
                query.hasInput = true;
                // The pushed input is popped in the finally block, so the context's input stack
                // stays balanced when the query throws.
                context.pushInput(((DataItem)in).getNode());
            } else {
                query.hasInput = false;
            }

            if (out == null) query.execute(context);
            else query.executeInto(context, ((DataItem)out).getNode());

            // The first row is the output; the rest are result items
            Vector rows = query.getRows();
            // A single row is taken as output only, so the returned array stays empty. For
            // example, 4 rows give 3 result items at indexes 0..2.
            if (rows != null && rows.size() > 0) {
                // With an explicit out item the query writes there directly, so the handler's
                // output item is left as it was.
                if (out == null) {
                    output.copyFrom(new DataItem((XmlNode)rows.get(0)));
                }

                items = new PropertyBag[rows.size() - 1];
                for (int i = 1; i < rows.size(); i++) {
                    items[i - 1] = new DataItem((XmlNode)rows.elementAt(i));
                }
            }
        } finally {
            if (in != null) context.popInput();
        }

        return items;
    }

}
