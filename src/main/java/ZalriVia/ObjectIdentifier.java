/*
 * Converts an object identifier between its dotted text in oid and DER content bytes. encode
 * splits the text, checks it, packs the first two arcs into one subidentifier, writes each arc in
 * base 128 through writeArc and hands the bytes to the writer under tag 6. decodeContent reverses
 * this and rebuilds oid from the content bytes.
 */
package ZalriVia;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;

/**
 * ASN.1 OBJECT IDENTIFIER, held in dotted form such as "1.2.840.113549.1.7.2" (X.690 §8.19).
 */
class ObjectIdentifier extends Asn1Element {

    /**
     * While empty, encoding fails, because "" splits into a single arc.
     */
    String oid = "";

    ObjectIdentifier() {
        tag = 6;
    }

    public void encode(DerWriter w) {
        String[] arcs = oid.split("\\.");
        if (arcs.length < 2) {
            throw new EncodingException(448, "Invalid object identifier: " + oid);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            BigInteger first = new BigInteger(arcs[0]);
            BigInteger second = new BigInteger(arcs[1]);
            // The first arc must be 0, 1 or 2, and under 0 or 1 the second must be below 40, so
            // that 40 * first + second splits back in only one way; for example, "1.2" packs to
            // 42.
            if (first.signum() < 0 || first.intValue() > 2 || second.signum() < 0
                    || (first.intValue() < 2 && second.compareTo(BigInteger.valueOf(40)) >= 0)) {
                throw new EncodingException(448, "Invalid object identifier: " + oid);
            }
            writeArc(out, first.multiply(BigInteger.valueOf(40)).add(second));
            for (int i = 2; i < arcs.length; i++) {
                BigInteger arc = new BigInteger(arcs[i]);
                if (arc.signum() < 0) {
                    throw new EncodingException(448, "Invalid object identifier: " + oid);
                }
                writeArc(out, arc);
            }
        } catch (NumberFormatException e) {
            // An arc that is not a decimal integer, including the empty arc that "1..2" produces,
            // fails with the same error as an arc out of range.
            throw new EncodingException(e, 448, "Invalid object identifier: " + oid);
        }
        w.writeElement(tag, out.toByteArray());
    }

    public int decode(byte[] b, int pos) {
        return decodeElement(b, pos);
    }

    @Override
    protected int decodeContent(byte[] b, int pos) {
        int end = decodeRemainder(b, pos);
        StringBuilder text = new StringBuilder();
        BigInteger arc = BigInteger.ZERO;
        boolean first = true;
        for (int i = 0; i < content.length; i++) {
            // Each byte adds seven bits, and a byte with the high bit clear ends the
            // subidentifier.
            arc = arc.shiftLeft(7).or(BigInteger.valueOf(content[i] & 0x7f));
            if ((content[i] & 0x80) != 0) {
                continue;
            }
            if (first) {
                // The first subidentifier holds the first two arcs: 40 * a + b, a being 0, 1 or 2.
                int a = arc.compareTo(BigInteger.valueOf(80)) >= 0 ? 2 : arc.intValue() / 40;
                // For example, 42 gives "1.2", and 100, being at least 80, gives "2.20".
                text.append(a).append('.').append(arc.subtract(BigInteger.valueOf(40L * a)));
                first = false;
            } else {
                text.append('.').append(arc);
            }
            arc = BigInteger.ZERO;
        }
        // Empty content leaves first set. A last byte that still has the continuation bit means a
        // subidentifier was cut off.
        if (first || (content[content.length - 1] & 0x80) != 0) {
            throw new DerException(449, "Error decoding: malformed object identifier.");
        }
        oid = text.toString();
        return end;
    }

    /** Writes one subidentifier in base 128, high groups first, with the continuation bit set. */
    private static void writeArc(ByteArrayOutputStream out, BigInteger arc) {
        // Zero still takes one group. For example, 840 has 10 bits, so it takes two groups,
        // written as 0x86 0x48.
        int groups = Math.max(1, (arc.bitLength() + 6) / 7);
        for (int i = groups - 1; i >= 0; i--) {
            int bits = arc.shiftRight(7 * i).intValue() & 0x7f;
            out.write(i > 0 ? bits | 0x80 : bits);
        }
    }
}
