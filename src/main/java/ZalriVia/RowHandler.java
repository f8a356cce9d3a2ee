package ZalriVia;

/**
 * Takes the rows an operation writes, one by one, as the operation ends them.
 */
public interface RowHandler {

    /**
     * ServiceContext.finish passes a copy of its reused row, so the handler may keep the row it is
     * given.
     */
    void addRow(DataRow row) throws ODataException;
}
