/*
 * Manages one TCP connection for an owner component. It connects directly or through a proxy, runs
 * an HTTP CONNECT tunnel, SOCKS4/4a, SOCKS5, NTLM/Negotiate or challenge-authenticated CONNECT
 * handshake, optionally negotiates SSL/TLS, and then passes received data to a listener. An
 * embedded SocketHandler does the socket I/O and calls back handleConnected, handleDataIn,
 * handleDisconnected, handleError and handleReadyToSend; the fields state (0 to 3) and stage
 * decide what those callbacks do. Blocking calls such as setConnected, receive and startSSL run
 * under the shared lock and pump doEvents or waitFor until a callback changes state or fills
 * readResult. Events raised on a thread other than the owner thread are posted to eventQueue, and
 * the caller waits until the owner thread has run them.
 */
package ZalriVia;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.StringTokenizer;

import javax.net.ssl.SSLSocket;

/**
 * Provides an interface for connecting, sending, and receiving
 * data over a socket connection. Includes optional firewall (proxy) support
 * and SSL/TLS negotiation.
 */
public class Connection extends ComponentBase implements
    ConnectionListener {

  /** Reply descriptions for SOCKS5 error codes. */
  private static final String[] socksErrorMessages = {
      "", "General SOCKS server failure.", "Connection not allowed " + "by ruleset.",
      "Network unreachable.", "Host unreachable.", "Connection " + "refused.", "TTL expired.",
      "Command not supported.", "Address type not supported."
  };

  /** Reply descriptions for SOCKS4 error codes, offset by 90. */
  private static final String[] identdErrorMessages = {
      "", "Request rejected or failed.", "Request rejected because " + "SOCKS server cannot connect to identd " + "on the client.",
      "Request rejected because the client program and identd report" + " different user-ids."
  };

  /** 0: disconnected, 1: connecting, 2: connected, 3: disconnecting. */
  private int state = 0;

  /** Step of the firewall handshake in progress. */
  private int stage = 0;

  /** 1 when the last connect or disconnect waits for completion, otherwise 2. */
  private int lastStage = 0;

  /**
   * Whether the handler accepts incoming data once connected. finishConnect applies it,
   * readWithTerminator turns it on for a read, and handleDataIn turns it off again when the read
   * completes.
   */
  private boolean useKeepAlive = true;

  /**
   * End-of-line bytes handed to the handler, by applyLineSettings at connect time and by
   * setInputBuffer while connected.
   */
  private byte[] inputBuffer = emptyBytes;

  /**
   * Maximum line length for the handler. The SOCKS handshakes overwrite the handler's value with
   * their reply sizes, and applyLineSettings puts this value back once the connection is complete.
   */
  private int bufferSize = 2048;

  /**
   * Line mode requested by the caller; the handler only receives it through applyLineSettings at
   * connect, or directly while connected.
   */
  private boolean singleLineMode = false;

  private int remotePort = 0;

  private String remoteHost = "";

  /** Provides the control's local port. */
  protected int localPort = 0;

  /** Provides the control's local host. */
  protected String localHost = "";

  /**
   * Bound address being assembled from a SOCKS5 reply during a bind. It is null when the command
   * was a plain connect, which makes readSocks5Address complete the connection at once.
   */
  private String pendingAddress = "";

  /** Provides access to the socket handler. Used internally. */
  protected SocketHandler socketHandler = null;

  /**
   * Domain passed to the authenticator when NTLM or Negotiate tokens are built.
   */
  protected String domain = "";

  /**
   * Created lazily by createAuthToken and then reused, so processChallenge, wrapMessage and
   * wrapName return "" until a first token has been created.
   */
  private KerberosAuthenticator kerberosAuthenticator = null;

  private boolean noLmResponse = true;

  protected boolean useSystemSspi = false;

  protected boolean extendedProtection = false;

  private String kerberosSpn = "";

  /**
   * Proxy settings; null or a type of 0 means a direct connection. setFirewall(null) can leave
   * this null, and the Firewall* configuration entries recreate it.
   */
  protected ConnectionOptions firewallSettings = new ConnectionOptions();

  /**
   * Extra bytes sent after the CONNECT request headers of the HTTP proxy handshakes.
   */
  private byte[] firewallRequestData = emptyBytes;

  /**
   * Line mode the handler had before a proxy handshake changed it; the type-8 handshake restores
   * it on success.
   */
  private boolean firewallReplyFlag = false;

  /**
   * End-of-line bytes the handler had before a proxy handshake changed them; restored together
   * with firewallReplyFlag.
   */
  private byte[] firewallReplyData = emptyBytes;

  private ProxyAuthenticator proxyAuthenticator = new ProxyAuthenticator();

  /**
   * Collects incoming bytes both for a pending receive and for the lines of the HTTP proxy
   * handshakes, so every handshake stage clears it before the next line.
   */
  private PacketBuffer inputReader = new PacketBuffer();

  /**
   * Accumulates the tunnel status line or, for NTLM/Negotiate, the server's challenge token taken
   * from Proxy-Authenticate.
   */
  private PacketBuffer headerReader = new PacketBuffer();

  /**
   * Body length of a proxy reply being skipped, or the size of the current chunk when the reply is
   * chunked.
   */
  private int contentLength = 0;

  /**
   * Body bytes counted so far against contentLength.
   */
  private int bytesRead = 0;

  /**
   * Set when a Negotiate/NTLM proxy reply declares chunked transfer encoding; stage 6 then reads
   * chunk size lines.
   */
  private boolean chunked = false;

  /**
   * Status line of the tunnel reply; null while it has not been read yet, which is how
   * handleTunnelResponse tells the first line from later ones.
   */
  private byte[] firewallResponse = emptyBytes;

  /**
   * When true, the SOCKS5 handshake sends a bind request and records the bound and connecting
   * addresses instead of connecting to remoteHost.
   */
  private boolean socksUseHostname = false;

  /**
   * Events posted from non-owner threads for the owner thread to run; drained in waitFor and
   * handleTimeout.
   */
  private DeferredCall eventQueue = null;

  /**
   * When true, connectionStatus is also routed through the owner thread; the other event methods
   * are routed whenever an owner thread exists.
   */
  private boolean fireFromMainThread = false;

  private static final byte[] wildcardBytes = TextUtil.toBytes("*");

  private OutputStream outputStream = null;

  protected boolean closeStreamAfterTransfer = true;

  /**
   * Controls only whether switching single-line mode on also stops data acceptance.
   */
  private boolean singleLineModeEnabled = true;

  /** Whether the data being sent comes from a file. */
  private boolean sendingFile = false;

  /**
   * Plain flag behind isTcpKeepAliveFlag and setTcpKeepAliveFlag; the socket option itself goes
   * through socketHandler.
   */
  private boolean tcpKeepAlive = false;

  /**
   * Bytes read from the file during sendFile; getBytesSent reports this while sendingFile is true.
   */
  private int streamBytesRead = 0;

  /**
   * Seconds allowed for a connect. When positive and the connect waits, it replaces timeout for
   * the duration of connectOrDisconnect.
   */
  private int connectionTimeout = 0;

  /**
   * Created on first use by ensureSslProvider; holds the SSL socket and the plain socket beneath
   * it.
   */
  private SslProvider sslProvider = null;

  /**
   * Provider name kept while no provider exists; negotiateSsl passes it to setSslProvider when it
   * has to create the provider.
   */
  public String sslProviderName = "*";

  /**
   * Certificate whose subject is matched against the server certificate in
   * onSslServerAuthentication.
   */
  private SslCertificate sslCertificate = null;

  /**
   * Second certificate tried in onSslServerAuthentication when the first test has not accepted the
   * server.
   */
  protected SslCertificate defaultCertificate = null;

  /**
   * Client certificate handed to the provider before each handshake; setClientCertificate checks
   * it has a key and an X509 certificate.
   */
  protected SslCertificate clientCertificate = null;

  /**
   * Values of sslState: notSecure until a handshake, secured once onSslComplete or
   * finishSslHandshake has run, and securing and secuMode are the two steps of authMode 2 in
   * finishConnect.
   */
  private static final int notSecure = 0;

  private static final int securing = 1;

  private static final int secuMode = 2;

  private static final int secured = 3;

  protected int sslState = notSecure;

  /**
   * Copied into authMode at each connect by applySslMode; the constructor sets 0 when the owner is
   * a ConnectionListener.
   */
  private int sslMode = 3;

  /**
   * Chosen SSL behaviour for the current connect: 1 negotiates as soon as the connection is up, 2
   * steps through sslState, and other values connect without SSL.
   */
  protected int authMode = 3;

  private boolean sslClientMode = true;

  private boolean useDefaultCredentials = false;

  private boolean reuseSslSession = false;

  private boolean includeCertChain = false;

  private boolean acceptAnyServerCert = false;

  private boolean sslRenegotiation = true;

  /**
   * Receives log messages and, when there is no status listener, the server certificate check.
   */
  private ConnectionListener parentListener = null;

  private StatusListener statusListener = null;

  /**
   * Result of a pending read. null while receive waits, which makes handleDataIn buffer incoming
   * data instead of writing it to the receive stream.
   */
  protected String readResult = "";

  /**
   * When set, the completed read is decoded from bytes with this value instead of converted with
   * inputReader.toString.
   */
  private String readTerminator = null;

  /**
   * Target of every fire method; without it events are dropped.
   */
  private ConnectionEventListener eventListener = null;

  protected boolean hasParentListener = false;

  /** Passed on to the SSL provider when the handshake is started. */
  protected boolean sslSocketFlag = true;

  private boolean useNtlmV2 = false;

  private String kerberosModuleOptions = "";

  private String kerberosRealm = "";

  private String kerberosKdc = "";

  private boolean autoSetKerberosProps = false;

  /**
   * Buffered byte count at which a pending read completes even without an end of record; 0 leaves
   * only the end of record.
   */
  private int readLength = 0;

  /**
   * When positive, received data is passed on in records of exactly this many bytes through
   * splitRecords.
   */
  private int recordLength = 0;

  /**
   * Bytes left over between calls of splitRecords that do not yet make a whole record.
   */
  private PacketBuffer pendingBuffer = new PacketBuffer();

  /**
   * Encoding used to decode the tunnel's status line into the firewall error message.
   */
  private String httpErrorEncoding = "UTF8";

  /**
   * Creates a connection with no pre-made socket and its own new lock object.
   */
  public Connection(Object proxyOwner, Object owner) {

    this(proxyOwner, null, owner);

  }

  /**
   * Wraps an existing socket when one is given, still with a private lock.
   */
  public Connection(Object proxyOwner, Socket socket, Object owner) {

    this(proxyOwner, socket, owner, new Object());

  }

  /**
   * Shares the lock of another component, so this connection and that one wait and report under
   * one monitor (an FTP data connection and its control connection).
   */
  Connection(Object proxyOwner, Socket socket, Object owner, Object lock) {

    // The base class keeps the lock, so every synchronized block and wait in this class uses the
    // shared monitor.
    super(owner, lock);

    setProxyOwner(proxyOwner);

    // sslMode 0 becomes authMode 1 in applySslMode, so a connection owned by a ConnectionListener
    // starts SSL as soon as it is connected.
    if (hasParentListener) {

      sslMode = 0;

    }

    eventQueue = new DeferredCall(this);

    // All handler callbacks lead back into this object, so socket events drive the connection
    // state machine here.
    socketHandler = new SocketHandler(this, socket, owner) {

      @Override
      public void onConnected(DerException e) {

        Connection.this.handleConnected(e);

      }

      @Override
      public void onDisconnected(DerException e) {

        Connection.this.handleDisconnected(e);

      }

      @Override
      public void onDataIn(byte[] data, boolean eom) {

        Connection.this.handleDataIn(data, eom);

      }

      @Override
      public void onError(DerException e) {

        Connection.this.handleError(e);

      }

      @Override
      public void onReadyToSend() {

        Connection.this.handleReadyToSend();

      }

      @Override
      public void onDelivery(int aCID, byte[] aDelivery) {

        Connection.this.fireDelivery(aCID, aDelivery);

      }

    };

    // A pre-made socket already has a peer, so its host and port become remoteHost and remotePort.
    if (socket != null) {

      remoteHost = ArrayUtil.getHost(socket);

      remotePort = ArrayUtil.getPort(socket);

    }

  }

  /**
   * Keeps the handler's owner in step with this component's owner.
   */
  @Override
  public void setOwnerObject(Object value) {

    super.setOwnerObject(value);

    if (socketHandler != null) {

      socketHandler.setOwner(value);

    }

  }

  /**
   * One object may act both as event sink and as parent listener; hasParentListener records only
   * the second role.
   */
  public void setProxyOwner(Object value) {

    if (value instanceof ConnectionEventListener) {

      this.eventListener = (ConnectionEventListener) value;

    }

    if (value instanceof ConnectionListener) {

      this.parentListener = (ConnectionListener) value;

    }

    hasParentListener = value instanceof ConnectionListener;

  }

  /**
   * Disconnects first only when asked to wait and not yet released. Errors are swallowed so that
   * the handler is still released before the base class closes.
   */
  @Override
  public void disconnectAndClose(boolean waitForDisconnect) {

    if (waitForDisconnect && !released) {

      try {

        connectOrDisconnect(false, false);

      } catch (Exception e) {

        // Intentionally blank
      }

    }

    if (socketHandler != null) {

      socketHandler.release();

    }

    super.disconnectAndClose(waitForDisconnect);

  }

  /**
   * Affects later calls of setSingleLineMode only.
   */
  public void setSingleLineModeEnabled(boolean value) {

    singleLineModeEnabled = value;

  }

  /**
   * Each named setting is read when prp is a get, returning its text form, or written from prp's
   * value, returning "". Names not listed go to the base class. Writes go through the same setters
   * as the public methods, so for example writing LocalHost while connected throws.
   */
  @Override
  protected String handleConfig(ConfigProperty prp)
      throws DerException {

    if (prp.matches("Domain")) {

      if (prp.isGet()) {

        return domain;

      }

      domain = prp.getRawString();

    } else if (prp.matches("LocalHost")) {

      if (prp.isGet()) {

        return getLocalHost();

      }

      setLocalHost(prp.getString());

    } else if (prp.matches("LocalPort")) {

      if (prp.isGet()) {

        return "" + getLocalPort();

      }

      setLocalPort(prp.getInt());

    } else if (prp.matches("FirewallData")) {

      if (prp.isGet()) {

        return TextUtil.toText(getFirewallData());

      }

      setFirewallData(TextUtil.toBytes(prp.getRawString()));

    } else if (prp.matches("FirewallListener")) {

      if (prp.isGet()) {

        return "" + isFirewallListener();

      }

      setFirewallListener(prp.getBoolean());

    } else if (prp.matches("SingleLineMode")) {

      if (prp.isGet()) {

        return "" + isSingleLineMode();

      }

      setSingleLineMode(prp.getBoolean());

    } else if (prp.matches("TcpNoDelay")) {

      if (prp.isGet()) {

        return "" + isTcpNoDelay();

      }

      setTcpNoDelay(prp.getBoolean());

    } else if (prp.matches("InBufferSize")) {

      if (prp.isGet()) {

        return "" + getInBufferSize();

      }

      setInBufferSize(prp.getInt());

    } else if (prp.matches("OutBufferSize")) {

      if (prp.isGet()) {

        return "" + getOutBufferSize();

      }

      setOutBufferSize(prp.getInt());

    } else if (prp.matches("MaxLineLength")) {

      if (prp.isGet()) {

        return "" + getMaxLineLength();

      }

      setMaxLineLength(prp.getInt());

    } else if (prp.matches("UseHTTPPolicyFileMethod")) {

      if (prp.isGet()) {

        return "" + isUseHttpPolicyFileMethod();

      }

      setUseHttpPolicyFileMethod(prp.getBoolean());

    } else if (prp.matches("hf13FireConnectionStatusFromMainThread")) {

      if (prp.isGet()) {

        return "" + fireFromMainThread;

      }

      fireFromMainThread = prp.getBoolean();

    } else if (prp.matches("HF12FireFromMasterThread")) {

      if (prp.isGet()) {

        return "" + isFireFromMasterThread();

      }

      setFireFromMasterThread(prp.getBoolean());

    } else if (prp.matches("UseIPv6")) {

      if (prp.isGet()) {

        return "" + isUseIPv6();

      }

      setUseIPv6(prp.getBoolean());

    } else if (prp.matches("MaxTransferRate")) {

      if (prp.isGet()) {

        return "" + getMaxTransferRate();

      }

      setMaxTransferRate(prp.getLong());

    } else if (prp.matches("SSLIncludeCertChain")) {

      // Indicates whether the client offers
      // complete certificate chain for authentication.
      if (prp.isGet()) {

        return "" + isSslIncludeCertChain();

      }

      setSslIncludeCertChain(prp.getBoolean());

    } else if (prp.matches("SSLProtocol") || prp.matches("SSLContextProtocol")) {

      if (prp.isGet()) {

        return getSslProtocol();

      }

      setSslProtocol(prp.getRawString());

    } else if (prp.matches("SSLPreferPFSCipherSuites")) {

      if (prp.isGet()) {

        return "" + isSslPreferPfsCipherSuites();

      }

      setSslPreferPfsCipherSuites(prp.getBoolean());

    } else if (prp.matches("SSLPreferEnabledCipherSuites")) {

      if (prp.isGet()) {

        return "" + isSslPreferEnabledCipherSuites();

      }

      setSslPreferEnabledCipherSuites(prp.getBoolean());

    } else if (prp.matches("SSLEnabledCipherSuites")) {

      if (prp.isGet()) {

        return getSslEnabledCipherSuites();

      }

      setSslEnabledCipherSuites(prp.getRawString());

    } else if (prp.matches("ReuseSSLSession")) {

      // Indicates whether reusing a previous SSL/TLS session is allowed.
      if (prp.isGet()) {

        return "" + isReuseSslSession();

      }

      setReuseSslSession(prp.getBoolean());

    } else if (prp.matches("SSLProvider")) {

      // Indicates the name of which SSL/TLS provider to use.
      if (prp.isGet()) {

        return "" + getSslProvider();

      }

      setSslProvider(prp.getString());

    } else if (prp.matches("SSLCipherStrength")) {

      // Indicates the strength of SSL/TLS ciphers.
      if (prp.isGet()) {

        return "" + getSslCipherStrength();

      }

      setSslCipherStrength(prp.getInt());

    } else if (prp.matches("SSLEnabledProtocols")) {

      if (prp.isGet()) {

        return "" + getSslEnabledProtocols();

      }

      setSslEnabledProtocols(prp.getInt());

    } else if (prp.matches("SSLClientMode")) {

      // Indicates the client mode used for this connection.
      if (prp.isGet()) {

        return "" + isSslClientMode();

      }

      setSslClientMode(prp.getBoolean());

    } else if (prp.matches("UseDefaultCredentials")) {

      if (prp.isGet()) {

        return "" + isUseDefaultCredentials();

      }

      setUseDefaultCredentials(prp.getBoolean());

    } else if (prp.matches("AcceptAnyServerCert")) {

      // Indicates whether client can accept any SSL server certificate.
      if (prp.isGet()) {

        return "" + isAcceptAnyServerCert();

      }

      setAcceptAnyServerCert(prp.getBoolean());

    } else if (prp.matches("SSLEnableRenegotiation")) {

      if (prp.isGet()) {

        return "" + isSslEnableRenegotiation();

      }

      setSslEnableRenegotiation(prp.getBoolean());

    } else if (prp.matches("ExtendedProtection")) {

      if (prp.isGet()) {

        return "" + extendedProtection;

      }

      extendedProtection = prp.getBoolean();

    } else if (prp.matches("FirewallAutoDetect")) {

      // The Firewall* entries recreate the settings object first, because setFirewall(null) leaves
      // the field null.
      if (firewallSettings == null) {

        firewallSettings = new ConnectionOptions();

      }

      if (prp.isGet()) {

        return "" + firewallSettings.isAutoDetect();

      }

      firewallSettings.setAutoDetect(prp.getBoolean());

    } else if (prp.matches("FirewallType")) {

      if (firewallSettings == null) {

        firewallSettings = new ConnectionOptions();

      }

      if (prp.isGet()) {

        return "" + firewallSettings.getType();

      }

      firewallSettings.setType(prp.getInt());

    } else if (prp.matches("FirewallHost")) {

      if (firewallSettings == null) {

        firewallSettings = new ConnectionOptions();

      }

      if (prp.isGet()) {

        return firewallSettings.getHost();

      }

      firewallSettings.setHost(prp.getString());

    } else if (prp.matches("FirewallPort")) {

      if (firewallSettings == null) {

        firewallSettings = new ConnectionOptions();

      }

      if (prp.isGet()) {

        return "" + firewallSettings.getPort();

      }

      firewallSettings.setPort(prp.getInt());

    } else if (prp.matches("FirewallUser")) {

      if (firewallSettings == null) {

        firewallSettings = new ConnectionOptions();

      }

      if (prp.isGet()) {

        return firewallSettings.getUser();

      }

      firewallSettings.setUser(prp.getString());

    } else if (prp.matches("FirewallPassword")) {

      if (firewallSettings == null) {

        firewallSettings = new ConnectionOptions();

      }

      if (prp.isGet()) {

        return firewallSettings.getPassword();

      }

      firewallSettings.setPassword(prp.getString());

    }

    else if (prp.matches("FirewallAuthorization")) {

      if (firewallSettings == null) {

        firewallSettings = new ConnectionOptions();

      }

      if (prp.isGet()) {

        return firewallSettings.getAuthorization();

      }

      firewallSettings.setAuthorization(prp.getString());

    }

    else if (prp.matches("CloseStreamAfterTransfer")) {

      if (prp.isGet()) {

        return "" + closeStreamAfterTransfer;

      }

      setCloseStreamAfterTransfer(prp.getBoolean());

    } else if (prp.matches("UseSystemSSPI")) {

      if (prp.isGet()) {

        return "" + useSystemSspi;

      }

      useSystemSspi = prp.getBoolean();

    }

    else if (prp.matches("KerberosSPN")) {

      if (prp.isGet()) {

        return kerberosSpn;

      }

      kerberosSpn = prp.getString();

    } else if (prp.matches("TCPKeepAlive")) {

      if (prp.isGet()) {

        return "" + isTcpKeepAlive();

      }

      setTcpKeepAlive(prp.getBoolean());

    } else if (prp.matches("KeepAliveTime")) {

      if (prp.isGet()) {

        return "" + getKeepAliveTime();

      }

      setKeepAliveTime(prp.getInt());

    } else if (prp.matches("KeepAliveInterval")) {

      if (prp.isGet()) {

        return "" + getKeepAliveInterval();

      }

      setKeepAliveInterval(prp.getInt());

    } else if (prp.matches("LingerTime")) {

      if (prp.isGet()) {

        return "" + getLingerTime();

      }

      setLingerTime(prp.getInt());

    } else if (prp.matches("Linger")) {

      if (prp.isGet()) {

        return "" + isLinger();

      }

      setLinger(prp.getBoolean());

    } else if (prp.matches("NoLMResponseNTLMv1")) {

      if (prp.isGet()) {

        return "" + noLmResponse;

      }

      noLmResponse = prp.getBoolean();

    } else if (prp.matches("UseNTLMV2")) {

      if (prp.isGet()) {

        return "" + isUseNtlmV2();

      }

      setUseNtlmV2(prp.getBoolean());

    } else if (prp.matches("KerberosModuleOptions")) {

      if (prp.isGet()) {

        return kerberosModuleOptions;

      }

      kerberosModuleOptions = prp.getString();

    } else if (prp.matches("KerberosRealm")) {

      if (prp.isGet()) {

        return kerberosRealm;

      }

      kerberosRealm = prp.getString();

    } else if (prp.matches("KerberosKDC")) {

      if (prp.isGet()) {

        return kerberosKdc;

      }

      kerberosKdc = prp.getString();

    } else if (prp.matches("AutoSetKerberosProps")) {

      if (prp.isGet()) {

        return "" + autoSetKerberosProps;

      }

      autoSetKerberosProps = prp.getBoolean();

    } else if (prp.matches("KerberosLog") && prp.isGet()) {

      if (kerberosAuthenticator != null) {

        return kerberosAuthenticator.getLog();

      }

    } else if (prp.matches("HTTPErrorEncoding")) {

      if (prp.isGet()) {

        return httpErrorEncoding;

      }

      httpErrorEncoding = prp.getString();

    } else if (prp.matches("ConnectionTimeout")) {

      if (prp.isGet()) {

        return "" + connectionTimeout;

      }

      connectionTimeout = prp.getInt();

    } else if (prp.matches("Recordlength")) {

      if (prp.isGet()) {

        return "" + recordLength;

      }

      // A positive value makes handleDataIn pass received data on in fixed-size records.
      recordLength = prp.getInt();

    } else {

      return super.handleConfig(prp);

    }

    return "";

  }

  /**
   * Sets whether to use NTLMv2 or NTLMv1 when generating responses,
   * <b>true</b> to use NTLMv2, <b>false</b> to use NTLMv1.
   */
  public void setUseNtlmV2(boolean v) {

    useNtlmV2 = v;

  }

  /**
   * Indicates whether to use NTLMv2 or NTLMv1 when generating responses.
   *
   * @return <b>true</b> if NTLMv2 is used, <b>false</b> if NTLMv1 is used.
   */
  public boolean isUseNtlmV2() {

    return useNtlmV2;

  }

  /**
   * Held by the handler; sendSocks4Request also reads it when resolving the remote host.
   */
  public void setUseIPv6(boolean newValue) {

    socketHandler.setUseIPv6(newValue);

  }

  public boolean isUseIPv6() {

    return socketHandler.isUseIPv6();

  }

  public String getHttpErrorEncoding() {

    return httpErrorEncoding;

  }

  /**
   * Without an owner thread nothing else drains the posted events, so the timeout path drains
   * them.
   */
  @Override
  void handleTimeout() {

    super.handleTimeout();

    if (ownerThread == null) {

      eventQueue.process();

    }

  }

  /**
   * After every wait, even one that throws, the owner thread runs the events posted by other
   * threads and then pending work, so callbacks raised during the wait reach the listeners.
   */
  @Override
  void waitFor(int timeOut)
      throws DerException {

    try {

      super.waitFor(timeOut);

    } finally {

      if (ArrayUtil.currentThread() == ownerThread) {

        eventQueue.process();

        processPending();

      }

    }

  }

  /**
   * Indicates whether to close the stream after a transfer is complete.
   *
   * @return <b>true</b> if the stream is closed after transfer is complete,
   *     otherwise <b>false</b>.
   */
  public boolean isCloseStreamAfterTransfer() {

    return closeStreamAfterTransfer;

  }

  /**
   * Specifies whether to close the stream after a transfer completes.
   *
   * @param v <b>true</b> to close the stream after a transfer,
   *     otherwise <b>false</b>.
   */
  public void setCloseStreamAfterTransfer(boolean v) {

    closeStreamAfterTransfer = v;

  }

  public boolean isSingleLineMode() {

    return singleLineMode;

  }

  /**
   * Switching the mode on, with singleLineModeEnabled, also stops the handler accepting data. The
   * handler gets the new mode now only while connected; otherwise applyLineSettings hands it over
   * at connect.
   */
  public void setSingleLineMode(boolean v) {

    synchronized (lock) {

      singleLineMode = v;

      if (singleLineMode && singleLineModeEnabled) {

        setUseKeepAlive(false);

      }

      boolean isConnected = state == 2;

      if (isConnected) {

        socketHandler.setLineMode(v);

      }

    }

  }

  /**
   * Specifies whether a SOCKS5 firewall is asked to bind (listen) instead of
   * connecting to the remote host.
   */
  public void setFirewallListener(boolean v)
      throws DerException {

    synchronized (lock) {

      // Only while disconnected or disconnecting, so a SOCKS5 handshake in progress never sees the
      // mode change.
      if (state == 0 || state == 3) {

        socksUseHostname = v;

      } else {

        throw new DerException(211, "Action impossible in control's " + "present state.");

      }

    }

  }

  public boolean isFirewallListener() {

    return socksUseHostname;

  }

  /**
   * Indicates the service principal name (SPN) of the remote host to use
   * in Kerberos Authentication.
   */
  public String getKerberosSpn() {

    return kerberosSpn;

  }

  /**
   * Indicates whether the client offers complete certificate chain for
   * authentication.
   */
  public boolean isSslIncludeCertChain() {

    return includeCertChain;

  }

  /**
   * Specifies whether the client offers complete certificate chain for
   * authentication.
   */
  public void setSslIncludeCertChain(boolean value) {

    includeCertChain = value;

  }

  /**
   * Indicates whether to reuse a previous session, if available.
   */
  public boolean isReuseSslSession() {

    return reuseSslSession;

  }

  /**
   * Specifies whether to reuse a previous session, if available.
   */
  public void setReuseSslSession(boolean value) {

    reuseSslSession = value;

  }

  /**
   * Specifies when SSL negotiation should happen. Cannot be changed while
   * connecting or connected.
   */
  public void setSslMode(int value)
      throws DerException {

    synchronized (lock) {

      if (state == 1 || state == 2) {

        throw new DerException(212, "Action impossible while " + "connected.");

      }

      sslMode = value;
    }

  }

  public int getSslMode() {

    return sslMode;

  }

  /**
   * Called at every connect: sslMode 0 and 1 both give authMode 1, while 2 gives 2 and 3 gives 3.
   */
  void applySslMode() {

    authMode = sslMode == 0 ? 1 : sslMode;

  }

  /**
   * Indicates the client mode used for this connection.
   */
  public boolean isSslClientMode() {

    return sslClientMode;

  }

  /**
   * Specifies the client mode used for this connection.
   */
  public void setSslClientMode(boolean v) {

    sslClientMode = v;

  }

  /**
   * Indicates whether SSL/TLS renegotiation is enabled.
   */
  public boolean isSslEnableRenegotiation() {

    return sslRenegotiation;

  }

  /**
   * Specifies whether SSL/TLS renegotiation is enabled.
   */
  public void setSslEnableRenegotiation(boolean value) {

    sslRenegotiation = value;

  }

  /**
   * Indicates whether the client authenticates itself using default
   * credentials.
   */
  public boolean isUseDefaultCredentials() {

    return useDefaultCredentials;

  }

  /**
   * Specifies whether the client authenticates itself using default
   * credentials.
   */
  public void setUseDefaultCredentials(boolean value) {

    useDefaultCredentials = value;

  }

  /**
   * Starts SSL on an established plain connection and waits as long as doStartSsl allows.
   */
  public void startSSL()
      throws DerException {

    doStartSsl();

  }

  /**
   * True only when the state says secured and the provider really holds an SSL socket.
   */
  boolean isSslSecured() {

    return sslState == secured && sslProvider != null && sslProvider.sslSocket != null;

  }

  /**
   * Takes both sockets from the provider, falling back to the given socket when the provider has
   * no plain socket.
   */
  void closeSockets(boolean keepPlainSocket, Socket fallback)
      throws IOException {

    SSLSocket tmp = sslProvider != null ? sslProvider.sslSocket : null;
    Socket cp = sslProvider != null ? sslProvider.plainSocket : null;

    if (cp == null) {

      cp = fallback;

    }

    closeSocketPair(keepPlainSocket, tmp, cp);

  }

  /**
   * The SSL socket is closed only while the connection counts as secured. The plain socket is
   * closed unless keepPlainSocket is set, and the provider forgets it once it is closed.
   */
  void closeSocketPair(boolean keepPlainSocket, Socket tmp, Socket cp)
      throws IOException {

    if (tmp != null && isSslSecured()) {

      tmp.close();

    }

    if (cp != null && !keepPlainSocket) {

      cp.close();

      if (sslProvider != null && cp == sslProvider.plainSocket) {

        sslProvider.plainSocket = null;

      }

    }

  }

  /** Drops the SSL layer and returns to the plain socket. */
  void stopSsl()
      throws DerException {

    if (!isSslSecured()) {

      return;

    }

    // The handler is marked as handshaking while its socket is swapped back to the plain one, and
    // the SSL layer is closed with the plain socket kept open.
    Socket cp = socketHandler.getSocket();

    socketHandler.setHandshaking(true);

    socketHandler.setSocket(sslProvider.plainSocket);

    if (sslProvider.isSecured(cp)) {

      try {

        closeSocketPair(true, cp, sslProvider.plainSocket);

        socketHandler.setSocket(sslProvider.plainSocket);

      } catch (IOException e) {

      }

    }

    socketHandler.setHandshaking(false);

    try {

      // Reads on the plain socket then time out after 100 ms; a failure to set this is ignored.
      sslProvider.plainSocket.setSoTimeout(100);

    } catch (Exception e2) {

    }

    // The state returns to notSecure even when the provider did not report the socket as secured.
    sslState = notSecure;

  }

  /**
   * Uses the configured timeout when a timer is running, otherwise 20 seconds; with no timer
   * negotiateSsl waits up to 20000 ms.
   */
  void doStartSsl()
      throws DerException {

    startSslWithTimeout(timeoutStart != 0L ? timeout : 20);

  }

  /**
   * Any handshake failure starts a disconnect before the error is rethrown, so a failed StartSSL
   * leaves the connection disconnecting; errors of the disconnect itself are ignored.
   */
  void startSslWithTimeout(int seconds)
      throws DerException {

    synchronized (lock) {

      if (!isConnected()) {

        throw new DerException(211, "StartSSL can only be invoked while the " + "control is connected.");

      }

      try {

        negotiateSsl(seconds);

      } catch (DerException e) {

        try {

          connectOrDisconnect(false, false);

        } catch (DerException e2) {

        }

        throw e;

      }

    }

  }

  /**
   * Reports a server certificate while connecting or connected.
   *
   * @param serverCertBytes
   *     the server certificate in DER-byte format.
   * @param hostnameExpected
   *     the hostname as it is expected to appear on the certificate.
   * @param wasAccepted
   *     first element set to <b>true</b> if the certificate is accepted.
   */
  public void sslServerAuthentication(byte[] serverCertBytes, String hostnameExpected, String version, String encodingType,
      boolean[] wasAccepted) {

    // Certificates arriving while disconnected or disconnecting are ignored, leaving wasAccepted
    // as it was.
    synchronized (lock) {

      if (state == 1 || state == 2) {

        fireSslServerAuthentication(serverCertBytes, hostnameExpected, version, encodingType, wasAccepted);

      }

    }

  }

  /**
   * Passes a message on to the listeners.
   *
   * @param msg String to be logged.
   */
  public void writeLog(String msg) {

    // Messages are logged under the lock so they are ordered with state changes.
    synchronized (lock) {

      logMessage(msg);

    }

  }

  /**
   * Reports the end of an SSL handshake.
   */
  public void sslHandshakeComplete(DerException t, Object src, Object via) {

    synchronized (lock) {

      fireSslHandshakeComplete(t, src, via);

    }

  }

  /** Creates the SSL provider on first use; returns false if SSL is disabled. */
  protected boolean ensureSslProvider()
      throws DerException {

    // The setters call this, so setting any SSL option creates the provider; the getters instead
    // return defaults while no provider exists. A null result of the factory is an error.
    if (sslDisabled) {

      return false;

    }

    if (sslProvider == null) {

      sslProvider = SslProviderFactory.create(this, lock);

      if (sslProvider == null) {

        throw new DerException(13001, "Cannot find SSL security provider.");

      }

    }

    return true;

  }

  /**
   * Specifies the bit-strength needed for cipher algorithms.
   */
  public void setSslCipherStrength(int value)
      throws DerException {

    if (ensureSslProvider()) {

      sslProvider.setCipherStrength(value);

    }

  }

  /**
   * Indicates the bit-strength needed for cipher algorithms.
   */
  public int getSslCipherStrength() {

    return sslProvider != null ? sslProvider.getCipherStrength() : 0;

  }

  /**
   * Specifies the SSL/TLS protocol to use.
   */
  public void setSslProtocol(String protocol)
      throws DerException {

    if (ensureSslProvider()) {

      sslProvider.setProtocol(protocol);

    }

  }

  /**
   * Indicates the SSL/TLS protocol to use.
   */
  public String getSslProtocol() {

    return sslProvider != null ? sslProvider.getProtocol() : "";

  }

  /**
   * Specifies whether Perfect Forward Secrecy (PFS) cipher suites are preferred.
   */
  public void setSslPreferPfsCipherSuites(boolean value)
      throws DerException {

    if (ensureSslProvider()) {

      sslProvider.setPreferPfsCipherSuites(value);

    }

  }

  /**
   * Indicates whether Perfect Forward Secrecy (PFS) cipher suites are preferred.
   */
  public boolean isSslPreferPfsCipherSuites() {

    return sslProvider != null ? sslProvider.isPreferPfsCipherSuites() : false;

  }

  /**
   * Specifies whether the enabled cipher suites are preferred.
   */
  public void setSslPreferEnabledCipherSuites(boolean value)
      throws DerException {

    if (ensureSslProvider()) {

      sslProvider.setPreferEnabledCipherSuites(value);

    }

  }

  /**
   * Indicates whether the enabled cipher suites are preferred.
   */
  public boolean isSslPreferEnabledCipherSuites() {

    return sslProvider != null ? sslProvider.isPreferEnabledCipherSuites() : false;

  }

  /**
   * Specifies the enabled cipher suites for this connection.
   */
  public void setSslEnabledCipherSuites(String enabledCipherSuites)
      throws DerException {

    if (ensureSslProvider()) {

      sslProvider.setEnabledCipherSuites(enabledCipherSuites);

    }

  }

  /**
   * Indicates the enabled cipher suites for this connection.
   */
  public String getSslEnabledCipherSuites() {

    return sslProvider != null ? sslProvider.getEnabledCipherSuites() : "";

  }

  /**
   * Specifies which SSL/TLS protocols are allowed.
   */
  public void setSslEnabledProtocols(int value)
      throws DerException {

    if (ensureSslProvider()) {

      sslProvider.setEnabledProtocols(value);

    }

  }

  /**
   * Indicates which SSL/TLS protocols are allowed.
   */
  public int getSslEnabledProtocols() {

    return sslProvider != null ? sslProvider.getEnabledProtocols() : 0;

  }

  /**
   * Has no effect.
   */
  public void setSslShutdownState(int sslShutdownState) {
  }

  /**
   * Always returns 0.
   */
  public int getSslShutdownState() {

    return 0;

  }

  /**
   * Indicates the server certificate of the current SSL session, or null.
   */
  public SslCertificate getSslServerCert() {

    return sslProvider != null ? sslProvider.getServerCertificate() : null;

  }

  /**
   * Specifies the server certificate that is accepted.
   */
  public void setSslCertificate(SslCertificate sslCertObject)
      throws DerException {

    sslCertificate = sslCertObject;

  }

  /**
   * Indicates the server certificate that is accepted.
   */
  public SslCertificate getSslCertificate() {

    return sslCertificate;

  }

  /**
   * Indicates the client certificate.
   */
  public SslCertificate getClientCertificate() {

    return clientCertificate;

  }

  /**
   * Sets the client certificate. It must have a private key and an X509 certificate.
   */
  public void setClientCertificate(SslCertificate sslCertObject) {

    // null clears the certificate; otherwise the checks throw before the field changes.
    if (sslCertObject != null) {

      if (!sslCertObject.hasPrivateKey()) {

        throw new DerException(223, "SSLCert must have a private key.");

      } else if (sslCertObject.getCertificate() == null) {

        throw new DerException(281, "SSLCert must have an X509 certificate.");
      }

    }

    clientCertificate = sslCertObject;

  }

  /**
   * Specifies the SSL provider to use.
   */
  public void setSslProvider(String sslProviderUsed)
      throws DerException {

    synchronized (lock) {

      // The name is always stored; a provider is created and told the name only for a non-empty
      // value.
      sslProviderName = TextUtil.nullToEmpty(sslProviderUsed);

      if (sslProviderUsed.length() > 0 && ensureSslProvider()) {

        sslProvider.setProviderName(sslProviderUsed);

      }

    }

  }

  /**
   * Indicates the SSL provider to use.
   *
   * @return The name of the current SSL provider
   */
  public String getSslProvider() {

    // Once a provider exists its own name wins over the stored one.
    if (sslProvider != null) {

      return sslProvider.getProviderName();

    } else {

      return sslProviderName;

    }

  }

  /**
   * Specifies whether any server certificate is accepted.
   */
  public void setAcceptAnyServerCert(boolean value) {

    acceptAnyServerCert = value;

  }

  /**
   * Indicates whether any server certificate is accepted.
   */
  public boolean isAcceptAnyServerCert() {

    return acceptAnyServerCert;

  }

  public void setSslExtraOption(boolean newValue) {
  }

  public boolean isSslExtraOption() {

    return false;

  }

  /**
   * Specifies an already created socket. Only allowed while disconnected.
   */
  public void setSocket(Socket socket)
      throws DerException {

    // Only while fully disconnected, since the handler would otherwise be using its current
    // socket.
    synchronized (lock) {

      if (state == 0) {

        socketHandler.setUserSocket(socket);

      } else {

        throw new DerException(211, "Action impossible in control's " + "present state.");
      }

    }

  }

  /**
   * Connects to the given host and port.
   *
   * @param hostname Host name or IP address of the machine to connect to.
   * @param port The port to connect to.
   */
  public void connect(String hostname, int port)
      throws DerException {

    // Both setters throw unless disconnected or disconnecting, so connect fails before any socket
    // work while a connection is up.
    setRemoteHost(hostname);
    setRemotePort(port);
    setConnected(true);

  }

  /**
   * Terminates the connection.
   */
  public void disconnect()
      throws DerException {

    setConnected(false);

  }

  /**
   * Waits for and returns received data. Only allowed while connected.
   */
  public String receive()
      throws DerException {

    // Starts a timer for the read and clears it afterwards, running handleTimeout if it fired.
    synchronized (lock) {

      if (state == 2) {

        startTimeout();

        try {

          return readData();

        } finally {

          timeoutStart = 0L;

          if (timedOut) {

            handleTimeout();

          }

        }

      }

      throw new DerException(1117, "Action impossible while not connected.");

    }

  }

  /**
   * Reads one record with no length limit.
   */
  String readData()
      throws DerException {

    return readWithTimeout(0);

  }

  String readWithTimeout(int timeout)
      throws DerException {

    return readWithTerminator(timeout, null);

  }

  /**
   * Blocking read used by receive: resets the read state and pumps events until handleDataIn
   * produces a result.
   */
  String readWithTerminator(int timeout, String termination_token)
      throws DerException {

    if (state != 2) {

      throw new DerException(1117, "Action impossible while not connected.");

    }

    // The timeout argument is stored as readLength, the buffered byte count at which handleDataIn
    // completes the read.
    readLength = timeout;

    readTerminator = termination_token;

    // A null readResult is the signal that makes handleDataIn collect data for this read.
    readResult = null;

    inputReader.clear();

    inputReader.setCharset(charset.getName());

    // Data acceptance is turned on for the read and turned off again by handleDataIn once
    // readResult is set.
    setUseKeepAlive(true);

    // A drop of the connection ends the wait with the last error, or with a generic one when none
    // is recorded.
    while (readResult == null) {

      if (!isConnected()) {

        throw lastError == null ? new DerException(32000, "Connection closed.") : lastError;

      }

      doEvents();

    }

    // Clearing both values keeps later data from being treated as part of this read.
    readLength = 0;

    readTerminator = null;

    return readResult;

  }

  public void send(byte[] send)
      throws DerException {

    sendData(send);

  }

  /**
   * Sends a string followed by CRLF.
   *
   * @param msg The string to send.
   */
  public void sendLine(String msg)
      throws DerException {

    // The line and its CRLF are encoded with the component's charset.
    sendData(charset.toBytes(msg + "\r\n"));

  }

  /**
   * Indicates the firewall (proxy) settings.
   */
  public ConnectionOptions getFirewall() {

    return firewallSettings;

  }

  /**
   * Sets a copy of the given firewall (proxy) settings. Only allowed while
   * disconnected or disconnecting.
   */
  public void setFirewall(ConnectionOptions firewallObject)
      throws DerException {

    // Stores a clone so later changes to the caller's object do not reach this connection.
    synchronized (lock) {

      if (state == 0 || state == 3) {

        if (firewallObject != null) {

          Object tmp;

          try {

            tmp = firewallObject.clone();

            this.firewallSettings = (ConnectionOptions) tmp;

          } catch (Exception e) {

            // If cloning fails, the caller's object is used itself, so later changes to it do
            // reach this connection.
            this.firewallSettings = firewallObject;

          }

          // The stored settings start out not connected whatever the source said.
          this.firewallSettings.setConnected(false);

        } else {

          this.firewallSettings = null;

        }

      } else {

        throw new DerException(211, "Action impossible in control's " + "present state.");

      }

    }

  }

  /**
   * Data sent to the firewall after the connect request.
   */
  public byte[] getFirewallData() {

    return firewallRequestData;

  }

  /**
   * Sets the data sent to the firewall after the connect request.
   *
   * @param firewallRequestDataValue   the data; null clears it.
   * @param offset
   *     the index into the passed array from which to copy.
   * @param length
   *     the number of bytes to copy.
   */
  public void setFirewallDataRange(byte[] firewallRequestDataValue, int offset, int length)
      throws DerException {

    // Copies length bytes from offset, so the caller may reuse its array; System.arraycopy throws
    // for a range outside the array.
    synchronized (lock) {

      if (state == 0 || state == 3) {

        if (firewallRequestDataValue == null) {

          firewallRequestData = emptyBytes;

        } else {

          firewallRequestData = new byte[length];

          System.arraycopy(firewallRequestDataValue, offset, firewallRequestData, 0, length);

        }

      } else {

        throw new DerException(211, "Action impossible in control's " + "present state.");

      }

    }

  }

  public void setFirewallData(byte[] firewallRequestDataValue)
      throws DerException {

    // A null array clears the data, since setFirewallDataRange turns null into an empty array.
    setFirewallDataRange(firewallRequestDataValue, 0, firewallRequestDataValue == null ? 0 : firewallRequestDataValue.length);

  }

  /**
   * Sets the local host used for outgoing connections.
   */
  public void setLocalHost(String LocalHostValue)
      throws DerException {

    synchronized (lock) {

      if (state == 0 || state == 3) {

        localHost = LocalHostValue;

        // The handler receives "" instead of null, while the field keeps the value as given.
        socketHandler.setLocalHost(TextUtil.nullToEmpty(LocalHostValue));

      } else {

        throw new DerException(107, "Cannot change the LocalHost at this " + "time. A connection is in progress.");

      }

    }

  }

  /**
   * Indicates the local host.
   */
  public String getLocalHost() {

    synchronized (lock) {

      // While connected a non-empty localHost wins, which a SOCKS5 bind fills with the proxy's
      // bound address; otherwise the handler's value is returned.
      return state == 2 && localHost.length() > 0 ? localHost : socketHandler.getLocalHost();

    }

  }

  /**
   * Sets the local port used for outgoing connections.
   */
  public void setLocalPort(int LocalPortValue)
      throws DerException {

    synchronized (lock) {

      if (state == 0 || state == 3) {

        socketHandler.setLocalPort(LocalPortValue);

      } else {

        throw new DerException(106, "Cannot change the LocalPort at this " + "time. A connection is in progress.");

      }

    }

  }

  /**
   * Indicates the local port.
   */
  public int getLocalPort() {

    synchronized (lock) {

      // Same rule as getLocalHost: a SOCKS5 bind's bound port is reported while connected.
      return state == 2 && localPort != 0 ? localPort : socketHandler.getLocalPort();

    }

  }

  /**
   * The host name or IP address of the remote machine.
   */
  public void setRemoteHost(String RemoteHostValue)
      throws DerException {

    synchronized (lock) {

      if (state == 0 || state == 3) {

        remoteHost = TextUtil.nullToEmpty(RemoteHostValue);

      } else {

        throw new DerException(101, "Cannot change the RemoteHost at this time. A connection is in progress.");

      }

    }

  }

  public String getRemoteHost() {

    return remoteHost;

  }

  /**
   * The port number on the remote machine.
   */
  public void setRemotePort(int RemotePortValue)
      throws DerException {

    synchronized (lock) {

      if (state == 0 || state == 3) {

        remotePort = RemotePortValue;

      } else {

        throw new DerException(100, "Cannot change the RemotePort at this " + "time. A connection is in progress.");

      }

    }

  }

  public int getRemotePort() {

    return remotePort;

  }

  /**
   * Starting a timer also resets sslState to notSecure.
   */
  @Override
  void startTimeout() {

    super.startTimeout();

    sslState = notSecure;

  }

  /**
   * Connects or disconnects the session.
   *
   * @param connect
   *     <b>true</b> to connect, <b>false</b> to disconnect.
   */
  public void setConnected(boolean connect)
      throws DerException {

    synchronized (lock) {

      // A connect waits when any limit applies: timeout 0 and connectionTimeout 15 give useTimeout
      // true for a connect, but false for a disconnect.
      boolean useTimeout = timeout > 0 || connect && connectionTimeout > 0;

      // A timer already running belongs to an outer call and is left alone.
      boolean startTimer = useTimeout && timeoutStart == 0L;

      if (connect) {

        if (state == 1) {

          throw new DerException(1105, "Already connecting. If you want to " + "reconnect, close the current connection first.");

        } else if (state == 2) {

          throw new DerException(104, "Already connected. If you want to " + "reconnect, close the current connection first.");

        }

        if (startTimer) {

          startTimeout();

        } else {

          // Without a new timer sslState is reset here, as startTimeout would have done.
          sslState = notSecure;

        }

      }

      try {

        connectOrDisconnect(connect, useTimeout);

      } finally {

        // Only the call that started the timer stops it and handles its expiry.
        if (startTimer) {

          timeoutStart = 0L;

          if (timedOut) {

            handleTimeout();

          }

        }

      }

    }

  }

  /**
   * invokeSSL only decides whether to wait for the state change; setConnected passes useTimeout.
   * With connectionTimeout positive the connect runs under that limit: timeout 60 and
   * connectionTimeout 10 wait up to 10 for the connect and leave 60 in place.
   */
  void connectOrDisconnect(boolean connect_, boolean invokeSSL)
      throws DerException {

    int oldTimeout = timeout;

    boolean resetTimeout = false;

    if (connect_ && invokeSSL && connectionTimeout > 0) {

      timeout = connectionTimeout;

      resetTimeout = true;

      startTimeout();

    }

    try {

      if (connect_) {

        // authMode is fixed at the start of each connect from the current sslMode.
        applySslMode();

        // Through a proxy the socket goes to the proxy's host and port; the real remote host and
        // port are sent later in the handshake request.
        if (firewallSettings != null && firewallSettings.getType() != 0) {

          socketHandler.setRemoteHost(firewallSettings.getHost());

          socketHandler.setRemotePort(firewallSettings.getPort());

        } else {

          socketHandler.setRemoteHost(remoteHost);

          socketHandler.setRemotePort(remotePort);

        }

        if (statusListener != null) {

          statusListener.reset();

        }

        // state 1 and stage 0 mark a fresh connect, and a previous error is cleared because
        // handleDataIn drops all data while lastError is set.
        state = 1;

        stage = 0;

        inputReader.clear();

        setLastError(null);

        socketHandler.setAcceptData(true);

      } else {

        // Already disconnected: the handler is still told to close without waiting, and nothing
        // else changes.
        if (state == 0) {

          socketHandler.setConnected(false, false);

          return;

        }

        state = 3;

      }

      // lastStage also tells handleConnected and handleDataIn whether to reset the state on
      // handshake errors.
      lastStage = invokeSSL ? 1 : 2;

      int tmpState = state;

      try {

        socketHandler.setConnected(connect_, invokeSSL);

      } catch (DerException e) {

        // If the handler fails to start, the state returns to disconnected before the error
        // propagates.
        state = 0;

        throw e;

      }

      // Events are pumped until a callback moves state away from 1 or 3, e.g. connected() sets 2
      // or 0. An error while pumping forces state 0 and closes the socket without waiting.
      if (lastStage == 1) {

        // Wait until the state changes.
        while (tmpState == state) {

          try {

            doEvents();

          } catch (DerException e2) {

            state = 0;

            socketHandler.setConnected(false, false);

            throw e2;

          }

        }

      }

    } finally {

      // The caller's timeout is restored whether the connect succeeded or threw.
      if (resetTimeout) {

        timeout = oldTimeout;

      }

    }

  }

  public boolean isTcpKeepAliveFlag() {

    return tcpKeepAlive;

  }

  public void setTcpKeepAliveFlag(boolean value) {

    tcpKeepAlive = value;

  }

  /**
   * @return <b>true</b> if the connection state is disconnected
   */
  public boolean isDisconnected() {

    return state == 0;

  }

  /**
   * @return <b>true</b> if the connection state is connecting
   */
  public boolean isConnecting() {

    return state == 1;

  }

  /**
   * @return <b>true</b> if the connection is established
   */
  public boolean isConnected() {

    return state == 2;

  }

  /**
   * While connected the handler's data acceptance follows the value at once; otherwise
   * finishConnect applies it.
   */
  public void setUseKeepAlive(boolean value) {

    synchronized (lock) {

      useKeepAlive = value;

      if (state == 2) {

        socketHandler.setAcceptData(value);

      }

    }

  }

  public boolean isUseKeepAlive() {

    return useKeepAlive;

  }

  /**
   * Stores a copy as the end-of-line marker; applied now if connected, else by applyLineSettings
   * at connect.
   */
  public void setInputBuffer(byte[] value) {

    synchronized (lock) {

      inputBuffer = TextUtil.copy(value);

      if (state == 2) {

        socketHandler.setEol(inputBuffer);

      }

    }

  }

  public byte[] getInputBuffer() {

    return inputBuffer;

  }

  /**
   * Sends the contents of the named file to the remote host.
   *
   * @param fileName The name of the file to send.
   */
  public void sendFile(String fileName)
      throws DerException {

    // Marks the send as a file so getBytesSent reports bytes read from it. sendStreamData is told
    // to close the stream. An open failure becomes code 303 with the I/O message.
    InputStream inStream = null;

    try {

      sendingFile = true;

      streamBytesRead = 0;

      inStream = new BufferedInputStream(new FileInputStream(fileName));

      sendStreamData(inStream, true);

    } catch (IOException e) {

      String s = "Could not open file: " + DerException.describe(e);

      throw new DerException(303, s);

    }

  }

  /**
   * Sends the contents of the stream to the remote host.
   *
   * @param s
   *     InputStream to send
   */
  public void sendStream(InputStream s)
      throws DerException {

    // Stream sends count through the handler, and the stream is closed only if
    // closeStreamAfterTransfer is set.
    sendingFile = false;

    sendStreamData(s, closeStreamAfterTransfer);

  }

  /**
   * Sends the contents of the stream to the remote host.
   *
   * @param inputStream   The data stream to send.
   * @param closeStream   If true, the stream will be closed when this
   *     method completes.
   */
  public void sendStreamData(InputStream inputStream, boolean closeStream)
      throws DerException {

    try {

      final int defaultBufferSize = 65536;

      // A timer is started only if a timeout applies and no outer call runs one.
      boolean startTimer = timeout > 0 && timeoutStart == 0L;

      if (startTimer) {

        startTimeout();

      }

      try {

        // The read buffer follows the outbound buffer size, falling back to 65536 bytes when that
        // size is 0.
        byte[] buffer = new byte[getOutBufferSize() == 0 ? defaultBufferSize : getOutBufferSize()];

        int bytesRead = -1;

        // Reads until the stream returns end of stream or 0 bytes; each piece goes out in chunks
        // of at most 65536 bytes, e.g. a 100000-byte piece goes as 65536 then 34464.
        while ((bytesRead = inputStream.read(buffer, 0, buffer.length)) > 0) {

          // The lock is taken per piece, so other callers can interleave their sends between
          // pieces.
          synchronized (lock) {

            sendRangeInChunks(buffer, 0, bytesRead, 1);

            if (sendingFile) {

              streamBytesRead += bytesRead;
            }

          }

        }

      } finally {

        if (startTimer) {

          timeoutStart = 0L;

          if (timedOut) {

            handleTimeout();

          }

        }

      }

    } catch (IOException ie) {

      throw new DerException(305, "Cannot read from stream: " + DerException.describe(ie));

    } finally {

      // When closeStream is set the stream is closed whether the send ended normally or with an
      // error; errors while closing are ignored.
      try {

        if (closeStream && inputStream != null) {

          inputStream.close();

        }

      } catch (IOException e) {

      }

    }

  }

  /**
   * Sets the stream that received data is written to.
   *
   * @param s   the stream object to write to
   */
  public void setReceiveStream(OutputStream s)
      throws DerException {

    // Received data goes to this stream only while no receive call is waiting; see handleDataIn.
    outputStream = s;

  }

  /**
   * Starts a disconnect without waiting and ignores its errors.
   */
  protected void disconnectQuietly() {

    try {

      connectOrDisconnect(false, false);

    } catch (DerException ex) {

    }

  }

  /**
   * Hands the bytes straight to the handler without the state or timer checks of sendBytes; null
   * or empty input is ignored.
   */
  public void sendDirect(byte[] dataToPreformat)
      throws DerException {

    if (dataToPreformat != null && dataToPreformat.length > 0) {

      socketHandler.sendDirect(dataToPreformat);

    }

  }

  /**
   * Sends data to the remote host. Does nothing if there is no data.
   */
  public void sendData(byte[] dataToSend)
      throws DerException {

    if (dataToSend == null || dataToSend.length == 0) {

      return;

    }

    sendBytes(dataToSend, 0, dataToSend.length);

  }

  /**
   * Sends data to remote host. Takes an offset and length to indicate
   * the location of the data in send bytes as well as the amount to send.
   */
  public void sendBytes(byte[] dataToSend, int startingPos, int sendLength)
      throws DerException {

    // Clearing sendingFile makes getBytesSent report the handler's count again.
    sendingFile = false;

    if (dataToSend == null || sendLength == 0) {

      return;

    }

    synchronized (lock) {

      if (state != 2) {

        throw new DerException(1117, "Action impossible while not connected.");

      }

      // A timer is started only if a timeout applies and no outer call runs one; only that call
      // stops it afterwards.
      boolean startTimer = timeout > 0 && timeoutStart == 0L;

      if (startTimer) {

        startTimeout();

      }

      try {

        socketHandler.send(dataToSend, startingPos, sendLength);

      } finally {

        if (startTimer) {

          timeoutStart = 0L;

          if (timedOut) {

            handleTimeout();

          }

        }

      }

    }

  }

  /**
   * Sends data to remote host in pieces of at most chunkSize bytes.
   */
  void sendInChunks(byte[] dataToSend, int startingPos, int sendLength, int mode, int chunkSize)
      throws DerException {

    // The state is checked before every chunk, so a disconnect partway ends the loop with an
    // error; 150000 bytes with chunkSize 65536 go as 65536, 65536 and 18928.
    synchronized (lock) {

      while (sendLength > 0) {

        if (state != 2) {

          throw new DerException(1117, "Action impossible while not connected.");

        }

        int amount = sendLength > chunkSize ? chunkSize : sendLength;

        // mode is passed through to the handler unchanged; sendStreamData uses 1.
        socketHandler.sendChunk(dataToSend, startingPos, amount, mode);

        startingPos += amount;

        sendLength -= amount;

      }

    }

  }

  void sendAllInChunks(byte[] aCandata, int mode)
      throws DerException {

    sendInChunks(aCandata, 0, aCandata.length, mode, 65536);

  }

  void sendRangeInChunks(byte[] aCandata, int offset, int s, int mode)
      throws DerException {

    sendInChunks(aCandata, offset, s, mode, 65536);

  }

  /**
   * @return The number of bytes sent; 0 when not connected.
   */
  public int getBytesSent() {

    // While a file is being sent the count comes from the file reads rather than from the handler.
    synchronized (lock) {

      if (state != 2) {

        return 0;

      } else if (sendingFile) {

        return streamBytesRead;

      } else {

        return socketHandler.getBytesSent();

      }

    }

  }

  /**
   * Specifies the maximum line length.
   */
  public void setMaxLineLength(int value) {

    // Stored for applyLineSettings and applied to the handler at once; the SOCKS handshakes
    // override the handler's value until the connect completes.
    synchronized (lock) {

      bufferSize = value;

      socketHandler.setMaxLineLength(value);

    }

  }

  /**
   * Indicates the maximum line length.
   */
  public int getMaxLineLength() {

    return bufferSize;

  }

  /**
   * Always returns <b>false</b>.
   */
  public boolean isUseHttpPolicyFileMethod() {

    return false;

  }

  /**
   * Has no effect.
   */
  public void setUseHttpPolicyFileMethod(boolean value) {

    synchronized (lock) {}

  }

  /**
   * Specifies whether the SO_LINGER option is enabled.
   *
   * @param value Whether to linger or not.
   */
  public void setLinger(boolean value)
      throws DerException {

    synchronized (lock) {

      socketHandler.setLinger(value);

    }

  }

  /**
   * Indicates whether the SO_LINGER option is enabled.
   */
  public boolean isLinger() {

    return socketHandler.isLinger();

  }

  /**
   * Specifies how long to linger while attempting to send pending packets.
   */
  public void setLingerTime(int value)
      throws DerException {

    synchronized (lock) {

      socketHandler.setLingerTime(value);

    }

  }

  /**
   * Indicates how long to linger while attempting to send pending packets.
   */
  public int getLingerTime() {

    return socketHandler.getLingerTime();

  }

  public void setSocketFlag(boolean value)
      throws DerException {

    synchronized (lock) {

      socketHandler.setSocketFlag(value);

    }

  }

  /**
   * Specifies whether the TcpNoDelay option is enabled.
   */
  public void setTcpNoDelay(boolean value)
      throws DerException {

    synchronized (lock) {

      socketHandler.setTcpNoDelay(value);

    }

  }

  /**
   * Indicates whether the TcpNoDelay option is enabled.
   */
  public boolean isTcpNoDelay() {

    return socketHandler.isTcpNoDelay();

  }

  /**
   * Specifies whether TCP keep-alive is enabled.
   */
  public void setTcpKeepAlive(boolean timeout)
      throws DerException {

    synchronized (lock) {

      socketHandler.setTcpKeepAlive(timeout);

    }

  }

  /**
   * Indicates whether TCP keep-alive is enabled.
   */
  public boolean isTcpKeepAlive() {

    return socketHandler.isTcpKeepAlive();

  }

  /**
   * Specifies the keep-alive time.
   */
  public void setKeepAliveTime(int timeout)
      throws DerException {

    synchronized (lock) {

      socketHandler.setKeepAliveTime(timeout);

    }

  }

  /**
   * Indicates the keep-alive time.
   */
  public int getKeepAliveTime() {

    return socketHandler.getKeepAliveTime();

  }

  /**
   * Specifies the keep-alive interval.
   */
  public void setKeepAliveInterval(int interval)
      throws DerException {

    synchronized (lock) {

      socketHandler.setKeepAliveInterval(interval);

    }

  }

  /**
   * Indicates the keep-alive interval.
   */
  public int getKeepAliveInterval() {

    return socketHandler.getKeepAliveInterval();

  }

  /**
   * Specifies the size of the internal buffer for inbound data in bytes.
   */
  public void setInBufferSize(int size)
      throws DerException {

    synchronized (lock) {

      socketHandler.setInBufferSize(size);

    }

  }

  /**
   * Indicates the size of the internal buffer for inbound data in bytes.
   */
  public int getInBufferSize() {

    return socketHandler.getInBufferSize();

  }

  /**
   * Specifies the size of the internal buffer for outbound data in bytes.
   */
  public void setOutBufferSize(int size)
      throws DerException {

    synchronized (lock) {

      socketHandler.setOutBufferSize(size);

    }

  }

  /**
   * Indicates the size of the internal buffer for outbound data in bytes.
   */
  public int getOutBufferSize() {

    return socketHandler.getOutBufferSize();

  }

  /**
   * Limits the transfer rate.
   */
  void setMaxTransferRate(long RateBits)
      throws DerException {

    synchronized (lock) {

      socketHandler.setMaxTransferRate(RateBits);

    }

  }

  long getMaxTransferRate() {

    return socketHandler.getMaxTransferRate();

  }

  @Override
  public void setTimeout(int value) {

    super.setTimeout(value);

  }

  /** Returns the User-Agent header line for proxy requests, or "" if none is set. */
  private String userAgentHeader() {

    // Ends with CRLF so it can be appended as a complete header line; it is used only during proxy
    // handshakes, when firewallSettings is set.
    String userAgent = firewallSettings.getUserAgent();

    String headerField = "";

    if (!TextUtil.isEmpty(userAgent)) {

      headerField = "User-Agent: " + userAgent + "\r\n";

    }

    return headerField;

  }

  /** Sends the CONNECT request of an HTTP tunnel with optional basic authorization. */
  private void sendTunnelRequest()
      throws DerException {

    // The request line names the real target: remoteHost example.org and remotePort 443 give
    // "CONNECT example.org:443 HTTP/1.0".
    String request = "CONNECT " + remoteHost + ":" + remotePort + " " + "HTTP/1.0" + "\r\n";

    String base64auth;

    base64auth = firewallSettings.getAuthorization();

    // A non-empty stored authorization is sent as Basic credentials exactly as given, without
    // encoding here.
    if (base64auth.length() > 0) {

      request += "Proxy-Authorization: Basic " + base64auth + "\r\n";

    }

    request += userAgentHeader();
    socketHandler.sendRaw(TextUtil.toBytes(request.toString()));

    // Extra firewall data goes after the headers but before the CRLF that ends the header block.
    if (firewallRequestData.length > 0) {

      socketHandler.sendRaw(firewallRequestData);

    }

    socketHandler.sendRaw(crlf);

  }

  /** Reads the tunnel's status line and completes the connection on a 2xx reply. */
  private void handleTunnelResponse(byte[] received, boolean eom) {

    // The handler delivers lines ending at newline. Pieces without eom are accumulated, and the
    // first complete line, minus a trailing CR, becomes firewallResponse.
    if (firewallResponse == null) {

      if (eom) {

        headerReader.appendRange(received, 0, received.length);

        int lineEnd = headerReader.length();

        if (headerReader.byteAt(lineEnd - 1) == '\r') {

          lineEnd--;

        }

        firewallResponse = headerReader.copyRange(0, lineEnd);

      } else {

        headerReader.append(received);

      }

    } else if (eom && (received.length == 0 || received[0] == '\r')) {

      // Only the empty line that ends the headers triggers the check; the header lines in between
      // are ignored.
      try {

        // Byte 9 is the first digit of the status code.
        if (firewallResponse[9] == '2') {

          // For "HTTP/1.0 200 Connection established" index 9 holds '2', so any 2xx status
          // completes the connection.
          connectionComplete();

        } else {

          throw new DerException(118, "Firewall error. " + TextUtil.decode(firewallResponse, httpErrorEncoding) + ".");

        }

      } catch (IndexOutOfBoundsException bex) {

        // A status line shorter than ten bytes is reported as the same firewall error.
        throw new DerException(118, "Firewall error. " + TextUtil.decode(firewallResponse, httpErrorEncoding) + ".");

      }

    }

  }

  private String authScheme() {

    // Type 4 uses NTLM; every other type reaching here, in practice 5, uses Negotiate, both in the
    // header and for the authenticator.
    return (firewallSettings.getType() == 4) ? "NTLM" : "Negotiate";

  }

  private Object authContext() {

    return null;

  }

  /**
   * Builds a base64 token for the given scheme. The ticket is decoded, the token built with
   * domain, and the result re-encoded with CRLFs removed so it fits one header line. A null token
   * gives ""; any failure becomes DerException code 0.
   */
  String createAuthToken(String protocol, String username, String password, String hostname, String ticket) {

    if (kerberosAuthenticator == null) {

      kerberosAuthenticator = new KerberosAuthenticator(false, useSystemSspi, extendedProtection);

      // NTLM version and server certificate are fixed when the authenticator is created; changing
      // UseNTLMV2 afterwards does not reach an existing authenticator.
      kerberosAuthenticator.setUseNtlmV2(isUseNtlmV2());

      kerberosAuthenticator.setServerCertificate(getSslServerCert());

    }

    // The Kerberos options are copied on every call, so changes to them apply to the next token.
    kerberosAuthenticator.setModuleOptions(kerberosModuleOptions);

    kerberosAuthenticator.setRealm(kerberosRealm);

    kerberosAuthenticator.setKdc(kerberosKdc);

    kerberosAuthenticator.setAutoSetProps(autoSetKerberosProps);

    try {

      kerberosAuthenticator.setNoLmResponse(noLmResponse);

      byte[] ticket_ = TextUtil.base64Decode(TextUtil.fromAscii(ticket));

      byte[] sspi2 = kerberosAuthenticator.createToken(protocol, username, domain, password, hostname, ticket_, authContext());

      if (sspi2 == null) {

        return "";

      }

      return TextUtil.toAscii(TextUtil.base64Encode(sspi2)).replaceAll("\r\n", "");

    } catch (Exception e) {

      throw new DerException(0, DerException.describe(e));
    }

  }

  /**
   * Returns "" before createAuthToken has created the authenticator. Otherwise the base64
   * challenge is decoded, processed for the given sequence, and the reply re-encoded;
   * isServerAuthenticated is filled by the authenticator.
   */
  String processChallenge(String serverChallenge, int sequence, boolean[] isServerAuthenticated) {

    if (kerberosAuthenticator == null) {

      return "";

    }

    try {

      byte[] chal = TextUtil.base64Decode(TextUtil.fromAscii(serverChallenge));

      return TextUtil.toAscii(TextUtil.base64Encode(kerberosAuthenticator.processChallenge(chal, sequence, isServerAuthenticated)));

    } catch (Exception e) {

      throw new DerException(0, DerException.describe(e));
    }

  }

  /**
   * Wraps a message with the authenticator for the given sequence and returns it base64 encoded on
   * one line; "" before any token exists.
   */
  String wrapMessage(byte[] message, int sequence, boolean encrypt) {

    if (kerberosAuthenticator == null) {

      return "";

    }

    try {

      byte[] ticket = kerberosAuthenticator.wrap(message, sequence, encrypt);

      return TextUtil.toAscii(TextUtil.base64Encode(ticket)).replaceAll("\r\n", "");

    } catch (Exception e) {

      throw new DerException(0, DerException.describe(e));
    }

  }

  /**
   * Feeds the server challenge through processChallenge first, discarding its reply, then wraps
   * the file name behind a four-byte prefix with encryption on; the name "a.txt" gives a 9-byte
   * message.
   */
  String wrapName(String serverChallenge, String filename) {

    if (kerberosAuthenticator == null) {

      return "";

    }

    boolean[] isAuthenticated = new boolean[1];

    processChallenge(serverChallenge, 0, isAuthenticated);

    byte[] nameBytes = TextUtil.toBytes(filename);

    byte[] data = new byte[4 + nameBytes.length];

    data[0] = 0x01;

    data[1] = data[2] = data[3] = 0x00;

    System.arraycopy(nameBytes, 0, data, 4, nameBytes.length);

    return wrapMessage(data, 0, true);

  }

  /** Sends the first CONNECT request for NTLM or Negotiate proxy authentication. */
  private void sendNegotiateConnect()
      throws DerException {

    // The first token is made with an empty ticket, since no challenge has arrived yet; stage 1
    // then expects the proxy's 401 or 407.
    String type3 = createAuthToken(authScheme(), firewallSettings.getUser(), firewallSettings.getPassword(), getRemoteHost(), "");

    String request = "CONNECT " + remoteHost + ":" + remotePort + " " + "HTTP/1.0" + "\r\n" + "Proxy-Authorization: " + authScheme()
        + " " + type3
        + "\r\n" + "Proxy-Connection: Keep-Alive" + "\r\n" + userAgentHeader() + "\r\n";

    // Unlike the tunnel request, this header block is already ended before firewallRequestData is
    // sent.
    socketHandler.sendRaw(TextUtil.toBytes(request.toString()));

    if (firewallRequestData.length > 0) {

      socketHandler.sendRaw(firewallRequestData);

    }

    stage = 1;

  }

  /** Sends the first, unauthenticated CONNECT request of firewall type 8. */
  private void sendProxyConnect()
      throws DerException {

    // The first request carries no credentials; its purpose is to get the proxy's challenge, read
    // in stage 1.
    String request = "CONNECT " + remoteHost + ":" + remotePort + " " + "HTTP/1.0" + "\r\n" + "Host: " + remoteHost + ":"
        + remotePort + "\r\n" + "Content-Length: 0" + "\r\n" + "Proxy-Connection: Keep-Alive" + "\r\n" + "Pragma: no-cache" + "\r\n"
        + userAgentHeader() + "\r\n";

    socketHandler.sendRaw(TextUtil.toBytes(request.toString()));

    if (firewallRequestData.length > 0) {

      socketHandler.sendRaw(firewallRequestData);

    }

    stage = 1;

  }

  /** Handles the proxy replies of firewall type 8, answering a 401/407 challenge. */
  private void handleProxyAuthResponse(byte[] data, boolean eom) {

    // While in line mode, bytes accumulate until a full line is available; once line mode is off
    // for the body, every piece is processed as it arrives.
    inputReader.append(data);

    if (!eom && socketHandler.isLineMode()) {

      return;

    }

    String request = "";

    String user = "";

    String password = "";

    String uri = "";

    String version = "";

    String line;

    // Stages: 1 reads the status line, 2 the headers, 3 skips the body by length, 4 sends the
    // authorized CONNECT, and 5 reads its status line.
    switch (stage) {

      case 1:
        // "HTTP/1.0 407 Proxy Authentication Required" gives pos1 8, pos2 12, code 407 and that
        // description.
        line = inputReader.getText();

        int pos1 = line.indexOf(" ");

        int pos2 = line.indexOf(" ", pos1 + 1);

        String rcode = line.substring(pos1 + 1, pos2);

        String description = line.substring(pos2 + 1);

        int code = Integer.parseInt(rcode);

        if (code == 401 || code == 407) {

          inputReader.clear();

          stage = 2;

        } else {

          // Any code other than 401 or 407 disconnects, raises an error event with the line and
          // throws.
          connectOrDisconnect(false, false);

          fireError(118, line);

          String message = "Firewall error: " + code + " " + description;

          throw new DerException(118, message);

        }

        break;

      case 2:
        line = inputReader.getText();

        // The empty line that ends the headers switches the handler to raw body reading.
        if (line.length() == 0) {

          stage = 3;

          socketHandler.setLineMode(false);

          socketHandler.setEol(emptyBytes);

        }

        String key = HeaderUtil.headerName(line);

        String value = HeaderUtil.headerValue(line);

        if (key.equalsIgnoreCase("Content-Length")) {

          contentLength = Integer.parseInt(value);

          bytesRead = 0;

        } else if (key.equalsIgnoreCase("Proxy-Authenticate")) {

          // Every Proxy-Authenticate value is handed to the authenticator as a challenge.
          proxyAuthenticator.addChallenge(value);

        }

        // With Content-Length 0, the code falls through into stage 3 and answers the challenge at once.
        if (stage != 3 || contentLength != 0) {

          break;

        }

      case 3:
        // Body bytes are counted until contentLength is reached; Content-Length 120 arriving as
        // 100 then 20 bytes moves on with the second piece.
        bytesRead += data.length;

        if (bytesRead < contentLength) {

          break;

        }

        stage = 4;

      case 4:
        // Credentials are applied, the answer prepared for the CONNECT method and the settings'
        // request URI, and the resulting header sent in a second CONNECT.
        proxyAuthenticator.setCredentials(firewallSettings.getUser(), firewallSettings.getPassword());

        proxyAuthenticator.prepare("CONNECT", firewallSettings.getRequestUri(), emptyBytes);

        String auth = proxyAuthenticator.getAuthorization();

        request = "CONNECT " + getRemoteHost() + ":" + getRemotePort() + " " + "HTTP/1.0" + "\r\n" + "Content-Length: 0" + "\r\n" + "Proxy-Connection: Keep-Alive"
            + "\r\n" + "Pragma: no-cache" + "\r\n" + "Proxy-Authorization: " + auth + "\r\n" +
            userAgentHeader() + "\r\n";

        socketHandler.sendRaw(TextUtil.toBytes(request));

        stage = 5;

        break;

      case 5:
        line = inputReader.getText();

        pos1 = line.indexOf(" ");

        pos2 = line.indexOf(" ", pos1 + 1);

        rcode = line.substring(pos1 + 1, pos2);

        description = line.substring(pos2 + 1);

        // Any 2xx status restores the line mode and end-of-line saved before the handshake, then
        // completes the connection.
        if (rcode.charAt(0) == '2') {

          inputReader.clear();

          stage = 6;

          socketHandler.setLineMode(firewallReplyFlag);

          socketHandler.setEol(firewallReplyData);

          connectionComplete();

        } else {

          // A refused authorized request disconnects and throws after raising an error event.
          connectOrDisconnect(false, false);

          fireError(118, headerReader.getText());

          String message = "Firewall error: " + rcode + " " + description;

          throw new DerException(118, message);

        }

        break;

      default:
        break;
    }

    // Clearing after each processed piece makes each stage see only the newest line.
    inputReader.clear();

  }

  /** Handles the proxy replies of NTLM or Negotiate authentication (firewall types 4 and 5). */
  private void handleNegotiateResponse(byte[] data, boolean eom) {

    // Only complete lines (eom) are processed; partial data waits in inputReader.
    inputReader.append(data);

    if (!eom) {

      return;

    }

    String request = "";

    String user = "";

    String password = "";

    String uri = "";

    String version = "";

    String line;

    // Stages: 1 status line, 2 headers, 3 body counted by length, 6 chunk size line, 4 status of
    // the authorized CONNECT, 5 remaining headers up to the empty line.
    switch (stage) {

      case 1:
        line = inputReader.getText();

        int pos1 = line.indexOf(" ");

        int pos2 = line.indexOf(" ", pos1 + 1);

        String rcode = line.substring(pos1 + 1, pos2);

        String description = line.substring(pos2 + 1);

        int code = Integer.parseInt(rcode);

        if (code == 401 || code == 407) {

          inputReader.clear();

          stage = 2;

        } else {

          connectOrDisconnect(false, false);

          fireError(118, line);

          String message = "Firewall error: " + code + " " + description;

          throw new DerException(118, message);

        }

        break;

      case 2:
        line = inputReader.getText();

        String key = HeaderUtil.headerName(line);

        String value = HeaderUtil.headerValue(line);

        if (key.equalsIgnoreCase("Content-Length")) {

          contentLength = Integer.parseInt(value);

          bytesRead = 0;

        }

        else if (key.equalsIgnoreCase("Proxy-Authenticate")) {

          // The scheme name and the following space are cut off, so for NTLM a value "NTLM abc"
          // leaves "abc" as the server token; a value with nothing after the scheme is ignored.
          String token = authScheme();

          if (value.length() > token.length() + 1) {

            headerReader.appendText(value.substring(token.length() + 1));

          }

        }

        else if (key.equalsIgnoreCase("Transfer-Encoding")) {

          if (value.length() > 0 && value.equalsIgnoreCase("Chunked")) {

            chunked = true;

          }

        }

        // An empty line ends the headers; a chunked body goes to stage 6 to read the first chunk
        // size.
        if (eom && data.length == 0) {

          stage = chunked ? 6 : 3;

        }

        inputReader.clear();

        // Without a body (Content-Length 0) the code falls into stage 3 and answers the challenge
        // at once.
        if (stage != 3 || contentLength != 0) {

          return;

        }

      case 3:
        // Line mode strips the CRLF, so 2 is added per line: Content-Length 10 sent as one
        // 8-character line gives 8 + 2 = 10 and moves on.
        bytesRead += data.length + 2;

        inputReader.clear();

        if (bytesRead >= contentLength) {

          // A completed non-empty chunk goes back to reading the next size; the final zero-length
          // chunk, or a plain body, triggers the answer.
          if (chunked && contentLength > 0) {

            stage = 6;

          } else {

            // The challenge collected in headerReader serves as the ticket for the second token.
            String auth = createAuthToken(authScheme(), firewallSettings.getUser(), firewallSettings.getPassword(), getRemoteHost(), headerReader.getText());

            request = "CONNECT " + getRemoteHost() + ":" + getRemotePort() + " " + "HTTP/1.0" + "\r\n" + "Proxy-Authorization: " + authScheme() + " " + auth
                + "\r\n" + "Proxy-Connection: Keep-Alive" + "\r\n" + userAgentHeader() + "\r\n";

            socketHandler.sendRaw(TextUtil.toBytes(request.toString()));

            // Counters are reset so they are ready for the reply to this request.
            chunked = false;

            contentLength = 0;

            bytesRead = 0;

            stage = 4;

          }

        }

        break;

      case 4:
        line = inputReader.getText();

        pos1 = line.indexOf(" ");

        pos2 = line.indexOf(" ", pos1 + 1);

        rcode = line.substring(pos1 + 1, pos2);

        description = line.substring(pos2 + 1);

        // Only the first digit is checked, so any 2xx passes; the connection completes when stage
        // 5 sees the empty line after the headers.
        if (rcode.charAt(0) == '2') {

          inputReader.clear();

          stage = 5;

        } else {

          connectOrDisconnect(false, false);

          fireError(118, headerReader.getText());

          String message = "Firewall error: " + rcode + " " + description;

          throw new DerException(118, message);

        }

        break;

      case 5:
        inputReader.clear();

        if (eom && data.length == 0) {

          connectionComplete();

        }

        break;

      case 6:
        // Chunk size line of a chunked body.
        if (inputReader.length() > 0) {

          // Chunk sizes are hexadecimal, e.g. "1a" gives 26 bytes; an empty line leaves the stage
          // unchanged.
          contentLength = Integer.parseInt(inputReader.getText(), 16);

          bytesRead = 0;

          stage = 3;

        }

        inputReader.clear();

        break;

      default:
        break;
    }
  }

  /** Sends a SOCKS4 connect request; the remote host must resolve to an IPv4 address. */
  private void sendSocks4Request()
      throws DerException {

    // The address has to be numeric IPv4. A host name is resolved locally first, and a resolve
    // failure is reported as code 118, which sendSocks4aRequest catches to fall back.
    byte[] ip = encodeAddress(remoteHost);

    if (ip[0] != 0x01) {

      try {

        remoteHost = ArrayUtil.resolveHost(remoteHost, isUseIPv6());

        ip = encodeAddress(remoteHost);

      } catch (Exception e) {

        throw new DerException(118, "Firewall error. Only resolved ip addresses are accepted.");

      }

    }

    byte[] temp = TextUtil.toBytes(firewallSettings.getUser());

    // Layout: version 4, command byte 1, port high and low byte, four address bytes, user name,
    // terminating zero; user "abc" and port 8080 (0x1F90) give a 12-byte packet with bytes 2 and 3
    // equal to 0x1F and 0x90.
    byte[] packet = new byte[9 + temp.length];

    packet[0] = 0x04;

    packet[1] = 0x01;

    packet[2] = (byte) (remotePort >> 8);

    packet[3] = (byte) (remotePort & 0xFF);

    // ip[0] is the address type, so the four address bytes start at index 1.
    System.arraycopy(ip, 1, packet, 4, 4);

    System.arraycopy(temp, 0, packet, 8, temp.length);

    packet[packet.length - 1] = 0x00;

    socketHandler.sendRaw(packet);

  }

  private void handleSocks4Response(byte[] data, boolean eom)
      throws DerException {

    // Byte 1 of the 8-byte reply is the status: 90 completes the connection, others are looked up
    // 90 places into identdErrorMessages, so 92 gives the identd message; values outside the table
    // are reported as not known.
    if (data[1] == 90) {

      connectionComplete();

    } else {

      String description;

      try {

        description = data[1] + ": " + identdErrorMessages[data[1] - 90];

      } catch (ArrayIndexOutOfBoundsException bex) {

        description = data[1] + ": <not known>";

      }

      throw new DerException(118, "Firewall error. " + description + ".");

    }

  }

  /** Sends a SOCKS4 request, falling back to SOCKS4a with the host name if it cannot be resolved. */
  private void sendSocks4aRequest()
      throws DerException {

    try {

      sendSocks4Request();

    } catch (DerException e) {

      if (e.getCode() == 118) {

        byte[] temp = TextUtil.toBytes(firewallSettings.getUser());

        byte[] ip = encodeAddress(remoteHost);

        int len = ip.length;

        // Size is 8 header bytes, the user, its zero, the name and a final zero; user "abc" and
        // host "example.org" (encoded length 13) give 8 + 3 + 1 + 11 + 1 = 24 bytes.
        byte[] temp2 = new byte[8 + temp.length + 1 + len - 2 + 1];

        temp2[0] = 0x04;

        temp2[1] = 0x01;

        temp2[2] = (byte) (remotePort >> 8);

        temp2[3] = (byte) (remotePort & 0xFF);

        temp2[4] = temp2[5] = temp2[6] = 0x00;

        temp2[7] = 0x01;

        System.arraycopy(temp, 0, temp2, 8, temp.length);

        temp2[8 + temp.length] = 0x00;

        // The name is copied from index 2 of the encoded address, skipping its type and length
        // bytes.
        System.arraycopy(ip, 2, temp2, 9 + temp.length, len - 2);

        temp2[temp2.length - 1] = 0x00;

        socketHandler.sendRaw(temp2);

      } else {

        // Errors other than the resolve failure are passed on unchanged.
        throw e;

      }

    }

  }

  /** Offers "no authentication" and "user/password" to a SOCKS5 server. */
  private void sendSocks5Greeting()
      throws DerException {

    byte[] packet = new byte[4];

    packet[0] = 0x05;

    packet[1] = 0x02;

    packet[2] = 0x00;

    packet[3] = 0x02;

    // The 2-byte reply naming the chosen method is read in stage 1, which handleConnected has
    // already set.
    socketHandler.sendRaw(packet);

  }

  /**
   * Version 1, then the length-prefixed user and password; user "abc" and password "xy" give 3 + 3
   * + 2 = 8 bytes. Each length is cast to one byte.
   */
  private void sendSocks5Credentials()
      throws DerException {

    byte[] user = TextUtil.toBytes(firewallSettings.getUser());

    byte[] password = TextUtil.toBytes(firewallSettings.getPassword());

    byte[] packet = new byte[3 + user.length + password.length];

    packet[0] = 0x01;

    packet[1] = (byte) user.length;

    System.arraycopy(user, 0, packet, 2, user.length);

    packet[2 + user.length] = (byte) password.length;

    System.arraycopy(password, 0, packet, 3 + user.length, password.length);

    socketHandler.sendRaw(packet);

  }

  /**
   * Encodes a host as a SOCKS address: type 1 followed by four bytes for a
   * dotted IPv4 address, otherwise type 3 followed by the length and the name.
   */
  private byte[] encodeAddress(String hostname) {

    StringTokenizer st = new StringTokenizer(hostname, ".");

    byte[] ip = new byte[5];

    ip[0] = 0x01;

    int token = 1;

    try {

      while (st.hasMoreTokens()) {

        if (token <= 4) {

          ip[token++] = (byte) Integer.parseInt(st.nextToken());

        } else {

          token = 6;

          break;
        }

      }

    } catch (NumberFormatException nfe) {

      token = 6;

    }

    // token 1 means no parts and 6 means a non-numeric or fifth part; both fall back to the name
    // form. Fewer than four numeric parts keep type 1 with the missing bytes at 0.
    if (token == 1 || token == 6) {

      byte bLen = (byte) hostname.length();

      ip = new byte[bLen + 2];

      ip[0] = 0x03;

      ip[1] = bLen;

      System.arraycopy(TextUtil.toBytes(hostname), 0, ip, 2, bLen);

    }

    return ip;

  }

  private void sendSocks5Command()
      throws DerException {

    // Prepares for the command reply: stage 3 reads its first 5 bytes (version, reply, reserved,
    // address type, first address byte), hence the length of 5.
    pendingAddress = null;

    socketHandler.setMaxLineLength(5);

    // In bind mode all addresses are cleared so readSocks5Address can tell the first reply, the
    // bound address, from the second, the connecting peer.
    if (socksUseHostname) {

      localHost = "";

      localPort = 0;

      remoteHost = "";

      remotePort = 0;

      sendSocks5Bind();

    } else {

      sendSocks5Connect();

    }

  }

  private void sendSocks5Connect()
      throws DerException {

    byte[] ip = encodeAddress(remoteHost);

    int len = ip.length;

    byte[] temp = new byte[5 + len];

    temp[0] = 0x05;

    temp[1] = 0x01;

    temp[2] = 0x00;

    System.arraycopy(ip, 0, temp, 3, len);

    temp[3 + len] = (byte) (remotePort >> 8);

    temp[4 + len] = (byte) (remotePort & 0xFF);

    socketHandler.sendRaw(temp);

  }

  private void sendSocks5Bind()
      throws DerException {

    // Command 2 with the empty name address [3, 0] and port 0, so the request is 7 bytes.
    byte[] adr = encodeAddress("");

    int len = adr.length;

    byte[] temp = new byte[5 + len];

    temp[0] = 0x05;

    temp[1] = 0x02;

    temp[2] = 0x00;

    System.arraycopy(adr, 0, temp, 3, len);

    temp[3 + len] = 0;

    temp[4 + len] = 0;

    socketHandler.sendRaw(temp);

  }

  /** Reads the address type of a SOCKS5 reply and prepares to read the rest of the address. */
  private void readSocks5AddressType(byte atyp, byte len)
      throws DerException {

    // len is the first address byte, data[4]. For IPv4 it starts the dotted text and 5 bytes
    // follow (three address, two port); for a name it is the length, giving name plus port; for
    // IPv6 it is the first of 16 bytes, leaving 15 plus 2 port bytes. Other types throw.
    String adr;

    byte count;

    switch (atyp) {

      case (byte) 0x01:
        adr = (len & 0xFF) + ".";

        count = 5;

        break;

      case (byte) 0x03:
        adr = "";

        count = (byte) (2 + len);

        break;

      case (byte) 0x04:
        adr = TextUtil.toHex(len) + ":";

        count = 17;

        break;

      default:
        throw new DerException(118, "Firewall error. " + TextUtil.describe(firewallResponse) + ".");
    }

    // Only a bind needs the address text, so for a connect pendingAddress stays null and
    // readSocks5Address completes at once.
    if (socksUseHostname) {

      pendingAddress = adr;

    }

    stage = 4;

    socketHandler.setMaxLineLength(count);

  }

  /** Reads the bound address and port of a SOCKS5 reply. */
  private void readSocks5Address(byte[] data)
      throws DerException {

    if (pendingAddress == null) {

      connectionComplete();

      return;

    }

    int port, i = 0;

    try {

      if (pendingAddress.endsWith(".")) {

        i = 3;

        pendingAddress += (data[0] & 0xFF) + "." + (data[1] & 0xFF) + "." + (data[2] & 0xFF);

      } else {

        if (pendingAddress.length() == 0) {

          i = data.length - 2;

          pendingAddress = TextUtil.toTextRange(data, 0, i);

        } else {

          while (i < 15) {

            pendingAddress += TextUtil.toHex(data[i]);

            if (i < 14) {

              pendingAddress += ":";

            }

            i++;

          }

        }

      }

      // Any short reply fails here and is reported as a firewall error with the saved response.
      port = ((data[i] & 0xFF) << 8) | ((data[i + 1]) & 0xFF);

    } catch (Exception e) {

      throw new DerException(118, "Firewall error. " + TextUtil.describe(firewallResponse) + ".");

    }

    // The first bind reply fills the local (bound) address and returns to stage 3 for the second
    // reply; the second fills the remote peer and completes the connection.
    if (localHost.length() == 0) {

      localHost = pendingAddress;

      localPort = port;

      stage = 3;

    } else {

      remoteHost = pendingAddress;

      remotePort = port;

      connectionComplete();

    }

    pendingAddress = null;

  }

  /**
   * Stage 1 reads the chosen method, stage 2 the credential status, stage 3 the command reply
   * header, stage 4 the rest of the address.
   */
  private void handleSocks5Response(byte[] data, boolean eom)
      throws DerException {

    switch (stage) {

      case 1:
        // Method 2 sends credentials and 0 goes straight to the command; 0xFF and any other method
        // end the handshake with the same error.
        if (data[1] == 0x02) {

          stage = 2;

          sendSocks5Credentials();

        } else if (data[1] == 0x00) {

          stage = 3;

          sendSocks5Command();

        } else if (data[1] == (byte) 0xFF) {

          stage = 0;

          throw new DerException(118, "Firewall error. Authentication method not accepted by server.");

        } else {

          throw new DerException(118, "Firewall error. Authentication method not accepted by server.");

        }

        break;

      case 2:
        if (data[1] == (byte) 0x00) {

          stage = 3;

          sendSocks5Command();

        } else {

          throw new DerException(118, "Firewall error. User " + firewallSettings.getUser() + " not accepted.");

        }

        break;

      case 3:
        if (data[1] == 0x00) {

          readSocks5AddressType(data[3], data[4]);

        } else {

          String description;

          try {

            // Reply codes index socksErrorMessages directly, so 5 gives "Connection refused.";
            // codes past the table are reported as Unassigned.
            description = data[1] + ": " + socksErrorMessages[data[1]];

          } catch (ArrayIndexOutOfBoundsException bex) {

            description = data[1] + ": Unassigned";

          }

          throw new DerException(118, "Firewall error." + description + ".");

        }

        break;

      case 4:
        readSocks5Address(data);

        break;

      default:
        break;
    }

  }

  /**
   * Restores the configured end-of-line, line length and line mode after a handshake may have
   * changed them; called only once the connection is ready.
   */
  private void applyLineSettings() {

    socketHandler.setEol(inputBuffer);

    socketHandler.setMaxLineLength(bufferSize);

    socketHandler.setLineMode(singleLineMode);

  }

  /**
   * Called by the socket handler when the connection has occurred.
   * Starts the firewall handshake, if any.
   */
  void handleConnected(DerException e) {

    if (e != null) {

      // A failed socket connect is reported as status and as a connected event with the error,
      // which sets state 0.
      connectionStatus("Remote host disconnected.", e);

      setLastError(e);

      connected(e);

      return;

    }

    beginSession();

    try {

      // No proxy: the connection is complete as soon as the socket is.
      if (firewallSettings == null || firewallSettings.getType() == 0) {

        connectionComplete();

        return;

      }

      // The handler's line settings are saved before a proxy handshake changes them; the type-8
      // handshake restores them on success.
      firewallReplyFlag = socketHandler.isLineMode();

      firewallReplyData = socketHandler.getEol();

      socketHandler.setLineMode(false);

      // Each type sets the framing its replies need: newline lines for the tunnel, 8-byte pieces
      // for SOCKS4/4a, 2-byte pieces for the SOCKS5 greeting, and line mode for the authenticating
      // CONNECTs.
      switch (firewallSettings.getType()) {

        case 1:
          socketHandler.setEol(newline);

          headerReader.clear();

          firewallResponse = null;

          sendTunnelRequest();

          break;

        case 2:
          socketHandler.setEol(emptyBytes);

          socketHandler.setMaxLineLength(8);

          sendSocks4Request();

          break;

        case 3:
          stage = 1;

          socketHandler.setEol(emptyBytes);

          socketHandler.setMaxLineLength(2);

          sendSocks5Greeting();

          break;

        case 4:
        case 5:
          socketHandler.setLineMode(true);

          headerReader.clear();

          firewallResponse = null;

          sendNegotiateConnect();

          break;

        case 6:
          socketHandler.setEol(emptyBytes);

          socketHandler.setMaxLineLength(8);

          sendSocks4aRequest();

          break;

        case 8:
          socketHandler.setLineMode(true);

          headerReader.clear();

          firewallResponse = null;

          // -1 until a Content-Length header is read: without one, the body runs to the close.
          contentLength = -1;

          proxyAuthenticator.reset();

          sendProxyConnect();

          break;

        default:
          break;
      }

    } catch (DerException ex) {

      // Handshake errors are recorded and the socket closed without waiting; state goes to 0 here
      // only when a caller is blocked waiting for the connect (lastStage 1).
      setLastError(ex);

      if (lastStage == 1) {

        state = 0;

      }

      try {

        socketHandler.setConnected(false, false);

      } catch (DerException e1) {

      }

    }

  }

  /**
   * Called by the socket handler as data arrives. While connected the data is
   * passed on; otherwise it is part of the firewall handshake.
   */
  void handleDataIn(byte[] receivedData, boolean eor) {

    // Once an error is recorded all further data is dropped, until the next connect clears it.
    if (lastError != null) {

      return;

    }

    if (state == 2) {

      // A pending read collects data until an end of record or readLength bytes; readLength 100
      // completes once 100 or more bytes are buffered, returning all of them.
      if (readResult == null) {

        inputReader.append(receivedData);

        if (eor || readLength > 0 && inputReader.length() >= readLength) {

          if (readTerminator == null) {

            readResult = inputReader.toString();

          } else {

            readResult = TextUtil.decode(inputReader.toByteArray(), readTerminator);

          }

          inputReader.clear();

          setUseKeepAlive(false);

        }

      } else {

        // With no pending read, data goes to the receive stream if one is set; a write failure is
        // only recorded as the last error.
        try {

          if (outputStream != null) {

            outputStream.write(receivedData);

          }

        } catch (Exception e) {

          setLastError(e);

        }

      }

      // Listeners get the data in both cases, in fixed records when recordLength is set.
      if (recordLength > 0) {

        splitRecords(receivedData, eor);

      } else {

        fireDataIn(receivedData, eor);

      }

      return;

    }

    try {

      // Before state 2 the data belongs to the handshake of the configured proxy type.
      if (firewallSettings != null && firewallSettings.getType() != 0) {

        switch (firewallSettings.getType()) {

          case 1:
            handleTunnelResponse(receivedData, eor);

            break;

          case 2:
          case 6:
            handleSocks4Response(receivedData, eor);

            break;

          case 3:
            handleSocks5Response(receivedData, eor);

            break;

          case 4:
          case 5:
            handleNegotiateResponse(receivedData, eor);

            break;

          case 8:
            handleProxyAuthResponse(receivedData, eor);

            break;

          default:
            break;
        }

      } else {

        // Wait until connected, then handle the data again.
        Socket sock = socketHandler.getSocket();

        // Checks every 100 ms on the lock; a replaced socket or a disconnect in progress drops the
        // data.
        while (true) {

          if (sock != socketHandler.getSocket() || state == 3) {

            return;

          }

          ArrayUtil.waitOn(lock, 100);

          if (state == 2) {

            handleDataIn(receivedData, eor);

            return;

          }

        }

      }

    } catch (DerException e2) {

      // Handshake errors are handled like those in handleConnected: recorded, state reset when a
      // caller waits, socket closed.
      setLastError(e2);

      if (lastStage == 1) {

        state = 0;

      }

      try {

        socketHandler.setConnected(false, false);

      } catch (DerException e1) {

      }

    }

  }

  /**
   * Called by the socket handler when disconnected.
   */
  void handleDisconnected(DerException e) {

    // An error reported with the close becomes the last error before anything is reported.
    if (e != null) {

      setLastError(e);

    }

    endSession();

    sslState = notSecure;

    // State 1 means the connect never completed, so it is reported through connected with the last
    // error or a generic one; any other non-zero state is a normal disconnect, and state 0 reports
    // nothing.
    if (state == 1) {

      connected(lastError == null ? new DerException(32000, "Could not establish connection.") : lastError);

    } else if (state != 0) {

      disconnected(lastError);

    }

    if (firewallSettings != null) {

      firewallSettings.setConnected(false);

    }

  }

  void handleError(DerException e) {

    // Errors are reported to listeners only while connected.
    if (state == 2) {

      reportError(e);

    }

  }

  void handleReadyToSend() {

    boolean ready = state == 2;

    // With sslMode 1 the ready event depends only on the SSL handshake having finished; otherwise
    // it needs state 2.
    if (sslMode == 1) {

      ready = sslState == secured;

    }

    if (ready) {

      fireReadyToSend();

    }

  }

  /**
   * Starts the SSL handshake and, for a positive time limit in seconds, waits
   * until it is done.
   */
  private boolean negotiateSsl(int timeDelay)
      throws DerException {

    synchronized (lock) {

      // If no setter created the provider, it is created here, with the stored name when one is set.
      if (sslProvider == null) {

        setSslProvider(sslProviderName);

        ensureSslProvider();

      }

      // Certificates are handed over before every handshake, so changes made since the last one
      // apply.
      sslProvider.setClientCertificate(clientCertificate);

      sslProvider.setAcceptedCertificate(sslCertificate);

      Socket cp = socketHandler.getSocket();

      // A socket the provider has already secured needs no handshake and counts as success.
      if (sslProvider.isSecured(cp)) {

        return true;

      }

      // The plain socket is held and the handler marked as handshaking until finishSslHandshake
      // installs the secured socket.
      socketHandler.setSocketHeld(cp, true);

      socketHandler.setHandshaking(true);

      Socket csp = sslProvider.startHandshake(cp, getRemoteHost(), sslClientMode, false, isSslExtraOption(), reuseSslSession, sslSocketFlag);

      // Errors raised while starting the handshake are thrown at once.
      if (sslProvider.getError() != null) {

        throw sslProvider.getError();

      }

      // timeDelay 20 sets a deadline 20000 ms ahead and each waitFor gets what is left; the loop
      // ends when secured or when state changes.
      if (timeDelay > 0) {

        long timeOut = System.currentTimeMillis() + timeDelay * 1000;

        int tmpState = state;

        while (sslState != secured && state == tmpState) {

          waitFor((int) (timeOut - System.currentTimeMillis()));

        }

        // A drop to disconnected during the wait becomes the provider's error or a generic one.
        if (state == 0) {

          if (sslProvider.getError() != null) {

            throw sslProvider.getError();

          } else {

            throw new DerException(32000, "Remote host disconnected " + "during SSL negotiation.");

          }

        }

      }

      // true when the handler already uses the socket the handshake returned.
      return csp == socketHandler.getSocket();

    }

  }

  private void connectionComplete() {

    // Reports the firewall step first when a proxy was used, then the remote host, then finishes
    // the connect.
    if (firewallSettings != null && firewallSettings.getType() != 0) {

      connectionStatus("Firewall connection complete.", null);

    }

    connectionStatus("Remote host connection complete.", null);

    finishConnect();

  }

  private void finishConnect() {

    try {

      // Data acceptance is paused while SSL may be negotiated and set to useKeepAlive once
      // connected.
      socketHandler.setAcceptData(false);

      boolean ready = true;

      // authMode 1 negotiates right away; authMode 2 depends on sslState; other values connect
      // without SSL.
      switch (authMode) {

        case 1:
          ready = negotiateSsl(timeoutStart != 0L ? timeout : 20);

          break;

        case 2:
          switch (sslState) {

            // While securing, the first pass only switches to CRLF lines and accepts data,
            // returning without reporting a connection; a later pass in secuMode negotiates.
            case securing:

              sslState = secuMode;

              socketHandler.setEol(crlf);

              socketHandler.setAcceptData(true);

              return;

            case secuMode:
              ready = negotiateSsl(timeoutStart != 0L ? timeout : 20);

              break;

            default:
              break;
          }

          break;

        default:
          break;
      }

      // Only when ready are the caller's line settings applied, the connection reported and
      // waiting threads woken.
      if (ready) {

        applyLineSettings();

        connected(null);

        socketHandler.setAcceptData(useKeepAlive);

        ArrayUtil.wakeUp(lock);

      }

    } catch (Exception e) {

      // Failures report a failed connect and close the socket without waiting.
      setLastError(e);

      connected(getLastError());

      try {

        socketHandler.setConnected(false, false);

      } catch (DerException ke) {

      }

    }

  }

  /** Wakes the owner thread and waits until the queued events are processed. */
  void waitForQueue() {

    // Called from a non-owner thread after posting: wakes the owner, then polls every 20 ms until
    // the queue is empty or an error is recorded, so the event has run before the caller
    // continues.
    ArrayUtil.wakeUp(lock);

    while (lastError == null && !eventQueue.isEmpty()) {

      ArrayUtil.waitOn(lock, 20);

    }

  }

  /** Passes received data on in records of recordLength bytes. */
  private void splitRecords(byte[] receivedData, boolean eor) {

    // recordLength 4 and 10 bytes fire two 4-byte records with eor false and keep 2 bytes for the
    // next call.
    pendingBuffer.add(receivedData);

    while (pendingBuffer.length() >= recordLength) {

      byte[] temp = pendingBuffer.copyRange(0, recordLength);

      pendingBuffer = pendingBuffer.removeRange(0, recordLength);

      fireDataIn(temp, false);

      if (recordLength <= 0) {

        temp = pendingBuffer.toByteArray();

        pendingBuffer.clear();

        fireDataIn(temp, eor);

        break;
      }

    }

  }

  @Override
  public void dispose()
      throws DerException {

    // Disconnects without waiting, ignoring errors, then releases resources, all under the lock.
    synchronized (lock) {

      try {

        connectOrDisconnect(false, false);

      } catch (DerException e) {

      }

      releaseResources();

    }

  }

  void logMessage(String msg) {

    sendMessage(msg);

  }

  /**
   * Passes a message on to the listeners, from the owner thread if there is one.
   */
  public void sendMessage(String msg) {

    // Other threads post the message and wait, so listeners hear only from the owner thread when
    // there is one.
    if (ownerThread != null && ArrayUtil.currentThread() != ownerThread) {

      eventQueue.postMessage(msg);

      waitForQueue();

      return;

    }

    if (statusListener != null) {

      statusListener.onMessage(msg);

    }

    if (parentListener != null) {

      parentListener.sendMessage(msg);

    }

  }

  void fireSslServerAuthentication(byte[] aCid, String aRemoteHost, String aRemotePublicKey, String anAcceptance, boolean[] el) {

    // Forwards unchanged to onSslServerAuthentication.
    onSslServerAuthentication(aCid, aRemoteHost, aRemotePublicKey, anAcceptance, el);

  }

  /**
   * Decides whether a server certificate is accepted and passes it on to the listeners.
   */
  public void onSslServerAuthentication(byte[] aCid, String aRemoteHost, String aRemotePublicKey, String anAcceptance, boolean[] el) {

    if (ownerThread != null && ArrayUtil.currentThread() != ownerThread) {

      eventQueue.postSslServerAuthentication(aCid, aRemoteHost, aRemotePublicKey, anAcceptance, el);

      waitForQueue();

      return;

    }

    // el[0] carries the verdict in and out. acceptAnyServerCert accepts at once; otherwise the
    // configured certificate's subject must be "*" or match the received subject, and the default
    // certificate gets the same test if still unaccepted.
    SslCertificate hostCert = getSslCertificate();

    SslCertificate aRemoteHost_ = new SslCertificate(aCid);

    if (acceptAnyServerCert) {

      el[0] = true;

    } else if (hostCert != null) {

      byte[] cnBytes = hostCert.getSubject();

      // A verdict already true from the caller is kept, and an empty subject decides nothing.
      if (!el[0] && cnBytes.length > 0) {

        if (TextUtil.bytesEqual(cnBytes, wildcardBytes)) {

          el[0] = true;

        } else {

          el[0] = TextUtil.namesMatch(cnBytes, aRemoteHost_.getSubject());

        }

      }

    }

    if (!el[0] && defaultCertificate != null) {

      byte[] cnBytes = defaultCertificate.getSubject();

      if (cnBytes.length > 0) {

        if (TextUtil.bytesEqual(cnBytes, wildcardBytes)) {

          el[0] = true;

        } else {

          el[0] = TextUtil.namesMatch(cnBytes, aRemoteHost_.getSubject());

        }

      }

    }

    // Then one listener, the status listener before the parent, sees the verdict and may change
    // el[0].
    if (statusListener != null) {

      statusListener.onSslServerAuthentication(aCid, aRemoteHost, aRemotePublicKey, anAcceptance, el);

    } else if (parentListener != null) {

      parentListener.onSslServerAuthentication(aCid, aRemoteHost, aRemotePublicKey, anAcceptance, el);

    }

  }

  /**
   * Called when the SSL handshake is done or has failed.
   *
   * @param t
   *     the failure, or null on success.
   */
  void onSslComplete(DerException t) {

    // Success ends handshaking; failure records the error and disconnects without waiting. In both
    // cases sslState becomes secured, and a connected event is raised when already connected or on
    // failure.
    if (ownerThread != null && ArrayUtil.currentThread() != ownerThread) {

      eventQueue.postSslComplete(t);

      waitForQueue();

      return;

    }

    if (t == null) {

      connectionStatus("SSL handshake complete.", lastError);

      socketHandler.setHandshaking(false);

    } else {

      setLastError(t);

      connectionStatus("SSL connection broken.", lastError);

      try {

        connectOrDisconnect(false, false);

      } catch (DerException e) {

      }

    }

    if (state == 2 || t != null) {

      connected(t);

    }

    sslState = secured;

  }

  void fireSslHandshakeComplete(DerException failReason, Object throwable, Object sock) {

    // From another thread the event is posted and awaited, then finishSslHandshake runs on the
    // calling thread as well.
    if (ownerThread != null && ArrayUtil.currentThread() != ownerThread) {

      eventQueue.postSslHandshake(failReason, throwable, sock);

      waitForQueue();

      finishSslHandshake(failReason, throwable, sock, false);

      return;

    }

    // A completion from a handshake other than the current one is ignored.
    if (socketHandler.getHandshakeSource() != throwable) {

      return;

    }

    if (failReason != null) {

      setLastError(failReason);

      connectionStatus("SSL connection broken.", lastError);

    } else {

      connectionStatus("SSL handshake complete.", lastError);

    }

    finishSslHandshake(failReason, throwable, sock, false);

  }

  /**
   * Reports the status like fireSslHandshakeComplete, then calls finishSslHandshake with closed
   * true, which stops after its source check.
   */
  void onSslHandshakeClosed(DerException failReason, Object throwable, Object sock) {

    if (socketHandler.getHandshakeSource() != throwable) {

      return;

    }

    if (failReason != null) {

      setLastError(failReason);

      connectionStatus("SSL connection broken.", lastError);

    } else {

      connectionStatus("SSL handshake complete.", lastError);

    }

    finishSslHandshake(failReason, throwable, sock, true);

  }

  void finishSslHandshake(DerException failReason, Object throwable, Object sock, boolean closed) {

    // Stale handshakes are ignored here too, since this is also called directly after the queued
    // event.
    if (socketHandler.getHandshakeSource() != throwable) {

      return;

    }

    if (!closed) {

      // With an error recorded, the disconnect is started before the socket is swapped.
      if (lastError != null) {

        try {

          connectOrDisconnect(false, false);

        } catch (DerException ex) {

        }

      }

      Object previous = null;

      Socket socket = (Socket) sock;

      // The handshake's socket replaces the plain one in the handler in both cases.
      socketHandler.setSocket(socket);

      if (lastError == null) {

        // On success the hold is released, handshaking ends and reads time out after 2000 ms;
        // failures setting this are ignored.
        socketHandler.setSocketHeld(socket, false);

        try {

          socketHandler.setHandshaking(false);

          socket.setSoTimeout(2000);

        } catch (Exception e) {

        }

      } else {

        try {

          connectOrDisconnect(false, false);

        } catch (DerException ex) {

        }

      }

      // A connected event is raised only while connected or on failure, and the state is marked
      // secured in either case.
      if (state == 2 || failReason != null) {

        connected(failReason);

      }

      sslState = secured;

    }

  }

  /**
   * Reports the status of the connection.
   *
   * @param bANoData
   *     Short description of the event.
   * @param bodyMessage
   *     the error, or null for success.
   */
  public void connectionStatus(String bANoData, DerException bodyMessage) {

    // Only this event honours fireFromMainThread; the other events go through the owner thread
    // whenever one exists.
    if (fireFromMainThread && ownerThread != null && ArrayUtil.currentThread() != ownerThread) {

      eventQueue.postConnectionStatus(bANoData, bodyMessage);

      waitForQueue();

      return;

    }

    // null means success, reported as code 0 and "OK".
    if (bodyMessage == null) {

      fireConnectionStatus(bANoData, 0, "OK", "");

    } else {

      fireConnectionStatus(bANoData, bodyMessage.getCode(), bodyMessage.getMessage(), "");

    }

  }

  /**
   * Called when a connection has been completed or has failed.
   */
  public void connected(DerException NZ) {

    // The state follows the outcome, 2 on success and 0 on failure, and the firewall settings
    // mirror it. A proxied connection also raises ready-to-send at once.
    if (ownerThread != null && ArrayUtil.currentThread() != ownerThread) {

      eventQueue.postConnected(NZ);

      waitForQueue();

      return;

    }

    state = NZ == null ? 2 : 0;

    if (firewallSettings != null) {

      firewallSettings.setConnected(state == 2);

    }

    if (NZ != null) {

      fireConnected(NZ.getCode(), NZ.getMessage());

    } else {

      fireConnected(0, "OK");

      if (firewallSettings != null && firewallSettings.getType() != 0) {

        fireReadyToSend();

      }

    }

  }

  /**
   * Called when a connection has closed.
   *
   * @param fE
   *     The error that caused disconnection, or null.
   */
  public void disconnected(DerException fE) {

    // SSL and state are reset before reporting, so listeners see a disconnected control; the
    // status is reported before the disconnected event.
    if (ownerThread != null && ArrayUtil.currentThread() != ownerThread) {

      eventQueue.postDisconnected(fE);

      waitForQueue();

      return;

    }

    sslState = notSecure;

    state = 0;

    if (firewallSettings != null) {

      firewallSettings.setConnected(false);

    }

    connectionStatus("Remote host disconnected.", fE);

    if (fE != null) {

      fireDisconnected(fE.getCode(), fE.getMessage());

    } else {

      fireDisconnected(0, "OK");

    }

  }

  /**
   * Like the other fire methods, does nothing without an event listener set through setProxyOwner.
   */
  public void fireConnected(int errorCode, String description) {

    if (eventListener != null) {

      eventListener.onConnected(errorCode, description);

    }

  }

  /**
   * The source argument is not passed on.
   */
  public void fireConnectionStatus(String logLevel, int messageId, String logEntry, String source) {

    if (eventListener != null) {

      eventListener.onConnectionStatus(logLevel, messageId, logEntry);

    }

  }

  public void fireDataIn(byte[] bodyMessage, boolean theGOODAOM) {

    if (eventListener != null) {

      eventListener.onDataIn(bodyMessage, theGOODAOM);

    }

  }

  /**
   * Deliveries forwarded by the handler stop here.
   */
  public void fireDelivery(int aReqId, byte[] anAcceptance) {}

  @Override
  public void fireError(int theDataCnt, String theError) {

    if (eventListener != null) {

      eventListener.onError(theDataCnt, theError);

    }

  }

  public void fireReadyToSend() {

    if (eventListener != null) {

      eventListener.onReadyToSend();

    }

  }

  public void fireDisconnected(int anInt, String message) {

    if (eventListener != null) {

      eventListener.onDisconnected(anInt, message);

    }

  }
}
