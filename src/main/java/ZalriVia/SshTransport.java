package ZalriVia;

import java.math.BigInteger;
import java.net.Socket;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Base implementation of the SSH transport layer: version exchange, algorithm
 * negotiation, key exchange, packet encryption, MAC, compression and dispatch
 * of channel messages. Subclasses supply the client or server specific parts.
 */
abstract class SshTransport extends Transport {

  // The zlib stream header written before the first compressed outbound packet:
  private static final byte[] zlibHeader = new byte[] { (byte) 0x78, (byte) 0x9c };

  // Matches a remote banner string to extract the version:
  private static RegexHelper sshVersionPattern = new RegexHelper("SSH-(1.99|2.0)-(.*)", 4);

  /**
   * Packets received from the remote end that were not handled by the
   * transport itself. They are taken out by nextPacket.
   */
  private Vector pendingPackets = new Vector();

  /**
   * If true, then SSH version exchange fails when the remote version string is
   * not recognized; otherwise the error is reported and reading continues.
   */
  protected boolean failOnBadVersion = true;

  /**
   * The local SSH version string sent to the remote host.
   */
  protected String sshVersion = null;

  /**
   * The negotiated key exchange algorithm.
   */
  protected String kexAlgorithm = "";
  /**
   * The negotiated server host key algorithm.
   */
  protected String serverHostKeyAlgorithm = "";

  /**
   * The open channels, keyed by the local channel id.
   */
  protected Hashtable channels = new Hashtable();

  /**
   * The channel id from which the search for a free id starts.
   */
  protected int channelCounter = 0;

  /**
   * This is the value window adjusts refill to. It also caps the length of inbound packets.
   */
  private int maxWindowSize = 1048576;
  private int maxPacketSize = 32768;

  /**
   * The state of key exchange negotiation; 4 means that key exchange has
   * completed.
   */
  protected int kexState = 0;

  /**
   * When true, the local new keys message is sent after the remote new keys
   * message has been received.
   */
  protected boolean sendLocalKeysAfterRemoteKeys = false;
  /**
   * Set when the remote end announced a guessed key exchange packet and the
   * guess does not match the negotiated algorithms.
   */
  protected boolean kexGuessWrong = false;
  /**
   * 1073741824 bytes = 2^30, counted over both directions since the last key exchange.
   */
  private long keyRenegotiationThreshold = 1073741824L;
  /**
   * Cleared on every SSH_MSG_NEWKEYS; grows only while kexState is 4.
   */
  private long bytesSinceRekey = 0L;

  // Flags for logging SSH details:
  private boolean logSshPackets = false;
  private boolean logSshPacketBytes = true;
  private boolean logDebug = false;

  /**
   * When true, PuTTY "winadj" channel requests are handled by the transport
   * instead of being passed to onChannelRequest.
   */
  private boolean puttyCompatible = true;

  private boolean openSshCompatible = true;

  private String[] kexAlgorithms = SshAlgorithms.DEFAULT_KEX_ALGORITHMS;
  private String[] hostKeyAlgorithms = SshAlgorithms.DEFAULT_HOST_KEY_ALGORITHMS;
  private String[] encryptionAlgorithms = SshAlgorithms.DEFAULT_ENCRYPTION_ALGORITHMS;
  protected String[] macAlgorithms = SshAlgorithms.DEFAULT_MAC_ALGORITHMS;
  private String[] compressionAlgorithms = SshAlgorithms.DEFAULT_COMPRESSION_ALGORITHMS;

  /**
   * The local certificate used for signing.
   */
  private Certificate2 certificate = null;

  /**
   * The Diffie-Hellman prime 'p'.
   */
  protected BigInteger dhPrime = null;

  /**
   * The Diffie-Hellman generator 'g'.
   */
  protected BigInteger dhGenerator = null;
  /**
   * The Diffie-Hellman private value 'x'; never transmitted.
   */
  protected BigInteger dhPrivateValue = null;
  /**
   * The shared secret 'K' generated during key exchange.
   */
  protected BigInteger sharedSecret = null;
  /**
   * The public value 'e'.
   */
  protected BigInteger dhPublicValue = null;
  /**
   * The public value 'f'.
   */
  protected BigInteger dhServerValue = null;
  protected BigInteger dhSpareValue = null;

  /**
   * The preferred Diffie-Hellman group size in bits, used by group exchange.
   */
  protected int preferredDhGroupBits = 0;
  /**
   * The minimum Diffie-Hellman group size in bits.
   */
  protected int minDhGroupBits = 1024;
  /**
   * The maximum Diffie-Hellman group size in bits.
   */
  protected int maxDhGroupBits = 8192;

  /**
   * When true, the minimum and maximum group sizes are left out of the
   * group exchange hash.
   */
  protected boolean fixedDhGroup = false;

  /**
   * The hash function used when calculating the exchange hash and keys.
   */
  protected MessageDigest hashFunction = null;
  /**
   * Cached once computed and cleared only by resetState.
   */
  protected byte[] exchangeHash = null;
  /**
   * The session id: the first exchange hash of the connection.
   */
  protected byte[] sessionId = null;

  /**
   * The version strings included in the exchange hash.
   */
  protected String localVersionString = "";
  /**
   * This may hold banner lines before "SSH-"; they are stripped before hashing.
   */
  protected String remoteVersionString = "";

  /**
   * The key exchange init payloads included in the exchange hash.
   */
  protected byte[] clientKexInit = null;
  protected byte[] serverKexInit = null;
  /**
   * The server host key blob included in the exchange hash.
   */
  protected byte[] serverHostKey = null;

  /**
   * Only one write operation is allowed at a time. This flag is set during
   * writes.
   */
  private boolean writeInProgress = false;
  /**
   * Set while awaitPacketTypes waits for a reply.
   */
  private boolean waitingForResponse = false;
  /**
   * Set while a disconnect is in progress.
   */
  protected boolean closeInProgress = false;

  protected String clientEncryption = null;
  protected byte[] clientEncryptionKey = null;
  protected byte[] clientIv = null;
  protected String clientMac = null;
  protected byte[] clientMacKey = null;
  /**
   * These hold the running counters for "-ctr" ciphers; they are null for other modes.
   */
  protected byte[] inboundCounter = null;
  protected byte[] outboundCounter = null;

  public String clientCompression = null;

  protected String serverEncryption = null;
  protected byte[] serverEncryptionKey = null;
  protected byte[] serverIv = null;
  protected String serverMac = null;
  protected byte[] serverMacKey = null;

  public String serverCompression = null;

  private CipherEngine outboundCipher = null;
  /**
   * This is 8 before the first keys, then the block size of the negotiated cipher.
   */
  private int outboundBlockSize = 0;

  private CipherEngine inboundCipher = null;
  private int inboundBlockSize = 0;

  /**
   * This buffer grows to fit a large packet and is never made smaller.
   */
  private byte[] inputBuffer = new byte[65536];
  /**
   * 0 means a new packet, 1 the first block, 2 the body, and 3 the MAC.
   */
  private int readState = 0;
  /**
   * The number of bytes of the current packet, without the MAC.
   */
  private int inPacketLength = 0;
  /**
   * The number of bytes of the current packet read so far.
   */
  private int inBytesRead = 0;
  /**
   * Bytes at or beyond this index are still encrypted.
   */
  private int inBytesDecrypted = 0;

  private CryptoMac outboundMac = null;
  private CryptoMac inboundMac = null;

  private int outboundMacLength = 0;
  private int inboundMacLength = 0;
  private byte[] inboundMacBuffer = emptyBytes;
  /**
   * The number of MAC bytes of the current packet read so far.
   */
  private int inMacIndex = 0;

  /**
   * Both counters restart at 0 only in resetState, not on key renegotiation.
   */
  private int outSequence = 0;
  private int inSequence = 0;

  private ZlibDeflater outboundCompressor = null;
  private byte[] outboundCompressBuffer = emptyBytes;
  /**
   * Set once the zlib header has been written; it is written only once per compressor.
   */
  private boolean outboundCompressorStarted = false;

  private ZlibInflater inboundDecompressor = null;
  private byte[] inboundDecompressBuffer = emptyBytes;
  private boolean inboundCompressorStarted = false;

  /**
   * When true, signatures are expected as raw signature bytes instead of the
   * algorithm name / signature blob pair.
   */
  private boolean expectRawSignature = false;

  /**
   * Passed to the MAC key length calculation when deriving keys.
   */
  private boolean useBugCompatibleHmac = false;

  /**
   * Set when the local end has started key renegotiation; channel data and
   * window adjust packets are then left for later processing.
   */
  protected boolean renegotiating = false;

  /**
   * When true, finishChannel sends an EOF before closing the channel.
   */
  private boolean sendEofBeforeClose = true;

  /**
   * When true, channel messages with an unknown channel id are ignored;
   * otherwise an exception is thrown.
   */
  private boolean ignoreInvalidPackets = false;

  /**
   * Returns true if the supplied remote version string matches the SSH
   * specifications.
   */
  public static boolean matchesSshVersion(String remoteVersion) {
    return sshVersionPattern.matches(remoteVersion);
  }

  /**
   * Creates a new transport instance. This is meant to be inherited.
   */
  public SshTransport(Object iInputStream, Object iOutputStream) {
    this(iInputStream, null, iOutputStream);
  }

  /**
   * Creates a new transport instance. This is meant to be inherited.
   */
  public SshTransport(Object iInputStream, Socket iSocket, Object iOutputStream) {
    super(iInputStream, iSocket, iOutputStream);

    // Set default Transport properties
    setTextMode(false);
    // The transport moves binary data in 64 KB buffers. Inbound data is turned off until
    // startKeyExchange switches it on.
    setBufferSize(65536);
    setAcceptData(false);
    setBinaryTransfer(true);
    setKeepAliveInterval(60);
    // initialize() runs inside this constructor, before any field initializers of a subclass have
    // run.
    initialize();
  }

  /**
   * Returns the remote host of the underlying transport.
   */
  public String getHostName() {
    return getRemoteHost();
  }

  /**
   * Returns the block size setting of the underlying transport.
   */
  public int getBlockSize() {
    return getBlockSizeSetting();
  }

  /**
   * Returns the enabled compression algorithms as a comma separated list.
   */
  public String getCompressionAlgorithms() {
    return CodecUtils.joinItems(compressionAlgorithms, ",");
  }

  /**
   * Returns the enabled encryption algorithms as a comma separated list.
   */
  public String getEncryptionAlgorithms() {
    return CodecUtils.joinItems(encryptionAlgorithms, ",");
  }

  /**
   * Returns the enabled key exchange algorithms as a comma separated list.
   */
  public String getKexAlgorithms() {
    return CodecUtils.joinItems(kexAlgorithms, ",");
  }

  /**
   * Returns the enabled MAC algorithms as a comma separated list.
   */
  public String getMacAlgorithms() {
    return CodecUtils.joinItems(macAlgorithms, ",");
  }

  /**
   * Returns the enabled public key algorithms as a comma separated list.
   */
  public String getHostKeyAlgorithms() {
    return CodecUtils.joinItems(hostKeyAlgorithms, ",");
  }

  /**
   * Returns the Certificate instance used for public key signing.
   */
  public Certificate2 getCertificate() {
    return certificate;
  }

  /**
   * Returns the SSH version string that is sent to the remote host.
   */
  public String getSshVersion() {
    return sshVersion;
  }

  /**
   * A hashtable containing each active channel, keyed by channel id.
   */
  public Hashtable getChannels() {
    return channels;
  }

  /**
   * Sets the remote host of the underlying transport.
   */
  public void setHostName(String iRemoteHost) {
    setRemoteHost(iRemoteHost);
  }

  /**
   * Sets the timeout of the underlying transport.
   */
  public void setTimeout(int iMillis) {
    applyTimeout(iMillis);
  }

  /**
   * Defines which compression algorithms should be used, as a comma separated
   * list.
   */
  public void setCompressionAlgorithms(String iCompressionAlgorithms) {
    setCompressionAlgorithms(CodecUtils.split(iCompressionAlgorithms, ",", true, false));
  }

  /**
   * Defines which encryption algorithms should be used, as a comma separated
   * list.
   */
  public void setEncryptionAlgorithms(String iEncryptionAlgorithms) {
    setEncryptionAlgorithms(CodecUtils.split(iEncryptionAlgorithms, ",", true, false));
  }

  /**
   * Defines which key exchange algorithms should be used, as a comma separated
   * list.
   */
  public void setKexAlgorithms(String iKexAlgorithms) {
    setKexAlgorithms(CodecUtils.split(iKexAlgorithms, ",", true, false));
  }

  /**
   * Defines which MAC algorithms should be used, as a comma separated list.
   */
  public void setMacAlgorithms(String iMacAlgorithms) {
    setMacAlgorithms(CodecUtils.split(iMacAlgorithms, ",", true, false));
  }

  /**
   * Defines which public key algorithms should be used, as a comma separated
   * list.
   */
  public void setHostKeyAlgorithms(String iPublicKeyAlgorithms) {
    setHostKeyAlgorithms(CodecUtils.split(iPublicKeyAlgorithms, ",", true, false));
  }

  /**
   * Assigns the compression algorithms for the SshTransport object to use.
   */
  public void setCompressionAlgorithms(String[] iCompressionAlgorithms) {
    compressionAlgorithms = SshAlgorithms.checkCompressionAlgorithms(iCompressionAlgorithms);
  }

  /**
   * Assigns the encryption algorithms for the SshTransport object to use.
   */
  public void setEncryptionAlgorithms(String[] iEncryptionAlgorithms) {
    encryptionAlgorithms = SshAlgorithms.checkEncryptionAlgorithms(iEncryptionAlgorithms);
  }

  /**
   * Assigns the key exchange algorithms for the SshTransport object to use.
   */
  public void setKexAlgorithms(String[] iKexAlgorithms) {
    kexAlgorithms = SshAlgorithms.checkKexAlgorithms(iKexAlgorithms);
  }

  /**
   * Assigns the MAC algorithms for the SshTransport object to use.
   */
  public void setMacAlgorithms(String iMacAlgorithms[]) {
    macAlgorithms = SshAlgorithms.checkMacAlgorithms(iMacAlgorithms);
  }

