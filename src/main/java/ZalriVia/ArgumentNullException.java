package ZalriVia;

/**
 * A required argument was null; the constructor takes the argument's name.
 */
@SuppressWarnings("serial")
public class ArgumentNullException extends IllegalArgumentException {

    public ArgumentNullException(String name) {
        // The name goes into the message as given; a null name reads "null".
        super("Argument cannot be null: " + name);
    }
}
