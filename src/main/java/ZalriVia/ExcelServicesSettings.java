/*
 * Wraps one ExcelQueryClient and exposes its properties as int, string, boolean and byte-array
 * accessors, turning each checked ServiceException from the client into an unchecked
 * SettingsRuntimeException. Most methods are one-line delegations, and many public names differ
 * from the client property they touch, so the client call inside each method is the reliable guide
 * to what it reads or writes. Integer codes for authentication, proxy type, connection mode,
 * full-text type, version and certificate format have paired Name methods that translate between a
 * code and a case-insensitive name through fixed tables. The constructor must run first: it
 * creates the client with this object as its callback target and sets its starting values. Events
 * raised by the client come back through the fire methods, which pass them to the optional
 * listener.
 */
package ZalriVia;

/**
 * Every ExcelServicesSettingsApi method is answered from the single client held in connection;
 * apart from the listener, this class keeps no state of its own, so two instances never share
 * settings.
 */
public class ExcelServicesSettings implements ExcelServicesSettingsApi {

    /**
     * Assigned once in the constructor and never reassigned afterwards, so all accessors work on
     * the same client for the life of this object. It stays null only when the ExcelQueryClient
     * constructor itself throws, because the catch in this class's constructor then leaves the
     * assignment undone.
     */
    private ExcelQueryClient connection = null;

    /**
     * Optional receiver for the fire methods. It may be null, and it is read again on every fire
     * call, so a listener installed later through setListener receives the next event without any
     * re-registration.
     */
    private ExcelListener listener = null;

    /**
     * Equivalent to passing a null listener: events the client raises are dropped until
     * setListener supplies a receiver.
     */
    public ExcelServicesSettings() {
        this(null);
    }

    /**
     * The listener is stored before the client is created, so if the client raises events while it
     * is being built or while the defaults below are applied, they already reach the listener.
     */
    public ExcelServicesSettings(ExcelListener listener) {
        this.listener = listener;
        try {
            // The settings object is passed for both constructor parameters, so the client holds a
            // reference back to this instance. The fire methods at the end of this class forward
            // to the listener only when one is set.
            this.connection = new ExcelQueryClient(this, this);
            // Starting authentication code 4, which getAuthenticationTypeName reports as NTLM and
            // which equals the AUTH_NTLM constant at the end of the class.
            this.connection.setAuthScheme(4);
            // These two flags start as true and are read back by isSessionEnabled and
            // isProxyAuthenticationEnabled respectively.
            this.connection.setEnableStemming(true);
            this.connection.setIgnoreAllNoiseQuery(true);
            this.connection.setPassword("");
            // The count, start position and current index set here are what getMaxConnections,
            // getReadTimeout and getMaxRetries later return, so a fresh object reports 10, 1 and 0
            // for them.
            this.connection.setCount(10);
            this.connection.setStartAt(1);
            this.connection.setCurrentIndex(0);
            // Both codes start at 0, which getFullTextTypeName reports as STRING and
            // getSharePointVersionName reports as WSS2007.
            this.connection.setQueryType(0);
            this.connection.setSharePointVersion(0);
            // The client timeout starts at 60 and is the value getCacheSize returns; the
            // trim-duplicates flag set next starts as true and is what isLocalBypassEnabled reads.
            this.connection.setTimeout(60);
            this.connection.setTrimDuplicates(true);
            // The url and user values set here back getUserAgent and getWorkingDirectory.
            this.connection.setUrl("");
            this.connection.setUser("");
        } catch (ServiceException ex) {
        }
    }

    /**
     * Replaces or clears the receiver for later events; passing null silences the fire methods
     * without touching the client.
     */
    public void setListener(ExcelListener listener) {
        this.listener = listener;
    }

    /**
     * No try block is needed because the client getter declares no checked ServiceException; the
     * same holds for every plain getter in this class.
     */
    public int getAuthenticationType() {
        return this.connection.getAuthScheme();
    }

    /**
     * Maps the stored code to its name through the switch, for example code 4 returns NTLM and
     * code 7 returns SPONLINE. Each case returns directly, so control reaches the throw below only
     * for a code outside 0 to 7.
     */
    public String getAuthenticationTypeName() {
        try {
            int value = getAuthenticationType();
            switch (value) {
                case 0: return "BASIC";
                case 1: return "DIGEST";
                case 2: return "PROPRIETARY";
                case 3: return "NONE";
                case 4: return "NTLM";
                case 5: return "NEGOTIATE";
                case 6: return "FORM_BASED";
                case 7: return "SPONLINE";
            }
            // Reached only when no case matched; a stored code of 9 produces the message The Enum
            // value '9' is invalid.
            throw new ServiceException("The Enum value '" + value + "' is invalid.");
        } catch (ServiceException ex) {
            // The checked exception is wrapped so callers of the name getter need no throws
            // clause; the original ServiceException travels as the cause.
            throw new SettingsRuntimeException(ex);
        }
    }

    /**
     * The code goes straight to the client with no range check in this class, so whether a value
     * such as 9 is stored or refused depends on the client's own setter.
     */
    public void setAuthenticationType(int authenticationType) {
        try {
            this.connection.setAuthScheme(authenticationType);
        } catch (ServiceException ex) {
            throw new SettingsRuntimeException(ex);
        }
    }

    /**
     * Each name is compared with equalsIgnoreCase in turn and the first match calls the numeric
     * setter and returns, so ntlm, NTLM and Ntlm all store 4. The order of the checks does not
     * matter because no two names are equal ignoring case.
     */
    public void setAuthenticationTypeName(String authenticationType) {
        try {
            // The null test must come first, because calling equalsIgnoreCase on a null receiver
            // would raise a NullPointerException that the catch below does not handle; here null
            // becomes a ServiceException and then a SettingsRuntimeException.
            if (authenticationType == null) throw new ServiceException("The Enum string value can't be null.");
            if (authenticationType.equalsIgnoreCase("BASIC"))  {setAuthenticationType(0); return;}
            if (authenticationType.equalsIgnoreCase("DIGEST"))  {setAuthenticationType(1); return;}
            if (authenticationType.equalsIgnoreCase("PROPRIETARY"))  {setAuthenticationType(2); return;}
            if (authenticationType.equalsIgnoreCase("NONE"))  {setAuthenticationType(3); return;}
            if (authenticationType.equalsIgnoreCase("NTLM"))  {setAuthenticationType(4); return;}
            if (authenticationType.equalsIgnoreCase("NEGOTIATE"))  {setAuthenticationType(5); return;}
            if (authenticationType.equalsIgnoreCase("FORM_BASED"))  {setAuthenticationType(6); return;}
            if (authenticationType.equalsIgnoreCase("SPONLINE"))  {setAuthenticationType(7); return;}
            // Reached only after every known name has failed to match, for example a value of
            // Kerberos yields The Enum string value 'Kerberos' is invalid.
            throw new ServiceException("The Enum string value '" + authenticationType + "' is invalid.");
        } catch (ServiceException ex) {
            throw new SettingsRuntimeException(ex);
        }
    }

    /**
     * Returns the client's stemming flag, which the constructor sets to true.
     */
    public boolean isSessionEnabled() {
        return this.connection.getEnableStemming();
    }

    /**
     * Writes the client's stemming flag; isSessionEnabled reads the same property back.
     */
    public void setSessionEnabled(boolean isSessionEnabled) {
        try {
            this.connection.setEnableStemming(isSessionEnabled);
        } catch (ServiceException ex) {
            throw new SettingsRuntimeException(ex);
        }
    }

    /**
     * Only the firewall object is replaced with a fresh ConnectionOptions. Authentication, certificates,
     * headers and the other settings are left as they are.
     */
    public void resetDefaults() {
        try {
            // A new ConnectionOptions is created on every call, so any host, port, user, password
            // or type set earlier through the proxy setters is dropped with the old object.
            this.connection.setFirewall(new ConnectionOptions());
        } catch (ServiceException ex) {
            throw new SettingsRuntimeException(ex);
        }
    }

    /**
     * Each proxy accessor calls getFirewall on every use instead of keeping a reference, so after
     * resetDefaults they all act on the new ConnectionOptions.
     */
    public int getProxyType() {
        return this.connection.getFirewall().getType();
    }

    /**
     * Translates the firewall type code with a four-entry table: 0 NONE, 1 TUNNEL, 2 SOCKS4, 3
     * SOCKS5. Any other code, such as 4, falls through to the invalid-value exception.
     */
    public String getProxyTypeName() {
        try {
            int value = getProxyType();
            switch (value) {
                case 0: return "NONE";
                case 1: return "TUNNEL";
                case 2: return "SOCKS4";
                case 3: return "SOCKS5";
            }
            throw new ServiceException("The Enum value '" + value + "' is invalid.");
        } catch (ServiceException ex) {
            throw new SettingsRuntimeException(ex);
        }
    }

    /**
     * Writes the type on whatever firewall object is current; the value is not range-checked here.
     */
    public void setProxyType(int proxyType) {
        try {
            this.connection.getFirewall().setType(proxyType);
        } catch (ServiceException ex) {
            throw new SettingsRuntimeException(ex);
        }
    }

    /**
     * Case-insensitive lookup over the same four names as getProxyTypeName, so socks5 stores 3;
     * null and unknown names end in a SettingsRuntimeException.
     */
    public void setProxyTypeName(String proxyType) {
        try {
            if (proxyType == null) throw new ServiceException("The Enum string value can't be null.");
            if (proxyType.equalsIgnoreCase("NONE"))  {setProxyType(0); return;}
            if (proxyType.equalsIgnoreCase("TUNNEL"))  {setProxyType(1); return;}
            if (proxyType.equalsIgnoreCase("SOCKS4"))  {setProxyType(2); return;}
            if (proxyType.equalsIgnoreCase("SOCKS5"))  {setProxyType(3); return;}
            throw new ServiceException("The Enum string value '" + proxyType + "' is invalid.");
        } catch (ServiceException ex) {
            throw new SettingsRuntimeException(ex);
        }
    }

