package ZalriVia;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Description of one certificate found in a store.
 */
class CertificateInfo {

    private byte[] encoded;
    private Date effectiveDate;
    private Date expirationDate;
    private int publicKeyLength;
    private byte[] publicKey;
    private String name;
    private String publicKeyAlgorithm;
    private int version;
    private String issuer;
    private String signatureAlgorithm;
    private String subject;
    private String thumbprintMD5;
    private String thumbprintSHA1;
    private String thumbprintSHA256;
    private int usage;
    private String serialNumber;

    public byte[] getEncoded() {
        return encoded;
    }

    public void setEncoded(byte[] encoded) {
        this.encoded = encoded;
    }

    public Date getEffectiveDate() {
        return effectiveDate;
    }

    public void setEffectiveDate(Date effectiveDate) {
        this.effectiveDate = effectiveDate;
    }

    public Date getExpirationDate() {
        return expirationDate;
    }

    public void setExpirationDate(Date expirationDate) {
        this.expirationDate = expirationDate;
    }

    public int getPublicKeyLength() {
        return publicKeyLength;
    }

    public void setPublicKeyLength(int publicKeyLength) {
        this.publicKeyLength = publicKeyLength;
    }

    /** The SubjectPublicKeyInfo, DER encoded. */
    public byte[] getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(byte[] publicKey) {
        this.publicKey = publicKey;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPublicKeyAlgorithm() {
        return publicKeyAlgorithm;
    }

    public void setPublicKeyAlgorithm(String publicKeyAlgorithm) {
        this.publicKeyAlgorithm = publicKeyAlgorithm;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public String getIssuer() {
        return issuer;
    }

    public void setIssuer(String issuer) {
        this.issuer = issuer;
    }

    public String getSignatureAlgorithm() {
        return signatureAlgorithm;
    }

    public void setSignatureAlgorithm(String signatureAlgorithm) {
        this.signatureAlgorithm = signatureAlgorithm;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    /** MD5 of the encoding, upper-case hexadecimal. */
    public String getThumbprintMD5() {
        return thumbprintMD5;
    }

    public void setThumbprintMD5(byte[] digest) {
        this.thumbprintMD5 = hex(digest);
    }

    /** SHA-1 of the encoding, upper-case hexadecimal. */
    public String getThumbprintSHA1() {
        return thumbprintSHA1;
    }

    public void setThumbprintSHA1(byte[] digest) {
        this.thumbprintSHA1 = hex(digest);
    }

    /** SHA-256 of the encoding, upper-case hexadecimal. */
    public String getThumbprintSHA256() {
        return thumbprintSHA256;
    }

    public void setThumbprintSHA256(byte[] digest) {
        this.thumbprintSHA256 = hex(digest);
    }

    /** Key usage bits (see CertificateStoreBase.getUsage). */
    public int getUsage() {
        return usage;
    }

    public void setUsage(int usage) {
        this.usage = usage;
    }

    /** Serial number in upper-case hexadecimal. */
    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    /** One "Name: value" line per property; dates in UTC. */
    public String toText() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss 'UTC'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        StringBuilder text = new StringBuilder();
        text.append("Subject: ").append(subject).append("\r\n");
        text.append("Issuer: ").append(issuer).append("\r\n");
        text.append("Version: ").append(version).append("\r\n");
        text.append("Serial Number: ").append(serialNumber).append("\r\n");
        text.append("Effective Date: ").append(effectiveDate == null ? "" : format.format(effectiveDate))
                .append("\r\n");
        text.append("Expiration Date: ").append(expirationDate == null ? "" : format.format(expirationDate))
                .append("\r\n");
        text.append("Signature Algorithm: ").append(signatureAlgorithm).append("\r\n");
        text.append("Public Key Algorithm: ").append(publicKeyAlgorithm).append("\r\n");
        text.append("Public Key Length: ").append(publicKeyLength).append("\r\n");
        text.append("Usage: ").append(usage).append("\r\n");
        text.append("Thumbprint MD5: ").append(thumbprintMD5).append("\r\n");
        text.append("Thumbprint SHA1: ").append(thumbprintSHA1).append("\r\n");
        text.append("Thumbprint SHA256: ").append(thumbprintSHA256).append("\r\n");
        return text.toString();
    }

    private static String hex(byte[] b) {
        if (b == null) {
            return null;
        }
        StringBuilder s = new StringBuilder(b.length * 2);
        for (int i = 0; i < b.length; i++) {
            s.append(Character.forDigit((b[i] >> 4) & 0xf, 16)).append(Character.forDigit(b[i] & 0xf, 16));
        }
        return s.toString().toUpperCase();
    }
}
