/*
 * Drives an FTP session over a control connection inherited from BaseFtpClient and a separate
 * DataConnection for listings and file transfers. Public operations store their arguments in
 * fields and call performAction with a numeric action code. performAction serialises work through
 * lock and busyState, logs on first when needed, sends the matching commands, waits until the data
 * connection's transfer mode is back to 0, then closes streams and rethrows any pending error.
 * readReply parses single-line and multi-line replies, while parseDirEntry turns listing lines
 * into ListEntry objects and onDirList events. Events raised off the event thread are queued in
 * EventQueue and drained by pause on that thread.
 */
package ZalriVia;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

/**
 * busyState admits one action at a time, and only abort (1) or close (0) may interrupt a running
 * one. Most settings are plain fields read when the next action runs; setTransferType, setModeZ,
 * setModeZCompressionLevel and setCurrentDirectory also send a command at once when connected.
 */
public class FtpClient extends BaseFtpClient {
  // Public Properties
  private boolean clearControlChannel = false;
  /**
   * When true, logon sends PBSZ 0 and PROT C, negotiateSecurity skips its PROT P, and
   * openDataConnection gives the data connection SSL start mode 3 instead of copying certificate
   * settings.
   */
  private boolean clearDataChannel = false;
  /**
   * Selects AUTH SSL over AUTH TLS in negotiateSecurity; when set, the early login and PROT P in
   * that method are skipped and logon performs the login.
   */
  private boolean useOldAuthSsl = false;
  /**
   * Lets logon send PBSZ 0 and PROT P when TLS was started at connect time: SSL start mode 1, or
   * mode 0 on a port other than 21.
   */
  private boolean useProtWhenImplicit = true;
  /**
   * Read by QUIT handling: when set and sslState is 3, stopSsl runs before the disconnect.
   */
  private boolean stopSslBeforeDisconnecting = false;
  private boolean disconnectDiWhenSslComplete = false;
  private boolean reuseSslSessionInDi = true;
  private boolean reusePiSslSessionInDi = false;
  /**
   * Command line sent as-is by action 17; when empty, action 17 only reads a reply.
   */
  private String rawCommand = "";
  private DataConnection dataConnection = null;
  /**
   * Action code of the running operation, 0 when idle; set after any automatic logon and reset in
   * performAction's final block.
   */
  private int busyState = 0;
  int transferType = 0;
  /**
   * Kept as text because it is also the REST argument; performAction parses it to a long for the
   * local offset and rejects a non-number with code 202.
   */
  private String startByte = "0";
  /**
   * Prefixes compared case-insensitively; listing lines starting with any of them are dropped
   * before parsing.
   */
  private String[] ignoredEntries = new String[0];
  /**
   * Three-character reply codes that readReply does not turn into exceptions; performAction
   * empties the array after every action, so a setting covers only the next operation.
   */
  private String[] ignoredErrors = new String[0];
  /**
   * Makes login skip lines that do not start with a digit while waiting for the reply to USER.
   */
  private boolean multilineBanner = false;
  private boolean passive = false;
  private String username = "";
  private String proxyUser = "";
  private String password = "";
  private String account = "";
  /**
   * Set by login; logon clears it first so it can tell whether negotiateSecurity already logged in
   * during the AUTH exchange.
   */
  private boolean loginPerformed = false;
  /**
   * Target of CWD, or of CDUP when it is exactly ".."; a value set while disconnected is applied
   * during the next logon.
   */
  private String currentDirectory = "";
  private String remoteFile = "";
  /**
   * RNTO argument; remoteFile supplies the RNFR argument.
   */
  private String newRemoteName = "";
  /**
   * Passed as stopOnPreliminary for raw commands, so a 1xx reply ends the read instead of waiting
   * for a final reply.
   */
  private boolean singleLineCommand = false;
  /**
   * Cleared when a command is sent and set when a reply is fully read; performAction reads one
   * more reply at the end while it is still false, which covers ABOR sent without waiting.
   */
  private boolean replyReceived = false;
  /**
   * When false, a download to an existing local file fails with code 148 unless appendToLocal is
   * set.
   */
  private boolean overwrite = true;
  private boolean appendToLocal = false;
  private boolean useEpsv = false;
  private boolean useEprt = false;
  /**
   * Backs both BlockConnectOnPASV and ConnectDIFirst; in passive mode openDataConnection then
   * loops on doEvents until the data connection is connected, before the transfer command is sent.
   */
  private boolean waitForTransfer = false;
  /**
   * When true the host numbers in a PASV reply are ignored and getRemoteHost() is used; the port
   * is taken from the reply either way.
   */
  private boolean useRemoteHostForPassive = true;
  /**
   * Complete PORT/EPRT argument; when non-empty it replaces the one built from the listening
   * socket.
   */
  private String activeModeAddress = "";
  /**
   * -1 keeps every listing entry, 0 keeps none and a positive n keeps the first n; onDirList is
   * raised for each line regardless.
   */
  private int maxDirEntries = -1;
  /**
   * Pattern for TimeUtil.format in parseTimestamp; an empty value makes fetchModificationTime
   * return the raw MDTM text.
   */
  private String fileTimeFormat = "M/d/yyyy hh:mm:ss a";
  private boolean modeZ = false;
  /**
   * Sent with OPTS MODE Z LEVEL at logon when modeZ is set, and at once on change while connected;
   * also passed to the data connection.
   */
  private int modeZCompressionLevel = 7;
  /**
   * Replaces the data connection's local host in the PORT/EPRT argument while its listening port
   * is still used.
   */
  private String activeModeIp = "";
  /**
   * Local port handed to the data connection before each connect or listen.
   */
  private int localPort = 0;
  private String virtualHostName = "";
  /**
   * Used by parseDirEntry for listing lines when no DirEntryPattern matches; rebuilt from each
   * DirEntryFormat setting.
   */
  private DirEntryFormat dirEntryParser = null;
  /**
   * Compiled from the regex part of DirEntryPattern; a match here takes precedence over
   * dirEntryParser and the built-in patterns.
   */
  private RegexHelper dirEntryPatternParser = null;
  private String dirEntryPattern = "";
  /**
   * Capture group numbers parsed from DirEntryPattern; -1 leaves that value at its default.
   */
  private int sizeFieldIndex = -1;
  private int timeFieldIndex = -1;
  private int nameFieldIndex = -1;
  private int typeFieldIndex = -1;
  /**
   * Value the type group must equal for an entry to count as a directory; empty when the pattern
   * has no "=value".
   */
  private String dirTypeValue = "";
  /**
   * Built-in patterns, tried in order Unix, DOS, NetWare. This one captures the type letter (d, l
   * or -), the size, the date and time text, and the rest of the line as the name.
   */
  private RegexHelper unixListingPattern = new RegexHelper("([dl\\-])(?:(?:[r\\-][w\\-][x\\-]){3})\\s+\\d*\\s+(?:\\S+\\s+){0,2}\\S+\\s+(\\d+)\\s+((?:(?:[ \\d]\\d\\s+[A-Z\\u00C0-\\u00ff][a-z\\u00C0-\\u00ff][a-z\\u00C0-\\u00ff])|(?:[A-Z\\u00C0-\\u00ff][a-z\\u00C0-\\u00ff][a-z\\u00C0-\\u00ff]\\s+[ \\d]\\d)|(?:\\d?\\d\\w\\s+[ \\d]\\d\\w))\\s+(?:(?:\\d\\d\\d\\d\\w?)|(?:\\d{1,2}:\\d\\d(?:\\s+(?:AM|PM))?)))\\s+(.*)", 5);
  /**
   * Captures date and time, then either <DIR> or the size, then the name.
   */
  private RegexHelper dosListingPattern = new RegexHelper("(\\d\\d-\\d\\d-\\d\\d(?:\\d\\d)?\\s+\\d\\d:\\d\\d(?:AM|PM)?)\\s+(<DIR>|\\d+)\\s+(.*)", 5);
  /**
   * Captures size, timestamp and name; entries matched here are recorded as files.
   */
  private RegexHelper netwareListingPattern = new RegexHelper("[I-][AC-][R-][T-][E-][M-][U-][N-][P-]-(?:TCP|FTP)\\s+[A]\\s+[^\\s]+\\s+\\d+\\s+(\\d+)\\s+([A-Z][a-z][a-z]\\s?\\d\\d\\s+\\d\\d:\\d\\d)\\s+(.*)", 5);
  /**
   * When true, lines starting with "total" in any case are skipped.
   */
  private boolean checkTotalEntry = true;
  private FtpListener listener = null;
  private EventQueue eventQueue = null;
  /**
   * When true, events raised on a thread other than eventThread are queued and the raising thread
   * waits until they are dispatched.
   */
  private boolean synchronizeEvents = true;
  /**
   * Filled by addListEntry; cleared at the start of every listing, on a directory change and by
   * remoteFileExists.
   */
  private Vector listEntries = new Vector<> ();
  /**
   * Controls both the size lookup that sets expectedSize and the percent value passed to
   * onTransfer; resetState sets it back to true.
   */
  private boolean calculatePercentDone = true;
  /**
   * With useMlsd set, listings use MLSD over the data connection; with only useMlst set, they use
   * MLST over the control connection.
   */
  private boolean useMlsd = false;
  private boolean useMlst = false;
  /**
   * Body of the last multi-line reply: the lines between the opening and closing code lines, each
   * ending in CRLF, without those two lines.
   */
  private String multilineReply = "";