    /**
     * Reads the host from the current firewall object; a resetDefaults call in between means the
     * host read here comes from the fresh object, not from an earlier setProxyHost.
     */
    public String getProxyHost() {
        return this.connection.getFirewall().getHost();
    }

    /**
     * Stores the host on the current firewall object only, so it is lost the next time
     * resetDefaults installs a new ConnectionOptions.
     */
    public void setProxyHost(String proxyHost) {
        try {
            this.connection.getFirewall().setHost(proxyHost);
        } catch (ServiceException ex) {
            throw new SettingsRuntimeException(ex);
        }
    }

    /**
     * Reads the user held by the current firewall object.
     */
    public String getProxyUserName() {
        return this.connection.getFirewall().getUser();
    }

    /**
     * Writes the user on the current firewall object; it does not survive a later resetDefaults.
     */
    public void setProxyUserName(String proxyUserName) {
        try {
            this.connection.getFirewall().setUser(proxyUserName);
        } catch (ServiceException ex) {
            throw new SettingsRuntimeException(ex);
        }
    }

    /**
     * Reads the port from the current firewall object.
     */
    public int getProxyPort() {
        return this.connection.getFirewall().getPort();
    }

    /**
     * Writes the port on the current firewall object with no range check in this class.
     */
    public void setProxyPort(int proxyPort) {
        try {
            this.connection.getFirewall().setPort(proxyPort);
        } catch (ServiceException ex) {
            throw new SettingsRuntimeException(ex);
        }
    }

    /**
     * Returns the password held by the current firewall object as a plain string.
     */
    public String getProxyPassword() {
        return this.connection.getFirewall().getPassword();
    }

    /**
     * Writes the password on the current firewall object; like the other proxy fields it is
     * discarded by resetDefaults.
     */
    public void setProxyPassword(String proxyPassword) {
        try {
            this.connection.getFirewall().setPassword(proxyPassword);
        } catch (ServiceException ex) {
            throw new SettingsRuntimeException(ex);
        }
    }

    /**
     * Returns the client's ignore-all-noise-query flag, which the constructor sets to true;
     * setProxyAuthenticationEnabled writes the same property.
     */
    public boolean isProxyAuthenticationEnabled() {
        return this.connection.getIgnoreAllNoiseQuery();
    }

    /**
     * Returns the client's trim-duplicates flag; its setter, setLocalBypassEnabled, appears
     * further down the class.
     */
    public boolean isLocalBypassEnabled() {
        return this.connection.getTrimDuplicates();
    }

    /**
     * Writes the client's ignore-all-noise-query flag, the property isProxyAuthenticationEnabled
     * reads back.
     */
    public void setProxyAuthenticationEnabled(boolean isProxyAuthenticationEnabled) {
        try {
            this.connection.setIgnoreAllNoiseQuery(isProxyAuthenticationEnabled);
        } catch (ServiceException ex) {
            throw new SettingsRuntimeException(ex);
        }
    }

    /**
     * Returns the client's password property; setLocalAddress writes the same property.
     */
    public String getLocalAddress() {
        return this.connection.getPassword();
    }

    /**
     * Stores the argument as the client's password property.
     */
    public void setLocalAddress(String localAddress) {
        try {
            this.connection.setPassword(localAddress);
        } catch (ServiceException ex) {
            throw new SettingsRuntimeException(ex);
        }
    }

    /**
     * The index is a position in the collection returned by getSortProperties; this class checks
     * no bounds, so an out-of-range index fails inside that collection and is not wrapped in
     * SettingsRuntimeException.
     */
    public void removeItem(int index) {
        this.connection.getSortProperties().removeElementAt(index);
    }

    /**
     * Empties the item collection, after which getItemCount returns 0 until addItem is called
     * again.
     */
    public void clearItems() {
        this.connection.getSortProperties().clear();
    }

    /**
     * Appends a default ItemEntry; its name and value are set afterwards through setItemName and
     * setItemValue using the new entry's index, for example index 0 after clearItems and one
     * addItem call.
     */
    public void addItem() {
        this.connection.getSortProperties().add(new ItemEntry());
    }

    /**
     * Counts the entries in the item collection, so valid indexes for the item accessors run from
     * 0 to this count minus 1.
     */
    public int getItemCount() {
        return this.connection.getSortProperties().size();
    }

    /**
     * The cast assumes each element is an ItemEntry, which is what addItem inserts; an element of
     * another type would raise ClassCastException, which is not caught here.
     */
    public String getItemName(int index) {
        return ((ItemEntry) this.connection.getSortProperties().elementAt(index)).getName();
    }

    /**
     * Only a ServiceException from setName is wrapped; a bad index or a failed cast propagates
     * unchanged.
     */
    public void setItemName(int index, String itemName) {
        try {
            ((ItemEntry) this.connection.getSortProperties().elementAt(index)).setName(itemName);
        } catch (ServiceException ex) {
            throw new SettingsRuntimeException(ex);
        }
    }

    /**
     * Reads the value of the entry at the index, with the same cast and bounds behaviour as
     * getItemName.
     */
    public int getItemValue(int index) {
        return ((ItemEntry) this.connection.getSortProperties().elementAt(index)).getValue();
    }

    /**
     * Writes the value of the entry at the index; a ServiceException from setValue is wrapped,
     * other failures pass through.
     */
    public void setItemValue(int index, int value) {
        try {
            ((ItemEntry) this.connection.getSortProperties().elementAt(index)).setValue(value);
        } catch (ServiceException ex) {
            throw new SettingsRuntimeException(ex);
        }
    }

    /**
     * Each add* method in this group hands a new ServerEntry to setProxy. This class keeps
     * no list of earlier entries.
     */
    public void addDefaultEntry() {
        try {
            // The no-argument ServerEntry carries whatever defaults that class gives it; the
            // Secondary accessors then read and edit it through getProxy.
            this.connection.setProxy(new ServerEntry());
        } catch (ServiceException ex) {
            throw new SettingsRuntimeException(ex);
        }
    }

    /**
     * Builds the entry from a url and an authentication code; the code uses the same numbering as
     * getSecondaryAuthenticationTypeName, for example 4 for NTLM.
     */
    public void addEntry(String url, int authentication) {
        try {
            this.connection.setProxy(new ServerEntry(url, authentication));
        } catch (ServiceException ex) {
            throw new SettingsRuntimeException(ex);
        }
    }

    /**
     * Builds the entry with credentials as well; afterwards getSecondaryUserName and
     * getSecondaryPassword return these values until they are edited or the entry is replaced.
     */
    public void addAuthenticatedEntry(String url, int authentication, String user, String password) {
        try {
            this.connection.setProxy(new ServerEntry(url, authentication, user, password));
        } catch (ServiceException ex) {
            throw new SettingsRuntimeException(ex);
        }
    }

    /**
     * Every Secondary accessor calls getProxy each time, so it works on the most recent
     * ServerEntry installed by one of the add methods above.
     */
    public int getSecondaryAuthenticationType() {
        return this.connection.getProxy().getAuthenticationType();
    }

    /**
     * Uses a six-entry table, 0 BASIC through 5 NEGOTIATE; unlike getAuthenticationTypeName it has
     * no entries for 6 or 7, so a stored 6 ends in the invalid-value exception.
     */
    public String getSecondaryAuthenticationTypeName() {
        try {
            int value = getSecondaryAuthenticationType();
            switch (value) {
                case 0: return "BASIC";
                case 1: return "DIGEST";
                case 2: return "PROPRIETARY";
                case 3: return "NONE";
                case 4: return "NTLM";
                case 5: return "NEGOTIATE";
            }
            throw new ServiceException("The Enum value '" + value + "' is invalid.");
        } catch (ServiceException ex) {
            throw new SettingsRuntimeException(ex);
        }
    }

    /**
     * Writes the authentication code on the current ServerEntry with no range check in this class.
     */
    public void setSecondaryAuthenticationType(int secondaryAuthenticationType) {
        try {
            this.connection.getProxy().setAuthenticationType(secondaryAuthenticationType);
        } catch (ServiceException ex) {
            throw new SettingsRuntimeException(ex);
        }
    }

    /**
     * Accepts only the six names BASIC, DIGEST, PROPRIETARY, NONE, NTLM and NEGOTIATE, ignoring
     * case; FORM_BASED and SPONLINE are rejected here even though setAuthenticationTypeName
     * accepts them.
     */
    public void setSecondaryAuthenticationTypeName(String secondaryAuthenticationType) {
        try {
            if (secondaryAuthenticationType == null) throw new ServiceException("The Enum string value can't be null.");
            if (secondaryAuthenticationType.equalsIgnoreCase("BASIC"))  {setSecondaryAuthenticationType(0); return;}
            if (secondaryAuthenticationType.equalsIgnoreCase("DIGEST"))  {setSecondaryAuthenticationType(1); return;}
            if (secondaryAuthenticationType.equalsIgnoreCase("PROPRIETARY"))  {setSecondaryAuthenticationType(2); return;}
            if (secondaryAuthenticationType.equalsIgnoreCase("NONE"))  {setSecondaryAuthenticationType(3); return;}
            if (secondaryAuthenticationType.equalsIgnoreCase("NTLM"))  {setSecondaryAuthenticationType(4); return;}
            if (secondaryAuthenticationType.equalsIgnoreCase("NEGOTIATE"))  {setSecondaryAuthenticationType(5); return;}
            throw new ServiceException("The Enum string value '" + secondaryAuthenticationType + "' is invalid.");
        } catch (ServiceException ex) {
            throw new SettingsRuntimeException(ex);
        }
    }

