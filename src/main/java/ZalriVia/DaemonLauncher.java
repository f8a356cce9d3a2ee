package ZalriVia;

import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

/**
 * Reads the program's command line and starts the daemon.
 */
public class DaemonLauncher {

    public static final String OPTION_NODE_ID = "nodeid";
    public static final String OPTION_VERSION = "version";
    public static final String OPTION_LICENSE = "license";
    /** The connection string the daemon's driver sessions use. */
    public static final String OPTION_CONNECTION = "connection";
    /** The TCP port the daemon serves on. */
    public static final String OPTION_PORT = "port";
    /** SQL Server's port, the default one. */
    public static final int DEFAULT_PORT = 1433;

    /**
     * Each option is built through one OptionBuilder; the options without hasArg are flags that
     * take no value.
     */
    static Options createOptions() throws ODataException {
        OptionBuilder builder = new OptionBuilder();
        Options options = new Options();
        options.addOption(builder.longOpt(OPTION_NODE_ID).description("Prints this machine's node id.").build());
        options.addOption(builder.longOpt(OPTION_VERSION).description("Prints the version.").build());
        options.addOption(builder.longOpt(OPTION_LICENSE).description("Installs a license.").build());
        options.addOption(builder.longOpt(OPTION_CONNECTION).hasArg().argName("cp")
                .description("The connection string of the driver sessions.").build());
        options.addOption(builder.longOpt(OPTION_PORT).hasArg().argName("port")
                .description("The TCP port to serve on (" + DEFAULT_PORT + ").").build());
        return options;
    }

    /** Parses the arguments; an unknown option throws. */
    public static ParsedArguments parseArguments(String[] args) throws ParseException {
        // DefaultParser throws ParseException for an unknown option, and also for connection or
        // port given without a value.
        return new ParsedArguments(new DefaultParser().parse(createOptions(), args));
    }

    /** Starts the daemon with the connection string and port given on the command line, and serves until it stops. */
    public static void run(DaemonBase daemon, ParsedArguments cmdLine, String title) throws Exception {
        System.out.println(title);
        // The port is set before start so that the daemon serves on it. It is 1433 when the option
        // is absent. A value that is not a number throws NumberFormatException, and the daemon
        // never starts.
        daemon.port = Integer.parseInt(cmdLine.getOptionValue(OPTION_PORT, "" + DEFAULT_PORT));
        // An absent connection option gives the empty string.
        daemon.start(cmdLine.getOptionValue(OPTION_CONNECTION, ""));
        // Blocks the calling thread for as long as the daemon runs.
        daemon.waitUntilStopped();
    }
}
