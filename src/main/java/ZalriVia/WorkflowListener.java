package ZalriVia;

/**
 * Events of a {@link WorkflowTaskClient}.
 */
public interface WorkflowListener {

    /** A workflow template of the item: its base id, description, template id, instantiation URL and name. */
    void fireItemEvent(String baseId, String description, String templateId, String instantiationUrl, String name);

    /**
     * Reports a failure by code and text, apart from the other events.
     */
    void fireError(int code, String message);

    /** A server certificate to judge; setting accept[0] takes it. */
    void fireFile(byte[] certificate, String subject, String issuer, String status, boolean[] accept);

    void fireMessage(String message);
}