    /**
     * Reads the user name of the current ServerEntry.
     */
    public String getSecondaryUserName() {
        return this.connection.getProxy().getUserName();
    }

    /**
     * Writes the user name on the current ServerEntry; replacing the entry through an add method
     * discards it.
     */
    public void setSecondaryUserName(String secondaryUserName) {
        try {
            this.connection.getProxy().setUserName(secondaryUserName);
        } catch (ServiceException ex) {
            throw new SettingsRuntimeException(ex);
        }
    }

    /**
     * Returns the port of the current ServerEntry; setSecondaryTimeout writes the same property.
     */
    public int getSecondaryTimeout() {
        return this.connection.getProxy().getPort();
    }

    /**
     * Stores the argument as the ServerEntry's port.
     */
    public void setSecondaryTimeout(int secondaryTimeout) {
        try {
            this.connection.getProxy().setPort(secondaryTimeout);
        } catch (ServiceException ex) {
            throw new SettingsRuntimeException(ex);
        }
    }

    /**
     * Returns the password of the current ServerEntry as a plain string.
     */
    public String getSecondaryPassword() {
        return this.connection.getProxy().getPassword();
    }

    /**
     * Writes the password on the current ServerEntry.
     */
    public void setSecondaryPassword(String secondaryPassword) {
        try {
            this.connection.getProxy().setPassword(secondaryPassword);
        } catch (ServiceException ex) {
            throw new SettingsRuntimeException(ex);
        }
    }

    /**
     * Reads the connection-mode code of the current ServerEntry; its names are given by the table
     * in the next method.
     */
    public int getSecondaryConnectionMode() {
        return this.connection.getProxy().getConnectionMode();
    }

    /**
     * Four-entry table: 0 AUTOMATIC, 1 ALWAYS, 2 NEVER, 3 TUNNEL; any other code ends in the
     * invalid-value exception.
     */
    public String getSecondaryConnectionModeName() {
        try {
            int value = getSecondaryConnectionMode();
            switch (value) {
                case 0: return "AUTOMATIC";
                case 1: return "ALWAYS";
                case 2: return "NEVER";
                case 3: return "TUNNEL";
            }
            throw new ServiceException("The Enum value '" + value + "' is invalid.");
        } catch (ServiceException ex) {
            throw new SettingsRuntimeException(ex);
        }
    }

    /**
     * Writes the connection-mode code on the current ServerEntry without a range check.
     */
    public void setSecondaryConnectionMode(int secondaryConnectionMode) {
        try {
            this.connection.getProxy().setConnectionMode(secondaryConnectionMode);
        } catch (ServiceException ex) {
            throw new SettingsRuntimeException(ex);
        }
    }

    /**
     * Case-insensitive lookup over the same four names, so never stores 2; null and unknown names
     * end in a SettingsRuntimeException.
     */
    public void setSecondaryConnectionModeName(String secondaryConnectionMode) {
        try {
            if (secondaryConnectionMode == null) throw new ServiceException("The Enum string value can't be null.");
            if (secondaryConnectionMode.equalsIgnoreCase("AUTOMATIC"))  {setSecondaryConnectionMode(0); return;}
            if (secondaryConnectionMode.equalsIgnoreCase("ALWAYS"))  {setSecondaryConnectionMode(1); return;}
            if (secondaryConnectionMode.equalsIgnoreCase("NEVER"))  {setSecondaryConnectionMode(2); return;}
            if (secondaryConnectionMode.equalsIgnoreCase("TUNNEL"))  {setSecondaryConnectionMode(3); return;}
            throw new ServiceException("The Enum string value '" + secondaryConnectionMode + "' is invalid.");
        } catch (ServiceException ex) {
            throw new SettingsRuntimeException(ex);
        }
    }

    /**
     * Returns the server property of the current ServerEntry; setSecondaryDomain writes the same
     * property.
     */
    public String getSecondaryDomain() {
        return this.connection.getProxy().getServer();
    }

    /**
     * Stores the argument as the ServerEntry's server property.
     */
    public void setSecondaryDomain(String secondaryDomain) {
        try {
            this.connection.getProxy().setServer(secondaryDomain);
        } catch (ServiceException ex) {
            throw new SettingsRuntimeException(ex);
        }
    }

    /**
     * Returns the client's count property, which the constructor sets to 10.
     */
    public int getMaxConnections() {
        return this.connection.getCount();
    }

    /**
     * Writes the client's count property, the value getMaxConnections reads back.
     */
    public void setMaxConnections(int maxConnections) {
        try {
            this.connection.setCount(maxConnections);
        } catch (ServiceException ex) {
            throw new SettingsRuntimeException(ex);
        }
    }

    /**
     * Returns the client's start-at property, which the constructor sets to 1.
     */
    public int getReadTimeout() {
        return this.connection.getStartAt();
    }

    /**
     * Writes the client's start-at property, the value getReadTimeout reads back.
     */
    public void setReadTimeout(int readTimeout) {
        try {
            this.connection.setStartAt(readTimeout);
        } catch (ServiceException ex) {
            throw new SettingsRuntimeException(ex);
        }
    }

    /**
     * Returns the client's elapsed-time property; this class offers no setter for it.
     */
    public int getSessionTimeout() {
        return this.connection.getElapsedTime();
    }

    /**
     * Returns the client's current-index property, which the constructor sets to 0.
     */
    public int getMaxRetries() {
        return this.connection.getCurrentIndex();
    }

    /**
     * Writes the client's current-index property, the value getMaxRetries reads back.
     */
    public void setMaxRetries(int maxRetries) {
        try {
            this.connection.setCurrentIndex(maxRetries);
        } catch (ServiceException ex) {
            throw new SettingsRuntimeException(ex);
        }
    }

    /**
     * Counts the entries in the collection returned by getPageRows; this class has no methods to
     * add or remove them, only to read and edit existing ones.
     */
    public int getHeaderCount() {
        return this.connection.getPageRows().size();
    }

    /**
     * The cast assumes each element is a HeaderEntry; a bad index or another element type fails
     * unwrapped.
     */
    public String getHeaderName(int index) {
        return ((HeaderEntry) this.connection.getPageRows().elementAt(index)).getName();
    }

    /**
     * Renames the existing entry at the index; only a ServiceException from setName is wrapped.
     */
    public void setHeaderName(int index, String headerName) {
        try {
            ((HeaderEntry) this.connection.getPageRows().elementAt(index)).setName(headerName);
        } catch (ServiceException ex) {
            throw new SettingsRuntimeException(ex);
        }
    }

    /**
     * Reads the value of the entry at the index, with the same cast and bounds behaviour as
     * getHeaderName.
     */
    public String getHeaderValue(int index) {
        return ((HeaderEntry) this.connection.getPageRows().elementAt(index)).getValue();
    }

    /**
     * Writes the value of the existing entry at the index; other failures pass through unwrapped.
     */
    public void setHeaderValue(int index, String headerValue) {
        try {
            ((HeaderEntry) this.connection.getPageRows().elementAt(index)).setValue(headerValue);
        } catch (ServiceException ex) {
            throw new SettingsRuntimeException(ex);
        }
    }

    /**
     * Returns the client's query-type code, which the constructor sets to 0.
     */
    public int getFullTextType() {
        return this.connection.getQueryType();
    }

    /**
     * Two-entry table matching the FULL_TEXT constants: 0 STRING, 1 MSSQLFT; any other code ends
     * in the invalid-value exception.
     */
    public String getFullTextTypeName() {
        try {
            int value = getFullTextType();
            switch (value) {
                case 0: return "STRING";
                case 1: return "MSSQLFT";
            }
            throw new ServiceException("The Enum value '" + value + "' is invalid.");
        } catch (ServiceException ex) {
            throw new SettingsRuntimeException(ex);
        }
    }

    /**
     * Writes the client's query-type code without a range check.
     */
    public void setFullTextType(int fullTextType) {
        try {
            this.connection.setQueryType(fullTextType);
        } catch (ServiceException ex) {
            throw new SettingsRuntimeException(ex);
        }
    }

    /**
     * Case-insensitive lookup over the same two names, so string stores 0; null and unknown names
     * end in a SettingsRuntimeException.
     */
    public void setFullTextTypeName(String fullTextType) {
        try {
            if (fullTextType == null) throw new ServiceException("The Enum string value can't be null.");
            if (fullTextType.equalsIgnoreCase("STRING"))  {setFullTextType(0); return;}
            if (fullTextType.equalsIgnoreCase("MSSQLFT"))  {setFullTextType(1); return;}
            throw new ServiceException("The Enum string value '" + fullTextType + "' is invalid.");
        } catch (ServiceException ex) {
            throw new SettingsRuntimeException(ex);
        }
    }

    /**
     * Returns the client's version code, which the constructor sets to 0.
     */
    public int getSharePointVersion() {
        return this.connection.getSharePointVersion();
    }

    /**
     * Six-entry table, codes 0 to 5, whose values match the version constants at the end of the
     * class; any code above 5 ends in the invalid-value exception.
     */
    public String getSharePointVersionName() {
        try {
            int value = getSharePointVersion();
            switch (value) {
                case 0: return "WSS2007";
                case 1: return "MOSS2007";
                case 2: return "SHARE_POINT_FOUNDATION_2010";
                case 3: return "SHARE_POINT_SERVER_2010";
                case 4: return "SHARE_POINT_FOUNDATION_2013";
                case 5: return "SHARE_POINT_SERVER_2013";
            }
            throw new ServiceException("The Enum value '" + value + "' is invalid.");
        } catch (ServiceException ex) {
            throw new SettingsRuntimeException(ex);
        }
    }