  // Public Constructors
  public FtpClient(Object eventSink, Object owner) {
    super(eventSink, owner);
    // Runs before initialize so the typed listener is already in place when initialization starts.
    setListener(eventSink);
    initialize();
  }

  @Override
  public void setListener(Object eventSink) {
    // Keeps a typed reference for the fire methods here while every sink still reaches the base
    // class; a sink that is not an FtpListener leaves any earlier listener in place.
    if (eventSink instanceof FtpListener) {
      listener = (FtpListener) eventSink;
    }

    super.setListener(eventSink);
  }

  private void initialize() {
    // The queue and data connection share this client's lock, which performAction,
    // waitForEventQueue and the buffer and timeout setters synchronise on.
    eventQueue = new EventQueue(this, lock);
    dataConnection = new DataConnection(this, lock);
    // Data buffers start at 262144 bytes; setInBufferSize and setOutBufferSize later change both
    // connections together.
    dataConnection.setInBufferSize(262144);
    dataConnection.setOutBufferSize(262144);
    // Port 21 also decides SSL behaviour in negotiateSecurity and in logon's PROT handling.
    setRemotePort(21);
    setEol(crlf);
    setLineMode(true);
    busyState = 0;
    transferType = 0;
    passive = false;
    overwrite = true;
    useOldAuthSsl = false;
    useProtWhenImplicit = true;
    useEprt = false;
    useEpsv = false;
    waitForTransfer = false;
    useRemoteHostForPassive = true;
    loginPerformed = false;
    singleLineCommand = false;
    keepAlive = false;
    // Leaves credentials, paths and directory as empty strings, which the length checks elsewhere
    // rely on instead of null checks.
    resetState();
  }

  @Override
  public void dispose(boolean force) {
    // Releases the data connection before the base class disposes of the control connection.
    if (dataConnection != null) {
      dataConnection.release();
    }

    super.dispose(force);
  }

  public void setClearControlChannel(boolean value) {
    clearControlChannel = value;
  }

  public boolean isClearControlChannel() {
    return clearControlChannel;
  }

  public void setClearDataChannel(boolean value) {
    clearDataChannel = value;
  }

  public boolean isClearDataChannel() {
    return clearDataChannel;
  }

  public void setUseOldAuthSsl(boolean value) {
    useOldAuthSsl = value;
  }

  public boolean isUseOldAuthSsl() {
    return useOldAuthSsl;
  }

  public boolean isDisconnectDiWhenSslComplete() {
    return disconnectDiWhenSslComplete;
  }

  public void setDisconnectDiWhenSslComplete(boolean value) {
    disconnectDiWhenSslComplete = value;
  }

  public boolean isReuseSslSessionInDi() {
    return reuseSslSessionInDi;
  }

  public void setReuseSslSessionInDi(boolean value) {
    reuseSslSessionInDi = value;
  }

  public boolean isReusePiSslSessionInDi() {
    return reusePiSslSessionInDi;
  }

  public void setReusePiSslSessionInDi(boolean value) {
    reusePiSslSessionInDi = value;
  }

  /*
    Perform FTP action synchronously
   */
  public void abort() throws DerException {
    // While an action runs on another thread, sends the interrupt bytes and ABOR and waits for
    // that action to end; when idle it returns without sending anything.
    performAction(1);
  }

  /**
   * Uploads with APPE to remoteFile, reading from the upload stream or local file just as putFile
   * does.
   */
  public void append2() throws DerException {
    performAction(12);
  }

  public void deleteFile(String fileName) throws DerException {
    // Overwrites remoteFile, so a later transfer without a new setRemoteFile targets this name;
    // makeDirectory and removeDirectory do the same.
    setRemoteFile(fileName);
    performAction(6);
  }

  /**
   * Writes remoteFile into the local file when localFilePath is set, otherwise into the download
   * stream.
   */
  public void getFile() throws DerException {
    performAction(4);
  }

  @Override
  public void closeSession() throws DerException {
    closeConnection();
  }

  /**
   * Fills listEntries with names via NLST, or MLSD/MLST according to the settings, with remoteFile
   * as the argument.
   */
  public void listNames() throws DerException {
    performAction(8);
  }

  /**
   * Like listNames but with LIST, so lines go through the full listing parsers.
   */
  public void listDirectory() throws DerException {
    performAction(9);
  }

  public void quit() throws DerException {
    performAction(3);
  }

  /**
   * Connects if needed and runs the whole logon sequence; other actions call it themselves when
   * disconnected.
   */
  public void logon() throws DerException {
    performAction(2);
  }

  public void makeDirectory(String directory) throws DerException {
    setRemoteFile(directory);
    performAction(10);
  }

  public void removeDirectory(String directory) throws DerException {
    setRemoteFile(directory);
    performAction(11);
  }

  public void rename(String newName) throws DerException {
    // RNFR takes remoteFile and RNTO takes newName; remoteFile itself is left unchanged.
    newRemoteName = newName;
    performAction(7);
  }

  /**
   * Unlike putFile it does not require remoteFile; an empty remoteFile sends STOU with no
   * argument.
   */
  public void storeUnique() throws DerException {
    performAction(13);
  }

  public void putFile() throws DerException {
    performAction(5);
  }

  /*
    Set the data to be sent to or received from server
   */
  public void setInputStream(InputStream stream) throws DerException {
    setUploadStream(stream);
    // A non-null stream clears localFilePath, so a path set earlier no longer applies to later
    // transfers; null leaves the path as is.
    if (stream != null) {
      localFilePath = "";
    }
  }

  public void setOutputStream(OutputStream stream) throws DerException {
    setDownloadStream(stream);
    // Downloads write to the local file whenever localFilePath is non-empty, so clearing it is
    // what makes this stream receive the data.
    if (stream != null) {
      localFilePath = "";
    }
  }