  /**
   * Assigns the public key algorithms for the SshTransport object to use.
   */
  public void setHostKeyAlgorithms(String[] iPublicKeyAlgorithms) {
    hostKeyAlgorithms = SshAlgorithms.checkHostKeyAlgorithms(iPublicKeyAlgorithms);
  }

  /**
   * Assigns the certificate used for signing. The certificate must contain a
   * private key.
   */
  public void setCertificate(Certificate2 iCertificate) {
    if (iCertificate != null && iCertificate.hasPrivateKey() == false) {
      // A null certificate is allowed and clears the signing certificate.
      throw new CertificateException(223, "SSHCert must have a private key.");
    }
    certificate = iCertificate;
  }

  /**
   * Defines the SSH version string to send to the remote host. The supplied
   * string must match the expected format for SSH version strings.
   */
  public void setSshVersion(String iVersionString) {
    // The local string must match the same pattern the remote version is checked against.
    if (!matchesSshVersion(iVersionString)) {
      String sMessage = "Unrecognized remote SSH version string format: " + iVersionString;
      CertificateException ex = new CertificateException(1002, sMessage);
      throw ex;
    }
    sshVersion = iVersionString;
  }

  /**
   * Gets or sets a setting by name; unknown names are passed to the base
   * class.
   */
  @Override
  protected String getOrSetOption(ConfigProperty iOption) throws CertificateException {
    // Set the private key. Expects hex-formatted input.
    if (iOption.matches("X")) {
      if (iOption.isGet()) {
        return getDhPrivateValueHex();
      } else {
        this.setDhPrivateValueHex(iOption.getString());
      }
    } else if (iOption.matches("SendLocalKeysAfterRemoteKeys")) {
      if (iOption.isGet()) {
        return this.getSendLocalKeysAfterRemoteKeys() + "";
      } else {
        this.setSendLocalKeysAfterRemoteKeys(iOption.getBoolean());
      }
    } else if (iOption.matches("FailOnBadSSHVersion")) {
      if (iOption.isGet()) {
        return this.failOnBadVersion + "";
      } else {
        this.failOnBadVersion = iOption.getBoolean();
      }
    } else if (iOption.matches("SSHVersion")) {
      if (iOption.isGet()) {
        return this.getSshVersion();
      } else {
        setSshVersion(iOption.getString());
      }
    } else if (iOption.matches("KeyRenegotiationThreshold")) {
      if (iOption.isGet()) {
        return this.getKeyRenegotiationThreshold() + "";
      } else {
        this.setKeyRenegotiationThreshold(iOption.getLong());
      }
    } else if (iOption.matches("MaxWindowSize")) {
      if (iOption.isGet()) {
        return maxWindowSize + "";
      } else {
        // This value also caps the length of inbound packets in onDataReceived and sets the target
        // of each window adjust.
        maxWindowSize = iOption.getInt();
      }
    } else if (iOption.matches("MaxPacketSize")) {
      if (iOption.isGet()) {
        return maxPacketSize + "";
      } else {
        maxPacketSize = iOption.getInt();
      }
    } else if (iOption.matches("SSHKeyRenegotiate") && iOption.isGet()) {
      // Reading this option starts a key exchange and returns an empty string; setting it does
      // nothing.
      this.startKeyExchange();
    } else if (iOption.matches("SSHEncryptionAlgorithms")) {
      if (iOption.isGet()) {
        return getEncryptionAlgorithms();
      } else {
        setEncryptionAlgorithms(iOption.getString());
      }
    } else if (iOption.matches("SSHMacAlgorithms")) {
      if (iOption.isGet()) {
        return getMacAlgorithms();
      } else {
        setMacAlgorithms(iOption.getString());
      }
    } else if (iOption.matches("SSHCompressionAlgorithms")) {
      if (iOption.isGet()) {
        return getCompressionAlgorithms();
      } else {
        setCompressionAlgorithms(iOption.getString());
      }
    } else if (iOption.matches("SSHKeyExchangeAlgorithms")) {
      if (iOption.isGet()) {
        return getKexAlgorithms();
      } else {
        setKexAlgorithms(iOption.getString());
      }
    } else if (iOption.matches("SSHPublicKeyAlgorithms")) {
      if (iOption.isGet()) {
        return getHostKeyAlgorithms();
      } else {
        setHostKeyAlgorithms(iOption.getString());
      }
    } else if (iOption.matches("PuttyCompatible")) {
      if (iOption.isGet()) {
        return this.puttyCompatible + "";
      } else {
        this.puttyCompatible = iOption.getBoolean();
      }
    } else if (iOption.matches("OpenSSHCompatible")) {
      if (iOption.isGet()) {
        return this.openSshCompatible + "";
      } else {
        this.openSshCompatible = iOption.getBoolean();
      }
    } else if (iOption.matches("LogSSHPackets")) {
      if (iOption.isGet()) {
        return this.logSshPackets + "";
      } else {
        this.logSshPackets = iOption.getBoolean();
      }
    } else if (iOption.matches("LogSSHPacketsBytes")) {
      if (iOption.isGet()) {
        return this.logSshPacketBytes + "";
      } else {
        this.logSshPacketBytes = iOption.getBoolean();
      }
    } else if (iOption.matches("LogDebug")) {
      if (iOption.isGet()) {
        return this.logDebug + "";
      } else {
        this.logDebug = iOption.getBoolean();
      }

    } else if (iOption.matches("ExpectRawSignature")) {
      if (iOption.isGet()) {
        return this.expectRawSignature + "";
      } else {
        this.expectRawSignature = iOption.getBoolean();
      }
    } else if (iOption.matches("UseBugCompatibleHMAC")) {
      if (iOption.isGet()) {
        return this.useBugCompatibleHmac + "";
      } else {
        this.useBugCompatibleHmac = iOption.getBoolean();
      }
    } else if (iOption.matches("SSHHostIP") && iOption.isGet()) {
      // Returns the IP address of the connected remote host.
      return getRemoteHostIp();
    } else if (iOption.matches("SendEOFBeforeCloseChannel")) {
      if (iOption.isGet()) {
        return sendEofBeforeClose + "";
      } else {
        this.sendEofBeforeClose = iOption.getBoolean();
      }
    } else if (iOption.matches("IgnoreInvalidPackets")) {
      if (iOption.isGet()) {
        return ignoreInvalidPackets + "";
      } else {
        this.ignoreInvalidPackets = iOption.getBoolean();
      }
    } else {
      return super.getOrSetOption(iOption);
    }
    return "";
  }

  /**
   * Converts the supplied byte array into a string. This method is available for
   * use in SSH subclasses.
   */
  public String bytesToString(byte[] iBytes) {
    return TextUtil.toAscii(iBytes);
  }

  /**
   * Converts the supplied string into an array of byte data. This method is
   * available for use in SSH subclasses.
   */
  public byte[] stringToBytes(String iValue) {
    return TextUtil.fromAscii(iValue);
  }

  /**
   * Used to construct a new SSH packet. The packet's type is defined from the
   * inputted argument. The packet's length fields are blank.
   */
  public static SshPacket newPacket(byte iBtPacketType) {
    SshPacket oPacket = new SshPacket();
    // The 4-byte length and the padding-length byte are placeholders; writePacket takes the
    // payload from offset 5 and writes the real values.
    oPacket.writeInt(0);
    oPacket.writeByte(0);
    oPacket.writeByte(iBtPacketType);
    return oPacket;
  }

  /**
   * Hook called at the end of construction; subclasses may override it.
   */
  protected void initialize() {
  }

  /**
   * Writes an outbound packet once key exchange has completed.
   */
  protected void sendPacket(SshPacket iPacket) {
    writePacket(iPacket, false);
  }

  /**
   * Indicates if the key exchange has completed successfully.
   */
  protected boolean isKeyExchangeComplete() {
    return kexState == 4;
  }

  /**
   * Writes an outbound packet by applying compression, padding, MAC and
   * encryption with the current keys. Unless iAllowDuringKexRenegotiate is
   * set, the method waits until key exchange has completed.
   */
  protected void writePacket(SshPacket iPacket, boolean iAllowDuringKexRenegotiate) {
    synchronized (lock) {
      // KEX packets pass iAllowDuringKexRenegotiate = true; all other packets wait here until
      // kexState is 4. Only one thread at a time may build and send a packet, so sequence numbers,
      // cipher state and byte order on the wire match.
      while (writeInProgress || (!iAllowDuringKexRenegotiate && !isKeyExchangeComplete())) {
        waitForSignal();
      }
      writeInProgress = true;
    }

    // The packet is logged before compression and encryption, so the log shows the plaintext
    // payload.
    logPacket(iPacket, true);

    byte[] oPacketBytes = null;
    try {
      int iPacketLength = iPacket.length();

      // Compress the payload (the bytes after the five header bytes):
      if (outboundCompressor != null) {
        int compLen = 0;
        // The first compression should be preceded by the zlib header:
        if (!outboundCompressorStarted) {
          System.arraycopy(zlibHeader, 0, outboundCompressBuffer, 0, zlibHeader.length);
          compLen += zlibHeader.length;
          outboundCompressorStarted = true;
        }
        byte[] oBuffer = iPacket.getBuffer();
        // Only the payload is compressed; the five header bytes from newPacket are rewritten
        // below, so iPacketLength becomes 5 plus the compressed size.
        outboundCompressor.setInput(oBuffer, 5, iPacketLength - 5);

        do {
          // The flush is marked before each deflate call so that all of this payload's output is
          // produced now. The remote end must be able to inflate each packet on its own, without
          // waiting for later data.
          outboundCompressor.markFlush();
          compLen += outboundCompressor
              .deflate(outboundCompressBuffer, compLen, outboundCompressBuffer.length - compLen);
        } while (!outboundCompressor.needsInput());
        compLen += outboundCompressor.flush(outboundCompressBuffer, compLen,
            outboundCompressBuffer.length - compLen);
        iPacketLength = 5 + compLen;
      }

      // Pad the packet and process:
      int iPaddingLength = CodecUtils.roundUp(Math.max(iPacketLength + 4, 16), outboundBlockSize)
          - iPacketLength;

      byte[] oPacket = new byte[iPacketLength + iPaddingLength + outboundMacLength];
      // packet_length excludes its own four bytes but includes the padding-length byte, the
      // payload and the padding. The MAC space at the end is not counted.
      CodecUtils.writeUInt(iPacketLength + iPaddingLength - 4, oPacket, 0, 4);
      oPacket[4] = (byte) iPaddingLength;

      // Copy the existing packet into new array, append padding:
      if (outboundCompressor != null) {
        System.arraycopy(outboundCompressBuffer, 0, oPacket, 5, iPacketLength - 5);
      } else {
        iPacket.copyTo(5, iPacketLength - 5, oPacket, 5);
      }

      // Add padding at the end of the string:
      CryptoUtil.fillRandom(oPacket, iPacketLength, iPaddingLength);

      // MAC the unencrypted packet, preceded by the packet's sequence number:
      if (outboundMac != null) {
        outboundMac.reset();
        byte[] outSeqBytes = CodecUtils.intToBytes(outSequence);
        outboundMac.transformBlock(outSeqBytes, 0, outSeqBytes.length, outSeqBytes, 0);
        // The MAC is computed over the plaintext before encryption (encrypt-and-MAC). The MAC
        // bytes themselves are neither encrypted nor included in the length field.
        outboundMac.transformBlock(oPacket, 0, iPacketLength + iPaddingLength, oPacket, 0);
        outboundMac.transformFinalBlock(new byte[0], 0, 0);
        byte[] oMacBytes = CryptoUtil.finishMac(outboundMac);
        System.arraycopy(oMacBytes, 0, oPacket, iPacketLength + iPaddingLength, outboundMacLength);
      }

      // Encrypt the packet:
      if (outboundCipher != null) {
        // Only the packet is encrypted, not the MAC. The padding above makes this length a whole
        // number of blocks, which counter mode needs.
        processCipherBlocks(outboundCipher, outboundCounter, oPacket, 0, iPacketLength
            + iPaddingLength, oPacket, 0);
      }
      oPacketBytes = oPacket;

    } catch (Exception ex) {
      String sMsg = "Error encrypting packet: " + CertificateException.describe(ex);
      try {
        closeConnection(false, false);
      } finally {
        // The write must be no longer in progress
        synchronized (lock) {
          writeInProgress = false;
          ArrayUtil.wakeAll(lock);
        }
      }
      throw new CertificateException(ex, 1014, sMsg);
    }

    // Attempt to send the packet:
    synchronized (lock) {
      try {
        sendRangeInChunks(oPacketBytes, 0, oPacketBytes.length, 1);
      } catch (Exception ex) {
        try {
          closeConnection(false, false);
        } finally {
          writeInProgress = false;
        }
        String sMsg = "Error sending packet: " + CertificateException.describe(ex);
        throw new CertificateException(ex, 1000, sMsg);
      }

      // The packet was sent without error, increase the OutSequence counter:
      outSequence++;

      // The write is no longer in progress.
      writeInProgress = false;

      // Count the bytes sent since the last key exchange:
      if (kexState == 4) {
        // Bytes are counted only after key exchange, without the MAC. The same counter collects
        // inbound bytes in onDataReceived and is cleared on SSH_MSG_NEWKEYS.
        bytesSinceRekey += oPacketBytes.length - outboundMacLength;
      }

      ArrayUtil.wakeAll(lock);
    }
  }

  /**
   * Disconnects from the remote end. Pending writes and an awaited response
   * are waited for before the base class disconnects.
   */
  @Override
  public void disconnect() {
    if (!isConnected()) {
      return;
    }
    synchronized (lock) {
      // A second caller that arrives while a close is in progress does not wait again and goes
      // straight to the base disconnect.
      if (!closeInProgress) {
        closeInProgress = true;

        // If there is a write in progress, then we must wait until the write
        // finishes.
        while (writeInProgress || waitingForResponse) {
          waitForSignal();
        }
      }

      super.disconnect();
      closeInProgress = false;

      ArrayUtil.wakeAll(lock);
    }
  }

