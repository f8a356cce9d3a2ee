package ZalriVia;

import java.security.Security;

/**
 * DES (56-bit key in 8 bytes, 64-bit block), run by the JDK's SunJCE provider: MS-CHAP encrypts the challenge hash
 * with it in ECB mode without padding.
 */
class CipherImpl extends JceCipher {

    CipherImpl() {
        // Asks for the SunJCE provider by name, not whichever provider lists DES first.
        super("DES", Security.getProvider("SunJCE"));
    }
}
