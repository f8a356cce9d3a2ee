package ZalriVia;

/**
 * One certificate of a store, with the name it is listed under.
 */
class CertificateEntry {

    Certificate2 certificate;
    String name;
    /** Serial number in upper-case hexadecimal. */
    String serialNumber;
}
