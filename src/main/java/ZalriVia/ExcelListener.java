package ZalriVia;

/**
 * Events of an {@link ExcelServicesSettings} (its search client's).
 */
public interface ExcelListener {

    void onStatus(int code, String description);

    /** A server certificate to judge; setting accept[0] takes it. */
    void onResponse(byte[] certificate, String subject, String issuer, String status, boolean[] accept);

    void onMessage(String message);
}
