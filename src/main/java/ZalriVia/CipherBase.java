package ZalriVia;

/**
 * Base of the static block-cipher cores that work on a buffer in place (XteaCipher).
 */
abstract class CipherBase {
}