    /**
     * Writes the client's version code without a range check.
     */
    public void setSharePointVersion(int sharePointVersion) {
        try {
            this.connection.setSharePointVersion(sharePointVersion);
        } catch (ServiceException ex) {
            throw new SettingsRuntimeException(ex);
        }
    }

    /**
     * Case-insensitive lookup over the six version names, so moss2007 stores 1; null and unknown
     * names end in a SettingsRuntimeException.
     */
    public void setSharePointVersionName(String sharePointVersion) {
        try {
            if (sharePointVersion == null) throw new ServiceException("The Enum string value can't be null.");
            if (sharePointVersion.equalsIgnoreCase("WSS2007"))  {setSharePointVersion(0); return;}
            if (sharePointVersion.equalsIgnoreCase("MOSS2007"))  {setSharePointVersion(1); return;}
            if (sharePointVersion.equalsIgnoreCase("SHARE_POINT_FOUNDATION_2010"))  {setSharePointVersion(2); return;}
            if (sharePointVersion.equalsIgnoreCase("SHARE_POINT_SERVER_2010"))  {setSharePointVersion(3); return;}
            if (sharePointVersion.equalsIgnoreCase("SHARE_POINT_FOUNDATION_2013"))  {setSharePointVersion(4); return;}
            if (sharePointVersion.equalsIgnoreCase("SHARE_POINT_SERVER_2013"))  {setSharePointVersion(5); return;}
            throw new ServiceException("The Enum string value '" + sharePointVersion + "' is invalid.");
        } catch (ServiceException ex) {
            throw new SettingsRuntimeException(ex);
        }
    }

    public void addEmptyCertificate() {
        try {
            // Each method in this group builds a new CertificateSpec and hands it to
            // setCertificate; the accessors after the group then act on it through getCertificate.
            this.connection.setCertificate(new CertificateSpec());
        } catch (ServiceException ex) {
            throw new SettingsRuntimeException(ex);
        }
    }

    /**
     * The CertificateSpec is built from the file name alone; fields such as format or password are
     * set afterwards on that object.
     */
    public void addCertificateFile(String fileName) {
        try {
            this.connection.setCertificate(new CertificateSpec(fileName));
        } catch (ServiceException ex) {
            throw new SettingsRuntimeException(ex);
        }
    }

    public void addCertificateBytes(byte[] byteData) {
        try {
            // The array is cloned before it is handed over, so later changes the caller makes to
            // its own array do not reach the stored certificate; a null argument is passed through
            // as null.
            this.connection.setCertificate(new CertificateSpec(byteData != null ? byteData.clone() : null));
        } catch (ServiceException ex) {
            throw new SettingsRuntimeException(ex);
        }
    }

    /**
     * Builds the certificate from a type code, name, location and encoding string.
     */
    public void addCertificateEntry(int type, String name, String location, String encoding) {
        try {
            this.connection.setCertificate(new CertificateSpec(type, name, location, encoding));
        } catch (ServiceException ex) {
            throw new SettingsRuntimeException(ex);
        }
    }

    /**
     * Same field order as addCertificateEntry, but with a byte array in the last position, cloned
     * when not null.
     */
    public void addCertificateEntryWithBytes(int type, String name, String location, byte[] byteData) {
        try {
            this.connection.setCertificate(new CertificateSpec(type, name, location, byteData != null ? byteData.clone() : null));
        } catch (ServiceException ex) {
            throw new SettingsRuntimeException(ex);
        }
    }

    /**
     * Here the byte array comes second, before the name and encoding; it is cloned when not null.
     */
    public void addCertificateEntryFromBytes(int type, byte[] byteData, String name, String encoding) {
        try {
            this.connection.setCertificate(new CertificateSpec(type, byteData != null ? byteData.clone() : null, name, encoding));
        } catch (ServiceException ex) {
            throw new SettingsRuntimeException(ex);
        }
    }

    /**
     * Both arrays are cloned independently, so either may be null while the other is copied.
     */
    public void addCertificateEntryFromBytePair(int type, byte[] byteData, String name, byte[] byteData2) {
        try {
            this.connection.setCertificate(new CertificateSpec(type, byteData != null ? byteData.clone() : null, name, byteData2 != null ? byteData2.clone() : null));
        } catch (ServiceException ex) {
            throw new SettingsRuntimeException(ex);
        }
    }

    /**
     * Each certificate accessor calls getCertificate on every use, so all of them act on the most
     * recent CertificateSpec installed by one of the add methods.
     */
    public String getCertificateAlias() {
        return this.connection.getCertificate().getAlias();
    }

    /**
     * The array returned by getData is passed on as is; this method makes no copy of it.
     */
    public byte[] getCertificateData() {
        return this.connection.getCertificate().getData();
    }

    /**
     * Clones a non-null array before storing it, so the caller can reuse its own array afterwards;
     * null is passed through.
     */
    public void setCertificateData(byte[] certificateData) {
        try {
            this.connection.getCertificate().setData(certificateData != null ? certificateData.clone() : null);
        } catch (ServiceException ex) {
            throw new SettingsRuntimeException(ex);
        }
    }

    /**
     * ByteArrays.slice receives the offset and size unchecked, so any range validation happens
     * there.
     */
    public void setCertificateDataRange(byte[] byteData, int offset, int size) {
        try {
            this.connection.getCertificate().setData(ByteArrays.slice(byteData, offset, size));
        } catch (ServiceException ex) {
            throw new SettingsRuntimeException(ex);
        }
    }

    /**
     * String.getBytes uses the platform default charset, so the same text can yield different
     * bytes on different systems; a null argument raises a NullPointerException that is not
     * wrapped.
     */
    public void setCertificateEncodedText(String encodedText) {
        try {
            this.connection.getCertificate().setData(encodedText.getBytes());
        } catch (ServiceException ex) {
            throw new SettingsRuntimeException(ex);
        }
    }

    /**
     * Returns the certificate's store-location property.
     */
    public String getCertificateStorePath() {
        return this.connection.getCertificate().getStoreLocation();
    }

    /**
     * Returns the certificate's store-name property.
     */
    public String getCertificateName() {
        return this.connection.getCertificate().getStoreName();
    }

    /**
     * Writes the certificate's location property, which getCertificateLocation reads back.
     */
    public void setCertificateLocation(String certificateLocation) {
        try {
            this.connection.getCertificate().setLocation(certificateLocation);
        } catch (ServiceException ex) {
            throw new SettingsRuntimeException(ex);
        }
    }

    /**
     * Reads the certificate's location property.
     */
    public String getCertificateLocation() {
        return this.connection.getCertificate().getLocation();
    }

    public String getCertificateSubject() {
        return this.connection.getCertificate().getSubject();
    }

    /**
     * Returns the certificate's thumbprint property; setCertificateThumbprint writes the same
     * property.
     */
    public String getCertificateThumbprint() {
        return this.connection.getCertificate().getThumbprint();
    }

    /**
     * Writes the thumbprint on the current CertificateSpec.
     */
    public void setCertificateThumbprint(String certificateThumbprint) {
        try {
            this.connection.getCertificate().setThumbprint(certificateThumbprint);
        } catch (ServiceException ex) {
            throw new SettingsRuntimeException(ex);
        }
    }

    public String getCertificatePath() {
        return this.connection.getCertificate().getPath();
    }

    /**
     * Returns whatever the current CertificateSpec reports from isValid; no check is made in this
     * class.
     */
    public boolean isCertificateValid() {
        return this.connection.getCertificate().isValid();
    }

    /**
     * Stores the argument as the client's url property; getUserAgent reads it back.
     */
    public void setUserAgent(String userAgent) {
        try {
            this.connection.setUrl(userAgent);
        } catch (ServiceException ex) {
            throw new SettingsRuntimeException(ex);
        }
    }

    public String getCertificateLabel() {
        return this.connection.getCertificate().getLabel();
    }

    public String getCertificateIssuer() {
        return this.connection.getCertificate().getIssuer();
    }

    /**
     * Passes the file name to the client's config method and returns its result unchanged.
     */
    public String resolveLocation(String fileName) {
        try {
            return this.connection.config(fileName);
        } catch (ServiceException ex) {
            throw new SettingsRuntimeException(ex);
        }
    }

    /**
     * Reads the certificate's encoding string.
     */
    public String getCertificateEncoding() {
        return this.connection.getCertificate().getEncoding();
    }

    /**
     * Writes the certificate's encoding string.
     */
    public void setCertificateEncoding(String certificateEncoding) {
        try {
            this.connection.getCertificate().setEncoding(certificateEncoding);
        } catch (ServiceException ex) {
            throw new SettingsRuntimeException(ex);
        }
    }

    public int getCertificateVersion() {
        return this.connection.getCertificate().getVersion();
    }

    public String getCertificateSerial() {
        return this.connection.getCertificate().getSerial();
    }

    public String getCertificateOwner() {
        return this.connection.getCertificate().getOwner();
    }

    /**
     * The bytes property is separate from the data property used by getCertificateData, so setting
     * one leaves the other unchanged.
     */
    public byte[] getCertificateBytes() {
        return this.connection.getCertificate().getBytes();
    }

    /**
     * Clones a non-null array before storing it in the bytes property; null is passed through.
     */
    public void setCertificateBytes(byte[] byteData) {
        try {
            this.connection.getCertificate().setBytes(byteData != null ? byteData.clone() : null);
        } catch (ServiceException ex) {
            throw new SettingsRuntimeException(ex);
        }
    }

