package ZalriVia;

/**
 * Base of the classes that derive key bytes from a secret (KeyDeriver).
 */
abstract class DeriveBytes {
}