  /**
   * Returns the next packet in the inbound queue, waiting until one is
   * available. Throws if the remote end disconnects while waiting.
   */
  protected SshPacket nextPacket() {
    SshPacket oPacket = null;
    synchronized (lock) {
      // The connection is checked after each wake-up, so a waiter blocked here fails once the
      // remote end goes away.
      while (pendingPackets.size() == 0) {
        waitForSignal();
        if (!isConnected()) {
          throw new CertificateException(1001,
              "Encountered error while waiting for packet: remote end disconnected.");
        }
      }

      try {
        // Remove the packet from the pending packets vector.
        oPacket = (SshPacket) pendingPackets.elementAt(0);
      } finally {
        // The packet is removed in a finally block, so a packet that cannot be cast to SshPacket
        // does not stay at the head of the queue.
        pendingPackets.removeElementAt(0);
      }
    }
    return oPacket;
  }

  /**
   * Verifies a signature with the public key of the supplied certificate. The
   * signature blob contains the algorithm name and the signature bytes, unless
   * ExpectRawSignature is set, in which case it contains only the signature.
   */
  protected boolean verifySignature(Certificate2 iRemotePublicKey, String iAlgorithm,
      byte[] iSignature, byte[] ioHash) {
    byte[] oSignature = null;
    SshPacket oSigPacket = new SshPacket(iSignature);

    if (expectRawSignature) {
      // The raw signature packet is simply the signed bytes; there is no
      // stored algorithm name or signature length.
      oSignature = iSignature;
    } else {
      // Extract the algorithm name string from the packet; it must match the
      // expected algorithm if one was given:
      String sAlgorithm = oSigPacket.readString();
      // An empty iAlgorithm accepts any algorithm name found in the blob.
      if (iAlgorithm.length() > 0 && sAlgorithm.equals(iAlgorithm) == false) {
        String sMsg = "Cannot verify signature: found public key algorithm \"" + sAlgorithm
            + "\" while parsing signature blob; expected \"" + iAlgorithm + "\".";
        throw new CertificateException(1010, sMsg);
      }

      // string: Algorithm Name
      // string: Signature Blob
      oSignature = oSigPacket.readBytes();
    }

    // The signature is always checked with SHA-1, whichever key algorithm is used.
    return CryptoUtil.verify(getKeyParams(iRemotePublicKey, true), oSignature, ioHash, "SHA1");
  }

  // Returns the magnitude bytes of the number without a leading zero sign byte.
  private static byte[] toUnsignedBytes(BigInteger number) {
    if (number == null) {
      return null;
    }
    byte[] res = number.toByteArray();
    // For a positive number, toByteArray adds at most one leading zero byte, and only when the
    // high bit is set. Example: a 2048-bit modulus gives 257 bytes and becomes 256 here. Null is
    // returned as null.
    if (res[0] == 0) {
      res = CodecUtils.extract(res, 1, res.length - 1);
    }
    return res;
  }

  /**
   * Extracts the RSA or DSA key parameters of the certificate. When
   * iPublicCertOnly is true, the private key is not included.
   */
  protected static Object getKeyParams(Certificate2 iLocalPrivateKey, boolean iPublicCertOnly) {
    // Key algorithm 1 is read as RSA; every other value is read as DSA.
    if (iLocalPrivateKey.getKeyAlgorithm() == 1) {
      RSAPrivateKey jsafePriKey = null;
      if (iPublicCertOnly == false) {
        jsafePriKey = (RSAPrivateKey) iLocalPrivateKey.getPrivateKey();
      }
      RSAPublicKey jsafePubKey = (RSAPublicKey) iLocalPrivateKey.getPublicKey();

      if (jsafePriKey == null && jsafePubKey == null) {
        return null;
      }
      RsaKeyParams keyBytes = new RsaKeyParams();
      if (jsafePubKey != null) {
        keyBytes.modulus = toUnsignedBytes(jsafePubKey.getModulus());
        keyBytes.publicExponent = toUnsignedBytes(jsafePubKey.getPublicExponent());
      }
      if (jsafePriKey != null) {
        // When both keys are present, the private key's modulus replaces the public one. A CRT
        // private key also supplies the public exponent.
        keyBytes.modulus = toUnsignedBytes(jsafePriKey.getModulus());
        keyBytes.privateExponent = toUnsignedBytes(jsafePriKey.getPrivateExponent());
        if (jsafePriKey instanceof RSAPrivateCrtKey) {
          RSAPrivateCrtKey crtKey = (RSAPrivateCrtKey) jsafePriKey;
          keyBytes.publicExponent = toUnsignedBytes(crtKey.getPublicExponent());
          keyBytes.primeP = toUnsignedBytes(crtKey.getPrimeP());
          keyBytes.primeQ = toUnsignedBytes(crtKey.getPrimeQ());
          keyBytes.primeExponentP = toUnsignedBytes(crtKey.getPrimeExponentP());
          keyBytes.primeExponentQ = toUnsignedBytes(crtKey.getPrimeExponentQ());
          keyBytes.crtCoefficient = toUnsignedBytes(crtKey.getCrtCoefficient());
        }
      }

      return keyBytes;
    } else {
      DSAPrivateKey jsafePriKey = null;
      if (iPublicCertOnly == false) {
        jsafePriKey = (DSAPrivateKey) iLocalPrivateKey.getPrivateKey();
      }
      DSAPublicKey jsafePubKey = (DSAPublicKey) iLocalPrivateKey.getPublicKey();
      if (jsafePriKey == null && jsafePubKey == null) {
        return null;
      }

      DsaKeyParams keyBytes = new DsaKeyParams();
      DSAParams p = null;
      if (jsafePubKey != null) {
        keyBytes.y = toUnsignedBytes(jsafePubKey.getY());
        p = jsafePubKey.getParams();
      }
      if (jsafePriKey != null) {
        keyBytes.x = toUnsignedBytes(jsafePriKey.getX());
        // The DSA domain parameters come from the public key when there is one, otherwise from the
        // private key.
        if (jsafePubKey == null)
          p = jsafePriKey.getParams();
      }
      if (p != null) {
        keyBytes.p = toUnsignedBytes(p.getP());
        keyBytes.g = toUnsignedBytes(p.getG());
        keyBytes.q = toUnsignedBytes(p.getQ());
      }
      return keyBytes;
    }
  }

  /**
   * Signs the data with the local certificate's private key and writes the
   * signature blob (algorithm name and signature) to the packet.
   */
  protected void signData(SshPacket oPacket, byte[] iToSign) {
    try {
      Object keyBytes = getKeyParams(certificate, false);

      byte[] oSignature = CryptoUtil.sign(keyBytes, iToSign, "SHA1");

      String sName;
      if (keyBytes instanceof RsaKeyParams) {
        sName = "ssh-rsa";
      } else {
        sName = "ssh-dss";
      }
      // Each of the two string fields has a 4-byte length prefix, hence the extra 8. Example:
      // "ssh-rsa" (7 bytes) plus a 256-byte signature gives 271.
      oPacket.writeInt(sName.length() + oSignature.length + 8);
      oPacket.writeString(sName);
      oPacket.writeBytes(oSignature);

    } catch (CryptoException ex) {
      String sMsg = "Cannot sign data: " + CertificateException.describe(ex);
      throw new CertificateException(1013, sMsg);
    }
  }

  /**
   * Waits until a packet of one of the given types is received and returns
   * it. Packets of other types are passed to handlePacket. With an empty type
   * list, the next packet is returned.
   */
  protected SshPacket awaitPacketTypes(byte[] iTypes) {
    // The flag is set before the lock is taken, so a disconnect that starts now waits for this
    // call to finish.
    waitingForResponse = true;
    SshPacket oPacket = null;

    synchronized (lock) {
      try {
        while (waitingForResponse) {
          oPacket = nextPacket();
          if (oPacket != null) {
            // The loop ends as soon as one listed type matches. A packet that matches no listed
            // type goes to handlePacket; if handlePacket does not handle it, it is not put back
            // into the queue.
            for (int iIndex = 0; iIndex < iTypes.length && waitingForResponse; iIndex++) {
              waitingForResponse = getPacketType(oPacket) != iTypes[iIndex];
            }
            if (iTypes.length == 0) {
              waitingForResponse = false;
            }
            if (waitingForResponse) {
              handlePacket(oPacket);
            }
          }
        }
      } finally {
        // The flag is cleared even on an exception, otherwise disconnect would wait forever.
        waitingForResponse = false;
        // Wake up threads waiting on the lock.
        ArrayUtil.wakeAll(lock);
      }
    }

    return oPacket;
  }

  /**
   * This method sends a packet to the remote end while waiting for a response
   * from the remote end.
   */
  protected SshPacket sendAndAwaitReply(SshPacket iOutboundPacket, byte iExpectedReplyType) {
    return sendAndAwaitAny(iOutboundPacket, new byte[] { iExpectedReplyType });
  }

  /**
   * This method sends a packet to the remote end while waiting for any one of a
   * given list of reply types from the remote end.
   */
  protected SshPacket sendAndAwaitAny(SshPacket iOutboundPacket, byte[] iReplyTypes) {
    synchronized (lock) {
      sendPacket(iOutboundPacket);
      return awaitPacketTypes(iReplyTypes);
    }
  }

  /**
   * Resets the internal buffers and crypto state, then performs version
   * exchange and key exchange for a new SSH session.
   */
  protected void resetState() {
    // The algorithm lists are checked again here, so values given before the connection was made
    // are checked the same way as those given to the setters.
    kexAlgorithms = SshAlgorithms.checkKexAlgorithms(kexAlgorithms);
    hostKeyAlgorithms = SshAlgorithms.checkHostKeyAlgorithms(hostKeyAlgorithms);
    encryptionAlgorithms = SshAlgorithms.checkEncryptionAlgorithms(encryptionAlgorithms);
    macAlgorithms = SshAlgorithms.checkMacAlgorithms(macAlgorithms);
    compressionAlgorithms = SshAlgorithms.checkCompressionAlgorithms(compressionAlgorithms);

    // Sequence numbers, ciphers and MACs start cleared, so the version exchange and the first
    // SSH_MSG_KEXINIT go out in plaintext with an 8-byte block size.
    outSequence = 0;
    inSequence = 0;

    // The ciphers must be cleared:
    outboundCipher = null;
    inboundCipher = null;
    outboundMac = null;
    inboundMac = null;
    outboundMacLength = 0;
    inboundMacLength = 0;
    inMacIndex = 0;

    // Initialize the compression state.
    outboundCompressBuffer = emptyBytes;
    inboundDecompressBuffer = emptyBytes;
    inboundMacBuffer = emptyBytes;

    outboundCompressor = null;
    inboundDecompressor = null;
    outboundCompressorStarted = false;
    inboundCompressorStarted = false;
    readState = 0;
    inPacketLength = 0;
    inBytesRead = 0;
    inBytesDecrypted = 0;

    outboundBlockSize = 8;
    inboundBlockSize = 8;

    // Reset key exchange registers:
    dhPrime = null;
    dhGenerator = null;
    dhPrivateValue = null;
    sharedSecret = null;
    dhPublicValue = null;
    dhServerValue = null;
    sharedSecret = null;
    hashFunction = null;
    exchangeHash = null;
    sessionId = null;

    localVersionString = "";
    remoteVersionString = "";
    clientKexInit = null;
    serverKexInit = null;
    serverHostKey = null;
    channelCounter = 0;

    // Reset the channels and pending packets:
    channels.clear();
    pendingPackets.clear();

    // The connection state is cleared before the version exchange. exchangeVersions then runs
    // before startKeyExchange, because SSH_MSG_KEXINIT is the first packet after the version
    // lines.
    resetConnectionState();

    exchangeVersions();

    startKeyExchange();
  }

  /**
   * Sends the local version string and reads lines from the remote end until
   * a line starting with "SSH-" is received. Lines before it are kept as part
   * of the remote banner. An unrecognized version string either fails or is
   * reported and reading continues, depending on failOnBadVersion.
   */
  protected void exchangeVersions() {
    // Send the version string that was entered:
    sendVersionString(sshVersion);
    log("Sending local version: \"" + sshVersion + "\".");
    // The local version line goes out as plain text, before any packet framing. The
    // sendVersionString call above only hands the string to the subclass, for the exchange hash.
    sendLine(sshVersion);
    setLineTerminator(defaultLineTerminator);

    String sClientBanner = "";

    setSingleLineMode(true);
    while (true) {
      String sRemoteVersion = readLine(1024);

      // Lines that do not start with "SSH-" are collected, up to 64 KB.
      sClientBanner += sRemoteVersion;

      // Lines before "SSH-" are kept as banner text, up to 65536 characters. After that, any
      // further line is checked as a version string and fails.
      if (!sRemoteVersion.startsWith("SSH-") && sClientBanner.length() < 65536) {
        sClientBanner += "\r\n";
        continue;
      }

      if (matchesSshVersion(sRemoteVersion)) {
        log("Read remote version string: \"" + sRemoteVersion + "\".");
        onRemoteVersion(sClientBanner);
        // From this point onward, data is transmitted as packets.
        setSingleLineMode(false);
        setLineTerminator(emptyBytes);
        return;
      }

      String sMsg = "Unrecognized remote SSH version string format: " + sRemoteVersion;
      CertificateException oEx = new CertificateException(1002, sMsg);
      // With failOnBadVersion off, a bad line is only reported and reading goes on. The banner
      // text keeps everything read so far.
      if (failOnBadVersion) {
        throw oEx;
      }
      reportError(oEx);
    }
  }

