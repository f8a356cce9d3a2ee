package ZalriVia;

/**
 * The unchecked error a settings facade throws for a ServiceException of the client under it; the
 * code and message are the service's.
 */
@SuppressWarnings("serial")
public class SettingsRuntimeException extends RuntimeException {

    private final int code;

    public SettingsRuntimeException(ServiceException cause) {
        super(cause.getMessage(), cause);
        code = cause.getCode();
    }

    public int getCode() {
        return code;
    }
}
