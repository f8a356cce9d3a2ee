package ZalriVia;

import org.apache.commons.cli.CommandLine;

/**
 * The options of one run of the program, as DaemonLauncher parsed them.
 */
public class ParsedArguments {

    private CommandLine commandLine;

    public ParsedArguments(CommandLine commandLine) {
        this.commandLine = commandLine;
    }

    /**
     * Takes the short or the long name of the option.
     */
    public boolean hasOption(String name) {
        return commandLine.hasOption(name);
    }

    /** Returns the value given to the option, or defaultValue when the option is absent. */
    public String getOptionValue(String name, String defaultValue) {
        // Only an absent option gives defaultValue.
        return commandLine.getOptionValue(name, defaultValue);
    }
}
