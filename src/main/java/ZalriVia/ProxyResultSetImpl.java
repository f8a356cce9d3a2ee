/*
 * Wraps a JdbcResultSet. next is delegated, and its row status and current row are copied after
 * each call. rowColumnMeta.onRow runs for each row reached, and close calls
 * closeColumnMeta.finish(true). If a row hook fails, errorColumnMeta gets finish(false) and the
 * failure is rethrown as a JdbcException.
 */
package ZalriVia;

import java.sql.SQLException;

public class ProxyResultSetImpl extends ResultSetBase {
  private JdbcResultSet resultSet;

  private ColumnMeta rowColumnMeta;
  private ColumnMeta closeColumnMeta;
  private ColumnMeta errorColumnMeta;

  public ProxyResultSetImpl(JdbcResultSet _resultSet, ColumnMeta _rowColumnMeta,
      ColumnMeta _closeColumnMeta, ConnectionProps props) {
    resultSet = _resultSet;
    super.currentRow = resultSet.currentRow;
    rowColumnMeta = _rowColumnMeta;
    closeColumnMeta = _closeColumnMeta;
    // Error handling and close share one ColumnMeta object.
    this.errorColumnMeta = closeColumnMeta;

    connectionProps = props;

    try {
      // If the metadata cannot be read, the SQLException is ignored and construction still
      // completes.
      super.metaData = (ListMetaData) ((ResultSetBase) resultSet).getMetaData();
      initColumns();
    } catch (SQLException e) {
    }
  }

  @Override
  public boolean next() throws SQLException {

    boolean rc = ((ResultSetBase) resultSet).next();
    // Copied after every move so that this wrapper reports the same row as the wrapped set.
    super.rowStatus = resultSet.rowStatus;
    super.currentRow = resultSet.currentRow;

    try {
      // Runs only when a row was reached, so moving past the last row calls no hook.
      if (rc && rowColumnMeta != null)
        rowColumnMeta.onRow(resultSet);

      return rc;
    } catch (Exception error) {

      try {
        // A failure inside finish(false) is ignored, so the thrown message is always the one from
        // the row hook.
        if (errorColumnMeta != null)
          errorColumnMeta.finish(false);
      } catch (Exception error2) {

      }
      throw new JdbcException(error.getMessage());
    }
  }

  @Override
  public void close() throws SQLException {

    try {

      if (closeColumnMeta != null)
        closeColumnMeta.finish(true);

      return;
    } catch (Exception error) {
      throw new JdbcException(error.getMessage());
    }
  }
}
