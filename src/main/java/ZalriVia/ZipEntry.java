package ZalriVia;

/**
 * One entry of a zip archive as its central directory record describes it.
 */
public class ZipEntry {

    private String name;
    private String comment = "";
    private int method = 0;
    private long crc;
    private long compressedSize;
    private long uncompressedSize;
    private int dosTime;
    private boolean encrypted;
    /**
     * -1 means unset: the writer then derives the flags.
     */
    private int flags = -1;
    /**
     * 20 is version 2.0 in the zip "version" fields.
     */
    private int versionMadeBy = 20;
    private int versionNeeded = 20;
    private int externalAttributes;
    private boolean textFile;
    private int index;
    private long localOffset;
    /**
     * Empty arrays, not null, so the length checks below never meet null.
     */
    private byte[] extraBytes = new byte[0];
    private boolean zip64;
    private boolean aes;
    private byte[] aesExtra = new byte[0];
    /**
     * Null means the entry has no strong encryption record.
     */
    private byte[] strongExtra;

    public ZipEntry(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    /**
     * The method field of the headers: 99 for a WinZip AES entry, whose real method is getCompressionMethod().
     */
    public int getMethod() {
        // With aes set, the headers always report 99, whatever was passed to setMethod.
        return aes ? 99 : method;
    }

    public void setMethod(int method) {
        this.method = method;
    }

    /**
     * The compression method of the data; for AES entries it is kept in the 0x9901 extra record.
     */
    public int getCompressionMethod() {
        if (aes && aesExtra.length >= 7)
            return (aesExtra[5] & 0xff) | ((aesExtra[6] & 0xff) << 8);
        return method;
    }

    /**
     * The AES key strength of the 0x9901 record: 1, 2 or 3 for 128, 192 or 256-bit keys.
     */
    public int getAesVersion() {
        // A record shorter than 5 bytes gives 0, meaning no strength is known.
        return aesExtra.length >= 5 ? aesExtra[4] & 0xff : 0;
    }

    /**
     * True when the data is written as a stream with no CRC recorded to check it by: WinZip AE-2 entries store a
     * zero CRC and rely on the authentication code alone.
     */
    public boolean isStreamed() {
        // The vendor version is little-endian, so bytes 02 00 mean AE-2. AE-1 or a short record
        // gives false.
        return aes && aesExtra.length >= 2 && aesExtra[0] == 2 && aesExtra[1] == 0;
    }

    public long getCrc() {
        return crc;
    }

    public void setCrc(long crc) {
        this.crc = crc;
    }

    public long getCompressedSize() {
        return compressedSize;
    }

    public void setCompressedSize(long size) {
        this.compressedSize = size;
    }

    public long getUncompressedSize() {
        return uncompressedSize;
    }

    public void setUncompressedSize(long size) {
        this.uncompressedSize = size;
    }

    /**
     * The MS-DOS date (high 16 bits) and time (low 16 bits) as the headers hold them.
     */
    public void setDosTime(int dosTime) {
        this.dosTime = dosTime;
    }

    public int getDosTimeRaw() {
        return dosTime;
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    public void setEncrypted(boolean encrypted) {
        this.encrypted = encrypted;
    }

    /**
     * The general purpose flags; -1 lets the writer derive them.
     */
    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    /**
     * PKWARE strong encryption: flag bit 6 with its 0x0017 extra record.
     */
    public boolean isStrong() {
        return strongExtra != null;
    }

    public void setStrongExtra(byte[] strongExtra) {
        this.strongExtra = strongExtra;
    }

    public int getVersionMadeBy() {
        return versionMadeBy;
    }

    public void setVersionMadeBy(int version) {
        this.versionMadeBy = version;
    }

    public int getVersionNeeded() {
        return versionNeeded;
    }

    public void setVersionNeeded(int version) {
        this.versionNeeded = version;
    }

    public int getExternalAttributes() {
        return externalAttributes;
    }

    public void setExternalAttributes(int attributes) {
        this.externalAttributes = attributes;
    }

    /**
     * Bit 0 of the internal attributes: the data is text.
     */
    public boolean isTextFile() {
        return textFile;
    }

    public void setTextFile(boolean textFile) {
        this.textFile = textFile;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * Offset of the entry's local header in the archive.
     */
    public long getLocalOffset() {
        return localOffset;
    }

    public void setLocalOffset(long offset) {
        this.localOffset = offset;
    }

    public byte[] getExtraBytes() {
        return extraBytes;
    }

    public void setExtraBytes(byte[] extra) {
        this.extraBytes = extra;
    }

    public boolean isZip64() {
        return zip64;
    }

    public void setZip64(boolean zip64) {
        this.zip64 = zip64;
    }

    public boolean isAes() {
        return aes;
    }

    public void setAes(boolean aes) {
        this.aes = aes;
    }

    /**
     * The payload of the 0x9901 record: vendor version (2 bytes), "AE", strength, compression method (2 bytes).
     */
    public void setAesExtra(byte[] aesExtra) {
        this.aesExtra = aesExtra;
    }
}