  // Protected Methods
  @Override
  protected String handleConfig(ConfigProperty setting) throws DerException {
    // BlockConnectOnPASV and ConnectDIFirst both map to waitForTransfer and are handled in the
    // final else branch. Every other recognised name returns its value on a get and an empty
    // string after a set; unknown names go to the base class.
    if (!setting.matches("BlockConnectOnPASV") && !setting.matches("ConnectDIFirst")) {
      if (setting.matches("MultilineBanner")) {
        if (setting.isGet()) {
          // Gets built by string concatenation give lowercase true/false; CheckTotalEntry,
          // AppendToLocalFile, UseMLSD and UseMLST return True/False instead.
          return "" + multilineBanner;
        }

        multilineBanner = setting.getBoolean();
      } else if (setting.matches("FTPProxyUser")) {
        if (setting.isGet()) {
          return proxyUser;
        }

        proxyUser = setting.getRawString();
      } else if (setting.matches("PortRange")) {
        if (setting.isGet()) {
          return "" + dataConnection.getPortRange();
        }

        dataConnection.setPortRange(setting.getRawString());
      } else if (setting.matches("UseRemoteHostAddressForPassive")) {
        if (setting.isGet()) {
          return "" + useRemoteHostForPassive;
        }

        useRemoteHostForPassive = setting.getBoolean();
      } else if (setting.matches("ActiveModePORTAddress")) {
        if (setting.isGet()) {
          return "" + activeModeAddress;
        }

        activeModeAddress = setting.getString();
      } else if (setting.matches("MaxDirEntries")) {
        if (setting.isGet()) {
          return "" + maxDirEntries;
        }

        maxDirEntries = setting.getInt();
      } else if (setting.matches("UseClearChannel") || setting.matches("UseClearCommandChannel")) {
        if (setting.isGet()) {
          return "" + isClearControlChannel();
        }

        setClearControlChannel(setting.getBoolean());
      } else if (setting.matches("UseClearDataChannel")) {
        if (setting.isGet()) {
          return "" + isClearDataChannel();
        }

        setClearDataChannel(setting.getBoolean());
      } else if (setting.matches("IgnorableErrors")) {
        if (setting.isGet()) {
          return StringUtils.joinWith(",", ignoredErrors);
        }

        // Comma-separated reply codes, for example "550,553"; cleared again when the next action
        // completes.
        ignoredErrors = StringUtils.split(setting.getString(), ",");
      } else if (setting.matches("IgnoreDISSLHandshakeErrors")) {
        // A get reports false; a set is accepted and has no effect.
        if (setting.isGet()) {
          return "false";
        }
      } else if (setting.matches("StopSSLBeforeDisconnecting")) {
        if (setting.isGet()) {
          return "" + stopSslBeforeDisconnecting;
        }

        stopSslBeforeDisconnecting = setting.getBoolean();
      } else if (setting.matches("UseOldAUTHSSL")) {
        if (setting.isGet()) {
          return "" + isUseOldAuthSsl();
        }

        setUseOldAuthSsl(setting.getBoolean());
      } else if (setting.matches("DisconnectDIWhenSSLComplete")) {
        if (setting.isGet()) {
          return "" + isDisconnectDiWhenSslComplete();
        }

        setDisconnectDiWhenSslComplete(setting.getBoolean());
      } else if (setting.matches("ReuseSSLSessionInDI")) {
        if (setting.isGet()) {
          return "" + isReuseSslSessionInDi();
        }

        setReuseSslSessionInDi(setting.getBoolean());
      } else if (setting.matches("ReusePISSLSessionInDI")) {
        if (setting.isGet()) {
          return "" + isReusePiSslSessionInDi();
        }

        setReusePiSslSessionInDi(setting.getBoolean());
      } else if (setting.matches("UseProtWhenImplicit")) {
        if (setting.isGet()) {
          return "" + useProtWhenImplicit;
        }

        useProtWhenImplicit = setting.getBoolean();
      } else if (setting.matches("UseEPSV")) {
        if (setting.isGet()) {
          return "" + useEpsv;
        }

        useEpsv = setting.getBoolean();
      } else if (setting.matches("UseEPRT")) {
        if (setting.isGet()) {
          return "" + useEprt;
        }

        useEprt = setting.getBoolean();
      } else if (setting.matches("SingleLineCommandResponse")) {
        if (setting.isGet()) {
          return "" + singleLineCommand;
        }

        singleLineCommand = setting.getBoolean();
      } else if (setting.matches("DirEntryFormat")) {
        if (setting.isGet()) {
          return (dirEntryParser != null) ? dirEntryParser.getFormat() : "";
        }

        dirEntryParser = new DirEntryFormat(setting.getString());
      } else if (setting.matches("DirEntryPattern")) {
        if (setting.isGet()) {
          return getDirEntryPattern();
        }

        setDirEntryPattern(setting.getString());
      } else if (setting.matches("IgnoreEntries")) {
        if (setting.isGet()) {
          return StringUtils.joinWith(",", ignoredEntries);
        }

        ignoredEntries = StringUtils.split(setting.getString(), ",", true, false);
      } else if (setting.matches("CheckTotalEntry")) {
        if (setting.isGet()) {
          return checkTotalEntry ? "True" : "False";
        }

        checkTotalEntry = setting.getBoolean();
      } else if (setting.matches("SynchronizeDIEvents")) {
        if (setting.isGet()) {
          return "" + synchronizeEvents;
        }

        synchronizeEvents = setting.getBoolean();
      } else if (setting.matches("CalculatePercentDone")) {
        if (setting.isGet()) {
          return "" + isCalculatePercentDone();
        }

        setCalculatePercentDone(setting.getBoolean());
      } else if (setting.matches("FileTimeFormat")) {
        if (setting.isGet()) {
          return fileTimeFormat;
        }

        // An empty format makes fetchModificationTime return the MDTM text unparsed.
        fileTimeFormat = setting.getString();
      } else if (setting.matches("UseModeZ")) {
        if (setting.isGet()) {
          return "" + isModeZ();
        }

        // While connected these setters send MODE or OPTS through performAction, so they fail with
        // code 143 if another action is running.
        setModeZ(setting.getBoolean());
      } else if (setting.matches("ModeZCompressionLevel")) {
        if (setting.isGet()) {
          return "" + getModeZCompressionLevel();
        }

        setModeZCompressionLevel(setting.getInt());
      } else if (setting.matches("DILinger")) {
        if (setting.isGet()) {
          return "" + dataConnection.isLinger();
        }

        dataConnection.setLinger(setting.getBoolean());
      } else if (setting.matches("DILingerTime")) {
        if (setting.isGet()) {
          return "" + dataConnection.getLingerTime();
        }

        dataConnection.setLingerTime(setting.getInt());
      } else if (setting.matches("DIMaxLineLength")) {
        if (setting.isGet()) {
          return "" + dataConnection.getMaxLineLength();
        }

        dataConnection.setMaxLineLength(setting.getInt());
      } else if (setting.matches("RealTimeUpload")) {
        if (setting.isGet()) {
          return "" + dataConnection.isRealTimeUpload();
        }

        dataConnection.setRealTimeUpload(setting.getBoolean());
      } else if (setting.matches("RealTimeUploadAgeLimit")) {
        if (setting.isGet()) {
          return "" + dataConnection.getRealTimeUploadAgeLimit();
        }

        dataConnection.setRealTimeUploadAgeLimit(setting.getInt());
      } else if (setting.matches("MaxTransferRate")) {
        if (setting.isGet()) {
          return "" + dataConnection.getMaxTransferRate();
        }

        dataConnection.setMaxTransferRate(setting.getLong());
      } else if (setting.matches("AppendToLocalFile")) {
        if (setting.isGet()) {
          return appendToLocal ? "True" : "False";
        }

        appendToLocal = setting.getBoolean();
      } else if (setting.matches("UseMLSD")) {
        if (setting.isGet()) {
          return useMlsd ? "True" : "False";
        }

        useMlsd = setting.getBoolean();
      } else if (setting.matches("UseMLST")) {
        if (setting.isGet()) {
          return useMlst ? "True" : "False";
        }

        useMlst = setting.getBoolean();
      } else if (setting.matches("ActiveModeIP")) {
        if (setting.isGet()) {
          return "" + activeModeIp;
        }

        activeModeIp = setting.getString();
      } else if (setting.matches("DILocalPort")) {
        if (setting.isGet()) {
          return "" + localPort;
        }

        localPort = setting.getInt();
      } else if (setting.matches("VirtualHostName")) {
        if (setting.isGet()) {
          return virtualHostName;
        }

        virtualHostName = setting.getString();
      } else {
        return super.handleConfig(setting);
      }
    } else {
      // Shared get and set for BlockConnectOnPASV and ConnectDIFirst.
      if (setting.isGet()) {
        return "" + isWaitForTransfer();
      }

      setWaitForTransfer(setting.getBoolean());
    }

    return "";
  }

  @Override
  public void setLocalFile(String path) {
    super.setLocalFile(path);
    // A non-empty path drops any upload stream, because uploads read uploadStream whenever it is
    // non-null.
    if (localFilePath.length() != 0) {
      uploadStream = null;
    }
  }

  public boolean isCalculatePercentDone() {
    return calculatePercentDone;
  }

  public void setCalculatePercentDone(boolean value) {
    calculatePercentDone = value;
  }

  private boolean isWaitForTransfer() {
    return waitForTransfer;
  }

  private void setWaitForTransfer(boolean value) {
    waitForTransfer = value;
  }

  @Override
  public void setTimeout(int value) {
    synchronized (lock) {
      // The null check allows calls made before initialize has created dataConnection; both
      // connections then share the same timeout.
      if (dataConnection != null) {
        dataConnection.setTimeout(value);
      }

      super.setTimeout(value);
    }
  }

  @Override
  public void setInBufferSize(int size) throws DerException {
    synchronized (lock) {
      // Applied to both connections under lock, replacing the 262144-byte defaults on the data
      // side.
      super.setInBufferSize(size);
      dataConnection.setInBufferSize(size);
    }
  }

  @Override
  public void setOutBufferSize(int size) throws DerException {
    synchronized (lock) {
      super.setOutBufferSize(size);
      dataConnection.setOutBufferSize(size);
    }
  }

  // Private Methods
  private void resetState() {
    // Called from initialize; listEntries and transfer settings are not touched.
    remoteFile = "";
    currentDirectory = "";
    localFilePath = "";
    account = "";
    password = "";
    username = "";
    calculatePercentDone = true;
  }

  public void setOverwrite(boolean value) {
    overwrite = value;
  }

  public boolean isOverwrite() {
    return overwrite;
  }

  public String getDirEntryPattern() {
    return dirEntryPattern;
  }

  // Format: "name,size,time,type[=dirValue]|regex"
  public void setDirEntryPattern(String pattern) {
    // Null or empty disables the custom pattern but keeps the old field indexes, which are not
    // read while dirEntryPatternParser is null.
    if (pattern == null || pattern.length() == 0) {
      dirEntryPatternParser = null;
    } else {
      // Text before the first | lists group numbers for name, size, time and type. Example
      // "4,2,1,3=<DIR>|regex": name is group 4, size group 2, time group 1, type group 3, and an
      // entry is a directory when group 3 equals <DIR>.
      int i = pattern.indexOf("|");
      String[] fields = StringUtils.split(pattern.substring(0, i), ",", true);
      nameFieldIndex = Integer.parseInt(fields[0]);
      sizeFieldIndex = Integer.parseInt(fields[1]);
      timeFieldIndex = Integer.parseInt(fields[2]);
      // Without "=value" dirTypeValue stays empty, so only a type group equal to the empty string
      // marks a directory.
      String[] typeValue = StringUtils.split(fields[3], "=", true);
      typeFieldIndex = Integer.parseInt(typeValue[0]);
      dirTypeValue = "";
      if (typeValue.length > 1) {
        dirTypeValue = typeValue[1];
      }
      // The regex starts after the first |, so it may itself contain further | characters.
      dirEntryPatternParser = new RegexHelper(pattern.substring(i + 1), 5);
    }

    dirEntryPattern = pattern;
  }

