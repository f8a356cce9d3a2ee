package ZalriVia;

import java.util.Arrays;

/**
 * One BER/DER element (ITU-T X.690): identifier and length octets, definite and indefinite lengths, skipping of
 * unknown content, end-of-contents octets. Every ASN.1 codec of the library sits on it; the per-file base names
 * (Asn1Object, BerObject, BerElement, FieldCodec, CipherAlgorithmBase) are thin bridges that map their own entry
 * and hook names onto {@link #decodeElement} and {@link #decodeContent}.
 *
 * <p>An element consumes its own end-of-contents octets when its length is indefinite. Tags are compared by their
 * first identifier octet; high tag numbers are read (and skipped) but not told apart.
 */
abstract class Asn1Element {

    /** Expected identifier octet (for example 0x30 for SEQUENCE); -1 accepts any element. */
    protected int tag = -1;
    /** Identifier octet of the element last decoded, -1 before any decode. */
    protected int lastTag = -1;
    /** The last decode found this element at its position. */
    protected boolean present;
    /** The last decode read this element's header and ran its content hook without error. */
    protected boolean complete;
    protected boolean indefiniteLength;
    /** Length of the content octets; -1 while the length is indefinite. */
    protected int contentLength;
    /** Raw content octets: captured when the content is skipped, written back by the generic encoding. */
    protected byte[] content;
    private int contentStart;
    private int contentEnd = -1;

    /**
     * Reads the element at pos: its header, then its content through {@link #decodeContent}. An element with
     * another tag, end-of-contents octets or the end of the input leave it absent ({@code present} false) and
     * return pos unchanged.
     *
     * @return the position after the element
     */
    protected int decodeElement(byte[] b, int pos) {
        // State is reset first, so an absent element never keeps the previous decode's values.
        present = false;
        complete = false;
        indefiniteLength = false;
        contentLength = 0;
        if (b == null || pos >= b.length) {
            return pos;
        }
        int first = b[pos] & 0xff;
        // A 00 octet starts end-of-contents, so it counts as "absent" rather than as an element
        // with tag 0. Only the first identifier octet is compared.
        if (first == 0 || (tag >= 0 && first != tag)) {
            return pos;
        }
        int p = identifierEnd(b, pos);
        int length = readLength(b, p);
        p += lengthOctets(b, p);
        // Bit 0x20 marks a constructed element; X.690 allows the indefinite form only on
        // constructed elements.
        if (length < 0 && (first & 0x20) == 0) {
            throw new DerException(441, "Error decoding: indefinite length on a primitive element.");
        }
        // Comparing against b.length - p avoids overflowing p + length. The indefinite -1 always
        // passes.
        if (length > b.length - p) {
            throw new DerException(440, "Error decoding: truncated element.");
        }
        lastTag = first;
        present = true;
        indefiniteLength = length < 0;
        contentLength = length;
        contentStart = p;
        // -1 marks an indefinite length; peekTag then reads up to the end of the input.
        contentEnd = length < 0 ? -1 : p + length;
        p = decodeContent(b, p);
        // This is set only after the hook returns; when the hook throws, present stays true and
        // complete stays false.
        complete = true;
        return p;
    }

    /** Content hook, called with the position of the first content octet; by default skips the content. */
    protected int decodeContent(byte[] b, int pos) {
        return decodeRemainder(b, pos);
    }

    /**
     * Skips what is left of this element's content from pos, and its end-of-contents octets when the length is
     * indefinite; keeps the whole content in {@link #content}.
     */
    protected int decodeRemainder(byte[] b, int pos) {
        if (!indefiniteLength) {
            // A hook that read past its content makes the element inconsistent, so this fails
            // rather than move back.
            if (pos > contentEnd) {
                throw new DerException(442, "Error decoding: content overruns its element.");
            }
            // The whole content is kept from its first octet, even when the hook has already read
            // part of it.
            content = Arrays.copyOfRange(b, contentStart, contentEnd);
            return contentEnd;
        }
        int p = pos;
        while (!atEndOfContents(b, p)) {
            p = skipElement(b, p);
        }
        content = Arrays.copyOfRange(b, contentStart, p);
        // The + 2 steps over the 00 00 octets, which are not part of content.
        return p + 2;
    }

