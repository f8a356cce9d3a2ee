package ZalriVia;

import java.util.Hashtable;

/**
 * What one client session of the daemon answers its catalogue calls with.
 */
class SqlSettings {

    /** The database a call names when it names none. */
    public String defaultDatabase;

    /** The server's attributes by name (DBMS_NAME, DBMS_VER...), as sp_server_info lists them. */
    public Hashtable<String, String> properties = new Hashtable<String, String>();

    /** The LIKE pattern of the tables listed when a call names none; null lists them all. */
    public String tableFilter;

    /**
     * The index list's defaults when a call leaves them out: {@link FunctionTable#KEYS_UNIQUE},
     * {@link FunctionTable#KEYS_APPROXIMATE}.
     */
    public int keyOptions = FunctionTable.KEYS_APPROXIMATE;

    /** The session's process id (SPID), which its packets carry. */
    public int sessionId;
}