    /**
     * Same slice call as setCertificateDataRange, but the result goes to the bytes property
     * instead of the data property.
     */
    public void setCertificateBytesRange(byte[] byteData, int offset, int size) {
        try {
            this.connection.getCertificate().setBytes(ByteArrays.slice(byteData, offset, size));
        } catch (ServiceException ex) {
            throw new SettingsRuntimeException(ex);
        }
    }

    /**
     * Default-charset encoding as in setCertificateEncodedText; the result goes to the bytes
     * property, and a null argument raises an unwrapped NullPointerException.
     */
    public void setCertificateText(String text) {
        try {
            this.connection.getCertificate().setBytes(text.getBytes());
        } catch (ServiceException ex) {
            throw new SettingsRuntimeException(ex);
        }
    }

    /**
     * Returns the certificate password as a plain string.
     */
    public String getCertificatePassword() {
        return this.connection.getCertificate().getPassword();
    }

    /**
     * Writes the certificate password on the current CertificateSpec.
     */
    public void setCertificatePassword(String certificatePassword) {
        try {
            this.connection.getCertificate().setPassword(certificatePassword);
        } catch (ServiceException ex) {
            throw new SettingsRuntimeException(ex);
        }
    }

    /**
     * Reads the format code whose names are listed in getCertificateFormatName.
     */
    public int getCertificateFormat() {
        return this.connection.getCertificate().getFormat();
    }

    /**
     * Eighteen-entry table, codes 0 to 17, for example 2 PFXFILE and 13 SSHPUBLIC_KEY_FILE; the
     * client and server certificate tables below are identical, so a change here must be repeated
     * there.
     */
    public String getCertificateFormatName() {
        try {
            int value = getCertificateFormat();
            switch (value) {
                case 0: return "USER";
                case 1: return "MACHINE";
                case 2: return "PFXFILE";
                case 3: return "PFXBLOB";
                case 4: return "JKSFILE";
                case 5: return "JKSBLOB";
                case 6: return "PEMKEY_FILE";
                case 7: return "PEMKEY_BLOB";
                case 8: return "PUBLIC_KEY_FILE";
                case 9: return "PUBLIC_KEY_BLOB";
                case 10: return "SSHPUBLIC_KEY_BLOB";
                case 11: return "P7BFILE";
                case 12: return "P7BBLOB";
                case 13: return "SSHPUBLIC_KEY_FILE";
                case 14: return "PPKFILE";
                case 15: return "PPKBLOB";
                case 16: return "XMLFILE";
                case 17: return "XMLBLOB";
            }
            throw new ServiceException("The Enum value '" + value + "' is invalid.");
        } catch (ServiceException ex) {
            throw new SettingsRuntimeException(ex);
        }
    }

    /**
     * Writes the format code on the current CertificateSpec without a range check.
     */
    public void setCertificateFormat(int certificateFormat) {
        try {
            this.connection.getCertificate().setFormat(certificateFormat);
        } catch (ServiceException ex) {
            throw new SettingsRuntimeException(ex);
        }
    }

    /**
     * Case-insensitive lookup over the same eighteen names, so pfxblob stores 3; null and unknown
     * names end in a SettingsRuntimeException.
     */
    public void setCertificateFormatName(String certificateFormat) {
        try {
            if (certificateFormat == null) throw new ServiceException("The Enum string value can't be null.");
            if (certificateFormat.equalsIgnoreCase("USER"))  {setCertificateFormat(0); return;}
            if (certificateFormat.equalsIgnoreCase("MACHINE"))  {setCertificateFormat(1); return;}
            if (certificateFormat.equalsIgnoreCase("PFXFILE"))  {setCertificateFormat(2); return;}
            if (certificateFormat.equalsIgnoreCase("PFXBLOB"))  {setCertificateFormat(3); return;}
            if (certificateFormat.equalsIgnoreCase("JKSFILE"))  {setCertificateFormat(4); return;}
            if (certificateFormat.equalsIgnoreCase("JKSBLOB"))  {setCertificateFormat(5); return;}
            if (certificateFormat.equalsIgnoreCase("PEMKEY_FILE"))  {setCertificateFormat(6); return;}
            if (certificateFormat.equalsIgnoreCase("PEMKEY_BLOB"))  {setCertificateFormat(7); return;}
            if (certificateFormat.equalsIgnoreCase("PUBLIC_KEY_FILE"))  {setCertificateFormat(8); return;}
            if (certificateFormat.equalsIgnoreCase("PUBLIC_KEY_BLOB"))  {setCertificateFormat(9); return;}
            if (certificateFormat.equalsIgnoreCase("SSHPUBLIC_KEY_BLOB"))  {setCertificateFormat(10); return;}
            if (certificateFormat.equalsIgnoreCase("P7BFILE"))  {setCertificateFormat(11); return;}
            if (certificateFormat.equalsIgnoreCase("P7BBLOB"))  {setCertificateFormat(12); return;}
            if (certificateFormat.equalsIgnoreCase("SSHPUBLIC_KEY_FILE"))  {setCertificateFormat(13); return;}
            if (certificateFormat.equalsIgnoreCase("PPKFILE"))  {setCertificateFormat(14); return;}
            if (certificateFormat.equalsIgnoreCase("PPKBLOB"))  {setCertificateFormat(15); return;}
            if (certificateFormat.equalsIgnoreCase("XMLFILE"))  {setCertificateFormat(16); return;}
            if (certificateFormat.equalsIgnoreCase("XMLBLOB"))  {setCertificateFormat(17); return;}
            throw new ServiceException("The Enum string value '" + certificateFormat + "' is invalid.");
        } catch (ServiceException ex) {
            throw new SettingsRuntimeException(ex);
        }
    }

    /**
     * Reads the certificate's chain string.
     */
    public String getCertificateChain() {
        return this.connection.getCertificate().getChain();
    }

    /**
     * Writes the certificate's chain string on the current CertificateSpec.
     */
    public void setCertificateChain(String certificateChain) {
        try {
            this.connection.getCertificate().setChain(certificateChain);
        } catch (ServiceException ex) {
            throw new SettingsRuntimeException(ex);
        }
    }

    /**
     * Returns the certificate's container property; no setter for it exists in this class.
     */
    public String getCertificateContainer() {
        return this.connection.getCertificate().getContainer();
    }

    /**
     * Returns the issuer DN string held by the current CertificateSpec.
     */
    public String getCertificateIssuerDn() {
        return this.connection.getCertificate().getIssuerDn();
    }

    /**
     * Returns the subject DN string held by the current CertificateSpec.
     */
    public String getCertificateSubjectDn() {
        return this.connection.getCertificate().getSubjectDn();
    }

    /**
     * Reads the certificate's notes string.
     */
    public String getCertificateNotes() {
        return this.connection.getCertificate().getNotes();
    }

    /**
     * Writes the certificate's notes string.
     */
    public void setCertificateNotes(String certificateNotes) {
        try {
            this.connection.getCertificate().setNotes(certificateNotes);
        } catch (ServiceException ex) {
            throw new SettingsRuntimeException(ex);
        }
    }

    /**
     * Reads the certificate's integer flags; setCertificateFlags writes them without checking
     * bits.
     */
    public int getCertificateFlags() {
        return this.connection.getCertificate().getFlags();
    }

    /**
     * Stores the integer flags on the current CertificateSpec.
     */
    public void setCertificateFlags(int certificateFlags) {
        try {
            this.connection.getCertificate().setFlags(certificateFlags);
        } catch (ServiceException ex) {
            throw new SettingsRuntimeException(ex);
        }
    }

    /**
     * Returns the certificate's extra property; this class offers no setter for it.
     */
    public String getCertificateExtra() {
        return this.connection.getCertificate().getExtra();
    }

    public void addEmptyClientCertificate() {
        try {
            // The client-certificate group mirrors the certificate group above but goes through
            // setClientCertificate, so the two slots are filled and edited independently.
            this.connection.setClientCertificate(new CertificateSpec());
        } catch (ServiceException ex) {
            throw new SettingsRuntimeException(ex);
        }
    }

    /**
     * Builds a client certificate from the file name alone; other fields are set afterwards.
     */
    public void addClientCertificateFile(String fileName) {
        try {
            this.connection.setClientCertificate(new CertificateSpec(fileName));
        } catch (ServiceException ex) {
            throw new SettingsRuntimeException(ex);
        }
    }

    public void addClientCertificateBytes(byte[] byteData) {
        try {
            // Clones a non-null array before building the client certificate, so later caller
            // changes do not reach it.
            this.connection.setClientCertificate(new CertificateSpec(byteData != null ? byteData.clone() : null));
        } catch (ServiceException ex) {
            throw new SettingsRuntimeException(ex);
        }
    }

    /**
     * Builds the client certificate from a type code, name, location and encoding string.
     */
    public void addClientCertificateEntry(int type, String name, String location, String encoding) {
        try {
            this.connection.setClientCertificate(new CertificateSpec(type, name, location, encoding));
        } catch (ServiceException ex) {
            throw new SettingsRuntimeException(ex);
        }
    }

    public void addClientCertificateEntryWithBytes(int type, String name, String location, byte[] byteData) {
        try {
            // Byte array in the last position, cloned when not null.
            this.connection.setClientCertificate(new CertificateSpec(type, name, location, byteData != null ? byteData.clone() : null));
        } catch (ServiceException ex) {
            throw new SettingsRuntimeException(ex);
        }
    }

    public void addClientCertificateEntryFromBytes(int type, byte[] byteData, String name, String encoding) {
        try {
            // Byte array in the second position, cloned when not null.
            this.connection.setClientCertificate(new CertificateSpec(type, byteData != null ? byteData.clone() : null, name, encoding));
        } catch (ServiceException ex) {
            throw new SettingsRuntimeException(ex);
        }
    }

