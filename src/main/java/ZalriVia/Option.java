package ZalriVia;

/**
 * A command-line option, as OptionBuilder builds it.
 */
@SuppressWarnings("serial")
public class Option extends org.apache.commons.cli.Option {

    /**
     * A single-name option with a description and no argument.
     */
    public Option(String opt, String description) {
        super(opt, description);
    }
}
