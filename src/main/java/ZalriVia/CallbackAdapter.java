package ZalriVia;

/**
 * Hands the rows an operation ends, as the engine's RowHandler gets them, to a caller's
 * ResultCallback, each as a DataItem of its own.
 */
public class CallbackAdapter implements RowHandler {

    private final ResultCallback callback;

    public CallbackAdapter(ResultCallback callback) {
        this.callback = callback;
    }

    public void addRow(DataRow row) throws ODataException {
        DataItem item = new DataItem(new XmlNode());
        item.putAll(row);
        callback.onResult(item);
    }
}
