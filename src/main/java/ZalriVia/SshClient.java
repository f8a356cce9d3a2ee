package ZalriVia;

import java.math.BigInteger;
import java.security.PublicKey;
import java.util.Hashtable;

/**
 * 客户端SSH实现
 */
public class SshClient extends SshTransport
{
    //~ Static fields/initializers -------------------------------------------
	private final static byte[] SENTINEL_BYTES = { 0x2A };	

    /** The replies that end a round of custom authentication: failure, success, info request. */
    private static final byte[] CUSTOM_AUTH_REPLIES = { 51, 52, 60 };
	
    //~ Instance fields ------------------------------------------------------

    /**
     * 该类允许客户端使用该类接收接口通知，使用该子类必须实现这些接口
     */
    private SshEventListener eventListener = null;

    /**
     * 服务器公钥，该类保存在此，此处尽量不要修改
     */
    private Certificate2 hostKey = null;

    /**
     * boolean designating whether the host key has been accepted by the client
     */
    private boolean hostKeyAccepted = false;

    /**
     * Comma separated list of accepted host key fingerprints
     */
    private String acceptedFingerprints = "";

    /**
     * String storing user name to use to log in to SSHHost
     */
    private String userName = "";

    /**
     * String storing the password (if applicable) to use to log in to SSHHost
     */
    private String password = "";

    /**
     * Host key of the ssh server we're connected to
     */
    private Certificate2 serverCertificate = null;

    /**
     * Authentication mode; 5 selects GSS-API with MIC, 6 custom authentication.
     */
    private int authMode = 2;

    /**
     * Controls whether "none" authentication method is attempted first.
     */
    private boolean useNone = true;

    /**
     * Avoid re-authenticating with a method the server has rejected once
     */
    private boolean doNotRepeatAuthMethods = true;

    /**
     * The following are used when authenticating with GSS-API
     */
    private String kerberosRealm = null;
    private boolean kerberosDelegation = true;
    private int gssapiMechanisms = 0;

    /** GSS-API authentication is not available in this client. */
    private boolean gssapiEnabled = false;

    /**
     * Treats a rejected public key signature as a successful authentication
     */
    private boolean allowRejectedSignature = false;

    /**
     * Custom authentication listener
     */
    private CustomAuthListener customAuthListener = null;

    //~ Constructors ---------------------------------------------------------

    /**
     * Initializes an instance of SshClient with default values and the listener.
     * @param listener the SshEventListener or CustomAuthListener used for
     *            event notifications.
     */
    public SshClient(Object listener, Object transport)
    {

        //the listener may implement SshEventListener and CustomAuthListener,
        //both are checked.
        super(listener, null, transport);

        // set local listeners
        if (listener instanceof SshEventListener)
        {
            eventListener = (SshEventListener) listener;
        }
        if (listener instanceof CustomAuthListener)
        {
            customAuthListener = (CustomAuthListener) listener;
        }

        //set SSH client version string    
        setSshVersion("SSH-2.0-IP*Works! SSH Client v9.0");
        
        // Preferred Diffie-Hellman group size in bits.
        preferredDhGroupBits = 2048;
    }

    //~ Methods --------------------------------------------------------------

    /***********
     * Assigns or reassigns the listener.
     * 
     * <pre>
     * Parameters:
     *  <code>listener</code> - SshEventListener or CustomAuthListener that will receive notifications from SshClient
     * </pre>
     */
    @Override
    public void setListener(Object listener)
    {
        //update local listeners
        if (listener instanceof SshEventListener)
        {
            eventListener = (SshEventListener) listener;
        }
        if (listener instanceof CustomAuthListener)
        {
            customAuthListener = (CustomAuthListener) listener;
        }
        super.setListener(listener);
    }

    /**
     * Returns the <code>Certificate2</code> object containing the expected host key.
     * @return the <code>Certificate2</code> object containing the expected host key.
     */
    public Certificate2 getHostKey()
    {
        return hostKey;
    }

    /**
     * Returns a boolean value indicating whether the host key has been accepted.
     * @return a boolean value indicating whether the host key has been accepted.
     */
    public boolean isHostKeyAccepted()
    {
        return hostKeyAccepted;
    }

    /**
     * Returns the user name that is to be used to authenticate the person to the host.
     * @return the user name that is to be used to authenticate the person to the host.
     */
    public String getUserName()
    {
        return userName;
    }

    /**
     * Returns the password that is to be used to authenticate the person to the host.
     * @return the password that is to be used to authenticate the person to the host.
     */
    public String getPassword()
    {
        return password;
    }

    /**
     * Returns the authentication mode. Default is 2.
     * @return the authentication mode.
     */
    public int getAuthMode()
    {
        return authMode;
    }

    /**
     * Returns the GSSAPI mechanisms that are supported.
     * @return the GSSAPI mechanisms that are supported.
     */
    public int getGssapiMechanisms()
    {
        return gssapiMechanisms;
    }

