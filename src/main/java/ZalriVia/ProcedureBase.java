package ZalriVia;

/**
 * Base of the daemon's procedures: one answers a call of a client session by streaming its rows
 * in TDS tabular-result packets (type 4).
 */
abstract class ProcedureBase {

    /** Runs the procedure that ref names with the call's arguments and sends its answer. */
    public abstract void execute(SessionContext context, RefParser ref, Object[] args) throws DataException;

    /** Ends the answer with the tokens that close the call, count being the rows sent. */
    protected abstract void writeResult(SessionContext context, ResultBuffer buf, short event, int count)
            throws DataException;

    /**
     * Writes the source's rows, after its column metadata when withColumns is set, sending each
     * full packet as it fills; stops when the session is aborted. Returns the count of rows.
     */
    public int writeRows(SessionContext context, ValueSource source, ResultBuffer buf, boolean withColumns)
            throws DataException {
        try {
            // The source describes every column before any row is read, so the metadata and each
            // row use the same ColumnInfo objects.
            ColumnInfo[] columns = new ColumnInfo[source.size()];
            for (int i = 0; i < columns.length; i++) {
                columns[i] = new ColumnInfo();
                source.set(i, columns[i]);
            }
            if (withColumns) {
                PacketWriter.writeColumns(buf, columns);
            }
            int count = 0;
            Object[] values = new Object[columns.length];
            // Abort is checked before next(), so an aborted session takes no further row from the
            // source.
            while (!context.isAborted() && source.next()) {
                for (int i = 0; i < values.length; i++) {
                    values[i] = source.getValue(i);
                }
                PacketWriter.writeRow(buf, columns, values);
                count++;
                // Not last: only whole packets go out after each row, and the rest stays in buf
                // for writeResult to finish.
                sendBuffer(context, (short) 4, buf, false);
            }
            return count;
        } catch (DataException e) {
            throw e;
        } catch (CodedException e) {
            throw new DataException(e.getCode(), e.getMessage());
        }
    }

    /**
     * Sends the buffer as packets of the given type: only whole packets, which leaves the rest
     * in the buffer, unless last, which sends everything and ends the message.
     */
    public void sendBuffer(SessionContext context, short pktType, ResultBuffer buf, boolean last) {
        context.send(pktType, buf, last);
    }
}
