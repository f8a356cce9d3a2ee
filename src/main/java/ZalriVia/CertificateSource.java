package ZalriVia;

/**
 * A certificate store that is loaded from data and searched for one certificate.
 */
interface CertificateSource {

    /** Loads the store; storeType tells how store is to be read (for example 11: store is a file path). */
    void load(int storeType, byte[] store, String storePassword);

    /**
     * Finds a certificate by subject (exact, then partial match, ignoring case), "*" for the first one, or by its
     * encoding, and describes it.
     */
    CertificateInfo findCertificate(String identifier, byte[] certificateBytes);
}
