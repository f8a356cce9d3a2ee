package ZalriVia;

/**
 * Base of the daemon that serves the driver. A subclass checks its license before it calls start.
 */
public abstract class DaemonBase {

    /** Set once the runtime license check has passed. */
    protected boolean licensed;

    /** The connection string of the driver sessions. */
    protected String connectionString;

    /**
     * Refuses to go on unless the daemon is licensed: the license type is the one of the key
     * installed on this machine, empty when none is.
     */
    protected void checkLicense(String licenseType, String product) throws Exception {
        if (licensed) {
            return;
        }
        if (StringUtils.isNullOrEmpty(licenseType)) {
            throw new Exception("No license for " + product + " was found on this machine."
                    + " Install one with the -" + DaemonLauncher.OPTION_LICENSE + " option.");
        }
        throw new Exception("The " + licenseType + " license for " + product + " is not valid on this machine.");
    }

    public void start(String cp) throws Exception {
        connectionString = cp;
    }
}