  public boolean remoteFileExists() {
    // Logs on first when disconnected; a logon failure propagates, while listing failures below
    // yield false.
    if (!isConnected()) {
      logon();
    }

    boolean isFileExists = false;
    // maxDirEntries is lifted to -1 so every entry is collected for the search, and restored in
    // finally.
    int savedMaxDirEntries = maxDirEntries;
    maxDirEntries = -1;
    try {
      // If another action is running, listNames fails with code 143, which is caught and reported
      // as false.
      doEvents();
      listNames();
      int entrySize = listEntries.size();
      for (int i = 0; i < entrySize; i++) {
        ListEntry entry = (ListEntry)listEntries.elementAt(i);
        // An entry matches only when its parsed name equals remoteFile ignoring case, so a server
        // that lists paths instead of bare names gives false.
        if (remoteFile.equalsIgnoreCase(entry.getFileName())) { // If the file is found
          isFileExists = true;
          break;
        }
      }
    }
    catch (Exception e) {
      return false;
    }
    finally {
      // Listing errors are discarded and the entries cleared, so this call leaves neither a
      // listing nor a pending error behind.
      setPendingError((Exception)null);
      listEntries.clear();
      maxDirEntries = savedMaxDirEntries;
    }
    return isFileExists;
  }

  private void sendCommandInternal(String command) throws DerException {
    // Waits for the final reply, treating 1xx as preliminary.
    sendCommandFull(command, null, false, true);
  }

  private void sendCommandWithArg(String command, String argument) throws DerException {
    sendCommandFull(command, argument, false, true);
  }

  private void sendCommandWithFlag(String command, String argument, boolean flag) throws DerException {
    // flag is passed as stopOnPreliminary, letting a 1xx reply end the wait.
    sendCommandFull(command, argument, flag, true);
  }

  /*
    Core methods

   */

  private void sendCommandFull(String command, String argument, boolean stopOnPreliminary, boolean flag) throws DerException {
    String str = command;
    // The argument is added after a space only when non-empty, so an empty argument sends the bare
    // command.
    if (argument != null && argument.length() > 0) {
      str = str + " " + argument;
    }
    // Commands go to onTrail with direction 0; reply lines go with direction 1 from readReply and
    // login.
    fireTrail(0, str);
    // Cleared before sending so performAction can tell whether this command's reply was read; with
    // flag false the caller must read it.
    replyReceived = false;
    sendBytes(str + "\r\n");
    if (flag) {
      readFinalReply(stopOnPreliminary);
    }
  }

  /*
    Conversion to/ from string
   */
  @Override
  protected String decode(byte[] data, int offset, int length) {
    return charset.decode(data, offset, length);
  }

  private void readFinalReply(boolean stopOnPreliminary) throws DerException {
    readReply(stopOnPreliminary, true);
  }

  private void readReply(boolean stopOnPreliminary, boolean raiseErrors) throws DerException {
    /*
      read full server responses, evaluate them and set
      the response code and message
     */
    char[] replyCode = new char[5];
    // replyCode[0] non-zero means a multi-line reply is open; the array then holds its three-digit
    // code and a space that the closing line must match.
    boolean done=false;
    DerException exception = null;
    do {
      // Blank lines are skipped and never count as replies.
      do {
        readLine();
        fireTrail(1, lastReply);
      } while (lastReply.length()==0);
      // Example: "211-Features" opens a block with code 211 and empties multilineReply, " MDTM"
      // and " SIZE" are appended, and "211 End" closes it and is then evaluated like a single-line
      // reply.
      if(replyCode[0]!='\0'){
        // inside a multi-line reply, only a line with the same code ends it
        if (replyCode[0] == lastReply.charAt(0) && replyCode[1]==lastReply.charAt(1)
                && replyCode[2] == lastReply.charAt(2) &&
                (lastReply.length() == 3 || replyCode[3] == lastReply.charAt(3))
                ) {
          replyCode[0]='\0';
        } else {
          multilineReply += lastReply + "\r\n";
          continue;
        }
      } else {
        // A '-' as fourth character marks the first line of a multi-line reply; lines of three
        // characters or fewer are taken as complete replies.
        if(lastReply.length()>3 && lastReply.charAt(3)=='-') {
          replyCode[0]=lastReply.charAt(0);
          replyCode[1]=lastReply.charAt(1);
          replyCode[2]=lastReply.charAt(2);
          replyCode[3]=' ';
          replyCode[4]='\0';
          multilineReply="";
          continue;
        }
      }
      // Case labels are the character codes of the reply's first digit, '1' through '5'.
      switch (lastReply.charAt(0)) {
        case 49:
          // A 1xx reply starts the data transfer; unless stopOnPreliminary is set, reading
          // continues to the final 2xx-5xx reply.
          dataConnection.startTransfer();
          if (stopOnPreliminary) done = true;
          break;
        case 50:
        case 51:
          done = true;
          break;
        case 52:
        case 53:
          while (dataConnection.isConnecting()) dataConnection.doEvents();
          dataConnection.close(false, false);
          if (!dataConnection.isConnected()) dataConnection.setTransferMode(0);
          String str = lastReply.substring(0, 3);
          // A code listed in ignoredErrors turns off raising for the rest of this read, so the
          // method returns normally.
          if (StringUtils.contains(ignoredErrors, str)) {
            raiseErrors = false;
          }
          if (raiseErrors)
            exception = new DerException(141, "FTP protocol error: " + lastReply);
          done = true;
          break;
        // Any other first character, such as a 6 or a letter, is treated as an unexpected reply.
        default:
          if (raiseErrors) {
            exception = new DerException(141, "Unexpected server response: " + lastReply);
          }
          done = true;
          break;
      }
    } while (!done);
    // The exception is held until the whole reply has been read, so the next read starts at a
    // fresh reply.
    replyReceived = true;
    if (raiseErrors && exception != null) throw exception;
  }

  /*
   Setter/Getter methods
   */
  public void setUsername(String value) {
    // Null is stored as empty; an empty username makes login skip USER.
    username = (value != null) ? value : "";
  }

  public String getUsername() {
    return username;
  }

  public void setPassword(String value) {
    // An empty password still sends PASS when the USER reply starts with 331.
    password = (value != null) ? value : "";
  }

  public String getPassword() {
    return password;
  }

  public void setAccount(String value) {
    // ACCT is sent only when this is non-empty.
    account = (value != null) ? value : "";
  }

  public String getAccount() {
    return account;
  }

  public void setCurrentDirectory(String directory) throws DerException {
    // A busy client rejects the change with code 143 without storing it. When disconnected, the
    // value is stored and applied by CWD or CDUP during the next logon.
    if (busyState != 0)
      throw new DerException(143, "Busy performing current action.");
    if (directory == null)
      directory = "";
    currentDirectory = directory;
    if (isConnected()) {
      performAction(16);
    }
  }

  public String getCurrentDirectory() {
    int idx;
    if (isConnected()) {
      // When connected the cached value is dropped and replaced from PWD; when disconnected the
      // last set or fetched value is returned.
      currentDirectory = "";
      sendCommandInternal("PWD");
      int i;
      // Takes the text between the first two double quotes: for 257 "/pub/docs" is current, idx
      // stops just past the first quote and i at the second, giving /pub/docs. With no quote both
      // indexes reach the end and the result is empty.
      for (idx = 0; idx < lastReply.length() && lastReply.charAt(idx++) != '"';) {
      }
      for (i = idx; i < lastReply.length() && lastReply.charAt(i) != '"'; i++) {
      }
      currentDirectory = lastReply.substring(idx, i);
    }
    return currentDirectory;
  }

  public void setRemoteFile(String value) {
    remoteFile = (value != null) ? value : "";
  }

  public String getRemoteFile() {
    return remoteFile;
  }

