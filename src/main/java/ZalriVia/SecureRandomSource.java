package ZalriVia;

import java.security.SecureRandom;

/**
 * Provides random number generation backed by a SecureRandom.
 *
 */
public class SecureRandomSource {

    SecureRandom random;

    /**
     * A default constructor for the source class.
     */
    public SecureRandomSource()
    {
        try {
            // Construction fails with a RuntimeException if the SHA1PRNG algorithm is unavailable.
            this.random = SecureRandom.getInstance("SHA1PRNG");
        } catch ( Exception e ) {
            throw new RuntimeException("Failed to initialize random number generator.");
        }
    }

    /**
     * Fills the given array with random bytes.
     *
     * @param bytes the array to fill.
     */
    public void nextBytes( byte []bytes)
    {
        random.nextBytes(bytes);
    }

    /**
     * Returns a value from 0 up to value, excluding value.
     */
    public int nextInt(int value) {
        return random.nextInt(value);
    }
}
