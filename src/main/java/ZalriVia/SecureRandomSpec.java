package ZalriVia;

import java.security.SecureRandom;

/**
 * A random source a crypto provider hands out: a SecureRandomSource over the provider's generator.
 */
class SecureRandomSpec extends SecureRandomSource {

    SecureRandomSpec(SecureRandom random) {
        // Puts the provider's generator in the inherited random field.
        this.random = random;
    }
}