    /**
     * Sets the <code>Certificate2</code> object containing the expected host key.
     * @param hostKey the <code>Certificate2</code> object containing the expected host key.
     */
    public void setHostKey(Certificate2 hostKey)
    {
        this.hostKey = hostKey;
    }

    /**
     * Sets a boolean value indicating whether the host key has been accepted.
     * @param hostKeyAccepted a boolean value indicating whether the host key has been accepted.
     */
    public void setHostKeyAccepted(boolean hostKeyAccepted)
    {
        this.hostKeyAccepted = hostKeyAccepted;
    }

    /**
     * Sets the user name that is to be used to authenticate the person to the host.
     * @param userName the user name that is to be used to authenticate the person to the host.
     */
    public void setUserName(String userName)
    {
        this.userName = userName;
    }

    /**
     * Sets the password that is to be used to authenticate the person to the host.
     * @param password the password that is to be used to authenticate the person to the host.
     */
    public void setPassword(String password)
    {
        this.password = password;
    }

    /**
     * Sets the authentication mode.
     * @param authMode the authentication mode.
     */
    public void setAuthMode(int authMode)
    {
        this.authMode = authMode;
    }

    /**
     * Sets the GSSAPI mechanisms that are supported.
     * @param mechanisms the GSSAPI mechanisms that are supported.
     */
    public void setGssapiMechanisms(int mechanisms)
    {
        gssapiMechanisms = mechanisms;
    }
    
    @Override
    protected String getOrSetOption(ConfigProperty opt)
    {
        if (opt.matches("UseNone"))
        {
            if (opt.isGet())
                return useNone + ""; //$NON-NLS-1$
            useNone = opt.getBoolean();
        }
        else if (opt.matches("AcceptAnyServerCert") || opt.matches("SSHAcceptAnyServerHostKey"))
        {
            if (opt.isGet())
                return isHostKeyAccepted() + ""; //$NON-NLS-1$
            setHostKeyAccepted(opt.getBoolean());
        }
        else if (opt.matches("SSHAcceptServerHostKeyFingerPrint"))
        {
            if (opt.isGet())
                return acceptedFingerprints;
            acceptedFingerprints = opt.getString();
        }
        else if (opt.matches("DoNotRepeatAuthMethods"))
        {
            if (opt.isGet())
                return doNotRepeatAuthMethods + ""; //$NON-NLS-1$
            doNotRepeatAuthMethods = opt.getBoolean();
        }
        else if (opt.matches("ClientSSHVersion") || opt.matches("ClientSSHVersionString"))
        {
            if (opt.isGet())
                return getSshVersion();
            setSshVersion(opt.getString());
        }
        else if (opt.matches("KerberosRealm"))
        {
            if (opt.isGet())
                return kerberosRealm;
            kerberosRealm = opt.getString();
        }
        else if (opt.matches("KerberosDelegation"))
        {
            if (opt.isGet())
                return kerberosDelegation + ""; //$NON-NLS-1$
            kerberosDelegation = opt.getBoolean();
        }
        else if (opt.matches("GSSAPIMechanisms"))
        {
            if (opt.isGet())
                return getGssapiMechanisms() + ""; //$NON-NLS-1$
            setGssapiMechanisms(opt.getInt());
        }
        else if (opt.matches("PreferredDHGroupBits"))
        {
            if (opt.isGet())
                return preferredDhGroupBits + ""; //$NON-NLS-1$
            preferredDhGroupBits = SshAlgorithms.checkGroupBits(opt.getInt());
        }
        else if( opt.matches( "AllowRejectedSignature") ) { //$NON-NLS-1$
            if( opt.isGet()  )return allowRejectedSignature +""; //$NON-NLS-1$
            allowRejectedSignature = opt.getBoolean();
        }
        else if (opt.matches("UpdateTerminalSize") && !opt.isGet())
        {
            String s[] = CodecUtils.split(opt.getString(), ","); //$NON-NLS-1$
            if (s.length == 4)
            {
                /*
                 * Resize the terminal causing window-change to be
                 * sent for the channel
                 */
                this.updateTerminalSize(getChannel(s[0]), (int) CodecUtils.parseLong(s[1]), (int) CodecUtils.parseLong(s[2]), compareValues(s[3], "true") == 0); //$NON-NLS-1$
            }
        }
        else
        {
            return super.getOrSetOption(opt);
        }
        return ""; //$NON-NLS-1$
    }

    /**
     * Connects to the given host and port.
     */
    public void connectWithPort(String hostname, int port)
    {
        synchronized (lock)
        {
           
            try
            {
                setHostName( hostname );
                setRemotePort( port );
                setConnected( true );
            }
            finally
            {
                
                finishConnect();
            }
        }
    }

