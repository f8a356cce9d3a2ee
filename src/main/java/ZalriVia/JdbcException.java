package ZalriVia;

import java.sql.SQLException;

/**
 * The SQLException the driver's JDBC classes throw.
 */
@SuppressWarnings("serial")
public class JdbcException extends SQLException {

    /**
     * Carries only a message; no SQL state or vendor code is set.
     */
    public JdbcException(String message) {
        super(message);
    }
}