  /**
   * Sends the local list of enabled algorithms (SSH_MSG_KEXINIT) to the
   * remote end.
   */
  protected void sendAlgorithmList() {
    log("Preparing algorithm negotiation.");
    SshPacket oPacket = newPacket((byte) SSH_MSG_KEXINIT);
    // The 16 random bytes are the cookie that opens SSH_MSG_KEXINIT.
    oPacket.writeRandom(16);
    oPacket.writeString(CodecUtils.joinItems(kexAlgorithms, ","));
    oPacket.writeString(CodecUtils.joinItems(hostKeyAlgorithms, ","));
    // The same lists are sent for both directions:
    oPacket.writeString(CodecUtils.joinItems(encryptionAlgorithms, ","));
    oPacket.writeString(CodecUtils.joinItems(encryptionAlgorithms, ","));
    oPacket.writeString(CodecUtils.joinItems(macAlgorithms, ","));
    oPacket.writeString(CodecUtils.joinItems(macAlgorithms, ","));
    oPacket.writeString(CodecUtils.joinItems(compressionAlgorithms, ","));
    oPacket.writeString(CodecUtils.joinItems(compressionAlgorithms, ","));
    oPacket.writeString(""); // Languages CTS
    oPacket.writeString(""); // Languages STC

    // first_kex_packet_follows is always false here, followed by the reserved field.
    oPacket.writeBoolean(false);
    oPacket.writeBytes(emptyBytes);

    // The payload from offset 5 starts with the message type byte, which is the form the exchange
    // hash takes.
    setLocalKexInit(oPacket.getBytesFrom(5));

    // kexState 0 means the local list has been sent. The packet goes out with
    // iAllowDuringKexRenegotiate = true, because normal writes are blocked until state 4.
    kexState = 0;
    log("Sending local enabled algorithm list.");
    writePacket(oPacket, true);
  }

  /**
   * Called with the local public value 'e' once the private value is set.
   */
  public abstract void sendDhPublicValue(BigInteger publicValue);

  /**
   * Called with the local version string during version exchange.
   */
  public abstract void sendVersionString(String localVersionString);

  /**
   * Called with the remote banner, including the remote version string.
   */
  public abstract void onRemoteVersion(String remoteVersionString);

  /**
   * Called with the payload of the local SSH_MSG_KEXINIT packet.
   */
  public abstract void setLocalKexInit(byte[] iClientKeyExchangePacket);

  /**
   * Called with the payload of the remote SSH_MSG_KEXINIT packet.
   */
  public abstract void setRemoteKexInit(byte[] iClientKeyExchangePacket);

  /**
   * Prepares the values used in the exchange hash.
   */
  public abstract void prepareForHash();

  /**
   * Sets the server host key blob used in the exchange hash.
   */
  public void setServerHostKey(byte[] iServerPublicKey) {
    serverHostKey = iServerPublicKey;
  }

  /**
   * Returns the public value 'e' used during key exchange.
   */
  public BigInteger getDhPublicValue() {
    return dhPublicValue;
  }

  /**
   * Sets the Diffie-Hellman private value from a hex string.
   */
  public void setDhPrivateValueHex(String iDhPrivateValue) {
    // The value is parsed as hexadecimal, the same form getDhPrivateValueHex returns.
    setDhPrivateValue(new BigInteger(iDhPrivateValue, 16));
  }

  /**
   * A hexadecimal formatted value of the private 'x'.
   */
  public String getDhPrivateValueHex() {
    return dhPrivateValue != null ? dhPrivateValue.toString(16) : "";
  }

  /**
   * Selects the prime, generator and hash function for the negotiated fixed
   * group key exchange algorithm and generates a random private value.
   */
  public void generateDhKeyPair() {
    int bitSize = 0;
    try {
      if (kexAlgorithm.equals(SshAlgorithms.KEX_DH_GROUP_1024)) {
        // The 1024-bit MODP group prime:
        dhPrime = new BigInteger(
            "FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22514A08798E3404DDEF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7EDEE386BFB5A899FA5AE9F24117C4B1FE649286651ECE65381FFFFFFFFFFFFFFFF",
            16);

        dhGenerator = new BigInteger("2", 10);
        bitSize = 1024;
        hashFunction = CryptoUtil.getDigest("SHA1");

      } else if (kexAlgorithm.equals(SshAlgorithms.KEX_DH_GROUP_2048)) {
        // The 2048-bit MODP group prime:
        dhPrime = new BigInteger(
            "FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22514A08798E3404DDEF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7EDEE386BFB5A899FA5AE9F24117C4B1FE649286651ECE45B3DC2007CB8A163BF0598DA48361C55D39A69163FA8FD24CF5F83655D23DCA3AD961C62F356208552BB9ED529077096966D670C354E4ABC9804F1746C08CA18217C32905E462E36CE3BE39E772C180E86039B2783A2EC07A28FB5C55DF06F4C52C9DE2BCBF6955817183995497CEA956AE515D2261898FA051015728E5A8AACAA68FFFFFFFFFFFFFFFF",
            16);

        dhGenerator = new BigInteger("2", 10);
        bitSize = 2048;
        hashFunction = CryptoUtil.getDigest("SHA1");
      }
    } catch (CryptoException ex) {
      String sMessage = "Cannot generate X: " + CertificateException.describe(ex);
      throw new CertificateException(1006, sMessage);
    }

    // Create a random DH private value:
    byte[] oDhPrivateValue = CryptoUtil.randomBytes(bitSize / 8);
    setDhPrivateValue(new BigInteger(oDhPrivateValue));
  }

  /**
   * Sets the private value 'x' and passes g^x mod p to sendDhPublicValue.
   */
  public void setDhPrivateValue(BigInteger iDhPrivateValue) {
    dhPrivateValue = iDhPrivateValue;
    // dhGenerator and dhPrime must already be set. This includes setting "X" through
    // getOrSetOption, which reaches this method.
    sendDhPublicValue(dhGenerator.modPow(dhPrivateValue, dhPrime));
  }

  /**
   * Reads the remote SSH_MSG_KEXINIT packet and negotiates each algorithm.
   */
  protected void readRemoteKexInit(SshPacket ioPacket) {
    log("Reading remote enabled algorithm list.");
    setRemoteKexInit(ioPacket.toByteArray());
    // The remote list is stored before any field is read. The fields must then be read in protocol
    // order: cookie, kex, host key, two ciphers, two MACs, two compressions, two languages, guess
    // flag.
    ioPacket.skip(16);

    String[] oKexAlgorithms = CodecUtils.split(ioPacket.readString(), ",");
    String[] oHostKeyAlgorithms = CodecUtils.split(ioPacket.readString(), ",");

    // Find the best key exchange, encryption, and MAC algorithms.
    kexAlgorithm = negotiateAlgorithm(kexAlgorithms, oKexAlgorithms, "key exchange");
    serverHostKeyAlgorithm = negotiateAlgorithm(hostKeyAlgorithms, oHostKeyAlgorithms,
        "server host key");

    clientEncryption = negotiateAlgorithm(encryptionAlgorithms,
        CodecUtils.split(ioPacket.readString(), ","), "client encryption");
    serverEncryption = negotiateAlgorithm(encryptionAlgorithms,
        CodecUtils.split(ioPacket.readString(), ","), "server encryption");
    clientMac = negotiateAlgorithm(macAlgorithms, CodecUtils.split(ioPacket.readString(), ","),
        "client MAC");
    serverMac = negotiateAlgorithm(macAlgorithms, CodecUtils.split(ioPacket.readString(), ","),
        "server MAC");
    clientCompression = negotiateAlgorithm(compressionAlgorithms,
        CodecUtils.split(ioPacket.readString(), ","), "client compression");
    serverCompression = negotiateAlgorithm(compressionAlgorithms,
        CodecUtils.split(ioPacket.readString(), ","), "server compression");

    // Ignore the client/server language lists.
    ioPacket.readString();
    ioPacket.readString();

    // A guessed kex packet follows; check whether the guess was wrong:
    kexGuessWrong = false;
    // If the remote end sent a guessed KEX packet and its first choices are not the negotiated
    // ones, kexGuessWrong tells the subclass to ignore that packet.
    if (ioPacket.readBoolean()
        && (CodecUtils.matches(kexAlgorithm, oKexAlgorithms[0]) == false || CodecUtils.matches(
            serverHostKeyAlgorithm, oHostKeyAlgorithms[0]) == false)) {
      kexGuessWrong = true;
    }
    log("Algorithm negotiation complete.");
  }

  /**
   * When true, the local new keys message is sent only after the remote new
   * keys message has been received.
   */
  public void setSendLocalKeysAfterRemoteKeys(boolean iValue) {
    sendLocalKeysAfterRemoteKeys = iValue;
  }

  /**
   * True if the local keys must be sent after the remote keys are received,
   * false otherwise.
   */
  public boolean getSendLocalKeysAfterRemoteKeys() {
    return sendLocalKeysAfterRemoteKeys;
  }

  /**
   * Sets the number of bytes after which keys are renegotiated. A value of 0
   * disables renegotiation.
   */
  public void setKeyRenegotiationThreshold(long iRenegotiateThresholdBytes) {
    keyRenegotiationThreshold = iRenegotiateThresholdBytes;
  }

  /**
   * Returns the number of bytes after which keys are renegotiated.
   */
  public long getKeyRenegotiationThreshold() {
    return keyRenegotiationThreshold;
  }

  /**
   * Sends the local algorithm list and waits until key exchange has
   * completed.
   */
  protected void startKeyExchange() {
    synchronized (lock) {
      log("Beginning key exchange.");
      sendAlgorithmList();

      // Inbound data is turned on only after the local list has been sent. The loop ends when a
      // handled SSH_MSG_NEWKEYS sets kexState to 4.
      setAcceptData(true);
      while (kexState != 4) {
        if (!isConnected()) {
          throw new CertificateException(1001,
              "Other end disconnected during key negotiation.");
        }
        waitForSignal();
      }

    }
  }

  private String stripVersionPrefix(String iVersionString) {
    // Only the characters from "SSH-" to the end of the string are taken.
    int iIndex = iVersionString.toUpperCase().indexOf("SSH-");
    if (iIndex > 0) {
      return iVersionString.substring(iIndex);
    } else {
      return iVersionString;
    }

  }

  /**
   * Computes the exchange hash and sets the session id if it is not set yet.
   */
  protected void computeExchangeHash() {
    this.prepareForHash();
    SshPacket oOutput = new SshPacket();

    // The order of fields must match the remote end exactly, or the signature over the hash fails.
    // Each BigInteger goes out through toByteArray, which adds a leading zero byte when the high
    // bit is set.
    oOutput.writeString(stripVersionPrefix(localVersionString));
    oOutput.writeString(stripVersionPrefix(remoteVersionString));
    oOutput.writeBytes(clientKexInit);
    oOutput.writeBytes(serverKexInit);
    oOutput.writeBytes(serverHostKey);

    if (SshAlgorithms.isGroupExchange(kexAlgorithm)) {
      // With fixedDhGroup set, only the preferred size is hashed, matching a request that sent a
      // single size.
      if (fixedDhGroup == false) {
        oOutput.writeInt(minDhGroupBits);
      }
      oOutput.writeInt(preferredDhGroupBits);
      if (fixedDhGroup == false) {
        oOutput.writeInt(maxDhGroupBits);
      }
      oOutput.writeBytes(dhPrime.toByteArray());
      oOutput.writeBytes(dhGenerator.toByteArray());

      oOutput.writeBytes(dhPublicValue.toByteArray());
      oOutput.writeBytes(dhServerValue.toByteArray());

      oOutput.writeBytes(sharedSecret.toByteArray());
    } else {
      oOutput.writeBytes(dhPublicValue.toByteArray());
      oOutput.writeBytes(dhServerValue.toByteArray());

      oOutput.writeBytes(sharedSecret.toByteArray());
    }

    try {
      exchangeHash = hashFunction.digest(oOutput.toByteArray());
    } catch (CryptoException ex) {
      String sMsg = "Failed to generate exchange hash: " + CertificateException.describe(ex);
      throw new CertificateException(1011, sMsg);
    }

    // If the session ID does not exist, then set it:
    if (sessionId == null) {
      sessionId = exchangeHash;
    }
  }

  /**
   * Returns the exchange hash, computing it if necessary.
   */
  public byte[] getExchangeHash() {
    if (exchangeHash == null) {
      computeExchangeHash();
    }
    return exchangeHash;
  }

  /**
   * Returns the session id, computing the exchange hash if necessary.
   */
  public byte[] getSessionId() {
    if (sessionId == null) {
      computeExchangeHash();
    }
    return sessionId;
  }

  /**
   * Derives the IVs, encryption keys and MAC keys for both directions.
   */
  protected void deriveKeys() {
    // Letters A, C and E give the IV, encryption key and MAC key of the client direction; B, D and
    // F give those of the server direction. Both ends must use the same letter for the same
    // purpose, or the keys will not match.
    clientIv = deriveKey('A', AlgorithmSizes.getIvLength(clientEncryption));
    clientEncryptionKey = deriveKey('C', AlgorithmSizes.getKeyLength(clientEncryption));
    clientMacKey = deriveKey('E', AlgorithmSizes.getMacKeyLength(clientMac, useBugCompatibleHmac));
    serverIv = deriveKey('B', AlgorithmSizes.getIvLength(serverEncryption));
    serverEncryptionKey = deriveKey('D', AlgorithmSizes.getKeyLength(serverEncryption));
    serverMacKey = deriveKey('F', AlgorithmSizes.getMacKeyLength(serverMac, useBugCompatibleHmac));
  }

  /**
   * Derives a key of the required length from the shared secret, the exchange
   * hash, the given letter and the session id.
   */
  public byte[] deriveKey(char iChar, int iRequiredLength) throws CertificateException {
    // K1 = HASH(K || H || letter || session_id). While the key is too short,
    // HASH(K || H || key so far) is appended.
    try {
      // The key is derived as HASH(K || H || letter || session_id), then extended by HASH(K || H
      // || key so far). K is written length-prefixed, H and session_id raw. Example with SHA-1 and
      // a 32-byte key: the first hash gives 20 bytes, the second adds 12 of its 20, iKeyOffset
      // reaches 40 and the loop ends. A required length of 0 returns an empty array.
      byte[] oKey = new byte[iRequiredLength];
      byte[] oExchangeHash = getExchangeHash();
      byte[] oSharedSecret = sharedSecret.toByteArray();

      SshPacket oData = new SshPacket();
      oData.writeBytes(oSharedSecret);
      oData.writeRaw(oExchangeHash);
      oData.writeByte((byte) iChar);
      oData.writeRaw(sessionId);

      byte[] oRawKey = hashFunction.digest(oData.toByteArray());
      int iKeyOffset = Math.min(oRawKey.length, iRequiredLength);
      System.arraycopy(oRawKey, 0, oKey, 0, iKeyOffset);

      while (iKeyOffset < oKey.length) {
        // Recompute the hash to extend the key:
        oData = new SshPacket();
        oData.writeBytes(oSharedSecret);
        oData.writeRaw(oExchangeHash);
        oData.writeRawRange(oKey, 0, iKeyOffset);
        oRawKey = hashFunction.digest(oData.toByteArray());
        System.arraycopy(oRawKey, 0, oKey, iKeyOffset,
            Math.min(iRequiredLength - iKeyOffset, oRawKey.length));
        iKeyOffset += oRawKey.length;
      }
      return oKey;
    } catch (CryptoException ex) {
      String sMessage = "Failed to calculate key '" + iChar + "': " + CertificateException.describe(ex);
      throw new CertificateException(1012, sMessage);
    }
  }

