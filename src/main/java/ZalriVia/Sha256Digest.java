/*
 * Computes a SHA-256 hash incrementally. update copies bytes into a 64-byte buffer and counts
 * message bits in a 64-bit counter split over two ints. processBlock compresses each full buffer
 * into the eight state words. digest pads the tail once, appends the bit length and writes the
 * state out as 32 bytes. reset must be called before hashing new data, and clone copies the full
 * state through copyStateTo.
 */
package ZalriVia;

public class Sha256Digest extends DigestFactory {
  public static final int[] ROUND_CONSTANTS = {
    1116352408, 1899447441, -1245643825, -373957723, 961987163, 1508970993, -1841331548, -1424204075,
    -670586216, 310598401, 607225278, 1426881987, 1925078388, -2132889090, -1680079193, -1046744716,
    -459576895, -272742522, 264347078, 604807628, 770255983, 1249150122, 1555081692, 1996064986,
    -1740746414, -1473132947, -1341970488, -1084653625, -958395405, -710438585, 113926993, 338241895,
    666307205, 773529912, 1294757372, 1396182291, 1695183700, 1986661051, -2117940946, -1838011259, 
    -1564481375, -1474664885, -1035236496, -949202525, -778901479, -694614492, -200395387, 275423344, 
    430227734, 506948616, 659060556, 883997877, 958139571, 1322822218, 1537002063, 1747873779, 
    1955562222, 2024104815, -2067236844, -1933114872, -1866530822, -1538233109, -1090935817, -965641998
  };

  /**
   * Eight chaining words, loaded by reset and added to after each compressed block.
   */
  protected int[] hashState = new int[8];
  private int bufferLength = 0;
  private byte[] buffer = new byte[64];
  /**
   * bitCountHigh and bitCountLow together count message bits as one 64-bit number, high word
   * first.
   */
  private int bitCountHigh = 0;
  private int bitCountLow = 0;
  private boolean finished = false;
  /**
   * Set when that 64-bit count wraps; update then stops taking bytes.
   */
  private boolean overflowed = false;

  public Sha256Digest() {
    hashSize = 256;

    try {
      reset();
    } catch (Exception e) {
    }
  }

  protected void copyStateTo(Sha256Digest destination) {
    for (int i = 0; i < hashState.length; i++) {
      destination.hashState[i] = hashState[i];
    }

    destination.bufferLength = bufferLength;

    for (int j = 0; j < buffer.length; j++) {
      destination.buffer[j] = buffer[j];
    }

    destination.bitCountHigh = bitCountHigh;
    destination.bitCountLow = bitCountLow;
    destination.finished = finished;
    destination.overflowed = overflowed;
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    // A fresh digest receives this one's full state, so the clone can continue hashing on its own.
    Sha256Digest clone = new Sha256Digest();
    copyStateTo(clone);
    return clone;
  }

  @Override
  public void reset() throws DigestException {
    bitCountLow = 0;
    bitCountHigh = 0;
    bufferLength = 0;
    hashState[0] = 1779033703;
    hashState[1] = -1150833019;
    hashState[2] = 1013904242;
    hashState[3] = -1521486534;
    hashState[4] = 1359893119;
    hashState[5] = -1694144372;
    hashState[6] = 528734635;
    hashState[7] = 1541459225;
    finished = false;
    overflowed = false;
  }

  private int rotateRight(int value, int distance) {
    return value >>> distance | value << 32 - distance;
  }

  @Override
  protected byte[] digest() {
    // Padding runs only once; later calls rewrite hashValue from the unchanged state.
    if (!finished) {
      padBuffer();

      for (int i = 0; i < buffer.length; i++) {
        buffer[i] = 0;
      }

      bitCountLow = 0;
      bitCountHigh = 0;
      finished = true;
    }

    this.hashValue = new byte[hashSize / 8];

    // Write the state words out in big-endian byte order.
    for (int j = 0; j < this.hashValue.length; j++) {
      // j >>> 2 picks the word and (3 - (j & 3)) * 8 the shift, so byte 5 is bits 16 to 23 of
      // hashState[1].
      this.hashValue[j] = (byte)(hashState[j >>> 2] >>> ((3 - (j & 3)) << 3));
    }

    return this.hashValue;
  }

