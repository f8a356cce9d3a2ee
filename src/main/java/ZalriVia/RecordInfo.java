package ZalriVia;

/**
 * Description of one record kept by a certificate store with its message header.
 */
class RecordInfo {
}
