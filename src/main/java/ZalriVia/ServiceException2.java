package ZalriVia;

/**
 * An error of the OData client: a request the service refused, an answer it could not read, or
 * input it cannot send.
 */
@SuppressWarnings("serial")
public class ServiceException2 extends ServiceException {

    /**
     * The source is always empty.
     */
    public ServiceException2(String message) {
        super(message);
    }
}