  @Override
  protected void update(byte[] data, int offset, int length) {
    if (data == null) {
      throw new ArgumentNullException("data");
    }

    while (length > 0 && !overflowed) {
      length--;
      buffer[bufferLength++] = data[offset++];
      // bitCountLow wraps to 0 after 2^29 bytes (2^32 bits), and the wrap carries into
      // bitCountHigh.
      bitCountLow += 8;

      if (bitCountLow == 0) {
        bitCountHigh++;

        if (bitCountHigh == 0) {
          overflowed = true;
        }
      }

      // A full block is compressed at once, keeping bufferLength below 64 between calls.
      if (bufferLength == 64) {
        processBlock();
      }
    }
  }

  private void processBlock() {
    int[] schedule = new int[64];

    for (int i = 0; i < 16; i++) {
      // Bytes are read big-endian; each mask keeps one byte and drops the sign extension that a
      // negative byte brings.
      schedule[i] = buffer[i * 4] << 24 & -16777216;
      schedule[i] |= buffer[i * 4 + 1] << 16 & 16711680;
      schedule[i] |= buffer[i * 4 + 2] << 8 & 65280;
      schedule[i] |= buffer[i * 4 + 3] & 255;
    }

    // Words 16 to 63 are expanded from earlier words; int addition wraps modulo 2^32 as the hash
    // requires.
    for (int t = 16; t < 64; t++) {
      int sigma0 = rotateRight(schedule[t - 15], 7) ^ rotateRight(schedule[t - 15], 18) ^ schedule[t - 15] >>> 3;
      int sigma1 = rotateRight(schedule[t - 2], 17) ^ rotateRight(schedule[t - 2], 19) ^ schedule[t - 2] >>> 10;
      schedule[t] = schedule[t - 16] + sigma0 + schedule[t - 7] + sigma1;
    }

    int a = hashState[0];
    int b = hashState[1];
    int c = hashState[2];
    int d = hashState[3];
    int e = hashState[4];
    int f = hashState[5];
    int g = hashState[6];
    int h = hashState[7];

    // Each of the 64 rounds mixes in one round constant and one schedule word.
    for (int round = 0; round < 64; round++) {
      int temp2 = (rotateRight(a, 2) ^ rotateRight(a, 13) ^ rotateRight(a, 22)) + (a & b ^ a & c ^ b & c);
      int temp1 = h + (rotateRight(e, 6) ^ rotateRight(e, 11) ^ rotateRight(e, 25)) + (e & f ^ ~e & g) + ROUND_CONSTANTS[round] + schedule[round];
      h = g;
      g = f;
      f = e;
      e = d + temp1;
      d = c;
      c = b;
      b = a;
      a = temp1 + temp2;
    }

    hashState[0] = hashState[0] + a;
    hashState[1] = hashState[1] + b;
    hashState[2] = hashState[2] + c;
    hashState[3] = hashState[3] + d;
    hashState[4] = hashState[4] + e;
    hashState[5] = hashState[5] + f;
    hashState[6] = hashState[6] + g;
    hashState[7] = hashState[7] + h;
    // The buffer is free for the next 64 bytes.
    bufferLength = 0;
  }

  private void padBuffer() {
    // The 0x80 marker and the 8-byte length need bytes 56 to 63 free, so more than 55 buffered
    // bytes force an extra block. With 60 bytes the marker goes at 60 and zeros fill to 63; after
    // compression, zeros fill bytes 0 to 55 of a new block. With 55 bytes the marker lands at 55
    // and the length follows directly.
    if (bufferLength > 55) {
      buffer[bufferLength++] = -128;

      while (bufferLength < 64) {
        buffer[bufferLength++] = 0;
      }

      processBlock();

      while (bufferLength < 56) {
        buffer[bufferLength++] = 0;
      }
    }
    else {
      buffer[bufferLength++] = -128;

      while (bufferLength < 56) {
        buffer[bufferLength++] = 0;
      }
    }
  
    // The bit count goes in big-endian, high word first, and the final compression finishes the
    // hash.
    buffer[56] = (byte)(bitCountHigh >>> 24);
    buffer[57] = (byte)(bitCountHigh >>> 16);
    buffer[58] = (byte)(bitCountHigh >>> 8);
    buffer[59] = (byte)bitCountHigh;
    buffer[60] = (byte)(bitCountLow >>> 24);
    buffer[61] = (byte)(bitCountLow >>> 16);
    buffer[62] = (byte)(bitCountLow >>> 8);
    buffer[63] = (byte)bitCountLow;
    processBlock();
  }
}
