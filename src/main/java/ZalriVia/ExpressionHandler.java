/*
 * Runs a catalog or metadata request named by a reference and streams the resulting rows back to
 * the session. The reference text is parsed into a database name and function name, and the
 * database falls back to the configured default. Settings, catalog, schema, table type, parameter
 * and type info requests are answered without a connection, and begin, commit and rollback produce
 * no rows. The remaining functions first open a connection for the named database. The rows are
 * written into a fresh buffer, and writeResult then closes the response.
 */
package ZalriVia;

class ExpressionHandler extends ProcedureBase {
    private SqlSettings settings;

    public ExpressionHandler(SqlSettings settings) {
        this.settings = settings;
    }

    @Override
    public void execute(SessionContext context, RefParser ref, Object[] args)
            throws DataException {
        ResultSetRef dbRef;
        try {
            // Any parse failure, whatever its type, is rethrown as a DataException with code 16
            // carrying the original message.
            dbRef = RefParser.parse(ref.getText());
        } catch (Exception e) {
            throw new DataException(16, ExceptionUtil.messageOf(e));
        }

        // An empty database name counts the same as an absent one, so both take
        // settings.defaultDatabase.
        if (dbRef.database == null || dbRef.database.length() <= 0) {
            dbRef.database = settings.defaultDatabase;
        }

        ValueSource source = null;

        if (dbRef.matches(null, null, FunctionTable.SETTINGS_FUNCTION)) {
            source = FunctionTable.settingsSource(settings.properties);
        } else if (dbRef.matches(null, null, FunctionTable.CATALOG_FUNCTION)) {
            source = FunctionTable.catalogSource();
        } else if (dbRef.matches(null, null, FunctionTable.SCHEMA_FUNCTION)) {
            source = FunctionTable.schemaSource();
        } else if (dbRef.matches(null, null, FunctionTable.TABLE_TYPE_FUNCTION)) {
            source = FunctionTable.tableTypeSource();
        } else if (dbRef.matches(null, null, FunctionTable.PARAMETER_FUNCTION)) {
            // The cast requires the runtime type of args to be a BoundParam array, otherwise a
            // ClassCastException is thrown; the same holds for every branch below that passes
            // args.
            source = FunctionTable.parameterSource((BoundParam[]) args);
        } else if (dbRef.matches(null, null, FunctionTable.TYPE_INFO_FUNCTION)) {
            source = FunctionTable.typeInfoSource();
        } else if (dbRef.matches(null, null, FunctionTable.BEGIN_FUNCTION) ||
                   dbRef.matches(null, null, FunctionTable.COMMIT_FUNCTION) ||
                   dbRef.matches(null, null, FunctionTable.ROLLBACK_FUNCTION)) {
            // No data to return
        } else {
            ConnectionProps connProps = null;

            // The default applied above may itself be null, so this check is still needed before
            // asking the context for a connection.
            if (dbRef.database == null) {
                throw new DataException(16, ErrorMessages.NO_DATABASE);
            }

            try {
                connProps = context.getConnection(dbRef.database);
            } catch (Exception e) {
                throw new DataException(16, ExceptionUtil.messageOf(e));
            }

            if (dbRef.matches(null, null, FunctionTable.TABLES_FUNCTION)) {
                source = FunctionTable.tablesSource(connProps, (BoundParam[]) args,
                                           settings.tableFilter, dbRef);
            } else if (dbRef.matches(null, null, FunctionTable.VIEWS_FUNCTION)) {
                source = FunctionTable.viewsSource(connProps, (BoundParam[]) args,
                                               settings.tableFilter, dbRef);
            } else if (dbRef.matches(null, null, FunctionTable.COLUMNS_FUNCTION)) {
                source = FunctionTable.columnsSource(connProps, (BoundParam[]) args, dbRef);
            } else if (dbRef.matches(null, null, FunctionTable.PROCEDURES_FUNCTION)) {
                source = FunctionTable.proceduresSource(connProps, (BoundParam[]) args, dbRef);
            } else if (dbRef.matches(null, null, FunctionTable.PROCEDURE_PARAMS_FUNCTION)) {
                source = FunctionTable.procedureParamsSource(connProps, (BoundParam[]) args, dbRef);
            } else if (dbRef.matches(null, null, FunctionTable.KEYS_FUNCTION)) {
                source = FunctionTable.keysSource(connProps, (BoundParam[]) args, dbRef);
            } else if (dbRef.matches(null, null, FunctionTable.INDEXES_FUNCTION)) {
                source = FunctionTable.indexesSource(connProps, settings.keyOptions, (BoundParam[]) args, dbRef);
            } else if (dbRef.matches(null, null, FunctionTable.FOREIGN_KEYS_FUNCTION)) {
                source = FunctionTable.foreignKeysSource(connProps, settings.keyOptions, (BoundParam[]) args, dbRef);
            } else {
                // Only the functions tested in this chain are supported; any other name fails with
                // code 11.
                throw new DataException(11, ErrorMessages.unknownFunction(dbRef.functionName));
            }
        }

        ResultBuffer buf = new ResultBuffer();
        int count = 0;

        // Without a source, as for begin, commit and rollback, count stays 0 and only the closing
        // status and trailer are sent.
        if (source != null) {
            count = writeRows(context, source, buf, true);
        }

        // An aborted context gets no closing packet, although any rows already sent by writeRows
        // stay sent.
        if (!context.isAborted()) {
            writeResult(context, buf, (short) 0xe0, count);
        }
    }

    @Override
    protected void writeResult(SessionContext context, ResultBuffer buf, short event, int count)
            throws DataException {
        // With rows present, the buffered rows are sent first and a header carrying the row count
        // is written before the closing status. With count 0 the buffer goes straight to status
        // and trailer.
        if (count != 0) {
            sendBuffer(context, (short) 4, buf, false);
            PacketWriter.writeHeader(buf, settings.sessionId,
                                       (short) 0x11, (short) 0xc1, count);
        }

        PacketWriter.writeStatus(buf, 0);
        PacketWriter.writeTrailer(buf, settings.sessionId, (short) 0,
                                       (short) 0xe0, 0L);

        // The last send passes true where the row send passes false, which sets this send apart as
        // the final one.
        sendBuffer(context, (short) 4, buf, true);
    }
}
