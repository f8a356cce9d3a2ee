package ZalriVia;

/**
 * What an {@link ExcelQueryClient} reports to its owner.
 */
public interface ExcelServicesSettingsApi {

    void fireProgress(int code, String description);

    /** A server certificate to judge; setting accept[0] takes it. */
    void fireResponse(byte[] certificate, String subject, String issuer, String status, boolean[] accept);

    void fireStatus(String message);
}