  private String parseTimestamp(String timestamp) {
    int i = 0;
    // Expects 14 digits YYYYMMDDhhmmss, optionally followed by a dot and a fraction; the digits
    // after the dot are parsed as a number and set as the millisecond field, and an unparsable
    // fraction leaves it 0.
    int idx = timestamp.indexOf('.');
    if (idx > 0) {
      String s2 = timestamp.substring(idx + 1);
      try {
        i = (int) StringUtils.parseNumber(s2);
      } catch (Exception e) {
      }
      timestamp = timestamp.substring(0, idx);
    }

    // Format the file timestamp
    Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(""),
            Locale.getDefault());
    // Fields are cut at fixed offsets, and the month is reduced by one because Calendar months
    // count from zero. A shorter value throws from substring or parseInt, which
    // getModificationTime turns into an empty string.
    calendar.set(
            Integer.parseInt(timestamp.substring(0, 4)),
            Integer.parseInt(timestamp.substring(4, 6)) - 1,
            Integer.parseInt(timestamp.substring(6, 8)),
            Integer.parseInt(timestamp.substring(8, 10)),
            Integer.parseInt(timestamp.substring(10, 12)),
            Integer.parseInt(timestamp.substring(12))
    );
    calendar.set(14, i);
    return TimeUtil.format(calendar.getTime(), fileTimeFormat);
  }

  public String getModificationTime() {
    // Returns an empty string on any failure, including a busy client or an error reply.
    try {
      return fetchModificationTime();
    } catch (Exception e) {
      return "";
    }
  }

  public String fetchModificationTime() {
    performAction(19);
    // Drops the three-digit code and the following space, leaving only the timestamp text.
    String timeString = lastReply.substring(4);
    if (fileTimeFormat != null && fileTimeFormat.length() > 0) {
      return parseTimestamp(timeString);
    }
    return timeString;
  }

  public long getFileSize() {
    // A SIZE reply "213 1048576" yields 1048576; any failure in fetchFileSize makes this return 0.
    try {
      return fetchFileSize();
    } catch (Exception e) {
      return 0L;
    }
  }

  public long fetchFileSize() {
    performAction(18);
    return Long.parseLong(lastReply.substring(4));
  }

  public void setPassive(boolean value) {
    passive = value;
  }

  public boolean isPassive() {
    return passive;
  }

  public void setTransferType(int type) throws DerException {
    // Only 1 (TYPE A) and 2 (TYPE I) send a command while connected; any value is stored, and
    // logon sends TYPE again for 1 or 2 after reconnecting.
    if (isConnected()) {
      if (type == 1) {
        performAction(14);
      } else if (type == 2) {
        performAction(15);
      }
    }

    transferType = type;
  }

  public int getTransferType() {
    return transferType;
  }

  public void setModeZ(boolean value) {
    // While connected MODE Z or MODE S is sent first; performAction throws on failure, so the flag
    // changes only if that command succeeded.
    if (isConnected()) {
      performAction(value ? 20 : 21);
    }

    modeZ = value;
  }

  public boolean isModeZ() {
    return modeZ;
  }

  public void setModeZCompressionLevel(int level) {
    // The level is stored before OPTS is sent, so it stays changed even if the server rejects the
    // command.
    modeZCompressionLevel = level;
    if (isConnected()) {
      performAction(22);
    }
  }

  public int getModeZCompressionLevel() {
    return modeZCompressionLevel;
  }

  public String getStartByte() {
    return startByte;
  }

  public void setStartByte(String value) {
    // Null or empty becomes "0", which performAction treats as no REST.
    startByte = ((value == null) || (value.length() == 0)) ? "0" : value;
  }

  private void openDataConnection() {
    // Make sure data connection is not open or active
    dataConnection.close(false, false);
    // Polls every 20 ms, processing events, until the previous connection has closed, since the
    // same DataConnection object is reused for every transfer.
    while (!dataConnection.isClosed()) {
      doEvents();
      dataConnection.pause(20);
    }
    dataConnection.prepare();
    // Control SSL start mode 3 or clearDataChannel gives the data connection mode 3; otherwise it
    // gets mode 2 plus the control connection's certificate and trust settings.
    if ((getSslStartMode() == 3) || clearDataChannel) {
      dataConnection.setSslStartMode(3);
    } else {
      dataConnection.setSslStartMode(2);
      dataConnection.setSslAcceptServerCert(getSslAcceptServerCert());
      dataConnection.setSslCertName(getSslCertName());
      dataConnection.setTrustedCaPath(getTrustedCaPath());
      dataConnection.setTrustedCa(getTrustedCa());
      dataConnection.setSslCertData(getSslCertData());
      dataConnection.config("SSLIncludeCertChain=" + config("SSLIncludeCertChain"));
    }

    dataConnection.setUseKeepAlive(true);
    boolean epsv = useEpsv;
    boolean eprt = useEprt;
    if (!StringUtils.isNullOrEmpty(localHost)) {
      dataConnection.setLocalHost(getLocalHost());
    }
    // The data connection follows modeZ and its level; the matching MODE Z command is sent by
    // logon or setModeZ, not here.
    dataConnection.setCompression(modeZ, modeZCompressionLevel);
    dataConnection.setLocalPort(localPort);
    try {
      if (passive) {
        if (epsv) {
          sendCommandInternal("EPSV");
        } else {
          sendCommandInternal("PASV");
        }
        // Only a reply starting with 22 is accepted; otherwise the error goes to fireError and the
        // method returns without connecting.
        if (lastReply.charAt(0) != '2' || lastReply.charAt(1) != '2') {
          fireError(141, "Unexpected server reply.");
        }
        else {
          int port = 0;
          String ip;
          // The data connection is given a clone of the firewall settings; a failed clone leaves
          // its previous firewall setting.
          if (firewallSettings == null) {
            dataConnection.setFirewall((ConnectionOptions) null);
          } else {
            try {
              dataConnection.setFirewall((ConnectionOptions) firewallSettings.clone());
            } catch (Exception e) {
            }
          }
          // For PASV the numbers are taken from inside the parentheses, or from offset 4 when
          // there are none, then trimmed to the first and last digit.
          int open_parentheses_pos = lastReply.indexOf("(") + 1;
          int closed_parentheses_pos = lastReply.indexOf(")", open_parentheses_pos);
          if (!epsv) {
            if (open_parentheses_pos == 0) {
              open_parentheses_pos = 4;
            }
            if (closed_parentheses_pos == -1) {
              closed_parentheses_pos = lastReply.length();
            }
            while (open_parentheses_pos < lastReply.length() && !Character.isDigit(lastReply.charAt(open_parentheses_pos))) {
              open_parentheses_pos++;
            }
            while (closed_parentheses_pos > open_parentheses_pos && !Character.isDigit(lastReply.charAt(closed_parentheses_pos - 1))) {
              closed_parentheses_pos--;
            }
          }
          String pasvString = lastReply.substring(open_parentheses_pos, closed_parentheses_pos);
          if (epsv) {
            // The EPSV text must give at least four |-separated fields with the port in the
            // fourth; the host is getRemoteHost() when the second field is empty, otherwise the
            // third field.
            String[] epsvFields = StringUtils.split(pasvString, "|", true, true);
            if (epsvFields.length < 4) {
              throw new DerException(141, "FTP protocol error: invalid server response to EPSV command.");
            }
            if (!(epsvFields[1].length() > 0)) {
              ip = getRemoteHost();
            } else {
              ip = epsvFields[2];
            }
            try {
              port = Integer.parseInt(epsvFields[3]);
            } catch (NumberFormatException n_error) {
              String message = "FTP protocol error: cannot parse port (" + DerException.describe(n_error) + ").";
              throw new DerException(141, message);
            }
          } else {
            String[] pasvFields = StringUtils.split(pasvString, ",", true);
            if (pasvFields.length < 6) {
              throw new DerException(141, "FTP protocol error: invalid server response to PASV command.");
            }
            try {
              // The fifth and sixth numbers are the port's high and low bytes: for
              // (h1,h2,h3,h4,19,137) the port is 19 × 256 + 137 = 5001.
              for (int i = 0; i < 2; ++i) {
                port = port * 256 + Integer.parseInt(pasvFields[4 + i]);
              }
            } catch (NumberFormatException n_error) {
              String message = "FTP protocol error: cannot parse port (" + DerException.describe(n_error) + ").";
              throw new DerException(141, message);
            }
            if (!useRemoteHostForPassive) {
              // The first four PASV numbers joined with dots become the host only when
              // useRemoteHostForPassive is off.
              ip = StringUtils.joinWith(".", pasvFields, 0, 4);
            } else {
              ip = getRemoteHost();
            }
          }
          dataConnection.setRemoteHost(ip);
          dataConnection.setRemotePort(port);
          try {
            dataConnection.connect();
          } catch (DerException e) {
            fireError(e.getCode(), "Could not open a connection bound to a specific interface, trying INADDR_ANY.");
            dataConnection.setLocalHost("");
            dataConnection.connect();
          }
          if (waitForTransfer) {
            while (!dataConnection.isConnected()) {
              doEvents();
            }
          }
        }
      } else {
        // Listening is started before the port is read, so getLocalPort gives the port to
        // advertise.
        dataConnection.setListening(true);
        String portAddress = activeModeAddress;
        if (portAddress == null || portAddress.length() == 0) {
          int port = dataConnection.getLocalPort();
          String ip = StringUtils.isNullOrEmpty(activeModeIp) ? dataConnection.getLocalHost() : activeModeIp;
          if (eprt) {
            portAddress = new StringBuilder().append("|").append(1).append("|").append(ip).append("|").append(port).append("|").toString();
          } else {
            String[] addressSegments = StringUtils.split(ip, ".", true);
            // PORT splits the port into high and low parts: port 5001 is sent as the four address
            // parts followed by 19,137.
            portAddress = StringUtils.joinWith(",", addressSegments) + "," + port / 256 + "," + port % 256;
          }
        }
        if (eprt) {
          sendCommandWithArg("EPRT", portAddress);
        } else {
          sendCommandWithArg("PORT", portAddress);
        }
      }
    } catch (Exception e) {
      // Any failure resets the transfer mode to 0 so performAction's wait loops end, then rethrows
      // as DerException.
      dataConnection.setTransferMode(0);
      throw new DerException(e);
    }
  }


  @Override
  void pause(int millis) throws DerException {
    try {
      super.pause(millis);
    } finally {
      // When the event thread pauses it dispatches queued events; this is what lets
      // waitForEventQueue, blocked on another thread, return.
      if (ArrayUtil.currentThread() == eventThread && !eventQueue.isEmpty()) {
        eventQueue.dispatch();
      }

    }
  }

  private void waitForEventQueue() {
    synchronized (lock) {
      // Returns once the queue is empty, which happens when the event thread dispatches it in
      // pause; waiters on lock are woken before and after.
      ArrayUtil.wakeAll(lock);
      while (!eventQueue.isEmpty()) {
        ArrayUtil.waitOn(lock, 20);
      }
      ArrayUtil.wakeAll(lock);
    }
  }

  @Override
  void initSslStartMode() {
    // Default SSL start mode 3, for which negotiateSecurity starts no TLS and openDataConnection
    // gives the data connection mode 3.
    sslStartModeDefault = 3;
  }

  /*
   Couple of commands while login and authentication
   */
  private void negotiateSecurity() throws DerException {
    prepareSsl();
    boolean greetingRead = false;
    boolean sentHostCommand = false;
    // Start modes as handled here: 1 starts TLS right after connecting; 2 reads the greeting,
    // sends AUTH and starts TLS; 0 acts like 1 on a port other than 21 and like 2 on port 21;
    // other modes start no TLS.
    switch (getSslStartMode()) {
      case 0:
        if (getRemotePort() != 21) {
          startSsl();
          break;
        }
        // on the standard port, automatic mode continues as explicit AUTH
      case 2:
        readFinalReply(false);
        greetingRead = true;
        sendCommandWithArg("AUTH", useOldAuthSsl ? "SSL" : "TLS");
        startSsl();
        // With AUTH TLS, HOST, login and PBSZ/PROT P happen here over the secured channel, and
        // login sets loginPerformed so logon does not repeat it; with AUTH SSL, login and PROT are
        // left to logon.
        if (!useOldAuthSsl) {
          if (!StringUtils.isNullOrEmpty(virtualHostName)) {
            sentHostCommand = true;
            sendCommandWithArg("HOST", virtualHostName);
          }
          login();
          if (!clearDataChannel) {
            sendCommandInternal("PBSZ 0");
            sendCommandInternal("PROT P");
          }
        }
        break;
      case 1:
        startSsl();
        break;
      default:
        break;
    }
    // The greeting is read here for every path that did not read it before AUTH.
    if (!greetingRead) {
      readFinalReply(false);
    }
    if (!sentHostCommand && !StringUtils.isNullOrEmpty(virtualHostName)) {
      sendCommandWithArg("HOST", virtualHostName);
    }
  }

  private void login() {
    boolean isBannerMultiline = multilineBanner;
    String proxyUserTransient = null;
    // USER is sent without waiting and its reply read here; with multilineBanner, lines that do
    // not start with a digit are skipped.
    if (username.length() > 0) {
      sendCommandFull("USER", username, false, false);
      do {
        readLine();
        setReplyPending(false);
        fireTrail(1, lastReply);
      }
      while (lastReply.length() == 0 || isBannerMultiline && !Character.isDigit(lastReply.charAt(0)));
      // a proxy greeting answers USER user@host; log in again as the proxy user
      if (lastReply.startsWith("220-")) {
        // The proxy user falls back to the part of username before @: name@host becomes name, and
        // a username without @ is sent again unchanged.
        proxyUserTransient = proxyUser;
        if (proxyUserTransient.length() == 0) {
          int i = username.indexOf("@");
          if (i > -1) {
            proxyUserTransient = username.substring(0, i);
          } else {
            proxyUserTransient = username;
          }
        }
        sendCommandFull("USER", proxyUserTransient, false, true);
      } else if (lastReply.length() > 3 && lastReply.charAt(3) == '-') {
        String userReplyCode = lastReply.substring(0, 3);
        do {
          readLine();
          fireTrail(1, lastReply);
        } while (!lastReply.startsWith(userReplyCode) || (lastReply.length() > 3 && lastReply.charAt(3) != ' '));
        replyReceived = true;
      } else {
        replyReceived = true;
      }
    }
    // PASS goes out when a password is set or the server asked for one with 331, even if the
    // password is empty.
    if (password.length() > 0 || lastReply.startsWith("331")) {
      sendCommandWithArg("PASS", password);
    }
    if (account.length() > 0) {
      sendCommandWithArg("ACCT", account);
    }
    loginPerformed = true;
  }

  /*
    Connect or disconnect from the server
   */

  @Override
  public void connect(boolean connected) throws DerException {
    // Does nothing when already connected; otherwise opens the socket and runs the SSL and
    // greeting steps, leaving login to the caller unless AUTH TLS already did it.
    if (connected) {
      if (!isConnected()) {
        fireTrail(2, "Connecting to FTP server.");
        openConnection(true);
        negotiateSecurity();
      }
    } else {
      // Closes the control connection through the base class, then the data connection.
      super.connect(connected);
      dataConnection.close(false, false);
    }
  }

  public void setRawCommand(String command) throws DerException {
    // Null becomes empty, and the command is sent at once; its reply is left in lastReply.
    rawCommand = (command!=null)?command:"";
    performAction(17);
  }

  @Override
  void closeConnection(){
    // Action 0 closes both connections while an action is running.
    performAction(0);
  }

  public boolean isIdle() {
    return busyState == 0;
  }

  /*
    Perform the action based on server response and
    data channel and set the Busy State
   */
  private void performAction(int action) throws DerException {
    synchronized (lock) {
      // While busy, only abort (1) and close (0) are accepted; anything else fails with code 143
      // and changes nothing.
      if (busyState != 0) {
        if (action != 1 && action != 0)
          throw new DerException(143, "Busy performing current action.");
        boolean waitForAbortCompletion = (action == 1);
        boolean abortSent = false;
        if (action == 1) {
          try {
            // Telnet IAC IP, IAC DM ahead of ABOR
            byte[] interruptSequence = { (byte)-1, (byte)-12, (byte)-1, (byte)-14 };
            // ABOR's reply is not read here; it is read at the end, after the running action has
            // cleared busyState.
            setUrgentMode(true);
            sendRawBytes(interruptSequence);
            sendCommandFull("ABOR", null, false, false);
            abortSent = true;
          } catch (DerException e) {
            fireError(141, "Failed to send ABOR command: " + DerException.describe(e));
            // If the interrupt cannot be sent, the abort becomes a close of both connections.
            action = 0;
          }
        }
        if (action == 0) {
          super.closeConnection();
          dataConnection.close(false, false);
        }
        if (waitForAbortCompletion) {
          ArrayUtil.wakeAll(lock);
          // Waits for the running action to clear busyState for timeout × timeoutUnitMillis, or
          // 10000 ms when timeout is 0, then throws code 201; for example timeout 5 with a 1000 ms
          // unit allows 5000 ms.
          TimeUtil deadline = new TimeUtil().plusMillis((timeout > 0) ?
                    (timeout * timeoutUnitMillis) : 10000L);
          while (busyState != 0) {
            if (deadline.minus(TimeUtil.now()) < 0)
              throw new DerException(201, "Timeout.");
            ArrayUtil.waitOn(lock, 20);
          }
        }
        if (abortSent)
          readFinalReply(false);
        return;
      }
      // When idle, abort and close return at once.
      if (action == 0 || action == 1) {
        return;
      }
      beginOperation();
    }
    long start_pos = 0L;
    try {
      // StartByte is parsed before anything is sent; a non-number ends the operation with code
      // 202.
      if (startByte != null && startByte.length() > 0) {
        start_pos = Long.parseLong(startByte);
      }
    } catch (NumberFormatException e) {
      endOperation();
      String str = "Invalid StartByte: " + DerException.describe(e);
      throw new DerException(202, str);
    }
    // Every action except logon and quit logs on first when disconnected; that nested call runs
    // and finishes its own operation before busyState is set to this action.
    if (!isConnected())
      switch (action) {
        case 2:
        case 3:
          break;
        default:
          performAction(2);
          break;
      }
    busyState = action;
    InputStream inputStream = null;
    OutputStream outputStream = null;
    File localFile = null;
    // A non-empty localFilePath makes downloads write that file and uploads read it when no upload
    // stream is set.
    if (localFilePath.length() > 0) {
      localFile = new File(localFilePath);
    }
    // Streams opened from a local file are always closed afterwards. Streams supplied by the
    // caller are closed only if closeStreamAfterTransfer is set.
    boolean closeStreams = closeStreamAfterTransfer;
    dataConnection.setStartOffset(start_pos);
    DerException exception = null;
    try {
      synchronized (lock) {
        switch (action) {
          case 2:
            // Logon order: connect and secure, login unless AUTH TLS did it, data-channel
            // protection, optional CCC, then TYPE, MODE Z and the stored directory, so settings
            // made while disconnected are replayed.
            loginPerformed = false;
            connect(true);
            if (!loginPerformed) {
              login();
            }
            // PROT C is sent whenever clearDataChannel is set; PROT P only for TLS started at
            // connect time, since the AUTH path sends its own.
            if (clearDataChannel) {
              sendCommandInternal("PBSZ 0");
              sendCommandInternal("PROT C");
            } else if (useProtWhenImplicit && (getSslStartMode() == 1
                      || (getSslStartMode() == 0
                      && getRemotePort() != 21))) {
              sendCommandInternal("PBSZ 0");
              sendCommandInternal("PROT P");
            }
            if (clearControlChannel) {
              // stopSsl runs only after the CCC reply has been read.
              sendCommandInternal("CCC");
              stopSsl();
            }
            if (transferType == 1) {
              sendCommandWithArg("TYPE", "A");
            } else if (transferType == 2) {
              sendCommandWithArg("TYPE", "I");
            }
            if (modeZ) {
              sendCommandWithArg("MODE", "Z");
              sendCommandWithArg("OPTS MODE Z LEVEL", "" + modeZCompressionLevel);
            }
            if (currentDirectory.length() != 0) {
              if (currentDirectory.equals("..")) {
                sendCommandInternal("CDUP");
              } else {
                sendCommandWithArg("CWD", currentDirectory);
              }
              listEntries.clear();
            }
            break;
          case 3:
            if (isConnected()) {
              try {
                // QUIT errors do not stop the disconnect: the error is kept pending and
                // connect(false) runs in finally; code 301 is also noted on the trail.
                sendCommandInternal("QUIT");
              } catch (DerException e) {
                if (e.getCode() == 301) {
                  fireTrail(2, "Forcing disconnection from FTP server.");
                }
                setPendingError((Exception) e);
              } finally {
                if (stopSslBeforeDisconnecting && sslState == 3) {
                  stopSsl();
                }
                connect(false);
              }
            }
            break;
          case 4:
            // Proceeds when overwriting is allowed, there is no local file, it does not exist yet,
            // or appending was requested; otherwise code 148.
            if (overwrite || localFile == null || !localFile.exists() ||
                    appendToLocal) {
              if (remoteFile == null || remoteFile.length() == 0)
                throw new DerException(146, "Please specify a remote file for download.");
              if (localFile != null) {
                // Resuming or appending needs an existing local file, which is then opened in
                // append mode so data lands after the existing bytes.
                if (start_pos > 0L && !localFile.exists())
                  throw new DerException(145, "Local file does not exist and StartByte > 0");
                if (appendToLocal && !localFile.exists())
                  throw new DerException(145, "Local file does not exist and AppendToLocalFile=True");
                outputStream = new BufferedOutputStream(new FileOutputStream(localFile, (start_pos > 0L || appendToLocal)));
                closeStreams = true;
              } else {
                outputStream = downloadStream;
              }
              // expectedSize feeds the percent value in onTransfer; SIZE errors are ignored and
              // leave it 0.
              transferInfo[1].expectedSize = 0L;
              if (calculatePercentDone) {
                try {
                  sendCommandWithArg("SIZE", remoteFile);
                  transferInfo[1].expectedSize = Long.parseLong(lastReply.substring(4));
                } catch (DerException e) {}
              }
              // Mode 3 when there is a stream to write to and 1 when there is none.
              dataConnection.setTransferMode((outputStream != null) ? 3 : 1);
              openDataConnection();
              dataConnection.setOutputStream(outputStream);
              // REST precedes RETR so the server starts sending at startByte.
              if (startByte.length() > 0 && !startByte.equals("0"))
                sendCommandWithArg("REST", startByte);
              sendCommandWithArg("RETR", remoteFile);
              // Blocks, processing events, until the transfer mode returns to 0.
              while (dataConnection.getTransferMode() != 0) {
                doEvents();
              }
              break;
            }
            throw new DerException(148, "LocalFile already exists and Overwrite is False.");
          case 5:
          case 12:
            // APPE and STOR need a remote name; STOU falls through past this check.
            if (remoteFile == null || remoteFile.length() == 0)
              throw new DerException(146, "Please specify a remote file for upload.");
            // STOU shares the upload code without requiring a remote file name
          case 13:
            if (localFile == null && uploadStream == null)
              throw new DerException(145, "Please specify a local file for upload.");
            inputStream = uploadStream;
            transferInfo[0].expectedSize = 0L;
            // A local file is opened only when no upload stream is given; expectedSize comes from
            // the file length or, for a stream, available(), which may be less than the stream's
            // full length.
            if (inputStream == null) {
              inputStream = new BufferedInputStream(new FileInputStream(localFile));
              closeStreams = true;
              if (calculatePercentDone)
                transferInfo[0].expectedSize = localFile.length();
            } else {
              if (calculatePercentDone)
                try {
                  transferInfo[0].expectedSize = uploadStream.available();
                } catch (IOException e) {}
            }
            // The local stream skips startByte bytes while REST tells the server the same offset.
            if (start_pos != 0L)
              inputStream.skip(start_pos);
            dataConnection.setTransferMode(2);
            openDataConnection();
            dataConnection.setInputStream(inputStream);
            if (startByte.length() > 0 && !startByte.equals("0"))
              sendCommandWithArg("REST", startByte);
            switch (action) {
              case 5:
                sendCommandWithArg("STOR", remoteFile);
                break;
              case 12:
                sendCommandWithArg("APPE", remoteFile);
                break;
              case 13:
                sendCommandWithArg("STOU", remoteFile);
                break;
              default:
                break;
            }
            while (dataConnection.getTransferMode() != 0) {
              doEvents();
            }
            break;
          case 6:
            sendCommandWithArg("DELE", remoteFile);
            break;
          case 7:
            sendCommandWithArg("RNFR", remoteFile);
            sendCommandWithArg("RNTO", newRemoteName);
            break;
          case 8:
            listEntries.clear();
            // MLST is used only when useMlst is set and useMlsd is not; then the entry comes from
            // the multi-line reply body, with its leading space and trailing CRLF removed, parsed
            // as type 6.
            if (!useMlst || useMlsd) {
              dataConnection.setTransferMode(useMlsd ? 6 : 4);
              openDataConnection();
              sendCommandWithArg(useMlsd ? "MLSD" : "NLST", remoteFile);
              while (dataConnection.getTransferMode() != 0) {
                doEvents();
              }
            } else {
              sendCommandWithArg("MLST", remoteFile);
              if (multilineReply.length() > 3 && multilineReply.charAt(0) == ' ') {
                parseDirEntry(multilineReply.substring(1, multilineReply.length() -
                        "\r\n".length()), 6);
              }
            }
            break;
          case 9:
            listEntries.clear();
            // Same choice as for names, with LIST and mode 5 instead of NLST and mode 4.
            if (!useMlst || useMlsd) {
              dataConnection.setTransferMode(useMlsd ? 6 : 5);
              openDataConnection();
              sendCommandWithArg(useMlsd ? "MLSD" : "LIST", remoteFile);
              while (dataConnection.getTransferMode() != 0) {
                doEvents();
              }
            } else {
              sendCommandWithArg("MLST", remoteFile);
              if (multilineReply.length() > 3 && multilineReply.charAt(0) == ' ') {
                parseDirEntry(multilineReply.substring(1, multilineReply.length() - "\r\n".length()),
                        6);
              }
            }
            break;
          case 10:
            sendCommandWithArg("MKD", remoteFile);
            break;
          case 11:
            sendCommandWithArg("RMD", remoteFile);
            break;
          case 16:
            if (currentDirectory.equals("..")) {
              sendCommandInternal("CDUP");
            } else {
              sendCommandWithArg("CWD", currentDirectory);
            }
            // Entries from the previous directory are dropped.
            listEntries.clear();
            break;
          case 18:
            sendCommandWithArg("SIZE", remoteFile);
            break;
          case 19:
            sendCommandWithArg("MDTM", remoteFile);
            break;
          case 14:
            sendCommandWithArg("TYPE", "A");
            transferType = 1;
            break;
          case 15:
            sendCommandWithArg("TYPE", "I");
            transferType = 2;
            break;
          case 17:
            // With no raw command, only one reply is read, for example a pending one.
            if (rawCommand != null && rawCommand.length() > 0)
              sendCommandWithFlag(rawCommand, null, singleLineCommand);
            else
              readFinalReply(singleLineCommand);
            break;
          case 20:
            sendCommandWithArg("MODE", "Z");
            break;
          case 21:
            sendCommandWithArg("MODE", "S");
            break;
          case 22:
            sendCommandWithArg("OPTS MODE Z LEVEL", "" + modeZCompressionLevel);
            break;
          default:
            break;
        }
      }
    } catch (IOException e) {
      // Local I/O failures become code 303, DerExceptions are rewrapped and anything else is
      // reported as unknown; the first error recorded wins over later ones.
      String str = "Could not open LocalFile: " + DerException.describe(e);
      exception = new DerException(303, str);
    } catch (DerException e) {
      exception = new DerException(e);
    } catch (Exception e) {
      String str = "Unknown error: " + DerException.describe(e);
      exception = new DerException(e, 0, str);
    }
    if (exception == null) {
      exception = getPendingError();
    }
    setPendingError((Exception) null);
    try {
      try {
        synchronized (lock) {
          // Cleanup runs even after an error: wait for any connect in progress, close the data
          // connection, finish the transfer and wait for mode 0.
          while (dataConnection.isConnecting()) {
            doEvents();
          }
          dataConnection.close(false, false);
          dataConnection.finishTransfer();
          while (dataConnection.getTransferMode() != 0) {
            doEvents();
          }
        }
      } catch (Exception e) {
        if (exception == null)
          exception = new DerException(e);
      }
    } finally {
      if (outputStream != null && closeStreams)
        try {
          outputStream.close();
        } catch (IOException e) {
        }
      try {
        if (inputStream != null && closeStreams)
          inputStream.close();
      } catch (Exception e) {
      }
    }
    if (exception != null) {
      // A failed download that left a zero-length local file deletes it; partial files with data
      // are kept.
      if (action == 4 && localFile != null && localFile.length() == 0L)
        localFile.delete();
      // Code 301 is relabelled Interrupted when the control connection is still up and Timeout
      // when it is gone.
      if (exception.getCode() == 301) {
        String str = isConnected() ? "Interrupted." : "Timeout.";
        exception = new DerException(exception, exception.getCode(), str);
      }
    }
    if (exception == null)
      exception = getPendingError();
    setPendingError((Exception) null);
    try {
      // A reply the action did not read, such as after ABOR or an error mid-transfer, is read now;
      // it raises errors only if nothing failed earlier.
      if (!replyReceived && isConnected()) {
        readReply(false, (exception == null));
      }
    } catch (Exception e) {
      if (exception == null)
        exception = new DerException(e);
    } finally {
      endOperation();
      // IgnorableErrors apply to one action only.
      ignoredErrors = new String[0];
      dataConnection.setTransferMode(0);
      busyState = 0;
    }
    // A failed logon disconnects, so the next call starts from a fresh connection.
    if (exception != null && action == 2 && isConnected()) {
      connect(false);
    }
    setPendingError((Exception) exception);
    throwPendingError();
  }

  /*
   Get List of entries
   */
  public Vector getListEntries() {
    // Returns the field itself, not a copy; the next listing or directory change clears it.
    return listEntries;
  }

  public void parseDirEntry(String line, int resultType) {
    /*
      entries which are ignored while parsing
      the list
     */
    for (int i = 0; i < ignoredEntries.length; i++) {
      // Each line is lowercased and compared with each lowercased prefix.
      if (line.toLowerCase().startsWith(ignoredEntries[i].toLowerCase()))
        return;
    }

    try {
      // "total" lines are dropped before any parser runs, NLST names included.
      if (line.toLowerCase().startsWith("total") && checkTotalEntry)
        return;
      String fileName = "";
      String fileTime = "";
      long fileSize = 0L;
      boolean isDirectory = false;
      Object details = null;
      // Result type 4 (NLST) takes the whole line as the name; 6 reads MLSD/MLST facts; other
      // types go through the listing parsers.
      if (resultType == 4) {
        fileName = line;
      } else {
        String entity, str;
        int i;
        if (resultType == 6) {
          // MLST/MLSD facts: "name=value;...; filename"
          entity = line;
          i = -1;
          // Example "type=file;size=10; x": the first pass reads type=file, the second size=10,
          // and the third finds no semicolon in " x" and takes x as the name.
          do {
            i = entity.indexOf(";");
            if (i < 0 || entity.charAt(0) == ' ') {
              fileName = entity.substring(1);
              break;
            }
            str = entity.substring(0, i);
            entity = entity.substring(i + 1);
            int separator = str.indexOf("=");
            if (separator > 0) {
              String factName = str.substring(0, separator);
              String factValue = str.substring(separator + 1);
              String factNameLower = factName.toLowerCase();
              String factValueLower = factValue.toLowerCase();
              // Fact names and values are compared in lower case; only type, modify and size are
              // used, and only type=dir marks a directory.
              if (factNameLower.equals("type")) {
                isDirectory = factValueLower.equals("dir");
              } else if (factNameLower.equals("modify")) {
                fileTime = factValueLower;
              } else if (factNameLower.equals("size")) {
                fileSize = Long.parseLong(factValueLower);
              }
            }
          } while (i >= 0);
        } else {
          RegexMatcher match;
          // A matching custom pattern wins; a non-matching line falls to dirEntryParser, and only
          // without one to the built-in patterns.
          if (dirEntryPatternParser != null && (match = dirEntryPatternParser.matcher(line)).find()) {
            if (typeFieldIndex != -1) {
              isDirectory = match.group(typeFieldIndex).equals(dirTypeValue);
            }
            if (sizeFieldIndex != -1) {
              entity = match.group(sizeFieldIndex);
              if (entity != null && entity.length() > 0) {
                // Thousands separators are stripped: 1,024 becomes 1024.
                fileSize = Long.parseLong(RegexHelper.replace(entity, ",", ""));
              }
            }
            if (timeFieldIndex != -1) {
              fileTime = match.group(timeFieldIndex);
            }
            if (nameFieldIndex != -1) {
              fileName = match.group(nameFieldIndex);
            }
          } else if (dirEntryParser != null) {
            dirEntryParser.parse(line);
            isDirectory = dirEntryParser.isDirectory();
            fileSize = dirEntryParser.getSize();
            fileTime = dirEntryParser.getTime();
            fileName = dirEntryParser.getFileName();
          } else {
            // For "-rw-r--r-- 1 u g 512 <date> <time> notes.txt" the first group is -, so the
            // entry is a file of size 512 named notes.txt.
            match = unixListingPattern.matcher(line);
            if (match.find()) {
              isDirectory = CodecUtils.matches(match.group(1), "d");
              fileSize = Long.parseLong(match.group(2));
              fileTime = match.group(3);
              fileName = match.group(4);
            } else {
              match = dosListingPattern.matcher(line);
              if (match.find()) {
                fileTime = match.group(1);
                // <DIR> marks a directory of size 0; a number in its place is the size with commas
                // removed.
                isDirectory = CodecUtils.matches(match.group(2), "<DIR>");
                if (!isDirectory) {
                  fileSize = Long.parseLong(RegexHelper.replace(match.group(2), ",", ""));
                }
                fileName = match.group(3);
              } else {
                match = netwareListingPattern.matcher(line);
                if (match.find()) {
                  fileName = match.group(3);
                  str = match.group(1);
                  if (str != null && str.length() > 0) {
                    fileSize = Long.parseLong(RegexHelper.replace(str, ",", ""));
                  }
                  fileTime = match.group(2);
                  isDirectory = false;
                }
              }
            }
          }
        }
      }
      // A line no parser matches still produces an entry, with an empty name and size 0.
      addListEntry(line, fileName, isDirectory, fileSize, fileTime);
    } catch (Exception e) {
      // Any parse failure, such as a non-numeric size, records the whole line as the name with
      // size 0 and no time.
      addListEntry(line, line, false, 0L, "");
    }
  }

  @Override
  public void fireConnectionStatus(String event, int statusCode, String description, String detail) {
    // Only event, code and description reach the listener; detail is dropped.
    if (listener != null)
      listener.onConnectionStatus(event, statusCode, description);
  }

  // events raised off the event thread are queued and the caller waits until they are handled
  @Override
  public void fireStartTransfer(int direction) {
    // On the event thread, or with synchronizeEvents off, the listener is called directly.
    if (synchronizeEvents && eventThread != null && ArrayUtil.currentThread() != eventThread) {
      eventQueue.queueStartTransfer(direction);
      waitForEventQueue();
    } else if (listener != null) {
      listener.onStartTransfer(direction);
    }
  }

  @Override
  public void fireTransfer(int direction, long bytesTransferred, byte[] data) {

    if (synchronizeEvents && eventThread != null && ArrayUtil.currentThread() != eventThread) {
      eventQueue.queueTransfer(direction, bytesTransferred, data);
      waitForEventQueue();
    } else if (listener != null) {
      // The percent value comes from transferInfo for this direction when calculatePercentDone is
      // set, otherwise 0.
      listener.onTransfer(direction, bytesTransferred, calculatePercentDone ? transferInfo[direction].percentDone(bytesTransferred) : 0, data);
    }
  }

  @Override
  public void fireEndTransfer(int direction) {
    if (synchronizeEvents && eventThread != null && ArrayUtil.currentThread() != eventThread) {
      eventQueue.queueEndTransfer(direction);
      waitForEventQueue();
    } else if (listener != null) {
      listener.onEndTransfer(direction);
    }
  }

  @Override
  public void fireError(int code, String message) {
    // Reports without throwing; callers such as openDataConnection carry on after it.
    if (listener != null) {
      listener.onError(code, message);
    }
  }

  @Override
  public void fireTrail(int direction, String message) {
    if (listener != null) {
      listener.onTrail(direction, message);
    }
  }

  public void addListEntry(String entry, String fileName, boolean isDirectory, long fileSize, String fileTime) {
    // Off the event thread the entry is queued and nothing is stored here; on it, the entry is
    // stored and reported.
    if (synchronizeEvents && eventThread != null && ArrayUtil.currentThread() != eventThread) {
      eventQueue.queueDirList(entry, fileName, isDirectory, fileSize, fileTime);
      waitForEventQueue();
    } else {
      // With maxDirEntries 2, the first two entries are stored and a third only raises onDirList.
      if (maxDirEntries == -1 || maxDirEntries > 0 && listEntries.size() < maxDirEntries) {
        ListEntry listEntry = new ListEntry(entry, fileName, isDirectory, fileSize, fileTime);
        listEntries.addElement(listEntry);
      }

      if (listener != null) {
        listener.onDirList(entry, fileName, isDirectory, fileSize, fileTime);
      }
    }
  }
}
