/*
 * Adapts a SQL driver by naming one fixed driver class and creating fresh instances of this same
 * adapter on request.
 */
package ZalriVia;

/**
 * Google Cloud SQL Driver adapter.
 */
class CloudSqlDriver extends SqlDriverAdapter {
    public static final String DRIVER_CLASS_NAME = "com.google.cloud.sql.Driver";

    @Override
    public String getDriverClassName() {
        return DRIVER_CLASS_NAME;
    }

    @Override
    protected DriverAdapter createDriver() {
        return new CloudSqlDriver();
    }
}