  /**
   * Sends the local new keys message.
   */
  protected abstract void sendLocalNewKeys() throws CertificateException;

  /**
   * Initializes the outbound cipher, MAC and compressor.
   *
   * @param iEncryptionAlgorithm
   *          the encryption algorithm name
   * @param iIv
   *          the initialization vector
   * @param iEncryptionKey
   *          the bytes of the key
   * @param iMacAlgorithm
   *          the MAC algorithm name
   */
  protected void initOutboundCipher(String iEncryptionAlgorithm, byte[] iIv,
      byte[] iEncryptionKey, String iMacAlgorithm, byte[] iMacKey, String iCompressionAlgorithm)
      throws CertificateException {
    try {
      // The counter is cleared first; createCipher sets it again only for "-ctr" algorithms.
      outboundCounter = null;
      outboundCipher = createCipher(iEncryptionAlgorithm, 1, iEncryptionKey, iIv);
      outboundBlockSize = CryptoUtil.getBlockSize(outboundCipher);
      // For arcfour128 and arcfour256 the first 1536 bytes of keystream are
      // discarded.
      if (iEncryptionAlgorithm.equals("arcfour128")
          || iEncryptionAlgorithm.equals("arcfour256")) {
        try {
          // 512 * 3 = 1536 bytes of keystream are used up on throw-away arrays before the first
          // packet. Any error from this step is ignored.
          outboundCipher.update(new byte[512 * 3], 0, 512 * 3, new byte[512 * 3], 0);
        } catch (Exception ex) {
        }
      }

      // Setup the MAC:
      if (iMacAlgorithm.equals("none")) {
        outboundMac = null;
        outboundMacLength = 0;
      } else {
        // The MAC name is built from the first two parts of the algorithm name:
        String[] oMacNameParts = CodecUtils.split(iMacAlgorithm, "-");
        // The first two dash-separated parts are joined. Examples: "hmac-sha1" becomes "hmacsha1",
        // "hmac-sha2-512" becomes "hmacsha512", and "hmac-sha2" with no size becomes "hmacsha256".
        String sAlgorithm = CodecUtils.joinRange("", oMacNameParts, 0, 2);
        if (sAlgorithm.equals("hmacsha2")) {
          if (oMacNameParts.length < 3 || oMacNameParts[2].equals("256")) {
            sAlgorithm = "hmacsha256";
          } else {
            sAlgorithm = "hmacsha" + oMacNameParts[2];
          }
        }
        outboundMac = CryptoUtil.getMac(sAlgorithm);
        CryptoUtil.initMac(outboundMac, iMacKey);
        // getMacLength is in bits and divided by 8 below. Example: SHA-1 gives 160 bits, so 20
        // bytes; a "-96" name gives 96 bits, so 12 bytes.
        outboundMacLength = CryptoUtil.getMacLength(outboundMac);
        // Truncated "-96" MACs use 96 bits:
        if (iMacAlgorithm.indexOf("-96") > -1) {
          outboundMacLength = 96;
        }
        outboundMacLength /= 8;
      }

      // Setup the compressor:
      if (iCompressionAlgorithm.equals("zlib")) {
        // Only "zlib" starts compression with the new keys. Any other name leaves compression off
        // until startCompression is called.
        outboundCompressor = new ZlibDeflater();
        outboundCompressBuffer = new byte[65536];
      } else {
        outboundCompressor = null;
        outboundCompressBuffer = null;
      }
      outboundCompressorStarted = false;
    } catch (CryptoException ex) {
      String iMessage = "Error calculating encryption keyset: " + CertificateException.describe(ex);
      CertificateException oEx = new CertificateException(1006, iMessage);
      throw oEx;
    }
  }

  /**
   * iMode is 0 for decrypt and 1 for encrypt. Algorithms ending in "-ctr"
   * use counter mode, with the IV as the initial counter.
   */
  protected CipherEngine createCipher(String iEncryptionAlgorithm, int iMode,
      byte[] iEncryptionKey, byte[] iIv) throws CryptoException {
    String sEncAlgorithm = null;
    int iCipherMode = 0;
    boolean oCounterMode = false;
    byte[] oRealIv = iIv;
    // Example: "aes128-ctr" becomes "aes128". The block cipher runs without an IV, and the IV
    // becomes the counter, which is encrypted block by block in processCipherBlocks.
    if (iEncryptionAlgorithm.endsWith("-ctr")) {
      if (fipsMode) {
        throw new CertificateException(702,
            "Could not create symmetric algorithm: " + iEncryptionAlgorithm
                + ". Not supported in FIPS mode.");
      }
      sEncAlgorithm = iEncryptionAlgorithm.substring(0, iEncryptionAlgorithm.length() - 4);
      iCipherMode = 2;
      oCounterMode = true;
      oRealIv = null;
    } else {
      iCipherMode = 1;
      sEncAlgorithm = iEncryptionAlgorithm;
    }

    // Create and configure a cipher:
    BlockCipher oCipher = CryptoUtil.getCipher(sEncAlgorithm);
    CryptoUtil.setCipherMode(oCipher, iCipherMode);
    CryptoUtil.setPaddingMode(oCipher, 1);
    CipherEngine oRetVal;
    // In counter mode both directions use an encryptor, because the data is XORed with the
    // encrypted counter and never passed through the cipher itself.
    if (iMode == 0) {
      if (oCounterMode) {
        // The counter is cloned because incrementCounter changes it in place; the derived IV field
        // keeps its value.
        inboundCounter = iIv.clone();
        oRetVal = oCipher.createEncryptor(iEncryptionKey, oRealIv);
      } else {
        inboundCounter = null;
        oRetVal = oCipher.createDecryptor(iEncryptionKey, oRealIv);
      }
    } else {
      if (oCounterMode) {
        outboundCounter = iIv.clone();
      } else {
        outboundCounter = null;
      }
      oRetVal = oCipher.createEncryptor(iEncryptionKey, oRealIv);
    }
    return oRetVal;
  }

  /**
   * Called when the remote new keys message has been received.
   */
  protected abstract void onNewKeys() throws CertificateException;

  /**
   * Initializes the inbound cipher, MAC and decompressor.
   *
   * @param iEncryptionAlgorithm
   *          the encryption algorithm name
   * @param iIv
   *          the initialization vector
   * @param iEncryptionKey
   *          the bytes of the key
   * @param iMacAlgorithm
   *          the MAC algorithm name
   */
  protected void initInboundCipher(String iEncryptionAlgorithm, byte[] iIv,
      byte[] iEncryptionKey, String iMacAlgorithm, byte[] iMacKey, String iCompressionAlgorithm)
      throws CertificateException {
    try {
      inboundCounter = null;
      inboundCipher = createCipher(iEncryptionAlgorithm, 0, iEncryptionKey, iIv);
      inboundBlockSize = CryptoUtil.getBlockSize(inboundCipher);
      // For arcfour128 and arcfour256 the first 1536 bytes of keystream are
      // discarded.
      if (iEncryptionAlgorithm.equals("arcfour128")
          || iEncryptionAlgorithm.equals("arcfour256")) {
        try {
          inboundCipher.update(new byte[512 * 3], 0, 512 * 3, new byte[512 * 3], 0);
        } catch (Exception ex) {
        }
      }

      // Setup the MAC:
      if (iMacAlgorithm.equals("none")) {
        inboundMac = null;
        inboundMacLength = 0;
      } else {
        // The MAC name is built from the first two parts of the algorithm name:
        String[] oMacNameParts = CodecUtils.split(iMacAlgorithm, "-");
        String sAlgorithm = CodecUtils.joinRange("", oMacNameParts, 0, 2);
        if (sAlgorithm.equals("hmacsha2")) {
          if (oMacNameParts.length < 3 || oMacNameParts[2].equals("256")) {
            sAlgorithm = "hmacsha256";
          } else {
            sAlgorithm = "hmacsha" + oMacNameParts[2];
          }
        }
        inboundMac = CryptoUtil.getMac(sAlgorithm);
        CryptoUtil.initMac(inboundMac, iMacKey);
        inboundMacLength = CryptoUtil.getMacLength(inboundMac);
        // Truncated "-96" MACs use 96 bits:
        if (iMacAlgorithm.indexOf("-96") > -1) {
          inboundMacLength = 96;
        }
        inboundMacLength /= 8;
      }
      // The buffer is sized to the MAC in bytes. With no MAC it is empty and onDataReceived skips
      // the MAC step.
      inboundMacBuffer = new byte[inboundMacLength];
      // Setup the decompressor:
      if (iCompressionAlgorithm.equals("zlib")) {
        inboundDecompressor = new ZlibInflater();
        inboundDecompressBuffer = new byte[65536];
      } else {
        inboundDecompressor = null;
        inboundDecompressBuffer = null;
      }
      // The zlib header of the first compressed packet is checked later.
      inboundCompressorStarted = false;

    } catch (CryptoException ex) {
      String iMessage = "Error calculating decryption keyset: " + CertificateException.describe(ex);
      CertificateException oEx = new CertificateException(1006, iMessage);
      throw oEx;
    }
  }

  /**
   * Processes data with the cipher. When a counter is given, the counter is
   * encrypted block by block and XORed with the input (counter mode).
   */
  protected int processCipherBlocks(CipherEngine iCipher, byte[] enableCounterMode, byte[] iInputBuffer,
      int iInputOffset, int iInputLength, byte[] ioOutputBuffer, int iOutputOffset)
      throws Exception {
    if (enableCounterMode != null) {
      int iLength = iInputLength;
      byte[] oXorBlocks = new byte[enableCounterMode.length];
      while (iLength > 0) {
        // Each step encrypts one counter block and XORs it with the same number of input bytes.
        // The input length must therefore be a whole number of counter-sized blocks; writePacket
        // and appendInput only ever pass whole blocks.
        iCipher.update(enableCounterMode, 0, enableCounterMode.length, oXorBlocks, 0);
        for (int i = 0; i < enableCounterMode.length; i++) {
          ioOutputBuffer[iOutputOffset + i] = (byte) (oXorBlocks[i] ^ iInputBuffer[iInputOffset + i]);
        }
        iOutputOffset += enableCounterMode.length;
        iInputOffset += enableCounterMode.length;
        iLength -= enableCounterMode.length;
        incrementCounter(enableCounterMode);
      }
      return iInputLength;
    }
    return iCipher.update(iInputBuffer, iInputOffset, iInputLength, ioOutputBuffer, iOutputOffset);
  }

  private void incrementCounter(byte[] iCounter) {
    // The counter is incremented as big-endian 32-bit words, starting with the
    // last word; an overflowing word is set to zero and the carry goes to the
    // preceding word. The first word is never changed.
    for (int i = iCounter.length - 4; i > 0; i -= 4) {
      long iValue = CodecUtils.readUInt(iCounter, i, 4);
      if (iValue + 1 <= 0xffffffffL) {
        CodecUtils.writeUInt(iValue + 1, iCounter, i, 4);
        break;
      } else {
        CodecUtils.writeUInt(0, iCounter, i, 4);
      }
    }
  }

  /**
   * Returns the key algorithm value of the certificate if it has a private
   * key, otherwise 0.
   */
  protected int getKeyLength() {
    int iNumberOfBits = 0;
    if (certificate != null && certificate.hasPrivateKey()) {
      iNumberOfBits = certificate.getKeyAlgorithm();
    }
    return iNumberOfBits;
  }

  /**
   * Returns the SSH public key blob ("ssh-rsa" or "ssh-dss") of the local
   * certificate.
   */
  protected byte[] getPublicKeyBlob() {
    SshPacket idRsaPub = new SshPacket();
    Object keyParams = getKeyParams(certificate, true);

    if (keyParams instanceof RsaKeyParams) {
      RsaKeyParams rsaKeyParams = (RsaKeyParams) keyParams;
      idRsaPub.writeString("ssh-rsa");
      // new BigInteger(1, ...).toByteArray() puts back the leading zero byte that toUnsignedBytes
      // removed, so each value keeps its sign byte in the blob. The field order is e then n for
      // "ssh-rsa", and p, q, g, y for "ssh-dss".
      idRsaPub.writeBytes(new BigInteger(1, rsaKeyParams.publicExponent).toByteArray());
      idRsaPub.writeBytes(new BigInteger(1, rsaKeyParams.modulus).toByteArray());
    } else {
      DsaKeyParams dsaKeyParams = (DsaKeyParams) keyParams;
      idRsaPub.writeString("ssh-dss");
      idRsaPub.writeBytes(new BigInteger(1, dsaKeyParams.p).toByteArray());
      idRsaPub.writeBytes(new BigInteger(1, dsaKeyParams.q).toByteArray());
      idRsaPub.writeBytes(new BigInteger(1, dsaKeyParams.g).toByteArray());
      idRsaPub.writeBytes(new BigInteger(1, dsaKeyParams.y).toByteArray());
    }

    return idRsaPub.toByteArray();
  }

