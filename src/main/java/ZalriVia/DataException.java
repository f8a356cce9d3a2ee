package ZalriVia;

/**
 * Coded error of the data layer (chunk merging, expression parsing).
 */
@SuppressWarnings("serial")
class DataException extends CodedException {

    /**
     * The code and message go to CodedException unchanged.
     */
    public DataException(int code, String message) {
        super(code, message);
    }
}
