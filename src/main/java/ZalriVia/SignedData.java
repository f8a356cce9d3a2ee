package ZalriVia;

import java.util.Vector;

/**
 * CMS SignedData (RFC 5652 §5.1): SEQUENCE { version, digestAlgorithms SET, encapContentInfo,
 * certificates [0] IMPLICIT SET OF certificate OPTIONAL, crls [1] IMPLICIT OPTIONAL, signerInfos SET }. Only the
 * certificates are kept; the other parts are skipped.
 */
class SignedData extends BerObject {

    IntegerField version = new IntegerField();
    CertificateSet certificates = new CertificateSet();

    SignedData() {
        // 0x30 is the universal constructed SEQUENCE tag.
        tag = 0x30;
    }

    @Override
    protected int decodeBody(byte[] b, int pos) {
        pos = version.decode(b, pos);
        BerObject digestAlgorithms = new BerObject();
        // 0x31 is the universal constructed SET tag.
        digestAlgorithms.tag = 0x31;
        pos = digestAlgorithms.decode(b, pos);
        BerObject encapContentInfo = new BerObject();
        encapContentInfo.tag = 0x30;
        pos = encapContentInfo.decode(b, pos);
        // These three fields are mandatory, while the certificates that follow are optional.
        if (!version.present || !digestAlgorithms.present || !encapContentInfo.present) {
            throw new DerException(454, "Error decoding: malformed SignedData.");
        }
        certificates = new CertificateSet();
        // A new set, so certificates from an earlier decode are not kept.
        pos = certificates.decode(b, pos);
        // The CRLs and the signer infos are not used.
        return decodeRemainder(b, pos);
    }

    /** The [0] certificate set: every X.509 certificate in it, as Certificate2. */
    static class CertificateSet extends BerObject {

        private final Vector items = new Vector();

        CertificateSet() {
            // 0xa0 is the context-specific constructed tag [0].
            tag = 0xa0;
        }

        public int count() {
            return items.size();
        }

        public Object get(int index) {
            return items.get(index);
        }

        @Override
        protected int decodeBody(byte[] b, int pos) {
            items.clear();
            // Each certificate is a whole SEQUENCE element; other certificate choices are skipped.
            while (peekTag(b, pos) > 0) {
                int end = skipElement(b, pos);
                if ((b[pos] & 0xff) == 0x30) {
                    // The whole element is copied, from its tag octet to its end.
                    byte[] encoded = new byte[end - pos];
                    System.arraycopy(b, pos, encoded, 0, encoded.length);
                    items.add(new Certificate2(encoded));
                }
                pos = end;
            }
            return decodeRemainder(b, pos);
        }
    }
}