  /**
   * Handles a remote channel open request: finds a free channel id (0-99),
   * asks onChannelOpenRequest whether to accept, and sends the confirmation
   * or failure packet.
   */
  protected void openChannel(SshPacket iOpenPacket) {
    // Ids run from 0 to 99 and the search wraps. It starts at the last id handed out, so a freed
    // low id is reused only after the search wraps around. If all 100 ids are taken, the request
    // fails with an exception rather than a failure reply.
    int iChannelId = this.channelCounter;
    while (ArrayUtil.get(channels, "" + iChannelId) != null) {
      iChannelId = (iChannelId + 1) % 100;
      if (iChannelId == channelCounter) {
        throw new CertificateException(1020, "No channels available.");
      }
    }

    channelCounter = iChannelId;

    SshPacket oPacket;
    String iChannelType = iOpenPacket.readString();
    int iRemoteChannelId = iOpenPacket.readInt();
    long iRemoteWindowSize = iOpenPacket.readInt();
    int iRemoteMaxPacketSize = iOpenPacket.readInt();
    byte[] iExtraData = iOpenPacket.getBytes(iOpenPacket.position(), iOpenPacket.length()
        - iOpenPacket.position());
    boolean[] oAccept = new boolean[] { false };
    // The callback accepts the channel by setting oAccept[0]; if it leaves the value false, the
    // request is refused with a failure packet.
    onChannelOpenRequest("" + iChannelId, iChannelType, iExtraData, oAccept);

    if (oAccept[0] == false) {
      // Reject the request:
      oPacket = newPacket((byte) SSH_MSG_CHANNEL_OPEN_FAILURE);
      oPacket.writeInt(iRemoteChannelId);
      oPacket.writeInt(2);
      oPacket.writeString("Connection denied by software.");
      oPacket.writeString("");
    } else {
      // Create the new channel, and register it with the open channels:
      SshChannel oNewChannel = new SshChannel(this, iChannelType, "" + iChannelId);
      // The new channel gets a local window of 1048576 bytes and a maximum packet size of 16384,
      // independent of the MaxPacketSize option.
      oNewChannel.setLocalParameters(this.channelCounter, 1048576, 16384);
      oNewChannel.setRemoteParameters(iRemoteChannelId, iRemoteWindowSize, iRemoteMaxPacketSize);
      ArrayUtil.put(channels, "" + iChannelId, oNewChannel);

      // This packet denotes that the channel request was successful.
      oPacket = newPacket((byte) SSH_MSG_CHANNEL_OPEN_CONFIRMATION);
      oPacket.writeInt(oNewChannel.getRemoteChannelId());
      oPacket.writeInt(oNewChannel.getLocalChannelId());
      oPacket.writeInt(oNewChannel.getLocalWindowSize());
      oPacket.writeInt(oNewChannel.getMaxPacketSize());
      // onChannelOpened runs before the confirmation is sent, so it must not send channel data
      // that the remote end would see before the confirmation.
      onChannelOpened(oNewChannel);
    }
    sendPacket(oPacket);
  }

  /**
   * Returns the channel with the specified id, or throws if there is none.
   */
  protected SshChannel getChannel(String iChannelId) {
    // Check for an invalid channel:
    if (!channels.containsKey(iChannelId)) {
      throw new CertificateException(1021, "Invalid channel id.");
    }
    return (SshChannel) ArrayUtil.get(channels, iChannelId);
  }

  /**
   * Reads the channel id from the packet and returns the channel. If
   * iIncrementPacketPosition is true, the packet length is taken from the
   * channel's local window.
   */
  protected SshChannel getChannelFromPacket(SshPacket iPacket, boolean iIncrementPacketPosition) {
    String iChannelId = "" + iPacket.readInt();
    if (!channels.containsKey(iChannelId)) {
      // Check for an invalid channel id:
      if (ignoreInvalidPackets) {
        return null;
      } else {
        throw new CertificateException(1023,
            "Received channel message with an invalid channel id.");
      }
    }
    SshChannel oChannel = (SshChannel) ArrayUtil.get(channels, iChannelId);
    // Refill the local window once it is used up:
    if (iIncrementPacketPosition) {
      // The whole packet length, including the type byte and the channel id, is taken from the
      // local window, not just the data bytes.
      oChannel.consumeLocalWindow(iPacket.length());
      // The window is refilled only when it is used up. During key exchange the refill is left to
      // the SSH_MSG_NEWKEYS handler, because sendPacket would block until then.
      if (oChannel.getLocalWindowSize() <= 0 && isKeyExchangeComplete()) {
        sendWindowAdjust(oChannel);
      }
    }
    return oChannel;
  }

  /**
   * Sends a window adjust packet to the remote end that raises the channel's
   * local window back to the maximum window size.
   */
  protected void sendWindowAdjust(SshChannel oChannel) {
    // This raises the window back to maxWindowSize, even when the remote end went below zero.
    // Example: with maxWindowSize 1048576 and a window of -200, the adjust is 1048776.
    int iWindowSize = this.maxWindowSize - oChannel.getLocalWindowSize();
    SshPacket oOutPacket = newPacket((byte) SSH_MSG_CHANNEL_WINDOW_ADJUST);
    oOutPacket.writeInt(oChannel.getRemoteChannelId());
    oOutPacket.writeInt(iWindowSize);
    sendPacket(oOutPacket);
    oChannel.increaseLocalWindow(iWindowSize);
  }

  /**
   * Closes the channel, sending an EOF first if sendEofBeforeClose is set.
   */
  public void finishChannel(SshChannel oChannel) {
    if (sendEofBeforeClose) {
      oChannel.sendEof();
    }
    oChannel.close();
  }

  /**
   * Sends a service request to the remote host and waits for the
   * SSH_MSG_SERVICE_ACCEPT reply.
   */
  protected void requestService(String iServiceName) {
    log("Requesting service: \"" + iServiceName + "\".");
    SshPacket oOutPacket = newPacket((byte) SSH_MSG_SERVICE_REQUEST);
    oOutPacket.writeString(iServiceName);
    sendAndAwaitReply(oOutPacket, (byte) SSH_MSG_SERVICE_ACCEPT);
    log("Service request \"" + iServiceName + "\" accepted.");
  }

  /**
   * Takes the local and remote algorithms, and if there is a matching algorithm,
   * returns the matching string, otherwise throws an exception.
   */
  private String negotiateAlgorithm(String[] iLocalAlgorithms, String[] iRemoteAlgorithms,
      String iAlgorithmType) {
    String sMatchingAlgorithm = selectAlgorithm(iLocalAlgorithms, iRemoteAlgorithms);
    if (sMatchingAlgorithm == null) {
      String sMessage = "Could not negotiate " + iAlgorithmType
          + " algorithm. Remote host supports the following algorithms: \""
          + CodecUtils.joinItems(iRemoteAlgorithms, ",") + "\".";
      throw new CertificateException(1003, sMessage);
    }
    log("Selected " + iAlgorithmType + " algorithm \"" + sMatchingAlgorithm + "\".");
    return sMatchingAlgorithm;
  }

  /**
   * Selects an algorithm from the local and remote lists, or returns null if
   * none matches.
   */
  protected abstract String selectAlgorithm(String[] iLocalAlgorithms, String[] iRemoteAlgorithms);

  /**
   * Returns the first local algorithm that is also in the remote list, or
   * null if there is none.
   */
  protected static String matchAlgorithm(String[] iLocalAlgorithms, String[] iRemoteAlgorithms) {
    String sRetAlgorithm = null;
    for (int i = 0; i < iLocalAlgorithms.length; i++) {
      for (int iAlgID = 0; iAlgID < iRemoteAlgorithms.length; iAlgID++) {
        // Local order decides: the first local entry found anywhere in the remote list wins.
        // Example: local {a, b} and remote {b, a} give a.
        if (CodecUtils.matches(iLocalAlgorithms[i], iRemoteAlgorithms[iAlgID]) == true) {
          sRetAlgorithm = iLocalAlgorithms[i];
          break;
        }
      }
      if (sRetAlgorithm != null) {
        break;
      }
    }
    return sRetAlgorithm;
  }

  /**
   * Returns the byte id of the message. This is used when identifying packet
   * types.
   */
  public static int getPacketType(SshPacket iMessage) {
    // This holds only for received packets, whose payload starts with the type byte. Packets built
    // by newPacket have their type at offset 5.
    return iMessage.getByte(0);
  }

  // ************************* Channel Abstractions *********************************

  /**
   * Updates the channel's window after an SSH_MSG_CHANNEL_WINDOW_ADJUST
   * packet has been received.
   */
  protected void setChannelWindow(SshChannel iChannel, int iValue) {
    iChannel.increaseRemoteWindow(iValue);
  }

  /**
   * Handles transport and channel messages. Returns false if the packet was
   * not handled, in which case it is queued for nextPacket.
   */
  protected boolean handlePacket(SshPacket iMessage) {

    SshChannel oChannel = null;

    boolean iWantReply = false;
    // The remote end's SSH_MSG_KEXINIT ends the local renegotiation phase.
    if (renegotiating && getPacketType(iMessage) == SSH_MSG_KEXINIT) {
      this.kexState = 0;
      renegotiating = false;
    }
    switch (getPacketType(iMessage)) {
    case SSH_MSG_DISCONNECT: {
      int iReason = iMessage.readInt();
      String sDisconnectDesc = iMessage.readString();
      iMessage.readString();
      log("Disconnected: [" + iReason + "] " + sDisconnectDesc);
      onDisconnectNotice(iReason, sDisconnectDesc);
      closeConnection(false, false);
      break;
    }

    case SSH_MSG_IGNORE:
      break;

    case SSH_MSG_KEXINIT:
      // At state 4 the remote end started the renegotiation. The local list is sent first
      // (sendAlgorithmList resets kexState to 0), and then the remote list is read below.
      if (kexState == 4) {
        // The remote end starts a renegotiation; answer with the local list.
        log("Server requested renegotiation of SSH session keys. Beginning key exchange.");
        sendAlgorithmList();
      } else if (this.kexState != 0) {
        throw new CertificateException(13003,
            "Received unexpected message SSH_MSG_KEXINIT during kex exchange.");
      }
      // Read the remote enabled algorithms:
      readRemoteKexInit(iMessage);
      this.kexState = 1;

      break;

    case SSH_MSG_NEWKEYS: {
      // Only state 3 accepts SSH_MSG_NEWKEYS. Any other state is treated as a protocol error
      // rather than being ignored.
      if (kexState != 3) {
        throw new CertificateException(13003,
            "Received unexpected message SSH_MSG_NEWKEYS.");
      }
      // Inbound keys are switched before anything else, because every packet after SSH_MSG_NEWKEYS
      // uses them. The local SSH_MSG_NEWKEYS follows only when it was deferred until now.
      onNewKeys();
      if (sendLocalKeysAfterRemoteKeys) {
        sendLocalNewKeys();
      }

      log("Key exchange complete.");
      this.kexState = 4;
      bytesSinceRekey = 0;
      // Send a window adjust for each channel whose local window is used up.
      KeyEnumerator iChannels = new KeyEnumerator(channels.elements());
      while (iChannels.hasNext()) {
        oChannel = (SshChannel) iChannels.next();
        // Channels whose window ran out while key exchange was running got no window adjust in
        // getChannelFromPacket; they are topped up here.
        if (oChannel.getLocalWindowSize() <= 0) {
          sendWindowAdjust(oChannel);
        }
      }
      // Process all pending packets so far:
      processPendingPackets();

      break;
    }

    case SSH_MSG_CHANNEL_OPEN:
      openChannel(iMessage);
      break;

    case SSH_MSG_CHANNEL_WINDOW_ADJUST:
      // While a local renegotiation is running, channel data and window adjusts are returned as
      // unhandled, so onDataReceived queues them. processPendingPackets replays them in order
      // after SSH_MSG_NEWKEYS.
      if (renegotiating) {
        return false;
      }
      oChannel = getChannelFromPacket(iMessage, false);
      if (oChannel != null) {
        setChannelWindow(oChannel, iMessage.readInt());
      }
      break;

    case SSH_MSG_CHANNEL_DATA:
      if (renegotiating) {
        return false;
      }
      oChannel = getChannelFromPacket(iMessage, true);
      if (oChannel != null) {
        onChannelData(oChannel, iMessage);
      }
      break;

    case SSH_MSG_CHANNEL_EXTENDED_DATA:
      oChannel = getChannelFromPacket(iMessage, true);
      if (oChannel != null) {
        onChannelExtendedData(oChannel, iMessage);
      }
      break;

    case SSH_MSG_CHANNEL_EOF: {
      oChannel = getChannelFromPacket(iMessage, false);
      if (oChannel == null) {
        break;
      }
      log("Reached end of data channel [" + oChannel.getChannelId() + "].");
      onChannelEof(oChannel);

      break;
    }
    case SSH_MSG_CHANNEL_CLOSE:

      oChannel = getChannelFromPacket(iMessage, false);
      if (oChannel == null) {
        break;
      }
      // Close the channel and remove it from the open channels:
      finishChannel(oChannel);
      // Channels are keyed by the local id as a string, the same key openChannel uses.
      channels.remove("" + oChannel.getLocalChannelId());
      log("SSH channel [" + oChannel.getChannelId() + "] closed.");
      onChannelClosed(oChannel);
      break;

    case SSH_MSG_CHANNEL_REQUEST: {
      oChannel = getChannelFromPacket(iMessage, false);
      if (oChannel == null) {
        break;
      }
      String iRequestType = iMessage.readString();
      iWantReply = iMessage.readBoolean();
      boolean[] oRequestSuccessful = new boolean[] { false };

      if (puttyCompatible && iRequestType.equalsIgnoreCase("winadj@putty.projects.tartarus.org")) {
        keyRenegotiationThreshold = 0;
      } else {
        onChannelRequest(oChannel, iRequestType, iMessage, oRequestSuccessful);
      }

      if (iWantReply) {
        SshPacket oCloseReply = null;
        // The reply goes to the remote channel id. onChannelRequestAccepted runs only after the
        // reply has been sent.
        if (oRequestSuccessful[0]) {
          oCloseReply = newPacket((byte) SSH_MSG_CHANNEL_SUCCESS);
        } else {
          oCloseReply = newPacket((byte) SSH_MSG_CHANNEL_FAILURE);
        }
        oCloseReply.writeInt(oChannel.getRemoteChannelId());
        oChannel.sendPacket(oCloseReply);
      }

      if (oRequestSuccessful[0]) {
        onChannelRequestAccepted(oChannel, iRequestType, iMessage);
      }

      break;
    }
    default:
      return false;
    }

    return true;

  }