    public void addClientCertificateEntryFromBytePair(int type, byte[] byteData, String name, byte[] byteData2) {
        try {
            // Both arrays cloned independently, either may be null.
            this.connection.setClientCertificate(new CertificateSpec(type, byteData != null ? byteData.clone() : null, name, byteData2 != null ? byteData2.clone() : null));
        } catch (ServiceException ex) {
            throw new SettingsRuntimeException(ex);
        }
    }

    /**
     * Each client-certificate accessor calls getClientCertificate on every use, so it acts on the
     * most recent CertificateSpec installed by the add methods just above.
     */
    public String getClientCertificateAlias() {
        return this.connection.getClientCertificate().getAlias();
    }

    /**
     * Returns the array from getData without copying it.
     */
    public byte[] getClientCertificateData() {
        return this.connection.getClientCertificate().getData();
    }

    /**
     * Clones a non-null array before storing it in the client certificate's data property.
     */
    public void setClientCertificateData(byte[] certificateData) {
        try {
            this.connection.getClientCertificate().setData(certificateData != null ? certificateData.clone() : null);
        } catch (ServiceException ex) {
            throw new SettingsRuntimeException(ex);
        }
    }

    /**
     * Offset and size go unchecked to ByteArrays.slice.
     */
    public void setClientCertificateDataRange(byte[] byteData, int offset, int size) {
        try {
            this.connection.getClientCertificate().setData(ByteArrays.slice(byteData, offset, size));
        } catch (ServiceException ex) {
            throw new SettingsRuntimeException(ex);
        }
    }

    public void setClientCertificateEncodedText(String encodedText) {
        try {
            // Default-charset encoding; a null argument raises an unwrapped NullPointerException.
            this.connection.getClientCertificate().setData(encodedText.getBytes());
        } catch (ServiceException ex) {
            throw new SettingsRuntimeException(ex);
        }
    }

    /**
     * Returns the client certificate's store-name property.
     */
    public String getClientCertificateName() {
        return this.connection.getClientCertificate().getStoreName();
    }

    public String getClientCertificateLocation() {
        return this.connection.getClientCertificate().getLocation();
    }

    /**
     * Writes the client certificate's location property.
     */
    public void setClientCertificateLocation(String certificateLocation) {
        try {
            this.connection.getClientCertificate().setLocation(certificateLocation);
        } catch (ServiceException ex) {
            throw new SettingsRuntimeException(ex);
        }
    }

    /**
     * Returns the client certificate's store-location property.
     */
    public String getClientCertificateStorePath() {
        return this.connection.getClientCertificate().getStoreLocation();
    }

    public String getClientCertificateSubject() {
        return this.connection.getClientCertificate().getSubject();
    }

    /**
     * Reads the client certificate's thumbprint; the setter below writes it.
     */
    public String getClientCertificateThumbprint() {
        return this.connection.getClientCertificate().getThumbprint();
    }

    public void setClientCertificateThumbprint(String certificateThumbprint) {
        try {
            this.connection.getClientCertificate().setThumbprint(certificateThumbprint);
        } catch (ServiceException ex) {
            throw new SettingsRuntimeException(ex);
        }
    }

    public String getClientCertificatePath() {
        return this.connection.getClientCertificate().getPath();
    }

    /**
     * Returns the validity reported by the client certificate object itself.
     */
    public boolean isClientCertificateValid() {
        return this.connection.getClientCertificate().isValid();
    }

    public String getClientCertificateLabel() {
        return this.connection.getClientCertificate().getLabel();
    }

    public String getClientCertificateIssuer() {
        return this.connection.getClientCertificate().getIssuer();
    }

    /**
     * Reads the client certificate's encoding string; the setter below writes it.
     */
    public String getClientCertificateEncoding() {
        return this.connection.getClientCertificate().getEncoding();
    }

    public void setClientCertificateEncoding(String certificateEncoding) {
        try {
            this.connection.getClientCertificate().setEncoding(certificateEncoding);
        } catch (ServiceException ex) {
            throw new SettingsRuntimeException(ex);
        }
    }

    public int getClientCertificateVersion() {
        return this.connection.getClientCertificate().getVersion();
    }

    public String getClientCertificateSerial() {
        return this.connection.getClientCertificate().getSerial();
    }

    public String getClientCertificateOwner() {
        return this.connection.getClientCertificate().getOwner();
    }

    /**
     * Bytes property, separate from the data property read by getClientCertificateData.
     */
    public byte[] getClientCertificateBytes() {
        return this.connection.getClientCertificate().getBytes();
    }

    /**
     * Clones a non-null array before storing it in the bytes property.
     */
    public void setClientCertificateBytes(byte[] byteData) {
        try {
            this.connection.getClientCertificate().setBytes(byteData != null ? byteData.clone() : null);
        } catch (ServiceException ex) {
            throw new SettingsRuntimeException(ex);
        }
    }

    /**
     * Sliced range goes to the bytes property, not the data property.
     */
    public void setClientCertificateBytesRange(byte[] byteData, int offset, int size) {
        try {
            this.connection.getClientCertificate().setBytes(ByteArrays.slice(byteData, offset, size));
        } catch (ServiceException ex) {
            throw new SettingsRuntimeException(ex);
        }
    }

    /**
     * Default-charset encoding into the bytes property; a null argument raises an unwrapped
     * NullPointerException.
     */
    public void setClientCertificateText(String text) {
        try {
            this.connection.getClientCertificate().setBytes(text.getBytes());
        } catch (ServiceException ex) {
            throw new SettingsRuntimeException(ex);
        }
    }

    /**
     * Returns the client certificate password as a plain string.
     */
    public String getClientCertificatePassword() {
        return this.connection.getClientCertificate().getPassword();
    }

    public void setClientCertificatePassword(String certificatePassword) {
        try {
            this.connection.getClientCertificate().setPassword(certificatePassword);
        } catch (ServiceException ex) {
            throw new SettingsRuntimeException(ex);
        }
    }

    public int getClientCertificateFormat() {
        return this.connection.getClientCertificate().getFormat();
    }

    /**
     * Same eighteen-entry table as getCertificateFormatName, applied to the client certificate's
     * format code.
     */
    public String getClientCertificateFormatName() {
        try {
            int value = getClientCertificateFormat();
            switch (value) {
                case 0: return "USER";
                case 1: return "MACHINE";
                case 2: return "PFXFILE";
                case 3: return "PFXBLOB";
                case 4: return "JKSFILE";
                case 5: return "JKSBLOB";
                case 6: return "PEMKEY_FILE";
                case 7: return "PEMKEY_BLOB";
                case 8: return "PUBLIC_KEY_FILE";
                case 9: return "PUBLIC_KEY_BLOB";
                case 10: return "SSHPUBLIC_KEY_BLOB";
                case 11: return "P7BFILE";
                case 12: return "P7BBLOB";
                case 13: return "SSHPUBLIC_KEY_FILE";
                case 14: return "PPKFILE";
                case 15: return "PPKBLOB";
                case 16: return "XMLFILE";
                case 17: return "XMLBLOB";
            }
            throw new ServiceException("The Enum value '" + value + "' is invalid.");
        } catch (ServiceException ex) {
            throw new SettingsRuntimeException(ex);
        }
    }

    /**
     * Writes the client certificate's format code without a range check.
     */
    public void setClientCertificateFormat(int clientCertificateFormat) {
        try {
            this.connection.getClientCertificate().setFormat(clientCertificateFormat);
        } catch (ServiceException ex) {
            throw new SettingsRuntimeException(ex);
        }
    }

    /**
     * Case-insensitive lookup over the eighteen format names, so xmlfile stores 16.
     */
    public void setClientCertificateFormatName(String clientCertificateFormat) {
        try {
            if (clientCertificateFormat == null) throw new ServiceException("The Enum string value can't be null.");
            if (clientCertificateFormat.equalsIgnoreCase("USER"))  {setClientCertificateFormat(0); return;}
            if (clientCertificateFormat.equalsIgnoreCase("MACHINE"))  {setClientCertificateFormat(1); return;}
            if (clientCertificateFormat.equalsIgnoreCase("PFXFILE"))  {setClientCertificateFormat(2); return;}
            if (clientCertificateFormat.equalsIgnoreCase("PFXBLOB"))  {setClientCertificateFormat(3); return;}
            if (clientCertificateFormat.equalsIgnoreCase("JKSFILE"))  {setClientCertificateFormat(4); return;}
            if (clientCertificateFormat.equalsIgnoreCase("JKSBLOB"))  {setClientCertificateFormat(5); return;}
            if (clientCertificateFormat.equalsIgnoreCase("PEMKEY_FILE"))  {setClientCertificateFormat(6); return;}
            if (clientCertificateFormat.equalsIgnoreCase("PEMKEY_BLOB"))  {setClientCertificateFormat(7); return;}
            if (clientCertificateFormat.equalsIgnoreCase("PUBLIC_KEY_FILE"))  {setClientCertificateFormat(8); return;}
            if (clientCertificateFormat.equalsIgnoreCase("PUBLIC_KEY_BLOB"))  {setClientCertificateFormat(9); return;}
            if (clientCertificateFormat.equalsIgnoreCase("SSHPUBLIC_KEY_BLOB"))  {setClientCertificateFormat(10); return;}
            if (clientCertificateFormat.equalsIgnoreCase("P7BFILE"))  {setClientCertificateFormat(11); return;}
            if (clientCertificateFormat.equalsIgnoreCase("P7BBLOB"))  {setClientCertificateFormat(12); return;}
            if (clientCertificateFormat.equalsIgnoreCase("SSHPUBLIC_KEY_FILE"))  {setClientCertificateFormat(13); return;}
            if (clientCertificateFormat.equalsIgnoreCase("PPKFILE"))  {setClientCertificateFormat(14); return;}
            if (clientCertificateFormat.equalsIgnoreCase("PPKBLOB"))  {setClientCertificateFormat(15); return;}
            if (clientCertificateFormat.equalsIgnoreCase("XMLFILE"))  {setClientCertificateFormat(16); return;}
            if (clientCertificateFormat.equalsIgnoreCase("XMLBLOB"))  {setClientCertificateFormat(17); return;}
            throw new ServiceException("The Enum string value '" + clientCertificateFormat + "' is invalid.");
        } catch (ServiceException ex) {
            throw new SettingsRuntimeException(ex);
        }
    }

