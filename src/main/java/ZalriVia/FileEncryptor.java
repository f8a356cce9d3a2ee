package ZalriVia;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Provider;

import javax.crypto.Cipher;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Encrypts a file or stream into a file, or decrypts a file into a file: the bytes as they are,
 * run through a cipher in CBC mode with PKCS#7 padding (no header; RC4 as a stream). Algorithms:
 * 0 AES, 1 Blowfish, 2 CAST5, 3 DES, 4 IDEA, 5 RC2, 6 RC4, 7 TEA (XXTEA on 64-bit blocks), 8
 * triple DES, 9 Twofish. The key and IV are set, or derived from a password with
 * {@link PasswordKeyDeriver} (10 rounds) in the sizes of {@link #KEY_SIZES} and {@link #IV_SIZES}.
 */
class FileEncryptor {

    /** Key bytes derived from a password, by algorithm. */
    static final int[] KEY_SIZES = {32, 56, 16, 8, 16, 16, 128, 16, 24, 32};

    /** IV bytes derived from a password, by algorithm. */
    static final int[] IV_SIZES = {16, 8, 8, 8, 8, 8, 0, 8, 8, 16};

    private static final String[] NAMES = {"AES", "Blowfish", "CAST5", "DES", "IDEA", null, "ARCFOUR", null, "DESede", "Twofish"};

    private int algorithm;

    private String inputFile = "";

    private InputStream inputStream;

    private String outputFile = "";

    private boolean overwrite;

    private String keyPassword = "";

    private byte[] key = new byte[0];

    private byte[] iv = new byte[0];

    FileEncryptor(Object owner, Object context) {
    }

    void setAlgorithm(int value) {
        algorithm = value;
    }

    void setInputFile(String value) {
        inputFile = value;
        inputStream = null;
    }

    void setInputStream(InputStream value) {
        inputStream = value;
    }

    void setOutputFile(String value) {
        outputFile = value;
    }

    void setOverwrite(boolean value) {
        overwrite = value;
    }

    void setKeyPassword(String value) {
        keyPassword = value;
    }

    void setKey(byte[] value) {
        key = value;
    }

    void setIv(byte[] value) {
        iv = value;
    }

    void encrypt() {
        run(true);
    }

    void decrypt() {
        run(false);
    }

    /**
     * A CBC, PKCS#7 transform of a JCE cipher: the JDK's, or bcprov's where the JDK has none
     * (CAST5, IDEA, Twofish).
     */
    static CipherEngine jceTransform(String name, byte[] key, byte[] iv, boolean encrypt) {
        Provider provider;
        try {
            provider = Cipher.getInstance(name).getProvider();
        } catch (Exception e) {
            provider = new BouncyCastleProvider();
        }
        JceCipher cipher = new JceCipher(name, provider);
        return encrypt ? cipher.createEncryptor(key, iv) : cipher.createDecryptor(key, iv);
    }

    /**
     * @throws ServiceException 2801 for an unknown algorithm or a key that does not fit it, 2802
     *         when the output file exists and Overwrite is off, 2803 when a file cannot be read or
     *         written.
     */
    private void run(boolean encrypt) {
        if (algorithm < 0 || algorithm >= NAMES.length) {
            throw new ServiceException(2801, "Unknown encryption algorithm: " + algorithm + ".");
        }
        File out = new File(outputFile);
        if (out.exists() && !overwrite) {
            throw new ServiceException(2802, "The file " + outputFile + " already exists.");
        }
        if (keyPassword.length() > 0) {
            key = new byte[KEY_SIZES[algorithm]];
            iv = new byte[IV_SIZES[algorithm]];
            PasswordKeyDeriver deriver = new PasswordKeyDeriver();
            deriver.setPassword(keyPassword);
            try {
                deriver.deriveKey(10, key, iv, false);
            } catch (Exception e) {
                throw new ServiceException(2801, "Error when get key and iv.");
            }
        }
        CipherEngine transform;
        try {
            if (algorithm == 5) {
                transform = encrypt ? new Rc2Encryptor(key, iv, 1, 2) : (CipherEngine) new Rc2Decryptor(key, iv, 1, 2);
            } else if (algorithm == 7) {
                transform = encrypt ? new CbcEncryptor(key, iv, 1, 2, 64) : (CipherEngine) new CbcDecryptor(key, iv, 1, 2, 64);
            } else {
                transform = jceTransform(NAMES[algorithm], key, iv, encrypt);
            }
        } catch (DerException e) {
            throw new ServiceException(2801, e.getMessage());
        }
        try {
            InputStream in = inputStream != null ? inputStream : new FileInputStream(inputFile);
            try {
                OutputStream os = new FileOutputStream(out);
                CipherPipe pipe = new CipherPipe(new StreamByteSink(os, null), transform);
                try {
                    byte[] buffer = new byte[65536];
                    for (int n; (n = in.read(buffer)) > 0;) {
                        pipe.update(buffer, 0, n);
                    }
                    pipe.finish();
                } finally {
                    os.close();
                }
            } finally {
                if (in != inputStream) {
                    in.close();
                }
            }
        } catch (IOException e) {
            throw new ServiceException(2803, DerException.describe(e));
        } catch (DerException e) {
            throw new ServiceException(2801, e.getMessage());
        }
    }
}
