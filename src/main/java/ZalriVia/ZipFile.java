/*
 * Reads a ZIP archive's central directory from a file, byte array or stream into an array of
 * entries, opens a decoded input stream for each entry, and rewrites file-backed archives in place
 * to drop or replace entries. Each constructor ends in readCentralDirectory, which finds the end
 * record and fills entries; it follows Zip64 records whenever 32-bit fields hold their all-ones
 * sentinel. getInputStream then checks the entry's local header and stacks a bounded reader, a
 * decryptor and a decompressor. deleteEntries and rewriteArchive write to a temporary file, move
 * it over the original and reread the directory, so both reader and entries are replaced
 * afterwards. beginBatch, reopen and endBatch close and reopen the reader around outside changes.
 */
package ZalriVia;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public class ZipFile {

  /**
   * All-ones 32-bit value: the largest size or offset a classic ZIP field can hold, and the
   * sentinel meaning the real value sits in a Zip64 record or extra field.
   */
  static final long ZIP64_LIMIT = 0xffffffffL;

  /**
   * Set by the file constructor for files over ZIP64_LIMIT bytes, by a sentinel end record, and by
   * any central record with an all-ones size or offset. This class never clears it, so once it is
   * set, every later entry with extra bytes goes through applyZip64Extra.
   */
  protected boolean isZip64 = false;
  /**
   * True only after readZip64EndRecord succeeds; deleteEntries and rewriteArchive then rewrite the
   * Zip64 end record and locator before the classic end record.
   */
  private boolean hasZip64EndRecord = false;
  /**
   * When true, readZip64EndRecord accepts a disk count other than one and a required version above
   * 45.
   */
  private boolean lenient = false;
  
  /**
   * Created on demand when the first AES entry is read, then shared by every AesInputStream this
   * object opens.
   */
  DecryptionContext decryptionContext = null;

  RandomAccessSource reader;

  /**
   * Indexed in central directory order; set to null by close and by reopen before rereading, which
   * getInputStream checks.
   */
  ZipEntry[] entries;
  /**
   * Start of the central directory; deleteEntries and rewriteArchive also use it as the end of the
   * last entry's local data.
   */
  long centralDirOffset = 0;
  String charsetName = "";
  String comment = "";
  String fileName = "";
  /**
   * getInputStream refuses encrypted entries while this array's length is zero.
   */
  protected byte[] password = new byte[0];
  /**
   * Stays -1 until an end record is read; it is then taken from the 16-bit field or, for Zip64,
   * from the 64-bit count.
   */
  public int entryCount = -1;
  private ArchiveListener listener;
  /**
   * Set the password to use for decryption.
   * 
   * @param password The password, as bytes.
   */
  public void setPassword(byte[] password) {
    this.password = password;
  }
  public ZipFile(ArchiveListener listener) {
    this.listener = listener;
  }

  /**
   * The file length is checked before parsing, so archives larger than ZIP64_LIMIT are marked
   * Zip64 even if the end record does not say so. The reader is closed when parsing fails so the
   * file handle is not left open.
   */
  public ZipFile(String fileName, String charset, ArchiveListener listener, boolean lenient) throws Exception {
    this(listener);
    this.lenient = lenient;
    charsetName = charset;
    this.fileName = fileName;
    File f = new File(fileName);
    if (f.length() > ZIP64_LIMIT)
      isZip64 = true;

    reader = new RandomAccessSource(f, "r");

    try {
      readCentralDirectory();
    } catch (Exception e) {
      reader.close();
      throw e;
    }
  }

  /**
   * fileName stays empty for sources without a path; handleError still passes it to the listener.
   */
  public ZipFile(byte[] bites, String charset, ArchiveListener listener, boolean lenient) throws IOException {
    this(listener);
    this.lenient = lenient;
    charsetName = charset;
    fileName = "";
    reader = new RandomAccessSource(bites);
    readCentralDirectory();
  }

  public ZipFile(InputStream is, String charset, ArchiveListener listener, boolean lenient) throws IOException {
    this(listener);
    this.lenient = lenient;
    charsetName = charset;
    fileName = "";
    reader = new RandomAccessSource(is);
    readCentralDirectory();
  }

  /**
   * Assembles len bytes little-endian by walking from the last byte down, shifting left 8 bits at
   * each step; bytes 0x34 0x12 give 0x1234. Each byte is masked with 0xff so sign extension does
   * not spill ones into the higher bits.
   */
  private static long readLeValue(byte[] bites, int offset, int len) throws IOException {
    long val = 0;
    if (offset > bites.length - (len - 1)) {
      throw new IOException("Internal out of bounds error in ParseLeShort.");
    }
    for (int i = len - 1; i >= 0; i--) {
      val <<= 8;
      val |= bites[offset + i] & 0xff;
    }
    return val;
  }

  public static int readLeShort(byte[] bites, int offset) throws IOException {
    return (int) readLeValue(bites, offset, 2);
  }

  public static int readLeInt(byte[] bites, int offset) throws IOException {
    // The int cast keeps the low 32 bits, so values of 0x80000000 and above come back negative;
    // callers mask with 0xffffffffL when they need the unsigned value.
    return (int) readLeValue(bites, offset, 4);
  }

  public static long readLeLong(byte[] bites, int offset) throws IOException {
    return readLeValue(bites, offset, 8);
  }

  int readUnsignedByte() throws IOException {
    return reader.readByte() & 0xff;
  }

  /**
   * Java evaluates the left operand first, so the first byte read becomes the low byte; bytes 0x50
   * 0x4b give 0x4b50.
   */
  int readUnsignedShort() throws IOException {
    return readUnsignedByte() | (readUnsignedByte() << 8);
  }

  int readIntLe() throws IOException {
    // Combines two unsigned 16-bit reads into 32 bits; the int result lets signatures such as
    // 0x02014b50 be compared directly.
    return (int) (readUnsignedShort() | ((long)readUnsignedShort() << 16));
  }

  long readUnsignedInt() throws IOException {
    // Reads eight bytes as two little-endian 32-bit halves. Each half is masked to unsigned before
    // the second is shifted into the high 32 bits; every Zip64 64-bit field is read through this
    // method.
    return readIntLe() & 0xffffffffL | (((long) readIntLe() & 0xffffffffL) << 32);
  }

  /**
   * Reads length bytes at the current position and decodes them with NameMatcher, using its
   * default decoding when charsetName is empty and the named charset otherwise.
   */
  String readString(int length) throws IOException {
    byte[] buffer = new byte[length];
    reader.read(buffer, 0, buffer.length);
    
    return charsetName.equals("") ? NameMatcher.decodeDefault(buffer) : NameMatcher.decode(buffer, charsetName);
  }

  /**
   * Called with the position of the classic end record's signature. The Zip64 locator is 20 bytes
   * long and normally sits directly before that record, so the scan starts at endPos - 20 and
   * moves back one byte at a time until it finds the locator signature.
   */
  void readZip64EndRecord(long endPos) throws IOException {
    // Locate the locator
    // Check locator values
    // Seek to 64-bit central dir
    // read 64-bit eCDR

    long pos = (endPos - 20) + 1;

    do {
      pos--;
      // The scan fails once it would pass the start of the source or move further from the end
      // than a maximum comment plus an end record.
      if (pos < 0 || reader.length() - pos > 22 + 65535) {
        throw new ZipException(101, "The central directory was not found.");
      }
      reader.seek(pos);
    } while (readIntLe() != 0x07064b50);

    // Jump over locator signature
    long d = readIntLe();
    if (d != 0)
      throw new ZipException(101, "Archives spanning multiple disks are not supported.");

    long cdOffset = readUnsignedInt();
    int totalDisks = readIntLe();

    if (lenient == false && totalDisks != 1)
      throw new ZipException(101, "Archives spanning multiple disks are not supported.");

    // Jump to 64-bit eCDR
    reader.seek(cdOffset);

    // The Zip64 end record starts with its signature, an 8-byte record size, the version made by
    // and the version needed; only the version needed is checked, against 45, the version that
    // added Zip64.
    d = readIntLe();
    if (d != 0x06064b50)
      throw new ZipException(101, "The Zip64 central directory was not found.");

    readUnsignedInt();
    readUnsignedShort();
    int minNeeded = readUnsignedShort();
    if (lenient == false && minNeeded > 45)
      throw new ZipException(101, "The archive was created using an unsupported version of Zip.");

    // The two 4-byte disk numbers are read together as one 8-byte value, so both must be zero.
    d = readUnsignedInt();
    if (d != 0)
      throw new ZipException(101, "Archives spanning multiple disks are not supported.");

    // The entry count for this disk is read and dropped in favour of the total that follows; after
    // it come the directory size, also unused, and the directory offset.
    d = readUnsignedInt();
    long count = readUnsignedInt();
    // Every central directory record takes at least 46 bytes of the archive.
    if (count < 0 || count > reader.length() / 46)
      throw new ZipException(101, "Invalid number of entries in the Zip64 central directory.");
    entryCount = (int) count;
    d = readUnsignedInt();
    centralDirOffset = readUnsignedInt();
    hasZip64EndRecord = true;
  }

  /**
   * Scratch buffer shared by extractExtraField and its callers. Callers load an entry's extra
   * bytes here, and a removing extraction leaves the remaining bytes here for the caller to copy
   * back.
   */
  byte[] localExtra = null;

  private byte[] extractZip64Extra() throws IOException {
    return extractExtraField(localExtra, 1, true);
  }

  /**
   * Extra data is a run of records, each a 2-byte id, a 2-byte length and that many data bytes.
   * The scan walks the records until the id matches and returns an empty array when it lands
   * exactly on the end. With a record of id 1 and length 8 followed by other records, a lookup of
   * id 1 stops at position 0 and returns the eight data bytes.
   */
  private byte[] extractExtraField(byte[] extra, int signature, boolean remove) throws IOException {
    if (extra.length == 0)
      return new byte[0];

    if (extra.length < 4)
      throw new ZipException(101, "Invalid format for extra data.");

    int pos = 0;
    int lookupVal;
    int len;

    // Scan for the extra field with the requested signature.
    pos = 0;
    do {
      if (pos == extra.length)
        return new byte[0];

      // A record header that would run past the end means the record lengths do not add up to the
      // extra size.
      if (extra.length < pos + 4)
        throw new ZipException(101, "Invalid format for extra data.");

      lookupVal = readLeShort(extra, pos);
      len = readLeShort(extra, pos + 2);
      if (lookupVal == signature)
        break;
      pos += 4 + len;
    } while (true);

    byte[] zip64Extra = new byte[len];
    if (pos + 4 + len > extra.length)
      throw new ZipException(101, "Unexpected end to extra data.");
    System.arraycopy(extra, pos + 4, zip64Extra, 0, zip64Extra.length);

    // With remove set, localExtra becomes the original bytes minus this record's 4-byte header and
    // its data; in the example above, it keeps only what follows the first 12 bytes. A missing
    // record or empty input returns earlier and leaves localExtra untouched.
    if (remove == false)
      return zip64Extra;

    localExtra = new byte[extra.length - (zip64Extra.length + 4)];
    System.arraycopy(extra, 0, localExtra, 0, pos);
    System.arraycopy(extra, pos + 4 + zip64Extra.length, localExtra, pos, localExtra.length - pos);
    return zip64Extra;
  }

  /**
   * Strips the Zip64 record from the entry's extra bytes, then fills only the fields the central
   * record marked with the all-ones sentinel. The Zip64 record stores them in a fixed order
   * (uncompressed size, compressed size, local offset) and omits the rest, so pos advances only
   * for fields actually read. If only the compressed size was all ones, the record holds 8 bytes
   * and pos ends at 8.
   */
  private void applyZip64Extra(ZipEntry entry) throws IOException {
    localExtra = entry.getExtraBytes();
    byte[] zip64Extra = extractZip64Extra();
    entry.setExtraBytes(localExtra);

    if (zip64Extra.length > 0)
      entry.setZip64(true);

    // Parsing zip64 extra data
    int pos = 0;
    if (entry.getUncompressedSize() == 0xffffffffL) {
      entry.setUncompressedSize(readLeLong(zip64Extra, pos));
      pos += 8;
    }
    if (entry.getCompressedSize() == 0xffffffffL) {
      entry.setCompressedSize(readLeLong(zip64Extra, pos));
      pos += 8;
    }
    if (entry.getLocalOffset() == 0xffffffffL) {
      entry.setLocalOffset(readLeLong(zip64Extra, pos));
      pos += 8;
    }

    // Leftover or missing bytes mean the record does not match the sentinel fields, so the archive
    // is rejected.
    if (pos != zip64Extra.length)
      throw new ZipException(101, "Invalid Zip64 Extra Data Header. [" + pos + "]");
  }

  /**
   * In a local header the Zip64 record holds both sizes, uncompressed then compressed, so exactly
   * 16 bytes are expected; the returned entry carries only those sizes, for use by
   * checkLocalHeader.
   */
  private ZipEntry readLocalZip64Entry(byte[] extra) throws IOException {
    ZipEntry entry = new ZipEntry("dummy");
    localExtra = extra;
    byte[] zip64Extra = extractZip64Extra();

    int pos = 0;
    entry.setUncompressedSize(readLeLong(zip64Extra, pos));
    pos += 8;
    entry.setCompressedSize(readLeLong(zip64Extra, pos));
    pos += 8;

    if (pos != zip64Extra.length)
      throw new ZipException(101, "Invalid Zip64 Local Extra Data Header. [" + pos + "]");

    return entry;
  }

  void readCentralDirectory() throws IOException {
    // Search for the End Of Central Directory. When a zip comment
    // is present the directory will start earlier.
    //
    // The search is limited to 65K which is the maximum size of a trailing comment.

    long pos = reader.length() - 22;
    // Cleared here because this method also rereads the directory after deleteEntries,
    // rewriteArchive and reopen.
    hasZip64EndRecord = false;
    // The end record is at least 22 bytes and its comment at most 65535, so only that tail is
    // searched, moving back one byte per attempt.
    while (pos >= 0 && reader.length() - pos <= 22 + 65535) {
      reader.seek(pos--);

      int sig = readIntLe();
      if (sig == 0x06054b50) {
        // We found the right offset.

        // Save the position where the signature was found as it's needed to
        // detect data after the end of the central directory.
        long directoryEndPos = reader.position() - 4;

        // Check that the archive is not spanned
        if (readUnsignedShort() != 0) {
          throw new ZipException(101, "Archives spanning multiple disks are not supported.");
        }

        // Skip three uninteresting fields
        reader.seek(directoryEndPos + 10);
        // The end record holds the total entry count at +10, the directory offset at +16 and the
        // comment length at +20; the per-disk count and the directory size in between are not
        // used.
        entryCount = readUnsignedShort();

        reader.seek(directoryEndPos + 16);
        centralDirOffset = readIntLe() & 0xffffffffL;

        // An all-ones offset or a count of 0xffff means the real values live in the Zip64 end
        // record, whose reader overwrites entryCount and centralDirOffset.
        if (centralDirOffset == 0xffffffffL || entryCount == 0xffff) {
          isZip64 = true;
          readZip64EndRecord(directoryEndPos);
        }

        // Load the zip comment, if any:
        reader.seek(directoryEndPos + 20);
        int commentLength = readUnsignedShort();
        if (commentLength > 0) {
          comment = readString(commentLength);
        }

        // Read the central directory:
        reader.seek(centralDirOffset);
        // Entries are read in directory order, and each entry stores its own index, the same index
        // getInputStream and the rewrite methods take.
        entries = new ZipEntry[entryCount];
        for (int i = 0; i < entryCount; i++) {
          long startZip = reader.position();
          if (readIntLe() != 0x02014b50) {
            throw new ZipException(101, "Wrong central directory signature.");
          }
          // Version made by is at +4, version needed at +6 and flags at +8. Method, time, CRC,
          // sizes, lengths and attributes follow up to +42, where the local offset ends the
          // 46-byte fixed part.
          reader.seek(startZip + 4);
          int madeBy = readUnsignedShort();
          int minVersion = readUnsignedShort();
          reader.seek(startZip + 8);
          int flags = readUnsignedShort();
          // Bit 0 of the general purpose flags marks encryption; bit 6 is tested below and bit 3
          // in checkLocalHeader.
          boolean encrypted = (flags & 1) == 1;
          int method = readUnsignedShort();
          int time = readIntLe();
          int crc = readIntLe();
          long compressedSize = readIntLe() & 0xffffffffL;
          long unCompressedSize = readIntLe() & 0xffffffffL;
          int nameLen = readUnsignedShort();
          int extraLen = readUnsignedShort();
          int commentLen = readUnsignedShort();
          int diskStart = readUnsignedShort();
          int intAttr = readUnsignedShort();
          int extAttr = readIntLe();

          reader.seek(startZip + 42);
          long offset = readIntLe() & 0xffffffffL;
          // Any all-ones size or offset marks the archive as Zip64, so applyZip64Extra runs for
          // this entry and for every later one with extra bytes.
          if (offset == 0xffffffffL || compressedSize == 0xffffffffL || unCompressedSize == 0xffffffffL) {
            isZip64 = true;
          }

          // Read file name
          String name = readString(nameLen);

          ZipEntry entry = new ZipEntry(name);
          // Method 99 is the AES marker: for such entries the method is left unset from this field
          // and the entry is flagged as AES instead.
          if (method != 99) {
            entry.setMethod(method);
          } else {
            entry.setAes(true);
          }
          entry.setCrc(crc & 0xffffffffL);
          entry.setUncompressedSize(unCompressedSize);
          entry.setCompressedSize(compressedSize);
          entry.setDosTime(time);
          entry.setEncrypted(encrypted);
          entry.setFlags(flags);
          entry.setVersionMadeBy(madeBy);
          entry.setVersionNeeded(minVersion);
          entry.setTextFile((intAttr & 1) == 1);
          entry.setExternalAttributes(extAttr);
          entry.setIndex(i);
          entry.setLocalOffset(offset);

          // The extra field lies between the name and the comment, so it is read here to keep the
          // reader in place for the comment and the next record.
          if (extraLen > 0) {
            byte[] extra = new byte[extraLen];
            reader.read(extra, 0, extraLen);
            entry.setExtraBytes(extra);
            // applyZip64Extra stores the entry's extra bytes with the Zip64 record removed, while
            // the local array still holds it for the searches below.
            if (isZip64)
              applyZip64Extra(entry);

            // Parse the strong encryption extra field if present.
            if ((flags & 0x40) != 0) {
              byte[] strongExtra = extractExtraField(extra, 23, false);
              if (strongExtra != null && strongExtra.length > 0) {
                entry.setStrongExtra(strongExtra);
              }
            }

            // AES entries keep the data of extra record 39169 (0x9901) on the entry, and one
            // decryption context is created for the whole archive.
            if (entry.isAes()) {
              byte[] aesExtra = extractExtraField(extra, 39169, false);
              entry.setAesExtra(aesExtra);
              if (decryptionContext == null)
                decryptionContext = new DecryptionContext();
            }

          }

          if (commentLen > 0) {
            entry.setComment(readString(commentLen));
          }

          entries[i] = entry;
        }
        return;
      }
    }
    // Reached when no end record signature was found within the searched tail.
    throw new ZipException(101, "The central directory was not found.");
  }

  public ZipEntry getEntry(int i) {
    return entries[i];
  }
  /**
   * The listener receives a one-element array set to isNonFatal and may change it, and the
   * exception is thrown only if the value is false afterwards. By default non-fatal problems
   * continue and fatal ones stop, unless the listener overrides the choice.
   */
  protected void handleError(boolean isNonFatal, ZipException e, int submissionId) throws IOException {
    boolean[] process = new boolean[1];
    process[0] = isNonFatal;
    listener.reportError(e.getMessage(),0,submissionId,fileName,process);
    if (!process[0])
      throw e;
  }

  /**
   * Checks the local header at the entry's offset against its central record and returns where the
   * entry data starts. Fields sit at +6 flags, +8 method, +10 DOS time, +14 CRC, +18 and +22
   * sizes, +26 name length and +28 extra length, with the name at +30. A header at 100 with an
   * 8-byte name and no extra gives data at 138.
   */
  private long checkLocalHeader(ZipEntry entry, int submissionId) throws IOException {
    long offset = entry.getLocalOffset();
    long headerOffset = offset;
    reader.seek(headerOffset);
    if (readIntLe() != 0x04034B50) {
      handleError(false, new ZipException(101, "Wrong local header signature"),submissionId);
    }
    reader.seek(headerOffset + 6);

    // Test general purpose flag:
    int flags = readUnsignedShort();
    if (entry.isEncrypted() != ((flags & 1) == 1)) {
      handleError(false, new ZipException(101, "Encryption bit mismatch"),submissionId);
    }

    int method = readUnsignedShort();
    if (method != entry.getMethod()) {
      handleError(false, new ZipException(101, "Compression method mismatch"),submissionId);
    }

    long d = readIntLe();
    // A zero local time is accepted; any other mismatch is reported as non-fatal.
    if (d != 0 && entry.getDosTimeRaw() != d) {
      handleError(true, new ZipException(101, "Dos time mismatch"),submissionId);
    }

    reader.seek(headerOffset + 26);
    int nameLength = readUnsignedShort();
    int extraLength = readUnsignedShort();
    long dataStart = headerOffset + 30 + nameLength + extraLength;

    long compressedSize = 0;
    long unCompressedSize = 0;
    // Flag bit 3 means a data descriptor follows the data, so the CRC and sizes here are not
    // compared.
    if ((flags & 8) == 8) {
      // The crc, compressed and uncompressed sizes are stored
      // after the data:
      return dataStart;
    }
    reader.seek(headerOffset + 14);
    long crc = readIntLe() & 0xffffffffL;
    if (entry.getCrc() != crc) {
      handleError(false, new ZipException(101, "CRC mismatch"),submissionId);
    }

    long dCompressedSize = readIntLe() & 0xffffffffL;
    long dUncompressedSize = readIntLe() & 0xffffffffL;
    // All-ones sizes are replaced below by the values from the local Zip64 record; otherwise the
    // 32-bit values are compared directly.
    compressedSize = dCompressedSize != 0xffffffffL ? dCompressedSize : 0;
    unCompressedSize = dUncompressedSize != 0xffffffffL ? dUncompressedSize : 0;

    if (dCompressedSize == 0xffffffffL || dUncompressedSize == 0xffffffffL) {
      // Compressed and uncompressed sizes are 64-bit:
      reader.seek(headerOffset + 30 + nameLength);

      byte[] extra = new byte[extraLength];
      for (int i = 0; i < extraLength; i++) {
        extra[i] = reader.readByte();
      }

      ZipEntry zip64Entry = readLocalZip64Entry(extra);
      compressedSize = zip64Entry.getCompressedSize();
      unCompressedSize = zip64Entry.getUncompressedSize();
    }
    if (unCompressedSize != entry.getUncompressedSize()) {
      handleError(false, new ZipException(101, "Decompressed size mismatch in local header"),submissionId);
    }
    if (compressedSize != entry.getCompressedSize()) {
      handleError(false, new ZipException(101, "Compressed size mismatch in local header"),submissionId);
    }
    return dataStart;
  }

  /**
   * Writes the low len bytes of value, least significant first; -1L with len 4 writes four 0xff
   * bytes, the Zip64 sentinel.
   */
  private void writeLe(FileOutputStream fs, long value, int len) throws IOException {
    for (int i = 0; i < len; i++)
      fs.write((byte) (value >> (8 * i)));
  }

  /**
   * Allocated on first use and reused by every copyBytes call on this object.
   */
  private byte[] copyBuffer;

  /**
   * Copies at most 2000 bytes per pass, checking for cancellation before each pass, and a short
   * read ends the copy whatever length remains. A length of 4500 copies 2000, 2000 and 500 bytes;
   * the end-record copy passes -1 to take everything that is left.
   */
  private void copyBytes(RandomAccessSource zis, FileOutputStream fs, long length, ZipProgress progressMonitor) throws IOException, ZipException {

    final int CopyBufferSize = 2000;
    if (copyBuffer == null)
      copyBuffer = new byte[CopyBufferSize];

    int bytesRead = 0;
    int bytesToRead = CopyBufferSize;

    // A negative length copies in full buffers until a short read.
    while (length != 0) {

      if (progressMonitor != null) {
        if (progressMonitor.isCancelled()) {
          // Cancellation returns without error; callers test isCancelled afterwards and discard
          // the partial output.
          return;
        }
        progressMonitor.reportProgress(0);
      }
      bytesToRead = (length <= CopyBufferSize && length > -1) ? (int) length : CopyBufferSize;
      bytesRead = zis.read(copyBuffer, 0, bytesToRead);
      fs.write(copyBuffer, 0, bytesRead);
      length = bytesRead == bytesToRead ? length - bytesToRead : 0;
    }
  }

  /**
   * Writes a new archive to a temporary file in three passes over the source: the local entries to
   * keep, rebuilt central records for them, then the end records with new counts, sizes and
   * offsets. The temporary file then replaces the original and the reader and entries are rebuilt
   * from it, so ZipEntry objects obtained earlier describe the old layout. toDelete needs one flag
   * per entry.
   */
  public void deleteEntries(boolean[] toDelete, ZipProgress progressMonitor) throws IOException, ZipException {

    if (!reader.isFileBacked()) {
      throw new IOException("Delete is not currently supported for in-memory archives.");
    }
    File temp = File.createTempFile("ipwz", "tmp");

    FileOutputStream fs = new FileOutputStream(temp);

    reader.seek(0);
    long[] offsets = new long[entries.length];
    long offset = 0;
    int numEntries = 0;
    for (int i = 0; i < entries.length; i++) {
      // Each entry's length is the gap to the next entry's local offset, or to the central
      // directory for the last entry, so local data must run contiguously from offset 0 in index
      // order. Offsets 0, 120 and 300 with the directory at 500 give lengths 120, 180 and 200.
      long entryLength = i == entries.length - 1 ? centralDirOffset - entries[i].getLocalOffset() : entries[i + 1].getLocalOffset() - entries[i].getLocalOffset();
      if (toDelete[i] == false) {
        numEntries++;
        copyBytes(reader, fs, entryLength, progressMonitor);
        if (progressMonitor != null && progressMonitor.isCancelled()) {
          fs.close();
          temp.delete();
          return;
        }
        // offsets records where each kept entry now starts in the output; offset ends as the start
        // of the new central directory.
        offsets[i] = offset;
        offset += entryLength;
      } else {
        long n = entryLength;

        // Deleted data is skipped in blocks of at most one billion bytes so each count fits the
        // int cast below.
        final int blocksize = 1000000000;
        while (n > blocksize) {
          reader.skip(blocksize);
          n -= blocksize;
        }
        reader.skip((int) n);
      }
    }

    // Reading the headers
    int dirLength = 0;
    // After the first pass the reader sits at the old central directory. The name, extra and
    // comment lengths are read at +28, +30 and +32 of each record before seeking back to its
    // start.
    for (int i = 0; i < entries.length; i++) {
      long startZip = reader.position();

      reader.seek(startZip + 28);
      int nameLen = readUnsignedShort();
      reader.seek(startZip + 32);
      int commentLen = readUnsignedShort();

      reader.seek(startZip + 30);
      int extraLen = readUnsignedShort();

      reader.seek(startZip);

      if (toDelete[i] == true) {
        reader.skip(46);
        reader.skip(nameLen + commentLen + extraLen);
      } else {

        // Size of the Zip64 extra field needed for this entry
        int extraDelta = 0;

        // A Zip64 extra record gets 8 bytes for each value that does not fit below the sentinel,
        // plus a 4-byte header. A compressed size of 5,000,000,000 with a small offset gives 12
        // bytes, written as id 1 with length 8.
        if (entries[i].getCompressedSize() > ZIP64_LIMIT - 1)
          extraDelta += 8;
        if (entries[i].getUncompressedSize() > ZIP64_LIMIT - 1)
          extraDelta += 8;
        if (offsets[i] > ZIP64_LIMIT - 1)
          extraDelta += 8;

        if (extraDelta > 0) {
          extraDelta += 4;
        }

        // Copies the first 30 bytes, replaces the extra length, copies the next 10 bytes (comment
        // length, disk, attributes) and replaces the 4-byte local offset, covering the 46-byte
        // fixed part.
        copyBytes(reader, fs, 30, null);
        writeLe(fs, extraDelta + entries[i].getExtraBytes().length, 2);
        reader.skip(2);
        copyBytes(reader, fs, 10, null);
        if (offsets[i] > ZIP64_LIMIT - 1)
          // All ones signal that the offset is stored in the Zip64 extra field
          writeLe(fs, -1L, 4);
        else
          writeLe(fs, offsets[i], 4);
        reader.skip(4);
        copyBytes(reader, fs, nameLen, null);

        // The Zip64 values follow the required order: uncompressed size, compressed size, offset.
        if (extraDelta > 0) {
          writeLe(fs, 1, 2);
          writeLe(fs, extraDelta - 4, 2);
          if (entries[i].getUncompressedSize() > ZIP64_LIMIT - 1)
            writeLe(fs, entries[i].getUncompressedSize(), 8);
          if (entries[i].getCompressedSize() > ZIP64_LIMIT - 1)
            writeLe(fs, entries[i].getCompressedSize(), 8);
          if (offsets[i] > ZIP64_LIMIT - 1)
            writeLe(fs, offsets[i], 8);
        }

        // When applyZip64Extra removed a Zip64 record from these extra bytes, the freshly built
        // record is not duplicated; the old extra field in the source is skipped.
        fs.write(entries[i].getExtraBytes());
        reader.skip(extraLen);
        copyBytes(reader, fs, commentLen, null);

        // Adds the fixed 46 bytes and the variable parts so that dirLength ends as the new
        // directory size.
        int curLen = 46 + nameLen + commentLen + entries[i].getExtraBytes().length + extraDelta;
        dirLength += curLen;
      }
    }

    // Copies the Zip64 end record's first 24 bytes (signature, size, versions, disk numbers) and
    // rewrites both entry counts, the directory size and the offset. It then copies the locator's
    // signature and disk, points the locator at just past the new directory, and copies the disk
    // count.
    if (hasZip64EndRecord) {
      copyBytes(reader, fs, 24, null);

      writeLe(fs, numEntries, 8);
      writeLe(fs, numEntries, 8);
      writeLe(fs, dirLength, 8);
      writeLe(fs, offset, 8);
      reader.skip(32);
      copyBytes(reader, fs, 8, null);
      // Offset
      writeLe(fs, offset + dirLength, 8);
      reader.skip(8);
      copyBytes(reader, fs, 4, null);
    }

    // Copies till length of end record minus comment length
    copyBytes(reader, fs, 8, null);

    // Counts above 0xfffe are written as 0xffff: 70000 entries become 0xffff, and readers take the
    // real count from the Zip64 end record.
    if (numEntries > 0xfffe)
      numEntries = 0xffff;

    // The same count fills both the per-disk and the total entry fields.
    for (int i = 0; i < 2; i++)
      writeLe(fs, numEntries, 2);

    writeLe(fs, dirLength, 4);

    // With a Zip64 end record the classic offset is written as the all-ones sentinel so that
    // readers use the 64-bit value.
    if (hasZip64EndRecord)
      writeLe(fs, -1L, 4);
    else
      writeLe(fs, offset, 4);

    // Skip previous offset and copy the rest of the end record
    reader.skip(12);
    // Skips the 12 old bytes (two counts, size, offset), then copies the comment length and
    // comment through to the end.
    copyBytes(reader, fs, -1, null);

    // Rename temporary file
    fs.close();
    // The reader is closed before the original file is deleted and replaced.
    reader.close();

    File f = new File(fileName);
    if (f.delete() == false)
      throw new IOException("Unable to overwrite file " + fileName + ".");
    // Without a monitor the temporary file is copied rather than renamed.
    moveFile(temp, f, progressMonitor == null || progressMonitor.isCopyRequired());
    reader = new RandomAccessSource(f, "r");
    readCentralDirectory();
  }

  /**
   * Works like deleteEntries, but each flagged entry is replaced by a newly written one taken from
   * replacements at the same index, so the entry count stays the same. progressMonitor must be
   * non-null because it supplies the write options, the running entry list and dryRun. Central
   * records are rebuilt entirely from ZipEntry fields rather than copied.
   */
  public void rewriteArchive(boolean[] toReplace, Vector replacements, ZipProgress progressMonitor) throws IOException, ZipException {

    if (!reader.isFileBacked()) {
      throw new IOException("Delete is not currently supported for in-memory archives.");
    }
    File temp = File.createTempFile("ipwz", "tmp");

    FileOutputStream fs = new FileOutputStream(temp);

    reader.seek(0);
    long[] offsets = new long[entries.length];
    long offset = 0;
    int numEntries = 0;
    for (int i = 0; i < entries.length; i++) {
      long entryLength = i == entries.length - 1 ? centralDirOffset - entries[i].getLocalOffset() : entries[i + 1].getLocalOffset() - entries[i].getLocalOffset();
      if (toReplace[i] == false) {
        numEntries++;
        copyBytes(reader, fs, entryLength, progressMonitor);
        if (progressMonitor.isCancelled()) {
          fs.close();
          temp.delete();
          return;
        }
        offsets[i] = offset;
        offset += entryLength;
      } else {
        numEntries++;

        long n = entryLength;
        final int blocksize = 1000000000;
        while (n > blocksize) {
          reader.skip(blocksize);
          n -= blocksize;
        }
        reader.skip((int) n);
        // Each replacement is written at the current output position without a data descriptor, so
        // its sizes and CRC go in its local header.
        EntryWriter writer = new EntryWriter(fs, progressMonitor.getWriteOptions(), charsetName);

        writer.setDataDescriptor(false);

        // Zip64 is forced when the monitor's total size passes 4,200,000,000 bytes or its entry
        // list reaches 65534 items, keeping below the 32-bit and 16-bit limits.
        if (progressMonitor.totalSize > 4200000000L)
          writer.setZip64(true);
        if (progressMonitor.entries.size() >= 65534)
          writer.setZip64(true);
        ZipEntry newEntry = progressMonitor.addEntry(((FileBase) replacements.get(i)).getName(), ((FileBase) replacements.get(i)).getPath(), ((FileBase) replacements.get(i)).getComment(), ((FileBase) replacements.get(i)).getMethod(), ((FileBase) replacements.get(i)).isDirectory(), ((FileBase) replacements.get(i)).getSize(), writer,
              ((FileBase) replacements.get(i)).isEncrypted(), ((FileBase) replacements.get(i)).getPassword(), ((FileBase) replacements.get(i)).getAttributes(), ((FileBase) replacements.get(i)).getCrc(), ((FileBase) replacements.get(i)).getTimestamp());
        ((FileBase) progressMonitor.entries.get(i)).setCrc(newEntry.getCrc());
        // In a dry run the old entry and its offset are kept. Otherwise the new local record
        // length is the compressed size plus the 30-byte header, the encoded name and the extra
        // bytes, plus 20 bytes when Zip64: a 4-byte record header and two 8-byte sizes.
        if (!progressMonitor.dryRun) {
          entries[i] = newEntry;
          offsets[i] = offset;
          offset += newEntry.getCompressedSize() + (30 + encodeName(entries[i].getName()).length + entries[i].getExtraBytes().length + (entries[i].isZip64() ? 20 : 0));
        }
      }
    }

    // Reading the headers
    int dirLength = 0;
    for (int i = 0; i < entries.length; i++) {
      ZipEntry entry = entries[i];
      byte[] fileName;
      int extraDelta = 0;
      int compressionMethod = entry.getMethod();

      // Sign
      writeInt(0x02014b50, fs);

      // Version info
      writeShort(entry.getVersionMadeBy(), fs);

      // Version needed to extract and general purpose flag
      writeShort(entry.getVersionNeeded(), fs);
      // computeFlags keeps flags already stored on the entry and derives them only when they are
      // -1.
      int flags = computeFlags(entry);
      writeShort(flags, fs);
      writeShort((short) compressionMethod, fs);
      writeInt(entry.getDosTimeRaw(), fs);
      long val = entry.getCrc();
      writeInt((int) val, fs);

      // Compressed file size
      val = entry.getCompressedSize();

      // The test uses 0xfffffffe, so a value equal to 0xffffffff also goes to the Zip64 record, as
      // with ZIP64_LIMIT - 1 below.
      if (val > 0xfffffffeL) {
        // File is larger than max size
        writeInt(-1, fs);
        extraDelta += 8;
      } else {
        writeInt((int) val, fs);
      }

      // Uncompressed file size
      val = entry.getUncompressedSize();

      if (val > 0xfffffffeL) {
        // File is larger than max size
        writeInt(-1, fs);
        extraDelta += 8;
      } else {
        writeInt((int) val, fs);
      }

      if (offsets[i] > 0xfffffffeL)
        extraDelta += 8;

      if (extraDelta > 0) {
        extraDelta += 4;
      }

      fileName = encodeName(entry.getName());

      // File name length
      writeShort(fileName.length, fs);

      // Extra field length
      writeShort(entry.getExtraBytes().length + extraDelta, fs);

      // File comment length
      byte[] entryComment = encodeName(entry.getComment());
      writeShort(entryComment.length, fs);

      // Disk number start:
      writeShort(0, fs);
      // Internal file attributes
      writeShort(entry.isTextFile() ? 1 : 0, fs);

      // External file attributes
      if (entry.getName().endsWith("/") && (entry.getExternalAttributes() & 0x10) == 0) {
        throw new IOException("Mismatch in directory attribute.");
      }
      writeInt(entry.getExternalAttributes(), fs);

      // Relative offset of local file header
      if (offsets[i] > 0xfffffffeL)
        // File is larger than max size
        writeInt(-1, fs);
      else
        writeInt((int) offsets[i], fs);

      fs.write(fileName, 0, fileName.length);

      // The old central record is stepped over so the reader reaches the trailing end records.
      long startZip = reader.position();
      reader.seek(startZip + 28);
      int nameLen = readUnsignedShort();
      reader.seek(startZip + 32);
      int commentLen = readUnsignedShort();

      reader.seek(startZip + 30);
      int extraLen = readUnsignedShort();

      reader.seek(startZip + 42);
      reader.skip(4);
      reader.skip(nameLen);

      if (extraDelta > 0) {
        writeLe(fs, 1, 2);
        writeLe(fs, extraDelta - 4, 2);
        if (entries[i].getUncompressedSize() > ZIP64_LIMIT - 1)
          writeLe(fs, entries[i].getUncompressedSize(), 8);
        if (entries[i].getCompressedSize() > ZIP64_LIMIT - 1)
          writeLe(fs, entries[i].getCompressedSize(), 8);
        if (offsets[i] > ZIP64_LIMIT - 1)
          writeLe(fs, offsets[i], 8);
      }

      fs.write(entries[i].getExtraBytes());
      reader.skip(extraLen + commentLen);
      fs.write(entryComment);

      int curLen = 46 + fileName.length + entryComment.length + entries[i].getExtraBytes().length + extraDelta;
      dirLength += curLen;
    }

    // The end records are rewritten as in deleteEntries, with numEntries counting every entry
    // since none are removed.
    if (hasZip64EndRecord) {
      copyBytes(reader, fs, 24, null);

      writeLe(fs, numEntries, 8);
      writeLe(fs, numEntries, 8);
      writeLe(fs, dirLength, 8);
      writeLe(fs, offset, 8);
      reader.skip(32);
      copyBytes(reader, fs, 8, null);
      // Offset
      writeLe(fs, offset + dirLength, 8);
      reader.skip(8);
      copyBytes(reader, fs, 4, null);
    }

    // Copies till length of end record minus comment length
    copyBytes(reader, fs, 8, null);

    if (numEntries > 0xfffe)
      numEntries = 0xffff;

    for (int i = 0; i < 2; i++)
      writeLe(fs, numEntries, 2);

    writeLe(fs, dirLength, 4);

    if (hasZip64EndRecord)
      writeLe(fs, -1L, 4);
    else
      writeLe(fs, offset, 4);

    // Skip previous offset and copy the rest of the end record
    reader.skip(12);
    copyBytes(reader, fs, -1, null);

    // Rename temporary file
    fs.close();
    reader.close();

    File f = new File(fileName);
    if (f.delete() == false)
      throw new IOException("Unable to overwrite file " + fileName + ".");
    moveFile(temp, f, progressMonitor.isCopyRequired());
    reader = new RandomAccessSource(f, "r");
    readCentralDirectory();
  }

  /**
   * Tries renaming first and falls back to copying, deleting the source only after a complete
   * copy; close errors are ignored so they do not hide an earlier exception.
   */
  private void moveFile(File src, File dest, boolean copy) throws IOException {

    if (copy) {
      FileInputStream inStream = null;
      FileOutputStream outStream = null;
      try {
        inStream = new FileInputStream(src);
        outStream = new FileOutputStream(dest);
        final byte[] buffer = new byte[4096];

        int read;
        while ((read = inStream.read(buffer)) != -1) {
          outStream.write(buffer, 0, read);
        }
        src.delete();
      } finally {
        if (inStream != null) {
          try {
            inStream.close();
          } catch (IOException e) {
            // Ignore
          }
        }
        if (outStream != null) {
          try {
            outStream.close();
          } catch (IOException e) {
            // Ignore
          }
        }
      }

    } else {
      if (!src.renameTo(dest))
        moveFile(src, dest, true);
    }
  }

  /**
   * A stored value of -1 means the flags are unset; in that case only bit 0 is derived, from the
   * encryption state.
   */
  private int computeFlags(ZipEntry entry) {

    if (entry.getFlags() != -1)
      return entry.getFlags();

    int flags = 0;
    if (entry.isEncrypted())
      flags |= 1;
    return flags;
  }

  /**
   * Writes the low 16 bits little-endian; writeInt and writeLong build on this, so
   * writeInt(0x02014b50) emits 50 4b 01 02.
   */
  protected void writeShort(int val, FileOutputStream fs) throws IOException {
    fs.write((byte) val);
    fs.write((byte) (val >> 8));
  }

  protected void writeInt(int val, FileOutputStream fs) throws IOException {
    writeShort(val, fs);
    writeShort(val >> 16, fs);
  }

  protected void writeLong(long val, FileOutputStream fs) throws IOException {
    writeInt((int) val, fs);
    writeInt((int) (val >> 32), fs);
  }

  /**
   * Uses the same charset choice as readString, and reports an encoding failure as an IOException
   * naming the charset.
   */
  private byte[] encodeName(String name) throws IOException {
    try {
      return charsetName.equals("") ? NameMatcher.encodeDefault(name) : NameMatcher.encode(name, charsetName);
    } catch (ZipException e) {
      throw new IOException("Invalid encoding " + charsetName + ".");
    }
  }

  /**
   * Stacks streams over the entry's data. checkLocalHeader finds where the data starts,
   * EntryInputStream limits reading to the compressed size, a decryptor chosen by entry type wraps
   * that, and a decompressor chosen by method wraps the result and receives the CRC. Decryption
   * sits below decompression because ZIP compresses before encrypting. All these streams share
   * this object's reader.
   */
  public InputStream getInputStream(int index) throws IOException {
    if (entries == null)
      throw new ZipException(199, "Zip file has closed");

    ZipEntry entry = getEntry(index);
    long pos = checkLocalHeader(entry, index);

    int method = entry.getCompressionMethod();

    InputStream inputStream = null;

    inputStream = new EntryInputStream(reader, pos, entry.getCompressedSize());

    if (entry.isEncrypted()) {
      if (password.length == 0) {
        throw new ZipException(105, "A password is required, but was not supplied.");
      }
      if (entry.isAes()) {
        inputStream = new AesInputStream(inputStream, password, entry.getAesVersion(), entry.getCompressedSize(), decryptionContext);
      } else if (entry.isStrong()) {
        inputStream = new StrongDecryptStream(inputStream, password, entry.getCompressedSize());
      } else {
        inputStream = new ZipCryptoInputStream(inputStream, password, entry.getCrc(), entry.getDosTimeRaw());
      }
    }

    boolean hasDataDescriptor = !entry.isStreamed();

    // Handles methods 0 (stored), 8 (deflate), 12 (bzip2), 9 (Deflate64) and 98 (PPMd), passing
    // the CRC as its low 32 bits.
    if (method == 0) {
      inputStream = new StoredInputStream(inputStream, (int) (entry.getCrc() & ~0L),hasDataDescriptor);
    } else if (method == 8) {
      inputStream = new DecompressingInputStream(inputStream, new InflaterDecoder(), 4096, (int) (entry.getCrc() & ~0L),hasDataDescriptor);
    } else if (method == 12) {
      inputStream = new Bzip2InputStream(inputStream, new Bzip2Decoder(), 4096, (int) (entry.getCrc() & ~0L),hasDataDescriptor);
    } else if (method == 9) {
      inputStream = new DecompressingInputStream(inputStream, new Deflate64Decoder(), 4096, (int) (entry.getCrc() & ~0L),hasDataDescriptor);
    } else if (method == 98) {
      inputStream = new DecompressingInputStream(inputStream, new PpmdDecoder(entry.getCompressedSize()), 4096, (int) (entry.getCrc() & ~0L),hasDataDescriptor);
    } else {
      throw new ZipException(199, "Unsupported compression method");
    }

    return inputStream;
  }

  public void close() throws IOException {
    // During a batch, beginBatch has already closed the reader, so only entries is cleared; after
    // that, getInputStream fails with the closed error.
    if (!inBatch)
      reader.close();
    entries = null;
  }

  /**
   * Modification time recorded by beginBatch and compared by reopen and isModified; endBatch
   * resets it to zero.
   */
  private long lastModified = 0;
  private boolean inBatch = false;

  /**
   * Closes the reader so the file can be changed from outside and marks the batch; for file-backed
   * sources it also records the modification time. reopen must follow before entries are read
   * again.
   */
  public void beginBatch() throws IOException {
    reader.close();
    inBatch = true;
    if (!reader.isFileBacked()) {
      return;
    }
    File f = new File(fileName);
    lastModified = f.lastModified();
  }

  /**
   * Ends a batch by clearing the flag, or closes the reader when no batch is open, and forgets the
   * recorded time.
   */
  public void endBatch() throws IOException {
    if (inBatch)
      inBatch = false;
    else
      reader.close();
    lastModified = 0;
  }

  /**
   * Opens a new reader on the file and rereads the central directory only if the file's
   * modification time differs from the recorded one; if rereading fails, the new reader is closed.
   */
  public void reopen() throws IOException {
    if (!reader.isFileBacked()) {
      return;
    }
    inBatch = false;
    File f = new File(fileName);
    reader = new RandomAccessSource(f, "r");
    if (lastModified != new File(fileName).lastModified()) {
      entries = null;
       try {
          readCentralDirectory();
       }catch (IOException e) {
         reader.close();
         throw e;
       }
    }
  }

  /**
   * Compares the file's current modification time with the recorded one; after endBatch the
   * recorded time is zero.
   */
  public boolean isModified() throws IOException {
    if (!reader.isFileBacked()) {
      return false;
    }
    return lastModified != new File(fileName).lastModified();
  }

}