    public String getClientCertificateChain() {
        return this.connection.getClientCertificate().getChain();
    }

    /**
     * Writes the client certificate's chain string.
     */
    public void setClientCertificateChain(String clientCertificateChain) {
        try {
            this.connection.getClientCertificate().setChain(clientCertificateChain);
        } catch (ServiceException ex) {
            throw new SettingsRuntimeException(ex);
        }
    }

    public String getClientCertificateContainer() {
        return this.connection.getClientCertificate().getContainer();
    }

    public String getClientCertificateIssuerDn() {
        return this.connection.getClientCertificate().getIssuerDn();
    }

    public String getClientCertificateSubjectDn() {
        return this.connection.getClientCertificate().getSubjectDn();
    }

    public String getClientCertificateNotes() {
        return this.connection.getClientCertificate().getNotes();
    }

    public void setClientCertificateNotes(String certificateNotes) {
        try {
            this.connection.getClientCertificate().setNotes(certificateNotes);
        } catch (ServiceException ex) {
            throw new SettingsRuntimeException(ex);
        }
    }

    /**
     * Reads the client certificate's integer flags; the setter below stores them unchecked.
     */
    public int getClientCertificateFlags() {
        return this.connection.getClientCertificate().getFlags();
    }

    public void setClientCertificateFlags(int certificateFlags) {
        try {
            this.connection.getClientCertificate().setFlags(certificateFlags);
        } catch (ServiceException ex) {
            throw new SettingsRuntimeException(ex);
        }
    }

    public String getClientCertificateExtra() {
        return this.connection.getClientCertificate().getExtra();
    }

    /**
     * Unlike the other two slots, the server certificate has no add methods here; these accessors
     * only read and edit the object that getServerCertificate returns.
     */
    public String getServerCertificateAlias() {
        return this.connection.getServerCertificate().getAlias();
    }

    /**
     * Returns the server certificate's data array without copying it.
     */
    public byte[] getServerCertificateData() {
        return this.connection.getServerCertificate().getData();
    }

    /**
     * Clones a non-null array before storing it in the server certificate's data property.
     */
    public void setServerCertificateData(byte[] certificateData) {
        try {
            this.connection.getServerCertificate().setData(certificateData != null ? certificateData.clone() : null);
        } catch (ServiceException ex) {
            throw new SettingsRuntimeException(ex);
        }
    }

    /**
     * Offset and size go unchecked to ByteArrays.slice.
     */
    public void setServerCertificateDataRange(byte[] byteData, int offset, int size) {
        try {
            this.connection.getServerCertificate().setData(ByteArrays.slice(byteData, offset, size));
        } catch (ServiceException ex) {
            throw new SettingsRuntimeException(ex);
        }
    }

    /**
     * Default-charset encoding; a null argument raises an unwrapped NullPointerException.
     */
    public void setServerCertificateEncodedText(String encodedText) {
        try {
            this.connection.getServerCertificate().setData(encodedText.getBytes());
        } catch (ServiceException ex) {
            throw new SettingsRuntimeException(ex);
        }
    }

    public String getServerCertificateName() {
        return this.connection.getServerCertificate().getStoreName();
    }

    public String getServerCertificateLocation() {
        return this.connection.getServerCertificate().getLocation();
    }

    /**
     * Writes the server certificate's location property.
     */
    public void setServerCertificateLocation(String certificateLocation) {
        try {
            this.connection.getServerCertificate().setLocation(certificateLocation);
        } catch (ServiceException ex) {
            throw new SettingsRuntimeException(ex);
        }
    }

    public String getServerCertificateStorePath() {
        return this.connection.getServerCertificate().getStoreLocation();
    }

    public String getServerCertificateSubject() {
        return this.connection.getServerCertificate().getSubject();
    }

    public String getServerCertificateThumbprint() {
        return this.connection.getServerCertificate().getThumbprint();
    }

    /**
     * Writes the server certificate's thumbprint.
     */
    public void setServerCertificateThumbprint(String certificateThumbprint) {
        try {
            this.connection.getServerCertificate().setThumbprint(certificateThumbprint);
        } catch (ServiceException ex) {
            throw new SettingsRuntimeException(ex);
        }
    }

    public String getServerCertificatePath() {
        return this.connection.getServerCertificate().getPath();
    }

    /**
     * Returns the validity reported by the server certificate object itself.
     */
    public boolean isServerCertificateValid() {
        return this.connection.getServerCertificate().isValid();
    }

    public String getServerCertificateLabel() {
        return this.connection.getServerCertificate().getLabel();
    }

    public String getServerCertificateIssuer() {
        return this.connection.getServerCertificate().getIssuer();
    }

    public String getServerCertificateEncoding() {
        return this.connection.getServerCertificate().getEncoding();
    }

    public void setServerCertificateEncoding(String certificateEncoding) {
        try {
            this.connection.getServerCertificate().setEncoding(certificateEncoding);
        } catch (ServiceException ex) {
            throw new SettingsRuntimeException(ex);
        }
    }

    public int getServerCertificateVersion() {
        return this.connection.getServerCertificate().getVersion();
    }

    public String getServerCertificateSerial() {
        return this.connection.getServerCertificate().getSerial();
    }

    public String getServerCertificateOwner() {
        return this.connection.getServerCertificate().getOwner();
    }

    /**
     * Bytes property, separate from the data property read by getServerCertificateData.
     */
    public byte[] getServerCertificateBytes() {
        return this.connection.getServerCertificate().getBytes();
    }

    /**
     * Clones a non-null array before storing it in the bytes property.
     */
    public void setServerCertificateBytes(byte[] byteData) {
        try {
            this.connection.getServerCertificate().setBytes(byteData != null ? byteData.clone() : null);
        } catch (ServiceException ex) {
            throw new SettingsRuntimeException(ex);
        }
    }

    /**
     * Sliced range goes to the bytes property, not the data property.
     */
    public void setServerCertificateBytesRange(byte[] byteData, int offset, int size) {
        try {
            this.connection.getServerCertificate().setBytes(ByteArrays.slice(byteData, offset, size));
        } catch (ServiceException ex) {
            throw new SettingsRuntimeException(ex);
        }
    }

    /**
     * Default-charset encoding into the bytes property; a null argument raises an unwrapped
     * NullPointerException.
     */
    public void setServerCertificateText(String text) {
        try {
            this.connection.getServerCertificate().setBytes(text.getBytes());
        } catch (ServiceException ex) {
            throw new SettingsRuntimeException(ex);
        }
    }

    public String getServerCertificatePassword() {
        return this.connection.getServerCertificate().getPassword();
    }

    /**
     * Writes the server certificate password as a plain string.
     */
    public void setServerCertificatePassword(String certificatePassword) {
        try {
            this.connection.getServerCertificate().setPassword(certificatePassword);
        } catch (ServiceException ex) {
            throw new SettingsRuntimeException(ex);
        }
    }

    public int getServerCertificateFormat() {
        return this.connection.getServerCertificate().getFormat();
    }

    /**
     * Same eighteen-entry table as the other two format-name getters, applied to the server
     * certificate's format code.
     */
    public String getServerCertificateFormatName() {
        try {
            int value = getServerCertificateFormat();
            switch (value) {
                case 0: return "USER";
                case 1: return "MACHINE";
                case 2: return "PFXFILE";
                case 3: return "PFXBLOB";
                case 4: return "JKSFILE";
                case 5: return "JKSBLOB";
                case 6: return "PEMKEY_FILE";
                case 7: return "PEMKEY_BLOB";
                case 8: return "PUBLIC_KEY_FILE";
                case 9: return "PUBLIC_KEY_BLOB";
                case 10: return "SSHPUBLIC_KEY_BLOB";
                case 11: return "P7BFILE";
                case 12: return "P7BBLOB";
                case 13: return "SSHPUBLIC_KEY_FILE";
                case 14: return "PPKFILE";
                case 15: return "PPKBLOB";
                case 16: return "XMLFILE";
                case 17: return "XMLBLOB";
            }
            throw new ServiceException("The Enum value '" + value + "' is invalid.");
        } catch (ServiceException ex) {
            throw new SettingsRuntimeException(ex);
        }
    }

    public void setServerCertificateFormat(int serverCertificateFormat) {
        try {
            this.connection.getServerCertificate().setFormat(serverCertificateFormat);
        } catch (ServiceException ex) {
            throw new SettingsRuntimeException(ex);
        }
    }