    @Override
    public void setConnected(boolean isConnect)
    {
        synchronized (lock)
        {
        	/* If connecting fails, super.setConnected(false) is called before the error is rethrown. */
            if (isConnect)
            {
                if (isConnected())
                {
                    throw new CertificateException(104, "Already connected. If you want to reconnect, close the current connection first."); //$NON-NLS-1$
                }
                try
                {
                    openConnection();
                }
                catch (Exception e)
                {
                    super.setConnected(false);
                    //if e is an instance of CertificateException, wrap it directly.
                    if (e instanceof CertificateException)
                    {
                        throw new CertificateException(e);
                    }
                    else
                    {
                        throw new CertificateException(e, 1036, "SSH connection failed: " + CertificateException.describe(e)); //$NON-NLS-1$
                    }
                }
            }
            else
            {
            	//if the connection is closed, the channels will be cleared
                if (isConnected())
                {
                    channels.clear();
                    super.setConnected(false);
                }
            }
        }
    }


	@Override
	protected void openConnection() {
		startConnection();
		serverCertificate = null;
		setMacAlgorithms(macAlgorithms);
		setSessionStarted(true);
		super.setupTransport(true,true);
		super.openConnection();		
		resetState();
		authenticateUser("ssh-connection"); //$NON-NLS-1$
		finishConnect();
	}
	

	/**
     * Disconnects from the SSH server.
     */
    public void closeConnection()
    {
        setConnected(false);
    }

    /**
     * Resets the settings of the class to their defaults.
     */
    protected void resetSettings()
    {
        userName = ""; //$NON-NLS-1$
        password = ""; //$NON-NLS-1$
        serverCertificate = null;
        authMode = 2;
        hostKey = null;
        setCompressionLevel(0);
        setCharset(""); //$NON-NLS-1$
        setHostName(""); //$NON-NLS-1$
        setRemotePort(22);
        setCertificate(null);
        setEncryptionAlgorithms("aes256-cbc,3des-cbc,aes256-ctr"); //$NON-NLS-1$
        setKeyProvider(null);
    }

    /**
     * Sets the default port to 22.
     */
    @Override
    protected void initialize()
    {
        setDefaultPort(22);
    }

    /**
     * Evaluates a list of algorithms from the server against the client's list.
     *
     * @param clientList An array of algorithms supported by the client
     * @param serverList an array of algorithms supported by the server
     * @return the selected algorithm
     */
    @Override
    protected String selectAlgorithm(String[] clientList, String[] serverList)
    {
        return matchAlgorithm(clientList, serverList);
    }


    /**
     * Sets the public Diffie-Hellman value.
     * @param dhPublicValue the public Diffie-Hellman value.
     */
    @Override
    public void sendDhPublicValue(BigInteger dhPublicValue)
    {
        this.dhPublicValue = dhPublicValue;
    }

    /**
     * Sets the server's Diffie-Hellman value.
     * @param dhServerValue the server's Diffie-Hellman value.
     */
    public void setDhServerValue(BigInteger dhServerValue)
    {
        this.dhServerValue = dhServerValue;
    }

    /**
     * This method computes the shared secret of the Diffie-Hellman key exchange.
     */
    @Override
    public void prepareForHash()
    {
        sharedSecret = dhServerValue.modPow(dhPrivateValue, dhPrime);
    }

    /**
     * This method assigns the client version.
     * @param s Sets the client version variable.
     */
    @Override
    public void sendVersionString(String s)
    {
        localVersionString = s;
    }

    /**
     * This method assigns the server's version.
     * @param s Sets the variable for the version of the SSH server.
     */
    @Override
    public void onRemoteVersion(String s)
    {
        remoteVersionString = s;
    }

    /**
     * This method stores the client key exchange init packet.
     * @param transakt The client key exchange init packet.
     */
    @Override
    public void setLocalKexInit(byte[] transakt)
    {
        clientKexInit = transakt;
    }

    /**
     * This method stores the received server key exchange init packet.
     * @param remoteKexInit The byte[] array that is received from the server.
     */
    @Override
    public void setRemoteKexInit(byte[] remoteKexInit)
    {
        this.serverKexInit = remoteKexInit;
    }

    /**
     * This method reads the server's key exchange init packet and starts the
     * Diffie-Hellman key exchange.
     * @param rbuf The received packet.
     */
    @Override
    protected void readRemoteKexInit(SshPacket rbuf)
    {
        super.readRemoteKexInit(rbuf);
        
        if( SshAlgorithms.isGroupExchange(kexAlgorithm) )
        {
        	sendGroupKexInit();
        }else
        {
        	/* Generate the Diffie Hellman private/public key pair */
	        generateDhKeyPair();
	        log( "Sending Diffie-Hellman key exchange initialization request." ); //$NON-NLS-1$
	        final SshPacket key = newPacket( (byte) SSH_MSG_KEXDH_INIT );
	        key.writeBytes( getDhPublicValue().toByteArray() );
	        writePacket( key, true );
        }
    }
    
    protected void sendGroupKexInit()
    {
    	log( "Sending Diffie-Hellman Group key exchange initialization request." ); //$NON-NLS-1$
        final SshPacket b = newPacket( (byte) SSH_MSG_KEX_DH_GEX_REQUEST );
        b.writeInt( 1024 );
        b.writeInt( preferredDhGroupBits );
        b.writeInt( 8192 );
        writePacket( b, true );
    }