  /**
   * Handles the queued packets in the order they were added, stopping at the
   * first packet that handlePacket does not handle. Each processed packet is
   * removed from the queue.
   */
  private void processPendingPackets() {
    // Packets are replayed in arrival order. At the first packet that handlePacket does not
    // handle, replay stops and that packet stays at the head of the queue for nextPacket.
    synchronized (lock) {
      while (pendingPackets.size() > 0) {
        boolean bKeepPacket = false;
        try {
          SshPacket oPacket = (SshPacket) pendingPackets.elementAt(0);
          if (!handlePacket(oPacket)) {
            bKeepPacket = true;
            return;
          }
        } finally {
          if (!bKeepPacket) {
            pendingPackets.removeElementAt(0);
          }
        }
      }
    }
  }

  /**
   * Starts zlib compression in both directions.
   */
  protected void startCompression() {
    inboundDecompressor = new ZlibInflater();
    inboundDecompressBuffer = new byte[65536];
    inboundCompressorStarted = false;
    outboundCompressor = new ZlibDeflater();
    outboundCompressBuffer = new byte[65536];
    outboundCompressorStarted = false;
  }

  /**
   * Called once the user is authenticated: starts the compression negotiated as delayed
   * ("zlib@openssh.com"), which begins after authentication.
   */
  protected void finishAuthentication() {
    // Delayed compression is started only after authentication and only when the server direction
    // negotiated it.
    if ("zlib@openssh.com".equals(serverCompression)) {
      startCompression();
    }
  }

  private void appendInput(byte[] iInBuffer, int iOffset, int iLength) throws Exception {
    // Append the bytes to the input buffer and decrypt all complete blocks.
    try {
      // An inbound chunk is always cut so that it stays within inPacketLength (or the first
      // block), so the copy fits once the buffer has grown. MAC bytes never pass through here, so
      // they are never decrypted.
      System.arraycopy(iInBuffer, iOffset, inputBuffer, inBytesRead, iLength);
    } catch (Exception ex) {
      String sMsg = "Packet processing failed: " + CertificateException.describe(ex);
      throw new CertificateException(ex, 1015, sMsg);
    }
    inBytesRead += iLength;

    if (inboundCipher != null) {
      // Only whole cipher blocks are decrypted; a trailing partial block stays encrypted in
      // inputBuffer until more bytes arrive. Example: with 16-byte blocks, 37 bytes read and 16
      // decrypted, (37 - 16) / 16 * 16 = 16 more bytes are decrypted and 5 wait.
      int iBlocksAvailable = (inBytesRead - inBytesDecrypted) / inboundBlockSize * inboundBlockSize;
      if (iBlocksAvailable > 0) {
        try {
          inBytesDecrypted += processCipherBlocks(inboundCipher, inboundCounter, inputBuffer,
              inBytesDecrypted, iBlocksAvailable, inputBuffer, inBytesDecrypted);
        } catch (Exception ex) {
          String sMsg = "Packet decryption failed: " + CertificateException.describe(ex);
          throw new CertificateException(1015, sMsg);
        }
      }
    }
  }

  /**
   * Processes raw (encrypted) data received from the remote host: decrypts,
   * verifies the MAC, decompresses and dispatches complete packets.
   */
  @Override
  public void onDataReceived(byte[] iInBuffer, boolean iEotFlag) {
    try {
      if (logDebug) {
        logDebug("Received " + iInBuffer.length + " bytes:\r\n" + hexDump(iInBuffer));
        logDebug("Parameters:\r\n  SingleLineMode:  " + isSingleLineMode() + "\r\n" + "  ProcessState:    "
            + readState + "\r\n" + "  InRead:          " + inBytesRead + "\r\n"
            + "  InDecrypted:     " + inBytesDecrypted + "\r\n" + "  InPacketLength:  "
            + inPacketLength + "\r\n" + "  BlockSize:       " + inboundBlockSize + "\r\n"
            + "  InMacLength:     " + inboundMacLength + "\r\n" + "  InMacIndex:      " + inMacIndex
            + "\r\n");
      }

      // Data received in single line mode is not handled here.
      if (isSingleLineMode()) {
        return;
      }

      int iInOffset = 0;
      int iRemainingToRead = iInBuffer.length;
      while (iRemainingToRead > 0) {
        int iRead = 0;
        switch (readState) {
        // State 0 falls through to 1 on purpose: the counters for a new packet are cleared and the
        // first block is read in the same pass. States: 1 reads the first block, 2 reads the body,
        // 3 reads the MAC. The continue statements inside the switch continue the while loop and
        // wait for more input.
        case 0:
          inMacIndex = 0;
          inBytesDecrypted = 0;
          inBytesRead = 0;
          inPacketLength = 0;
          readState = 1;
        case 1: {
          // Read the first block, which includes the packet length:
          iRead = Math.min(iRemainingToRead, inboundBlockSize - inBytesRead);
          appendInput(iInBuffer, iInOffset, iRead);
          iInOffset += iRead;
          iRemainingToRead -= iRead;
          if (inBytesRead < inboundBlockSize) {
            continue;
          }

          // The first four decrypted bytes hold packet_length, which does not count itself, so 4
          // is added. inPacketLength then covers the length field, the padding-length byte, the
          // payload and the padding, but not the MAC. Example: a length field of 28 gives
          // inPacketLength 32, which is two 16-byte blocks.
          inPacketLength = CodecUtils.readInt(inputBuffer, 0) + 4;

          // The packet must at least hold the first block and must fit the
          // largest window that is granted to the remote end:
          if (inPacketLength < inboundBlockSize
              || inPacketLength > Math.max(maxWindowSize, inputBuffer.length)) {
            throw new CertificateException(1015, "SSH packet verification failed: invalid packet length "
                + (inPacketLength - 4) + ".");
          }

          if (logDebug) {
            logDebug("Header Read(" + inBytesRead + ") bytes, Decrypted(" + inBytesDecrypted
                + ") bytes:\r\n" + hexDumpRange(inputBuffer, 0, inBytesRead)
                + "\r\nPacket Length: " + inPacketLength);
          }

          // The input buffer must accommodate the entire packet.
          if (inPacketLength > inputBuffer.length) {
            // The buffer only grows here and is kept for later packets. The bytes already read,
            // including the decrypted first block, are carried over so that appendInput can
            // continue at inBytesRead.
            byte[] oTmp = new byte[inPacketLength];
            System.arraycopy(inputBuffer, 0, oTmp, 0, inBytesRead);
            inputBuffer = oTmp;
          }

          readState = 2;
        }
        case 2: {
          // Read the rest of the packet, up to the MAC:
          iRead = Math.min(iRemainingToRead, inPacketLength - inBytesRead);
          appendInput(iInBuffer, iInOffset, iRead);
          iInOffset += iRead;
          iRemainingToRead -= iRead;
          if (logDebug) {
            logDebug("Body Read(" + inBytesRead + ") bytes, Decrypted(" + inBytesDecrypted
                + ") bytes:\r\n" + hexDumpRange(inputBuffer, 0, inBytesRead));
          }
          if (inBytesRead < inPacketLength) {
            continue;
          }

          readState = 3;
          break;
        }
        default:
          break;
        }

        // Read the MAC that follows the packet:
        if (inboundMacLength > 0) {
          // A MAC can be split across several onDataReceived calls; inMacIndex keeps the position,
          // and readState stays 3 so that the next call goes straight to this step.
          iRead = Math.min(iRemainingToRead, inboundMacLength - inMacIndex);
          System.arraycopy(iInBuffer, iInOffset, inboundMacBuffer, inMacIndex, iRead);
          inMacIndex += iRead;
          iInOffset += iRead;
          iRemainingToRead -= iRead;
        }

        if (inMacIndex < inboundMacLength) {
          continue;
        }

        // Verify the MAC of the packet:
        if (inboundMac != null) {
          // The MAC covers the 4-byte sequence number followed by the whole decrypted packet
          // without its MAC, the same layout writePacket uses. A single differing byte within
          // inboundMacLength fails the packet.
          inboundMac.reset();
          byte[] oSeqBytes = CodecUtils.intToBytes(inSequence);
          inboundMac.transformBlock(oSeqBytes, 0, oSeqBytes.length, oSeqBytes, 0);
          inboundMac.transformBlock(inputBuffer, 0, inPacketLength, inputBuffer, 0);
          inboundMac.transformFinalBlock(emptyBytes, 0, 0);
          byte[] oMacBytes = CryptoUtil.finishMac(inboundMac);
          for (int i = 0; i < inboundMacLength; i++) {
            if (oMacBytes[i] != inboundMacBuffer[i]) {
              String sMsg = "SSH packet verification failed: HMAC mismatch (sequence number "
                  + inSequence + ").";
              throw new CertificateException(1015, sMsg);
            }
          }
        }
        // inSequence advances for every packet, with or without a MAC, because both ends count
        // packets from the start of the connection.
        inSequence++;

        // Strip the length, padding length and padding bytes off the packet.
        byte[] oPacketBytes = CodecUtils.extract(inputBuffer, 5, inPacketLength - 5
            - (inputBuffer[4] & 0xFF));
        int iDatStartIndex = 0;
        if (inboundDecompressor != null) {
          // The first compressed packet starts with the zlib header:
          if (inboundCompressorStarted == false) {
            String sError = null;
            // The zlib stream continues across packets, so its 2-byte header appears only at the
            // start of the first compressed packet. A low nibble of 8 in the first byte means
            // deflate, a first byte above 0x7F asks for a window larger than 32 KB, and bit 0x20
            // of the second byte asks for a preset dictionary.
            int iZlibCMDByte = oPacketBytes[iDatStartIndex++] & 0xFF;
            int iZlibDICTByte = oPacketBytes[iDatStartIndex++] & 0xFF;
            if ((iZlibCMDByte & 0xF) != 0x8) {
              sError = "Unsupported compression algorithm, or stream is not in zlib format.";
            } else if (iZlibCMDByte > 0x7F) {
              sError = "Unsupported LZ77 window size.";
            } else if ((iZlibDICTByte & 0x20) == 0x20) {
              sError = "Dictionaries are not supported.";
            } else if (((iZlibCMDByte << 8) + iZlibDICTByte) % 31 != 0) {
              sError = "FCHECK value is incorrect.";
            }

            if (sError != null) {
              throw new CertificateException(1016, sError);
            }
            inboundCompressorStarted = true;
          }

          inboundDecompressor.setInput(oPacketBytes, iDatStartIndex, oPacketBytes.length - iDatStartIndex);
          int iUncompressedLength = 0;
          do {
            // Each packet must inflate into the 64 KB inboundDecompressBuffer. If the buffer is
            // full while compressed input remains, the packet fails instead of being cut short.
            if (iUncompressedLength >= inboundDecompressBuffer.length) {
              throw new CertificateException(1016, "Decompressed packet exceeds the buffer size.");
            }
            iUncompressedLength += inboundDecompressor.inflate(inboundDecompressBuffer,
                iUncompressedLength, inboundDecompressBuffer.length - iUncompressedLength);
          } while (inboundDecompressor.getRemaining() > 0);
          oPacketBytes = CodecUtils.extract(inboundDecompressBuffer, 0, iUncompressedLength);
        }

        // Reset the read state for the next packet.
        readState = 0;
        SshPacket oPacket = new SshPacket(oPacketBytes);
        oPacket.rewind();

        logPacket(oPacket, false);

        // Packets not handled by the transport are queued:
        if (!handlePacket(oPacket)) {
          pendingPackets.addElement(oPacket);
        }

        // This wakes writePacket, startKeyExchange and nextPacket waiters after every packet,
        // which is how a state change made in handlePacket, such as kexState reaching 4, reaches
        // them.
        ArrayUtil.wakeAll(lock);

        // Count the bytes read and start renegotiation once the threshold is
        // exceeded:
        if (kexState == 4) {
          // Only the packet bytes without the MAC are counted. writePacket adds the outbound bytes
          // to the same counter, so the threshold applies to both directions together.
          bytesSinceRekey += inPacketLength;

          if (bytesSinceRekey >= keyRenegotiationThreshold && keyRenegotiationThreshold > 0
              && renegotiating == false) {
            log("Key renegotiation threshold exceeded. Beginning key renegotiation.");
            sendAlgorithmList();
            renegotiating = true;
            // sendAlgorithmList sets kexState to 0. It is put back to 4 so that writePacket keeps
            // sending channel data until the remote SSH_MSG_KEXINIT arrives; handlePacket then
            // drops the state to 0.
            kexState = 4;
          }

        }
      }
    } catch (Exception e) {
      // Every failure while parsing, including a MAC mismatch or an invalid length, goes to
      // handleError rather than to the caller that delivered the bytes.
      if (e instanceof CertificateException) {
        handleError((CertificateException) e);
      } else {
        CertificateException e2 = new CertificateException(e);
        handleError(e2);
      }
    }
  }