    /**
     * Case-insensitive lookup over the eighteen format names, so ppkfile stores 14.
     */
    public void setServerCertificateFormatName(String serverCertificateFormat) {
        try {
            if (serverCertificateFormat == null) throw new ServiceException("The Enum string value can't be null.");
            if (serverCertificateFormat.equalsIgnoreCase("USER"))  {setServerCertificateFormat(0); return;}
            if (serverCertificateFormat.equalsIgnoreCase("MACHINE"))  {setServerCertificateFormat(1); return;}
            if (serverCertificateFormat.equalsIgnoreCase("PFXFILE"))  {setServerCertificateFormat(2); return;}
            if (serverCertificateFormat.equalsIgnoreCase("PFXBLOB"))  {setServerCertificateFormat(3); return;}
            if (serverCertificateFormat.equalsIgnoreCase("JKSFILE"))  {setServerCertificateFormat(4); return;}
            if (serverCertificateFormat.equalsIgnoreCase("JKSBLOB"))  {setServerCertificateFormat(5); return;}
            if (serverCertificateFormat.equalsIgnoreCase("PEMKEY_FILE"))  {setServerCertificateFormat(6); return;}
            if (serverCertificateFormat.equalsIgnoreCase("PEMKEY_BLOB"))  {setServerCertificateFormat(7); return;}
            if (serverCertificateFormat.equalsIgnoreCase("PUBLIC_KEY_FILE"))  {setServerCertificateFormat(8); return;}
            if (serverCertificateFormat.equalsIgnoreCase("PUBLIC_KEY_BLOB"))  {setServerCertificateFormat(9); return;}
            if (serverCertificateFormat.equalsIgnoreCase("SSHPUBLIC_KEY_BLOB"))  {setServerCertificateFormat(10); return;}
            if (serverCertificateFormat.equalsIgnoreCase("P7BFILE"))  {setServerCertificateFormat(11); return;}
            if (serverCertificateFormat.equalsIgnoreCase("P7BBLOB"))  {setServerCertificateFormat(12); return;}
            if (serverCertificateFormat.equalsIgnoreCase("SSHPUBLIC_KEY_FILE"))  {setServerCertificateFormat(13); return;}
            if (serverCertificateFormat.equalsIgnoreCase("PPKFILE"))  {setServerCertificateFormat(14); return;}
            if (serverCertificateFormat.equalsIgnoreCase("PPKBLOB"))  {setServerCertificateFormat(15); return;}
            if (serverCertificateFormat.equalsIgnoreCase("XMLFILE"))  {setServerCertificateFormat(16); return;}
            if (serverCertificateFormat.equalsIgnoreCase("XMLBLOB"))  {setServerCertificateFormat(17); return;}
            throw new ServiceException("The Enum string value '" + serverCertificateFormat + "' is invalid.");
        } catch (ServiceException ex) {
            throw new SettingsRuntimeException(ex);
        }
    }

    public String getServerCertificateChain() {
        return this.connection.getServerCertificate().getChain();
    }

    /**
     * Writes the server certificate's chain string.
     */
    public void setServerCertificateChain(String serverCertificateChain) {
        try {
            this.connection.getServerCertificate().setChain(serverCertificateChain);
        } catch (ServiceException ex) {
            throw new SettingsRuntimeException(ex);
        }
    }

    public String getServerCertificateContainer() {
        return this.connection.getServerCertificate().getContainer();
    }

    public String getServerCertificateIssuerDn() {
        return this.connection.getServerCertificate().getIssuerDn();
    }

    public String getServerCertificateSubjectDn() {
        return this.connection.getServerCertificate().getSubjectDn();
    }

    public String getServerCertificateNotes() {
        return this.connection.getServerCertificate().getNotes();
    }

    public void setServerCertificateNotes(String certificateNotes) {
        try {
            this.connection.getServerCertificate().setNotes(certificateNotes);
        } catch (ServiceException ex) {
            throw new SettingsRuntimeException(ex);
        }
    }

    public int getServerCertificateFlags() {
        return this.connection.getServerCertificate().getFlags();
    }

    /**
     * Stores the server certificate's integer flags unchecked.
     */
    public void setServerCertificateFlags(int certificateFlags) {
        try {
            this.connection.getServerCertificate().setFlags(certificateFlags);
        } catch (ServiceException ex) {
            throw new SettingsRuntimeException(ex);
        }
    }

    public String getServerCertificateExtra() {
        return this.connection.getServerCertificate().getExtra();
    }

    /**
     * Returns the client's timeout property, which the constructor sets to 60.
     */
    public int getCacheSize() {
        return this.connection.getTimeout();
    }

    /**
     * Writes the client's timeout property, the value getCacheSize reads back.
     */
    public void setCacheSize(int cacheSize) {
        try {
            this.connection.setTimeout(cacheSize);
        } catch (ServiceException ex) {
            throw new SettingsRuntimeException(ex);
        }
    }

    /**
     * Returns the client's total-hits property; this class offers no setter for it.
     */
    public int getCacheTimeout() {
        return this.connection.getTotalHits();
    }

    /**
     * Returns the client's isTotalResultsExact result; this class offers no setter for it.
     */
    public boolean isCacheEnabled() {
        return this.connection.isTotalResultsExact();
    }

    /**
     * Writes the client's trim-duplicates flag, the property isLocalBypassEnabled reads.
     */
    public void setLocalBypassEnabled(boolean isLocalBypassEnabled) {
        try {
            this.connection.setTrimDuplicates(isLocalBypassEnabled);
        } catch (ServiceException ex) {
            throw new SettingsRuntimeException(ex);
        }
    }

    /**
     * Returns the client's url property, written by setUserAgent.
     */
    public String getUserAgent() {
        return this.connection.getUrl();
    }

    /**
     * Returns the client's user property.
     */
    public String getWorkingDirectory() {
        return this.connection.getUser();
    }

    /**
     * Stores the argument as the client's user property.
     */
    public void setWorkingDirectory(String workingDirectory) {
        try {
            this.connection.setUser(workingDirectory);
        } catch (ServiceException ex) {
            throw new SettingsRuntimeException(ex);
        }
    }

    /**
     * Forwards to the client's reset without re-running the default setters from the constructor
     * and without calling resetDefaults.
     */
    public void reset() {
        try {
            this.connection.reset();
        } catch (ServiceException ex) {
            throw new SettingsRuntimeException(ex);
        }
    }

    /**
     * Passes the index and format to the client's getPropertyValue and returns its string
     * unchanged.
     */
    public String formatEntry(int index, String format) {
        try {
            return this.connection.getPropertyValue(index, format);
        } catch (ServiceException ex) {
            throw new SettingsRuntimeException(ex);
        }
    }

    /**
     * Returns the string produced by the client's buildStatusRequest.
     */
    public String getStatusMessage() {
        try {
            return this.connection.buildStatusRequest();
        } catch (ServiceException ex) {
            throw new SettingsRuntimeException(ex);
        }
    }

    /**
     * Forwards to the client's doEvents; any ServiceException it raises is wrapped.
     */
    public void clearSession() {
        try {
            this.connection.doEvents();
        } catch (ServiceException ex) {
            throw new SettingsRuntimeException(ex);
        }
    }

    /**
     * Forwards to the client's interrupt; any ServiceException it raises is wrapped.
     */
    public void commitSettings() {
        try {
            this.connection.interrupt();
        } catch (ServiceException ex) {
            throw new SettingsRuntimeException(ex);
        }
    }

    /**
     * Hands the file name to the client's executeQuery and returns nothing from it.
     */
    public void loadFromFile(String fileName) {
        try {
            this.connection.executeQuery(fileName);
        } catch (ServiceException ex) {
            throw new SettingsRuntimeException(ex);
        }
    }

    /**
     * This is the one method that tests connection for null, so it can run even when the client
     * was never created in the constructor.
     */
    public void releaseResources() {
        try {
            if (this.connection != null) {
                this.connection.releaseResources();
            }
        } catch (ServiceException ex) {
            throw new SettingsRuntimeException(ex);
        }
    }

    /**
     * Called with a code and description and passed to the listener's onStatus; with no listener
     * the event is dropped.
     */
    public void fireProgress(int code, String description) {
        if (this.listener != null) {
            this.listener.onStatus(code, description);
        }
    }

    /**
     * The cancel array is shared by reference, so a listener that writes into it makes that value
     * visible to whoever called this method.
     */
    public void fireResponse(byte[] byteContent, String remoteName, String contentType, String localFile, boolean[] cancel) {
        if (this.listener != null) {
            this.listener.onResponse(byteContent, remoteName, contentType, localFile, cancel);
        }
    }

    /**
     * Passes the message to the listener's onMessage, or drops it when no listener is set.
     */
    public void fireStatus(String message) {
        if (this.listener != null) {
            this.listener.onMessage(message);
        }
    }

    /**
     * The AUTH values equal the codes in getAuthenticationTypeName, for example AUTH_NTLM is 4;
     * changing one without the other would make the names disagree with the constants.
     */
    public final static int AUTH_BASIC = 0;

    public final static int AUTH_DIGEST = 1;

    public final static int AUTH_PROPRIETARY = 2;

    public final static int AUTH_NONE = 3;

    public final static int AUTH_NTLM = 4;

    public final static int AUTH_NEGOTIATE = 5;

    public final static int AUTH_FORM_BASED = 6;

    public final static int AUTH_SPONLINE = 7;

    /**
     * These equal the two codes in getFullTextTypeName.
     */
    public final static int FULL_TEXT_STRING = 0;

    public final static int FULL_TEXT_MSSQLFT = 1;

    /**
     * These six values equal the codes in getSharePointVersionName; proxy type, connection mode
     * and certificate format have no named constants in this class and are known only through
     * their Name methods' tables.
     */
    public final static int SHAREPOINT_WSS2007 = 0;

    public final static int SHAREPOINT_MOSS2007 = 1;

    public final static int SHAREPOINT_FOUNDATION_2010 = 2;

    public final static int SHAREPOINT_SERVER_2010 = 3;

    public final static int SHAREPOINT_FOUNDATION_2013 = 4;

    public final static int SHAREPOINT_SERVER_2013 = 5;

};
