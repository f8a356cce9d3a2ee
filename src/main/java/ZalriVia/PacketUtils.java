/*
 * Maps OpenPGP numeric codes to display names, and packet error codes to messages. All methods are
 * static and keep no state. Packet builds its exception messages with getErrorMessage and the
 * heading of its toString with getPacketTagName. An unknown code never throws: each lookup falls
 * back to a generic text, and the fallbacks for error codes and for hash and public-key algorithms
 * include the number itself.
 */
package ZalriVia;

/**
 * Names of OpenPGP codes (RFC 4880 §4.3, §5.2.1, §5.2.3.1, §9.1, §9.4) and the packet error messages.
 */
class PacketUtils {

    /** Message of a packet error code. */
    static String getErrorMessage(int code) {
        // Codes 101 to 104 are the ones Packet raises. Any other code still gets a message that
        // carries its number; for example, 105 gives "Packet error 105.".
        switch (code) {
        case 101:
            return "Invalid packet header.";
        case 102:
            return "Packet data is truncated.";
        case 103:
            return "Unexpected packet type.";
        case 104:
            return "Packet body is longer than its fields.";
        case 114:
            return "Key ID is not set.";
        default:
            return "Packet error " + code + ".";
        }
    }

    /**
     * Supplies the tag name in Packet.toString. A tag without a case, such as 15 or 16, reads as
     * "Unknown Packet".
     */
    static String getPacketTagName(int tag) {
        switch (tag) {
        case 1: return "Public-Key Encrypted Session Key Packet";
        case 2: return "Signature Packet";
        case 3: return "Symmetric-Key Encrypted Session Key Packet";
        case 4: return "One-Pass Signature Packet";
        case 5: return "Secret-Key Packet";
        case 6: return "Public-Key Packet";
        case 7: return "Secret-Subkey Packet";
        case 8: return "Compressed Data Packet";
        case 9: return "Symmetrically Encrypted Data Packet";
        case 10: return "Marker Packet";
        case 11: return "Literal Data Packet";
        case 12: return "Trust Packet";
        case 13: return "User ID Packet";
        case 14: return "Public-Subkey Packet";
        case 17: return "User Attribute Packet";
        case 18: return "Sym. Encrypted and Integrity Protected Data Packet";
        case 19: return "Modification Detection Code Packet";
        default: return "Unknown Packet";
        }
    }

    /**
     * Names the signature subpacket types. A type without a case gives "Unknown Subpacket", which
     * does not include the number.
     */
    static String getSubpacketTypeName(int type) {
        switch (type) {
        case 2: return "Signature Creation Time";
        case 3: return "Signature Expiration Time";
        case 4: return "Exportable Certification";
        case 5: return "Trust Signature";
        case 6: return "Regular Expression";
        case 7: return "Revocable";
        case 9: return "Key Expiration Time";
        case 11: return "Preferred Symmetric Algorithms";
        case 12: return "Revocation Key";
        case 16: return "Issuer";
        case 20: return "Notation Data";
        case 21: return "Preferred Hash Algorithms";
        case 22: return "Preferred Compression Algorithms";
        case 23: return "Key Server Preferences";
        case 24: return "Preferred Key Server";
        case 25: return "Primary User ID";
        case 26: return "Policy URI";
        case 27: return "Key Flags";
        case 28: return "Signer's User ID";
        case 29: return "Reason for Revocation";
        case 30: return "Features";
        case 31: return "Signature Target";
        case 32: return "Embedded Signature";
        default: return "Unknown Subpacket";
        }
    }

    /**
     * Signature types are matched against the hexadecimal codes in the cases. The fallback text
     * does not include the code.
     */
    static String getSignatureTypeName(int type) {
        switch (type) {
        case 0x00: return "Signature of a binary document";
        case 0x01: return "Signature of a canonical text document";
        case 0x02: return "Standalone signature";
        case 0x10: return "Generic certification of a User ID and Public-Key packet";
        case 0x11: return "Persona certification of a User ID and Public-Key packet";
        case 0x12: return "Casual certification of a User ID and Public-Key packet";
        case 0x13: return "Positive certification of a User ID and Public-Key packet";
        case 0x18: return "Subkey Binding Signature";
        case 0x19: return "Primary Key Binding Signature";
        case 0x1f: return "Signature directly on a key";
        case 0x20: return "Key revocation signature";
        case 0x28: return "Subkey revocation signature";
        case 0x30: return "Certification revocation signature";
        case 0x40: return "Timestamp signature";
        case 0x50: return "Third-Party Confirmation signature";
        default: return "Unknown signature type";
        }
    }

    /**
     * The fallback keeps the id, so 4 gives "Unknown hash algorithm 4".
     */
    static String getHashAlgorithmName(int id) {
        switch (id) {
        case 1: return "MD5";
        case 2: return "SHA1";
        case 3: return "RIPEMD160";
        case 8: return "SHA256";
        case 9: return "SHA384";
        case 10: return "SHA512";
        case 11: return "SHA224";
        default: return "Unknown hash algorithm " + id;
        }
    }

    /**
     * As with the hash lookup, an unlisted id stays visible in the fallback text.
     */
    static String getPublicKeyAlgorithmName(int id) {
        switch (id) {
        case 1: return "RSA (Encrypt or Sign)";
        case 2: return "RSA Encrypt-Only";
        case 3: return "RSA Sign-Only";
        case 16: return "Elgamal (Encrypt-Only)";
        case 17: return "DSA";
        case 18: return "ECDH";
        case 19: return "ECDSA";
        case 22: return "EdDSA";
        default: return "Unknown public-key algorithm " + id;
        }
    }

    /** Appends the first length bytes of b (at most all of them) in upper-case hexadecimal. */
    static void appendHex(byte[] b, int length, PacketText text) {
        // The text is built whole and appended to the PacketText once. A negative length appends
        // an empty string.
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < length && i < b.length; i++) {
            // Masking after the shift drops the sign extension, so byte 0xAB gives the digits A
            // and B instead of a negative value. forDigit returns lower case, so each digit is
            // passed through toUpperCase.
            s.append(Character.toUpperCase(Character.forDigit((b[i] >> 4) & 0xf, 16)));
            s.append(Character.toUpperCase(Character.forDigit(b[i] & 0xf, 16)));
        }
        text.append(s.toString());
    }
}