    /**
     * This method handles the group sent by the server and sends the
     * group exchange init message.
    *
    * @param rbuf the packet received from the server
    *
    * @exception CertificateException thrown if the hash function cannot be set
    */
    protected void handleGroupReply(SshPacket rbuf)
    {
    	dhPrime = new BigInteger(1, rbuf.readBytes());
    	dhGenerator = new BigInteger(1, rbuf.readBytes());
        
        final int dhPrimeBits = dhPrime.bitLength();
    
        try
        {
	    	if( kexAlgorithm.equals( SshAlgorithms.DH_GEX_SHA256 ) )
	    	{
	    		hashFunction = CryptoUtil.getDigest("SHA256"); //$NON-NLS-1$
	    	}else
	    	{
	    		hashFunction = CryptoUtil.getDigest("SHA1"); //$NON-NLS-1$
	    	}
    	}
    	catch( CryptoException ce )
    	{
    		throw new CertificateException( 1034, "Cannot set diffie-hellman group: " + CertificateException.describe(ce) ); //$NON-NLS-1$
    	}
        
        /* Lets generate dhPrivateValue x */
        final BigInteger dhPrivateValue = new BigInteger( CryptoUtil.randomBytes( dhPrimeBits / 8 ));
        setDhPrivateValue(dhPrivateValue);
        log( "Sending Diffie-Hellman group exchange init message. Server selected safe prime with order of " + dhPrimeBits + " bits." ); //$NON-NLS-1$ //$NON-NLS-2$
        final SshPacket key = newPacket( (byte) SSH_MSG_KEX_DH_GEX_INIT );
        key.writeBytes( dhPublicValue.toByteArray() );
        writePacket( key, true );
    }

    /**
     * This method verifies the server's Diffie-Hellman key exchange reply and
     * derives the keys.
    *
    * @param rbuf the packet received from the server
    *
    * @exception CertificateException thrown if the host key is rejected or cannot be verified
    */
    protected void handleKexReply(SshPacket rbuf)
    {
        log( "Verifying server's Diffie-Hellman key exchange response." ); //$NON-NLS-1$

        /*
         * Get host key and verify it; it can be rejected by the user.
         */
        byte b[] = rbuf.readBytes();

        setServerHostKey(b);

        /*
         * If we're renegotiating, compare host key and fail if it has
         * changed. Otherwise, create the host key
         */
        if (serverCertificate == null)
        {
            serverCertificate = new Certificate2(10, b, "", ""); //$NON-NLS-1$ //$NON-NLS-2$

            boolean res[] = new boolean[] { hostKeyAccepted };

            if (hostKey != null)
            {
                PublicKey oldKey = hostKey.getPublicKey();
                PublicKey newKey = serverCertificate.getPublicKey();

                if (oldKey != null && newKey != null)
                {
                    res[0] = oldKey.equals(newKey);
                }
            }

            /* Build the fingerprint string */
            byte[] fingerprint = CodecUtils.encode(8, CodecUtils.encode(6, b));
            String message = ""; //$NON-NLS-1$
            int j = 0;
            while( j < fingerprint.length )
            {
            	message = message + (char)fingerprint[j++];
            	message = message + (char)fingerprint[j++];
            	if( j < fingerprint.length )
            	{
            		message = message + ":"; //$NON-NLS-1$
            	}
            }
            

            if (acceptedFingerprints != null && acceptedFingerprints.length() > 0)
            {
            
                String fingerprintStrings[] = CodecUtils.split(acceptedFingerprints, ",", true, false); //$NON-NLS-1$
                for (int l = 0; fingerprintStrings != null
                        && l < fingerprintStrings.length; l++)
                { //check the fingerprints
                    res[0] |= message.equalsIgnoreCase(fingerprintStrings[l]);
                }
            }
            

            /* Notify the host key monitor */

            notifyHostKey(b, message, serverHostKeyAlgorithm, res);

            /* If we're not accepted there's no point carrying on ! */
            if (!res[0])
            {
                throw new CertificateException(
                    1030, "Server's host key has been rejected by user."); //$NON-NLS-1$
            }
        }
        else
        {
            log( "Verifying that server's host key matches original." ); //$NON-NLS-1$

            /* Compare this current host key with the original, if they are different,
               terminate this transport 
             */
            boolean res = false;

            PublicKey oldKey = new Certificate2(10, b, "", "").getPublicKey(); //$NON-NLS-1$ //$NON-NLS-2$
            PublicKey newKey = serverCertificate.getPublicKey();
            if (oldKey != null && newKey != null)
            {
                res = oldKey.equals(newKey);
            }

            if (!res)
            {
                throw new CertificateException(
                    1030,
                    "Server's host key was different during key renegotiation."); //$NON-NLS-1$
            }
            else
            {
                log( "Verified server's host key matched original." ); //$NON-NLS-1$
            }
        }

        BigInteger F = new BigInteger( 1, rbuf.readBytes() );

        setDhServerValue(F);
        
        byte signature[] = rbuf.readBytes();

        computeExchangeHash();

        if( !verifySignature( serverCertificate, serverHostKeyAlgorithm, signature, getExchangeHash()) )
        {
            throw new CertificateException(1031, "Cannot verify server host key."); //$NON-NLS-1$
        }

        log( "Diffie-Hellman key exchange complete. Calculating key sets." ); //$NON-NLS-1$

        /* Keys are now exchanged, so lets get ready to calculate the different keys */
        deriveKeys();

        if( !sendLocalKeysAfterRemoteKeys ) sendLocalNewKeys();
    }

