/*
 * Declares the operations a certificate store must offer: adding a private key entry with its
 * certificate, chain and password, then looking up chains, private keys, passwords and the root
 * certificate by alias. It also covers loading from a configuration property, saving and reading
 * message headers and record info, removing entries, counting, membership checks, and writing and
 * flushing data.
 */
package ZalriVia;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Vector;

interface CertificateStore {
    void addKeyEntry(String alias, Certificate certificate, PrivateKey privateKey,
                     String password, Certificate[] chain);

    Certificate[] getCertificateChain(String alias);

    void save(String alias, int flags, int offset, RecordInfo recordInfo,
              MessageHeader header, Vector vector, String password, int mode, String data);

    void load(ConfigProperty key) throws Exception;

    void remove(String key);

    MessageHeader readHeader(String key, byte[] buffer);

    MessageHeader findHeader(String key, String searchString);

    RecordInfo[] getRecordInfos(String key);

    X509Certificate getRootCertificate();

    int count();

    String resolveAlias(String key, String value);

    boolean contains(String key);

    String getPassword(String alias);

    PrivateKey getPrivateKey(String alias, String password);

    String encrypt(String alias, byte[] data);

    PublicKey decodePublicKey(String alias, byte[] data);

    void write(int flags, byte[] data, String alias);

    void flush();
}