  private void logPacket(SshPacket iPacket, boolean iOutgoing) {
    if (!logSshPackets) {
      return;
    }
    StringBuffer sTmp = new StringBuffer();
    StringBuffer sAsciiBytes = new StringBuffer();
    sTmp.append("[SSH] ");
    sTmp.append(iOutgoing ? "Outgoing" : "Incoming");
    sTmp.append(" packet type ");
    // Outbound packets still carry the 5-byte header from newPacket, while inbound packets are
    // payload only.
    int iOffset = iOutgoing == true ? 5 : 0;
    byte[] oTmpPacket = iPacket.getBuffer();
    int iLength = iPacket.length() - iOffset;
    int iPaddedLength = iLength + (16 - iLength % 16);
    sTmp.append("(" + oTmpPacket[iOffset] + ")");
    String iPacketName = "Unknown";
    switch (oTmpPacket[iOffset]) {
    case SSH_MSG_DISCONNECT:
      iPacketName = "SSH_MSG_DISCONNECT";
      break;
    case SSH_MSG_IGNORE:
      iPacketName = "SSH_MSG_IGNORE";
      break;
    case SSH_MSG_UNIMPLEMENTED:
      iPacketName = "SSH_MSG_UNIMPLEMENTED";
      break;
    case SSH_MSG_DEBUG:
      iPacketName = "SSH_MSG_DEBUG";
      break;
    case SSH_MSG_SERVICE_REQUEST:
      iPacketName = "SSH_MSG_SERVICE_REQUEST";
      break;
    case SSH_MSG_SERVICE_ACCEPT:
      iPacketName = "SSH_MSG_SERVICE_ACCEPT";
      break;
    case SSH_MSG_KEXINIT:
      iPacketName = "SSH_MSG_KEXINIT";
      break;
    case SSH_MSG_NEWKEYS:
      iPacketName = "SSH_MSG_NEWKEYS";
      break;
    case SSH_MSG_KEXDH_INIT:
      iPacketName = "SSH_MSG_KEXDH_INIT";
      break;
    case SSH_MSG_KEXDH_REPLY:
      iPacketName = "SSH_MSG_KEXDH_REPLY";
      break;
    case SSH_MSG_KEX_DH_GEX_INIT:
      iPacketName = "SSH_MSG_KEX_DH_GEX_INIT";
      break;
    case SSH_MSG_KEX_DH_GEX_REPLY:
      iPacketName = "SSH_MSG_KEX_DH_GEX_REPLY";
      break;
    case SSH_MSG_KEX_DH_GEX_REQUEST:
      iPacketName = "SSH_MSG_KEX_DH_GEX_REQUEST";
      break;
    case SSH_MSG_USERAUTH_REQUEST:
      iPacketName = "SSH_MSG_USERAUTH_REQUEST";
      break;
    case SSH_MSG_USERAUTH_FAILURE:
      iPacketName = "SSH_MSG_USERAUTH_FAILURE";
      break;
    case SSH_MSG_USERAUTH_SUCCESS:
      iPacketName = "SSH_MSG_USERAUTH_SUCCESS";
      break;
    case SSH_MSG_USERAUTH_BANNER:
      iPacketName = "SSH_MSG_USERAUTH_BANNER";
      break;
    case SSH_MSG_USERAUTH_PK_OK:
      iPacketName = "SSH_MSG_USERAUTH_PK_OK";
      break;
    case SSH_MSG_USERAUTH_GSSAPI_RESPONSE:
      iPacketName = "SSH_MSG_USERAUTH_INFO_RESPONSE";
      break;
    case SSH_MSG_USERAUTH_GSSAPI_EXCHANGE_COMPLETE:
      iPacketName = "SSH_MSG_USERAUTH_GSSAPI_EXCHANGE_COMPLETE";
      break;
    case SSH_MSG_USERAUTH_GSSAPI_ERROR:
      iPacketName = "SSH_MSG_USERAUTH_GSSAPI_ERROR";
      break;
    case SSH_MSG_USERAUTH_GSSAPI_ERRTOK:
      iPacketName = "SSH_MSG_USERAUTH_GSSAPI_ERRTOK";
      break;
    case SSH_MSG_USERAUTH_GSSAPI_MIC:
      iPacketName = "SSH_MSG_USERAUTH_GSSAPI_MIC";
      break;
    case SSH_MSG_GLOBAL_REQUEST:
      iPacketName = "SSH_MSG_GLOBAL_REQUEST";
      break;
    case SSH_MSG_REQUEST_SUCCESS:
      iPacketName = "SSH_MSG_REQUEST_SUCCESS";
      break;
    case SSH_MSG_REQUEST_FAILURE:
      iPacketName = "SSH_MSG_REQUEST_FAILURE";
      break;
    case SSH_MSG_CHANNEL_OPEN:
      iPacketName = "SSH_MSG_CHANNEL_OPEN";
      break;
    case SSH_MSG_CHANNEL_OPEN_CONFIRMATION:
      iPacketName = "SSH_MSG_CHANNEL_OPEN_CONFIRMATION";
      break;
    case SSH_MSG_CHANNEL_OPEN_FAILURE:
      iPacketName = "SSH_MSG_CHANNEL_OPEN_FAILURE";
      break;
    case SSH_MSG_CHANNEL_WINDOW_ADJUST:
      iPacketName = "SSH_MSG_CHANNEL_WINDOW_ADJUST";
      break;
    case SSH_MSG_CHANNEL_DATA:
      iPacketName = "SSH_MSG_CHANNEL_DATA";
      break;
    case SSH_MSG_CHANNEL_EXTENDED_DATA:
      iPacketName = "SSH_MSG_CHANNEL_EXTENDED_DATA";
      break;
    case SSH_MSG_CHANNEL_EOF:
      iPacketName = "SSH_MSG_CHANNEL_EOF";
      break;
    case SSH_MSG_CHANNEL_CLOSE:
      iPacketName = "SSH_MSG_CHANNEL_CLOSE";
      break;
    case SSH_MSG_CHANNEL_REQUEST:
      iPacketName = "SSH_MSG_CHANNEL_REQUEST";
      break;
    case SSH_MSG_CHANNEL_SUCCESS:
      iPacketName = "SSH_MSG_CHANNEL_SUCCESS";
      break;
    case SSH_MSG_CHANNEL_FAILURE:
      iPacketName = "SSH_MSG_CHANNEL_FAILURE";
      break;
    default:
      break;
    }
    sTmp.append(iPacketName);
    sTmp.append(".");
    if (logSshPacketBytes) {
      for (int i = 0; i < iPaddedLength;) {
        sTmp.append("\r\n");
        sTmp.append(CodecUtils.toHex(i, 4, true));
        sTmp.append("  ");
        sAsciiBytes.setLength(0);
        for (int j = 0; j < 16; j++, i++) {
          char iChar = ' ';
          if (i >= iLength) {
            sTmp.append("  ");
          } else {
            sTmp.append(CodecUtils.toHex(oTmpPacket[iOffset + i], 1, true));
            iChar = (oTmpPacket[iOffset + i] >= 0x20 && oTmpPacket[iOffset + i] <= 0x7e) ? (char) oTmpPacket[iOffset
                + i]
                : '.';
          }
          sTmp.append(' ');
          sAsciiBytes.append(iChar);
        }
        sTmp.append("  ").append(sAsciiBytes.toString());
      }
    }
    log(sTmp.toString());
  }

  private void logDebug(String iMessage) {
    if (logDebug) {
      // A line break is added so that every debug entry ends its line.
      if (!iMessage.endsWith("\r\n")) {
        iMessage += "\r\n";
      }
      log("[Debug] " + iMessage);
    }
  }

  private String hexDump(byte[] iBytes) {
    return hexDumpRange(iBytes, 0, iBytes.length);
  }

  private String hexDumpRange(byte[] iBytes, int iStart, int iLength) {
    StringBuffer oOut = new StringBuffer();
    int iIndex = iStart;
    int iEnd = Math.min(iBytes.length, iStart + iLength);
    while (iIndex < iEnd) {
      for (int i = 0; i < 16 && iIndex < iBytes.length; i++, iIndex++) {
        oOut.append(CodecUtils.toHex(iBytes[iIndex], 1, true));
        oOut.append(" ");
      }
      oOut.append("\r\n");
    }
    return oOut.toString();
  }

  /**
   * Called after a channel has been closed by the remote end.
   */
  protected abstract void onChannelClosed(SshChannel iChannel);

  /**
   * Called with each SSH_MSG_CHANNEL_DATA packet for a channel.
   */
  protected abstract void onChannelData(SshChannel iChannel, SshPacket iMessage);

  /**
   * Called when the remote end requests a new channel. The first element of
   * iResponse is set to true to accept the request.
   */
  protected abstract void onChannelOpenRequest(String iCTransmitChannelId, String iChannelType,
      byte[] iOpenData, boolean[] iResponse);

  /**
   * Called when a new channel has been established.
   */
  protected abstract void onChannelOpened(SshChannel iChannel);

  /**
   * Called with a channel request.
   *
   * @param iChannel
   *          the channel used to make the request
   * @param iRequestType
   *          the request name - e.g. "pty-req" or "x11-req"
   * @param iRequestData
   *          the data passed to the channel request
   * @param oSuccessful
   *          an array with a single element, initially false, that is set to
   *          true if the request can be performed
   */
  protected abstract void onChannelRequest(SshChannel iChannel, String iRequestType,
      SshPacket iRequestData, boolean[] oSuccessful);

  /**
   * Called after a channel request was accepted and any reply has been sent.
   */
  protected abstract void onChannelRequestAccepted(SshChannel oChannel, String iRequestType,
      SshPacket iMessage);

  /**
   * Writes a log message.
   */
  protected abstract void log(String iLogMessage);

  /**
   * Called when the remote end sends an EOF for a channel.
   */
  protected void onChannelEof(SshChannel iChannel) {
  }

  /**
   * Called with each SSH_MSG_CHANNEL_EXTENDED_DATA packet for a channel.
   */
  protected void onChannelExtendedData(SshChannel iChannel, SshPacket iMessage) {
  }

  // SSH message numbers, as defined in the SSH specifications.

  private static final int SSH_MSG_DISCONNECT = 1;
  /**
   * Defined in the SSH specifications, a byte value for the message.
   */
  private static final int SSH_MSG_IGNORE = 2;
  /**
   * Defined in the SSH specifications, a byte value for the message.
   */
  private static final int SSH_MSG_UNIMPLEMENTED = 3;
  /**
   * Defined in the SSH specifications, a byte value for the message.
   */
  private static final int SSH_MSG_DEBUG = 4;
  /**
   * Defined in the SSH specifications, a byte value for the message.
   */
  private static final int SSH_MSG_SERVICE_REQUEST = 5;
  /**
   * Defined in the SSH specifications, a byte value for the message.
   */
  private static final int SSH_MSG_SERVICE_ACCEPT = 6;

  /**
   * Defined in the SSH specifications, a byte value for the message.
   */
  private static final int SSH_MSG_KEXINIT = 20;

  /**
   * Defined in the SSH specifications, a byte value for the message.
   */
  static final int SSH_MSG_NEWKEYS = 21;

  /**
   * Defined in the SSH specifications, a byte value for the message.
   */
  static final int SSH_MSG_KEXDH_INIT = 30;

  /**
   * Defined in the SSH specifications, a byte value for the message.
   */
  private static final int SSH_MSG_KEXDH_REPLY = 31;

  /**
   * Defined in the SSH specifications, a byte value for the message.
   */
  static final int SSH_MSG_KEX_DH_GEX_INIT = 32;

  /**
   * Defined in the SSH specifications, a byte value for the message.
   */
  private static final int SSH_MSG_KEX_DH_GEX_REPLY = 33;

  /**
   * Defined in the SSH specifications, a byte value for the message.
   */
  static final int SSH_MSG_KEX_DH_GEX_REQUEST = 34;

  /**
   * Defined in the SSH specifications, a byte value for the message.
   */
  static final int SSH_MSG_USERAUTH_REQUEST = 50;

  /**
   * Defined in the SSH specifications, a byte value for the message.
   */
  static final int SSH_MSG_USERAUTH_FAILURE = 51;

  /**
   * Defined in the SSH specifications, a byte value for the message.
   */
  static final int SSH_MSG_USERAUTH_SUCCESS = 52;

  /**
   * Defined in the SSH specifications, a byte value for the message.
   */
  private static final int SSH_MSG_USERAUTH_BANNER = 53;

  /**
   * Defined in the SSH specifications, a byte value for the message.
   */
  static final int SSH_MSG_USERAUTH_PK_OK = 60;

  /**
   * Defined in the SSH specifications, a byte value for the message.
   */
  private static final int SSH_MSG_USERAUTH_GSSAPI_RESPONSE = 61;

  private static final int SSH_MSG_USERAUTH_GSSAPI_EXCHANGE_COMPLETE = 63;

  private static final int SSH_MSG_USERAUTH_GSSAPI_ERROR = 64;

  private static final int SSH_MSG_USERAUTH_GSSAPI_ERRTOK = 65;

  private static final int SSH_MSG_USERAUTH_GSSAPI_MIC = 66;

  /**
   * Defined in the SSH specifications, a byte value for the message.
   */
  private static final int SSH_MSG_GLOBAL_REQUEST = 80;

  /**
   * Defined in the SSH specifications, a byte value for the message.
   */
  private static final int SSH_MSG_REQUEST_SUCCESS = 81;

  /**
   * Defined in the SSH specifications, a byte value for the message.
   */
  private static final int SSH_MSG_REQUEST_FAILURE = 82;

  /**
   * Defined in the SSH specifications, a byte value for the message.
   */
  private static final int SSH_MSG_CHANNEL_OPEN = 90;
  /**
   * Defined in the SSH specifications, a byte value for the message.
   */
  private static final int SSH_MSG_CHANNEL_OPEN_CONFIRMATION = 91;
  /**
   * Defined in the SSH specifications, a byte value for the message.
   */
  private static final int SSH_MSG_CHANNEL_OPEN_FAILURE = 92;
  /**
   * Defined in the SSH specifications, a byte value for the message.
   */
  private static final int SSH_MSG_CHANNEL_WINDOW_ADJUST = 93;
  /**
   * Defined in the SSH specifications, a byte value for the message.
   */
  private static final int SSH_MSG_CHANNEL_DATA = 94;
  /**
   * Defined in the SSH specifications, a byte value for the message.
   */
  private static final int SSH_MSG_CHANNEL_EXTENDED_DATA = 95;
  /**
   * Defined in the SSH specifications, a byte value for the message.
   */
  static final int SSH_MSG_CHANNEL_EOF = 96;
  /**
   * Defined in the SSH specifications, a byte value for the message.
   */
  static final int SSH_MSG_CHANNEL_CLOSE = 97;
  /**
   * Defined in the SSH specifications, a byte value for the message.
   */
  static final int SSH_MSG_CHANNEL_REQUEST = 98;
  /**
   * Defined in the SSH specifications, a byte value for the message.
   */
  private static final int SSH_MSG_CHANNEL_SUCCESS = 99;
  /**
   * Defined in the SSH specifications, a byte value for the message.
   */
  private static final int SSH_MSG_CHANNEL_FAILURE = 100;

}