    /** Reads the end-of-contents octets 00 00 at pos. */
    protected int readEndOfContents(byte[] b, int pos) {
        // Both octets must exist before they are read.
        if (pos + 1 < b.length && b[pos] == 0 && b[pos + 1] == 0) {
            return pos + 2;
        }
        throw new DerException(443, "Error decoding: end-of-contents octets expected.");
    }

    /** Returns the identifier octet at pos inside this element's content, or -1 past its end. */
    protected int peekTag(byte[] b, int pos) {
        // For an indefinite length this can return 0, the first octet of end-of-contents.
        int limit = contentEnd < 0 ? b.length : Math.min(contentEnd, b.length);
        return pos < limit ? b[pos] & 0xff : -1;
    }

    /** Writes this element as its tag (or the tag last decoded) and its raw content. */
    protected void encodeGeneric(DerWriter w) {
        int t = tag >= 0 ? tag : lastTag;
        if (t < 0) {
            throw new EncodingException(444, "Cannot encode an element that has no tag.");
        }
        // An element without captured content is written with zero content octets.
        w.writeElement(t, content == null ? new byte[0] : content);
    }

    private static boolean atEndOfContents(byte[] b, int p) {
        if (p + 1 >= b.length) {
            throw new DerException(440, "Error decoding: truncated element.");
        }
        return b[p] == 0 && b[p + 1] == 0;
    }

    /** Returns the position after the identifier octets at pos. */
    static int identifierEnd(byte[] b, int pos) {
        int p = pos + 1;
        // The low bits 0x1f mark a high tag number. The following octets continue while their top
        // bit is set, so 1F 81 05 ends at pos + 3.
        if ((b[pos] & 0x1f) == 0x1f) {
            while (p < b.length && (b[p] & 0x80) != 0) {
                p++;
            }
            // This steps past the last tag octet, whose top bit is clear.
            p++;
        }
        // At least one octet must remain for the length.
        if (p >= b.length) {
            throw new DerException(440, "Error decoding: truncated element.");
        }
        return p;
    }

    /** Returns the number of length octets at p. */
    static int lengthOctets(byte[] b, int p) {
        int first = b[p] & 0xff;
        // The short form and 0x80 take one octet; a long form such as 0x82 takes 1 + 2 = 3.
        return first <= 0x80 ? 1 : 1 + (first & 0x7f);
    }

    /** Reads the length octets at p: the content length, or -1 for the indefinite form. */
    static int readLength(byte[] b, int p) {
        int first = b[p] & 0xff;
        if (first < 0x80) {
            return first;
        }
        if (first == 0x80) {
            return -1;
        }
        int n = first & 0x7f;
        // Four octets can still exceed an int, which the check below catches through the long.
        if (n > 4) {
            throw new DerException(445, "Error decoding: unsupported length of " + n + " octets.");
        }
        // The n length octets at p + 1 to p + n must all exist.
        if (p + n >= b.length) {
            throw new DerException(440, "Error decoding: truncated element.");
        }
        long length = 0;
        for (int i = 1; i <= n; i++) {
            length = (length << 8) | (b[p + i] & 0xff);
        }
        // For example, 84 80 00 00 00 gives 2^31, one past Integer.MAX_VALUE.
        if (length > Integer.MAX_VALUE) {
            throw new DerException(445, "Error decoding: element too long.");
        }
        return (int) length;
    }

    /** Returns the position after the whole element (header, content, end-of-contents) at pos. */
    static int skipElement(byte[] b, int pos) {
        if (pos >= b.length) {
            throw new DerException(440, "Error decoding: truncated element.");
        }
        int first = b[pos] & 0xff;
        int p = identifierEnd(b, pos);
        int length = readLength(b, p);
        p += lengthOctets(b, p);
        if (length >= 0) {
            if (length > b.length - p) {
                throw new DerException(440, "Error decoding: truncated element.");
            }
            return p + length;
        }
        if ((first & 0x20) == 0) {
            throw new DerException(441, "Error decoding: indefinite length on a primitive element.");
        }
        // Nested indefinite elements are skipped recursively, each one through its own
        // end-of-contents.
        while (!atEndOfContents(b, p)) {
            p = skipElement(b, p);
        }
        return p + 2;
    }
}