    /**
     * This method sends the new keys packet and sets the client keys.
     */
    @Override
    protected void sendLocalNewKeys()
    {
        log("Sending new key packet to server. Setting client keys.");
    	writePacket(newPacket((byte) SSH_MSG_NEWKEYS), true);
        this.initOutboundCipher(clientEncryption, clientIv, clientEncryptionKey, clientMac, clientMacKey, clientCompression);
    }

    /**
     * This method sets the server keys after the new keys packet has been received.
     * @throws CertificateException if the keys cannot be set
     */
    @Override
    protected void onNewKeys() throws CertificateException
    {
        log("Received new key packet from server. Setting server keys.");
    	super.initInboundCipher(serverEncryption, serverIv, serverEncryptionKey, serverMac, serverMacKey, serverCompression);
    }

    /**
     * Authenticates the user for the given service.
     *
     * @param service a <code>String</code> indicating the name of the service to authenticate for
     *
     * @exception CertificateException thrown if the user cannot be authenticated
     */
    protected void authenticateUser(String service)
    {
        /* Request userauth service */
        requestService("ssh-userauth");

        /* This will be filled in with the authentication methods available to us */
        String authMethodsAvailable = ""; //$NON-NLS-1$

        log("Authenticating user for service \"" + service + "\".");

        /* So lets send the SSH_MSG_USERAUTH_REQUEST packet */
        SshPacket request = newPacket((byte) SSH_MSG_USERAUTH_REQUEST);
        request.writeEncodedString(userName, "UTF8"); //$NON-NLS-1$
        request.writeEncodedString(service, "US-ASCII"); //$NON-NLS-1$

        if (useNone)
        {
            request.writeEncodedString("none", "US-ASCII"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        else
        {
            request.writeString(""); //$NON-NLS-1$
            request.writeBoolean(false);
        }

        /* So lets have a look at what the server responds with*/
        log("Requesting user's authentication mechanism list from SSH host.");
        SshPacket reply = sendAndAwaitAny(request, new byte[]{});

        /* Check what the host accepts */
        if (getPacketType(reply) != SSH_MSG_USERAUTH_SUCCESS)
        {
            boolean methodsVisited[] = new boolean[7];

            /* Get the authentication mechanisms the SSHHost is willing to accept */
            authMethodsAvailable = reply.readString();

            methodsVisited[0] = true;

            /* If we haven't got a success, loop until we do or give up */
            while (getPacketType(reply) != SSH_MSG_USERAUTH_SUCCESS)
            {
                String ma[] = CodecUtils.split(authMethodsAvailable, ","); //$NON-NLS-1$

                String authMethod = "Anonymous"; //$NON-NLS-1$

                /* So lets create the new packet*/
                request = newPacket((byte) SSH_MSG_USERAUTH_REQUEST);
                request.writeEncodedString(userName, "UTF8"); //$NON-NLS-1$
                request.writeEncodedString(service, "US-ASCII"); //$NON-NLS-1$

                if (getAuthMode() == 6)
                {
                    // custom authentication
                    log("Attempting custom authentication.");
                    do
                    {
                        String challenges[] = new String[] { bytesToString(reply.toByteArray()) };
                       
                        notifyChallenge(challenges);

                        SshPacket customReply = new SshPacket();

                        customReply.writeInt(0);
                        customReply.writeByte(0);
                        customReply.writeRaw(stringToBytes(challenges[0]));
                        // send the reply to the server and wait
                        reply = sendAndAwaitAny(customReply, SshClient.CUSTOM_AUTH_REPLIES);
                    }
                    while (getPacketType(reply) != SSH_MSG_USERAUTH_SUCCESS 
                    		&& getPacketType(reply) != SSH_MSG_USERAUTH_FAILURE);
                }
                else if (CodecUtils.contains(ma, "publickey") && getKeyLength() != 0 && !methodsVisited[3])
                { //$NON-NLS-1$
                    authMethod = "Public key"; //$NON-NLS-1$
                    log("Attempting public key authentication.");
                    
                    byte[] keyBlob = getPublicKeyBlob();
                    String keyToUse = "";
                    
                    // find which algorithm...
                    if (getKeyLength() == 1)
                    {
                        keyToUse = "ssh-rsa";
                    }
                    
                    request.writeEncodedString("publickey", "US-ASCII"); //$NON-NLS-1$ //$NON-NLS-2$
                    request.writeBoolean(false);
                    
                    request.writeString(keyToUse);                    // Key algorithm name
                    request.writeBytes(keyBlob); //                        Key blob
                    
                    reply = sendAndAwaitAny(request, new byte[]{});

                    /* The server accepts the key, so send the signed request */
                    if (getPacketType(reply) == SSH_MSG_USERAUTH_PK_OK)
                    {
                    	request = newPacket((byte) SSH_MSG_USERAUTH_REQUEST);
                        request.writeEncodedString(userName, "UTF8"); //$NON-NLS-1$
                        request.writeEncodedString(service, "US-ASCII"); //$NON-NLS-1$
                        request.writeEncodedString("publickey", "US-ASCII"); //$NON-NLS-1$
                        request.writeBoolean(true);
                        request.writeString(keyToUse);                    // Key algorithm name
                        request.writeBytes(keyBlob);
                        
                        /* signature formation */
                        SshPacket buffer2 = new SshPacket();
                        buffer2.writeBytes(getSessionId());
                        buffer2.writeRaw(request.getBytesFrom(5));
                        
                        signData(request, buffer2.toByteArray() );

                        reply = sendAndAwaitAny(request, new byte[]{});
                        
                        if (getPacketType(reply) == SSH_MSG_USERAUTH_FAILURE && allowRejectedSignature )
                        {
                            reply = newPacket((byte) SSH_MSG_USERAUTH_SUCCESS);
                        }
                    }

                    if (doNotRepeatAuthMethods)
                    {
                        methodsVisited[3] = true;
                    }
                }
                else if(gssapiEnabled && CodecUtils.contains(ma, "gssapi-with-mic") && getAuthMode() == 5 && !methodsVisited[5]) { //$NON-NLS-1$
                    authMethod = ""; //$NON-NLS-1$
                    log("Attempting GSS-API with MIC authentication.");
                    
                    request.writeEncodedString("gssapi-with-mic", "US-ASCII"); //$NON-NLS-1$ //$NON-NLS-2$
                    
                    if( doNotRepeatAuthMethods ) {
                        methodsVisited[5] = true;
                    }
                    
                }
                else if (CodecUtils.contains(ma, "password") && (password != null) && (password.length() > 0)
                        && !methodsVisited[2])
                { //$NON-NLS-1$
                    /* Here we authenticate with the password */
                    authMethod = "Password"; //$NON-NLS-1$
                    log("Attempting password authentication.");
                    request.writeEncodedString("password", "US-ASCII"); //$NON-NLS-1$ //$NON-NLS-2$
                    request.writeBoolean(false); // We're not supplying a new password
                    request.writeEncodedString(password, "UTF8"); //$NON-NLS-1$

                    reply = sendAndAwaitAny(request, new byte[]{});

                    /* The server requests a password change */
                    if (getPacketType(reply) == 60)
                    {
                        String newPassword[] = new String[] {""};

                        log("SSHHost has requested that the user change their password.");

                        String name = "";
                        String instruction = "Please enter a new password.";
                        String prompt = "New password: ";

                        promptKeyboardInteractive(name, instruction, prompt, newPassword, true);

                        if (newPassword[0] == null)
                        {
                            newPassword[0] = "";
                        }

                        log("Requesting new user password.");
                        request = newPacket((byte) SSH_MSG_USERAUTH_REQUEST);
                        request.writeEncodedString(userName, "UTF8"); //$NON-NLS-1$
                        request.writeEncodedString(service, "US-ASCII"); //$NON-NLS-1$
                        request.writeEncodedString("password", "US-ASCII"); //$NON-NLS-1$ //$NON-NLS-2$
                        request.writeBoolean(true); // Changing password
                        request.writeEncodedString(password, "UTF8"); //$NON-NLS-1$
                        request.writeEncodedString(newPassword[0], "UTF8"); //$NON-NLS-1$

                        reply = sendAndAwaitAny(request, new byte[]{});

                        if (getPacketType(reply) != SSH_MSG_USERAUTH_FAILURE)
                        {                  password = newPassword[0];}
                    }

                    if (doNotRepeatAuthMethods)
                    {
                        methodsVisited[2] = true;
                    }
                }
                else if (CodecUtils.contains(ma, "keyboard-interactive") && !methodsVisited[4])
                { //$NON-NLS-1$
                    authMethod = "Keyboard-Interactive"; //$NON-NLS-1$
                    log("Attempting keyboard-interactive authentication.");

                    request.writeEncodedString("keyboard-interactive", "US-ASCII"); //$NON-NLS-1$ //$NON-NLS-2$
                    // language tag
                    request.writeString("");
                    // submethod list
                    request.writeString("");

                    /* Send request containing submethod list */
                    reply = sendAndAwaitAny(request, new byte[]{});

                    while (getPacketType(reply) == 60)
                    {

                        /* Get name, instruction, language tag */
                        String name = reply.readString();
                        String instruction = reply.readString();
                        reply.readString();

                        /* Get number of responses that the server is expecting */
                        int nResponses = reply.readInt();

                        /* Placed in an array due to be passed by reference */
                        String response[] = new String[] {""}; //$NON-NLS-1$

                        request = newPacket((byte) 61);
                        request.writeInt(nResponses);

                        if (nResponses == 0)
                        {
                            promptKeyboardInteractive(name, instruction, "", response, false);
                        }
                        else
                        {
                            for (int x = 0; x < nResponses; x++)
                            {
                                String prompt = reply.readString();
                                boolean echo = reply.readBoolean();
                                promptKeyboardInteractive(name, instruction, prompt, response, echo);

                                if (response[0] == null)
                                {
                                    response[0] = "";
                                }

                                request.writeString(response[0]);
                            }
                        }

                        /* Send the packet */
                        reply = sendAndAwaitAny(request, new byte[]{});
                    }
                    
                    if( doNotRepeatAuthMethods ) methodsVisited[4] = true;
                }
                else
                {
                    String err = "Cannot authenticate with provided credentials. " 
                    + "The following authentication methods are available for this user: " + authMethodsAvailable + "."; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                	throw new CertificateException(1032, err);
                }

                /* A failure packet carries the remaining methods and the partial success flag */
                if (getPacketType(reply) == SSH_MSG_USERAUTH_FAILURE)
                {
                    authMethodsAvailable = reply.readString();
                    if (!reply.readBoolean())
                    {
                        String err = authMethod + " " + "authentication failed. " + 
                                "The following authentication methods are available for this user: " + authMethodsAvailable + "."; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                        // A failed method gives way to the next one not yet tried; where methods may
                        // repeat (or the listener drives a custom one) the failure ends the sign-in.
                        if (!doNotRepeatAuthMethods || getAuthMode() == 6)
                            throw new CertificateException(1032, err);
                        log(err);
                        continue;
                    }
                }

                log(authMethod + " authentication succeeded."); 
            }
        }

        if(serverCompression.equals( "" )) finishAuthentication();
        log("Successfully authenticated user for service \"" + service + "\".");
    }

    /**
       * This method sends a window-change request for the channel.
       * @param channel the <code>SshChannel</code> to resize
       * @param cols an <code>int</code> specifying the new number of columns
       * for the pty
       * @param rows an <code>int</code> specifying the new number of rows
       * for the pty
       * @param use_pixels a <code>boolean</code> indicating whether the values
       * are sent as pixel dimensions
       */
    protected void updateTerminalSize(SshChannel channel, int cols, int rows, boolean use_pixels)
    {
        int channelNum = channel.getLocalChannelId();

        log("Attempting to update terminal size for channel [" + channelNum + "].");
        SshPacket payload = newPacket((byte) SSH_MSG_CHANNEL_REQUEST);
        payload.writeInt(channel.getRemoteChannelId());
        payload.writeString("window-change");
        payload.writeBoolean(false);

        payload.writeInt(use_pixels ? 0 : cols);
        payload.writeInt(use_pixels ? 0 : rows);
        payload.writeInt(use_pixels ? cols : 0);
        payload.writeInt(use_pixels ? rows : 0);
        sendPacket(payload);

        log("Successfully update terminal size for channel [" + channelNum + "].");
    }
    
    @Override
    protected boolean handlePacket(SshPacket m) {
        if( kexState != 4)
        {
            return handleKexMessage( m );
        }
            
        switch( getPacketType( m ) )
        {
        case 53:
            log("Userauth banner: " + m.readEncodedString("UTF8")); 
            break;
        case 64:
            int reason_code = m.readInt();
            String desc = "(" + reason_code + "." + m.readInt() + ") " + m.readEncodedString("UTF8"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

            onError(1032, desc);
            break;
        default: 
            return super.handlePacket(m);
        
        }

        return true;
	}
    
    /**
     * Handles packets while the key exchange is in progress.
     * <p>
     * Valid key exchange messages(dh): <br/>
     * >> <code>SSH_MSG_KEXDH_REPLY(31);</code><br/>
     * Valid key exchange messages(dh-gex): <br/>
     * >> <code>SSH_MSG_KEX_DH_GEX_GROUP(31);</code><br/>
     * >> <code>SSH_MSG_KEX_DH_GEX_REPLY(33);</code><p>
     * Other packets are passed to the base class.
     * @param m The incoming packet to be interpreted.
     * @see SshPacket
     * @return <b>true</b> if the packet was handled here, else the result of the base class.
     */
    private boolean handleKexMessage(SshPacket m) {
        if( SshAlgorithms.isGroupExchange(kexAlgorithm) )
        {	
            switch( getPacketType( m ) )
            {
            case 31:
                if( kexState != 1 )
                {
                    throw new CertificateException( 13003, "Received unexpected message SSH_MSG_KEX_DH_GEX_GROUP from server." ); //$NON-NLS-1$
                }
                handleGroupReply( m );
                kexState = 2;
                break;
            case 33:
                if( kexState != 2 )
                {
                    throw new CertificateException( 13003, "Received unexpected message SSH_MSG_KEX_DH_GEX_REPLY from server." ); //$NON-NLS-1$
                }
                handleKexReply( m );
                kexState = 3;
                break;
            default:
                return super.handlePacket(m);
            }
        
        }else
        {
            switch( getPacketType( m ) )
            {
            case 31:
                if( kexState != 1 )
                {
                    throw new CertificateException( 13003, "Received unexpected message SSH_MSG_KEXDH_REPLY from server." ); //$NON-NLS-1$
                }
                handleKexReply( m );
                kexState = 3;
                break;
            default:
                return super.handlePacket(m);
            
            }
        }

        return true;
    }

    /**
     * Notifies the SshEventListener about a disconnect notice.
     */
    @Override
    public void onDisconnectNotice(int reason_code, String desc)
    {
        if (eventListener != null)
        {
            eventListener.onDisconnectNotice(reason_code, desc);
        }
    }

    /**
     * Notifies the SshEventListener about a connection status change.
     */
    @Override
    public void onConnectionStatus(String name, int code, String message, String detail)
    {
        if (eventListener != null)
        {
            eventListener.onConnectionStatus(name, code, message);
        }
    }
    
   /**
    * Notifies the SshEventListener about disconnection and removes all channels.
    */
    @Override
    public void onDisconnected( int code, String message )
    {
        if( eventListener != null )
        {
            eventListener.onDisconnected( code, message );
        }
        Hashtable chans = getChannels();
        
        for( final KeyEnumerator i = ArrayUtil.keys(chans); i.hasNext(); )
        {
            chans.remove((String)i.next());
        }
    }

    /**
     * Notifies the SshEventListener about an error.
     */
    @Override
    public void onError(int code, String message)
    {
        if (eventListener != null)
        {
            eventListener.onError(code, message);
        }
    }

    /**
     * Notifies SshEventListener about channel open.
     */
    @Override
    protected void onChannelOpened(SshChannel channel)
    {
        if (eventListener != null)
        {
            eventListener.onChannelOpened("" + channel.getLocalChannelId());
        }
    }

    /**
     * Notifies SshEventListener about channel close.
     */
    @Override
    protected void onChannelClosed(SshChannel channel)
    {
        if (eventListener != null)
        {
            eventListener.onChannelClosed("" + channel.getLocalChannelId());
        }
    }

    /**
     * Notifies SshEventListener about channel eof. 
     */
    @Override
    protected void onChannelEof(SshChannel channel)
    {
        if (eventListener != null)
        {
            eventListener.onChannelEof("" + channel.getLocalChannelId());
        }
    }

    /**
     * Notifies SshEventListener about channel data. 
     */
    @Override
    protected void onChannelData(SshChannel channel, SshPacket msg)
    {
        if (eventListener != null)
        {
            eventListener.onChannelData(channel.getChannelId(), msg.readBytes());
        }
    }

    /**
     * Notifies SshEventListener about channel requests.
     */
    @Override
    protected void onChannelRequest(SshChannel channel, String requestType, SshPacket msg,
            boolean[] areYouSureYouWantToCloseTheConnection)
    {
        if (eventListener != null)
        {
            eventListener.onChannelRequest(channel.getChannelId(), requestType, msg.toByteArray(),
                    areYouSureYouWantToCloseTheConnection);
        }
    }

    /**
     * Notifies SshEventListener about channel accepted requests.
     */
    @Override
    protected void onChannelRequestAccepted(SshChannel channel, String requestType, SshPacket msg)
    {
        if (eventListener != null)
        {
            eventListener.onChannelRequestAccepted(channel.getChannelId(), requestType, msg.toByteArray());
        }
    }

    //
    // CustomAuth
    //

    /**
     * Notifies CustomAuthListener about challenges.
     * @param returns
     */
    protected void notifyChallenge(String[] returns)
    {
        if (customAuthListener != null)
        {
            customAuthListener.onChallenge(returns);
        }
    }

    /**
     * Notifies CustomAuthListener about host key.
     * @param hostKey
     */
    protected void notifyHostKey(byte[] hostKey, String hexFingerprint,String algorithm, boolean[] returns)
    {
        if (customAuthListener != null)
        {
            customAuthListener.onHostKey(hostKey, hexFingerprint, algorithm, returns);
        }
    }

    /**
     * Notifies CustomAuthListener about log data.
     * @param data
     */
    @Override
    protected void log(String data)
    {
        if (customAuthListener != null)
        {
        	customAuthListener.onLog(data);
        }
    }

    /**
     * Notifies CustomAuthListener about keyboard interactive.
     * @param name
     * @param inst
     * @param prompt
     * @param returns
     * @param echo
     */
    protected void promptKeyboardInteractive(String name, String inst, String prompt,
            String[] returns, boolean echo)
    {
        if (customAuthListener != null)
        {
            customAuthListener.onKeyboardInteractive(name, inst, prompt, returns, echo);
        }
    }

	@Override
	protected void onChannelOpenRequest(String a, String r, byte[] f, boolean[] areYouSureYouWantToCloseTheConnection) {
		if( eventListener != null )
        {
            eventListener.onChannelOpenRequest( a, r, f, areYouSureYouWantToCloseTheConnection );
        }
	}

}
