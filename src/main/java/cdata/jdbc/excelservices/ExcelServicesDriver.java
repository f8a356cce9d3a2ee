/*
 * Implements the JDBC driver entry point: it registers itself with DriverManager when the class
 * loads, recognises URLs under three prefixes, and turns a URL plus a Properties object into a
 * configured Session that JdbcFactory wraps as a Connection. Both connect and getPropertyInfo
 * strip the prefix the same way, then merge two sources of options: caller properties with fixed
 * defaults, and options parsed from the rest of the URL by ParameterLookup. In connect the URL
 * options are set on the session after the properties. In getPropertyInfo the URL options win, and
 * the merged set comes back sorted by lowercase name.
 */
package cdata.jdbc.excelservices;

import ZalriVia.JdbcException;
import ZalriVia.JdbcFactory;
import ZalriVia.MessageUtil;
import ZalriVia.ParameterLookup;
import ZalriVia.Session;
import ZalriVia.LicenseKeys;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Stateless apart from the three prefix constants, so one instance registered in the static block
 * serves every caller.
 */
public class ExcelServicesDriver implements Driver {
	/**
	 * The three prefixes are compared against the lowercased URL, so matching is case-insensitive
	 * in acceptsURL and connect.
	 */
	private static final String rssbusUrlPrefix = "jdbc:rssbus:excelservices";
	private static final String cdataUrlPrefix = "jdbc:cdata:excelservices";
	private static final String plainUrlPrefix = "jdbc:excelservices";
	static {
		// Sets the message language before registration, so it is in place before any connection
		// is created through this driver.
		MessageUtil.setLanguage("en");
		try {
			// Any failure to register is swallowed, so class loading still succeeds even if the
			// driver is not listed in DriverManager.
			java.sql.DriverManager.registerDriver(new ExcelServicesDriver());
		} catch (java.lang.Exception ex) {
		}
	}
	/**
	 * Returns whatever key string checkMachineKey yields for this class, or an empty string when
	 * it returns null or throws, so callers never receive null.
	 */
	public static String getRTK() {
		String rtk = null;
		try {
			// The one-element int array is an output slot that is created and then discarded here;
			// only the returned string is used.
			rtk = LicenseKeys.checkMachineKey(14, new cdata.jdbc.excelservices.ExcelServicesDriver().getClass(), new int[1]);
		} catch (java.lang.Exception ex) {
		}
		return rtk == null ? "" : rtk;
	}
	
	
	/**
	 * A null URL is rejected rather than throwing, as DriverManager probes every registered driver
	 * with each URL.
	 */
	public boolean acceptsURL(String paramString) throws SQLException {
		if (paramString == null) {
			return false;
		}
		String str = paramString.toLowerCase();
		return (str.startsWith(rssbusUrlPrefix) || str.startsWith(cdataUrlPrefix)|| (str.startsWith(plainUrlPrefix) && !str.startsWith(plainUrlPrefix+":\\") && !str.startsWith(plainUrlPrefix+"://")));
	}
	
	/**
	 * Delegates with an empty Properties, so every option then comes from the defaults or from the
	 * URL.
	 */
	public Connection connect(String paramString) throws SQLException {
		return connect(paramString, new Properties());
	}
	
	public Connection connect(String paramString, Properties props) throws SQLException {
		// Returning null for a foreign URL follows the Driver contract and lets DriverManager try
		// the next driver.
		if (!acceptsURL(paramString)) {
			return null;
		}
		// Skips the prefix plus one separator character, so "jdbc:cdata:excelservices:User=a;"
		// leaves "User=a;". A bare prefix with nothing after it leaves url empty.
		String url = "";
		if(paramString.toLowerCase().startsWith(rssbusUrlPrefix) && paramString.length() > rssbusUrlPrefix.length()) {
			url = paramString.substring(rssbusUrlPrefix.length() + 1);
		} else if(paramString.toLowerCase().startsWith(plainUrlPrefix) && paramString.length() > plainUrlPrefix.length()) {
			url = paramString.substring(plainUrlPrefix.length() + 1);
		}else if(paramString.toLowerCase().startsWith(cdataUrlPrefix) && paramString.length() > cdataUrlPrefix.length()) {
			url = paramString.substring(cdataUrlPrefix.length() + 1);
		}
		// A failure while creating the session is rethrown as a JdbcException that carries only
		// the original message.
		Session session = null;
		try {
			session = new Session("JDBC Driver");
		} catch(Exception ex) {
			throw new JdbcException(ex.getMessage());
		}
		// Normalises caller keys by removing spaces and lowercasing, so "Proxy Server" and
		// "proxyserver" both reach the ProxyServer lookup below. Each key is cast to String, so
		// the keys must be strings.
		Properties localProperties = new Properties();
		java.util.Iterator localIterator = props.keySet().iterator();
		while (localIterator.hasNext()) {
			String str = (String) localIterator.next();
			localProperties.put(str.replace(" ","").toLowerCase(), props.get(str));
		}
		
		try {
			
			// Keeps the full, unstripped URL on the session alongside the parsed options.
			session.connectionUrl = paramString;
			// Every known option is set, each either from the caller's value or from a fixed
			// default such as NTLM, NONE, "60" or "1". Options the caller left out are therefore
			// still set explicitly.
			session.setProperty("AuthScheme", localProperties.getProperty("authscheme", "NTLM"));
			session.setProperty("AutoCache", localProperties.getProperty("autocache", "false").toString());
			session.setProperty("CacheConnection", localProperties.getProperty("cacheconnection", ""));
			session.setProperty("CacheDriver", localProperties.getProperty("cachedriver", ""));
			session.setProperty("CacheLocation", localProperties.getProperty("cachelocation", ""));
			session.setProperty("CacheMetadata", localProperties.getProperty("cachemetadata", "false").toString());
			session.setProperty("File", localProperties.getProperty("file", ""));
			session.setProperty("FirewallPassword", localProperties.getProperty("firewallpassword", ""));
			session.setProperty("FirewallPort", localProperties.getProperty("firewallport", ""));
			session.setProperty("FirewallServer", localProperties.getProperty("firewallserver", ""));
			session.setProperty("FirewallType", localProperties.getProperty("firewalltype", "NONE"));
			session.setProperty("FirewallUser", localProperties.getProperty("firewalluser", ""));
			session.setProperty("Folder", localProperties.getProperty("folder", ""));
			session.setProperty("Library", localProperties.getProperty("library", ""));
			session.setProperty("Location", localProperties.getProperty("location", ""));
			session.setProperty("Logfile", localProperties.getProperty("logfile", ""));
			session.setProperty("MaxLogFileSize", localProperties.getProperty("maxlogfilesize", ""));
			session.setProperty("Offline", localProperties.getProperty("offline", "false").toString());
			session.setProperty("Other", localProperties.getProperty("other", ""));
			session.setProperty("Password", localProperties.getProperty("password", ""));
			session.setProperty("ProxyAuthScheme", localProperties.getProperty("proxyauthscheme", ""));
			session.setProperty("ProxyAutoDetect", localProperties.getProperty("proxyautodetect", "True").toString());
			session.setProperty("ProxyPassword", localProperties.getProperty("proxypassword", ""));
			session.setProperty("ProxyPort", localProperties.getProperty("proxyport", ""));
			session.setProperty("ProxyServer", localProperties.getProperty("proxyserver", ""));
			session.setProperty("ProxySSLType", localProperties.getProperty("proxyssltype", ""));
			session.setProperty("ProxyUser", localProperties.getProperty("proxyuser", ""));
			session.setProperty("PseudoColumns", localProperties.getProperty("pseudocolumns", ""));
			session.setProperty("QueryCache", localProperties.getProperty("querycache", ""));
			session.setProperty("Readonly", localProperties.getProperty("readonly", "false").toString());
			session.setProperty("RTK", localProperties.getProperty("rtk", ""));
			session.setProperty("SharePointEdition", localProperties.getProperty("sharepointedition", "SharePoint Online"));
			session.setProperty("SSLCert", localProperties.getProperty("sslcert", ""));
			session.setProperty("Tables", localProperties.getProperty("tables", ""));
			session.setProperty("Timeout", localProperties.getProperty("timeout", "60"));
			session.setProperty("URL", localProperties.getProperty("url", ""));
			session.setProperty("User", localProperties.getProperty("user", ""));
			session.setProperty("Verbosity", localProperties.getProperty("verbosity", "1"));
			
			// Options parsed from the URL tail are applied after the property defaults. Their keys
			// lose spaces but keep their case, and their values are trimmed.
			java.util.Hashtable ht = ParameterLookup.parseOptions(url);
			java.util.Enumeration e = ht.keys();
			while(e.hasMoreElements()) {
				String k = (String)e.nextElement();
				String v = ((String)ht.get(k)).trim();
				session.setProperty(k.replace(" ",""), v);
			}
			
			// The session is validated only after both sources are applied, so checks see the
			// final merged settings.
			session.validate();
			return JdbcFactory.createConnection(session);
		} catch(java.lang.Exception ex) {
			// Any failure in setting, validating or creating the connection reaches the caller as
			// a JdbcException with the original message only.
			throw new JdbcException(ex.getMessage());
		}
	}
	
	/**
	 * Both version numbers are reported as zero.
	 */
	public int getMajorVersion()
	{
		return 0;
	}
	
	public int getMinorVersion()
	{
		return 0;
	}
	
	/**
	 * Reports the effective value of every known option for a URL without connecting. A null props
	 * is replaced by an empty one, so defaults still apply.
	 */
	public DriverPropertyInfo[] getPropertyInfo(String paramString, Properties props) throws SQLException {
		if (props == null) {
			props = new java.util.Properties();
		}
		
		// Strips the prefix exactly as connect does, so both methods read the same option text
		// from a URL.
		String url = "";
		if(paramString.toLowerCase().startsWith(rssbusUrlPrefix) && paramString.length() > rssbusUrlPrefix.length()) {
			url = paramString.substring(rssbusUrlPrefix.length() + 1);
		} else if(paramString.toLowerCase().startsWith(plainUrlPrefix) && paramString.length() > plainUrlPrefix.length()) {
			url = paramString.substring(plainUrlPrefix.length() + 1);
		}else if(paramString.toLowerCase().startsWith(cdataUrlPrefix) && paramString.length() > cdataUrlPrefix.length()) {
			url = paramString.substring(cdataUrlPrefix.length() + 1);
		}
		java.util.Hashtable urlOpts = new java.util.Hashtable();
		// Unlike the lowercased checks above, this test is case-sensitive, so the URL tail is
		// parsed only when the prefix is written in lower case. Otherwise urlOpts stays empty.
		if (paramString != null && (paramString.startsWith(plainUrlPrefix) || paramString.startsWith(rssbusUrlPrefix) || paramString.startsWith(cdataUrlPrefix))) {
			try {
				urlOpts = ParameterLookup.parseOptions(url);
			} catch(java.lang.Exception ex) {
				throw new JdbcException(ex.getMessage());
			}
		}
		// URL option keys are stored without spaces and in lower case, so the containsKey checks
		// below can find them under the same names.
		java.util.Hashtable optionsSelected = new java.util.Hashtable();
		java.util.Enumeration e = urlOpts.keys();
		while(e.hasMoreElements()) {
			String k = (String)e.nextElement();
			String v = ((String)urlOpts.get(k)).trim();
			optionsSelected.put(k.replace(" ","").toLowerCase(), v);
		}
		
		String s = null;
		
		
		// Each block below adds an option only if the URL did not supply it, so URL values take
		// precedence over props. props is read by the lowercase name as given, so only keys
		// already in that form are found; otherwise the default is used.
		s = "AuthScheme";
		String AuthScheme = props.getProperty("authscheme", "NTLM");
		if (!optionsSelected.containsKey(s.toLowerCase())) {
			optionsSelected.put(s.toLowerCase(), AuthScheme);
		}
		
		s = "AutoCache";
		String AutoCache = props.getProperty("autocache", "false").toString();
		if (!optionsSelected.containsKey(s.toLowerCase())) {
			optionsSelected.put(s.toLowerCase(), AutoCache);
		}
		
		s = "CacheConnection";
		String CacheConnection = props.getProperty("cacheconnection", "");
		if (!optionsSelected.containsKey(s.toLowerCase())) {
			optionsSelected.put(s.toLowerCase(), CacheConnection);
		}
		
		s = "CacheDriver";
		String CacheDriver = props.getProperty("cachedriver", "");
		if (!optionsSelected.containsKey(s.toLowerCase())) {
			optionsSelected.put(s.toLowerCase(), CacheDriver);
		}
		
		s = "CacheLocation";
		String CacheLocation = props.getProperty("cachelocation", "");
		if (!optionsSelected.containsKey(s.toLowerCase())) {
			optionsSelected.put(s.toLowerCase(), CacheLocation);
		}
		
		s = "CacheMetadata";
		String CacheMetadata = props.getProperty("cachemetadata", "false").toString();
		if (!optionsSelected.containsKey(s.toLowerCase())) {
			optionsSelected.put(s.toLowerCase(), CacheMetadata);
		}
		
		s = "File";
		String File = props.getProperty("file", "");
		if (!optionsSelected.containsKey(s.toLowerCase())) {
			optionsSelected.put(s.toLowerCase(), File);
		}
		
		s = "FirewallPassword";
		String FirewallPassword = props.getProperty("firewallpassword", "");
		if (!optionsSelected.containsKey(s.toLowerCase())) {
			optionsSelected.put(s.toLowerCase(), FirewallPassword);
		}
		
		s = "FirewallPort";
		String FirewallPort = props.getProperty("firewallport", "");
		if (!optionsSelected.containsKey(s.toLowerCase())) {
			optionsSelected.put(s.toLowerCase(), FirewallPort);
		}
		
		s = "FirewallServer";
		String FirewallServer = props.getProperty("firewallserver", "");
		if (!optionsSelected.containsKey(s.toLowerCase())) {
			optionsSelected.put(s.toLowerCase(), FirewallServer);
		}
		
		s = "FirewallType";
		String FirewallType = props.getProperty("firewalltype", "NONE");
		if (!optionsSelected.containsKey(s.toLowerCase())) {
			optionsSelected.put(s.toLowerCase(), FirewallType);
		}
		
		s = "FirewallUser";
		String FirewallUser = props.getProperty("firewalluser", "");
		if (!optionsSelected.containsKey(s.toLowerCase())) {
			optionsSelected.put(s.toLowerCase(), FirewallUser);
		}
		
		s = "Folder";
		String Folder = props.getProperty("folder", "");
		if (!optionsSelected.containsKey(s.toLowerCase())) {
			optionsSelected.put(s.toLowerCase(), Folder);
		}
		
		s = "Library";
		String Library = props.getProperty("library", "");
		if (!optionsSelected.containsKey(s.toLowerCase())) {
			optionsSelected.put(s.toLowerCase(), Library);
		}
		
		s = "Location";
		String Location = props.getProperty("location", "");
		if (!optionsSelected.containsKey(s.toLowerCase())) {
			optionsSelected.put(s.toLowerCase(), Location);
		}
		
		s = "Logfile";
		String Logfile = props.getProperty("logfile", "");
		if (!optionsSelected.containsKey(s.toLowerCase())) {
			optionsSelected.put(s.toLowerCase(), Logfile);
		}
		
		s = "MaxLogFileSize";
		String MaxLogFileSize = props.getProperty("maxlogfilesize", "");
		if (!optionsSelected.containsKey(s.toLowerCase())) {
			optionsSelected.put(s.toLowerCase(), MaxLogFileSize);
		}
		
		s = "Offline";
		String Offline = props.getProperty("offline", "false").toString();
		if (!optionsSelected.containsKey(s.toLowerCase())) {
			optionsSelected.put(s.toLowerCase(), Offline);
		}
		
		s = "Other";
		String Other = props.getProperty("other", "");
		if (!optionsSelected.containsKey(s.toLowerCase())) {
			optionsSelected.put(s.toLowerCase(), Other);
		}
		
		s = "Password";
		String Password = props.getProperty("password", "");
		if (!optionsSelected.containsKey(s.toLowerCase())) {
			optionsSelected.put(s.toLowerCase(), Password);
		}
		
		s = "ProxyAuthScheme";
		String ProxyAuthScheme = props.getProperty("proxyauthscheme", "");
		if (!optionsSelected.containsKey(s.toLowerCase())) {
			optionsSelected.put(s.toLowerCase(), ProxyAuthScheme);
		}
		
		s = "ProxyAutoDetect";
		String ProxyAutoDetect = props.getProperty("proxyautodetect", "True").toString();
		if (!optionsSelected.containsKey(s.toLowerCase())) {
			optionsSelected.put(s.toLowerCase(), ProxyAutoDetect);
		}
		
		s = "ProxyPassword";
		String ProxyPassword = props.getProperty("proxypassword", "");
		if (!optionsSelected.containsKey(s.toLowerCase())) {
			optionsSelected.put(s.toLowerCase(), ProxyPassword);
		}
		
		s = "ProxyPort";
		String ProxyPort = props.getProperty("proxyport", "");
		if (!optionsSelected.containsKey(s.toLowerCase())) {
			optionsSelected.put(s.toLowerCase(), ProxyPort);
		}
		
		s = "ProxyServer";
		String ProxyServer = props.getProperty("proxyserver", "");
		if (!optionsSelected.containsKey(s.toLowerCase())) {
			optionsSelected.put(s.toLowerCase(), ProxyServer);
		}
		
		s = "ProxySSLType";
		String ProxySSLType = props.getProperty("proxyssltype", "");
		if (!optionsSelected.containsKey(s.toLowerCase())) {
			optionsSelected.put(s.toLowerCase(), ProxySSLType);
		}
		
		s = "ProxyUser";
		String ProxyUser = props.getProperty("proxyuser", "");
		if (!optionsSelected.containsKey(s.toLowerCase())) {
			optionsSelected.put(s.toLowerCase(), ProxyUser);
		}
		
		s = "PseudoColumns";
		String PseudoColumns = props.getProperty("pseudocolumns", "");
		if (!optionsSelected.containsKey(s.toLowerCase())) {
			optionsSelected.put(s.toLowerCase(), PseudoColumns);
		}
		
		s = "QueryCache";
		String QueryCache = props.getProperty("querycache", "");
		if (!optionsSelected.containsKey(s.toLowerCase())) {
			optionsSelected.put(s.toLowerCase(), QueryCache);
		}
		
		s = "Readonly";
		String Readonly = props.getProperty("readonly", "false").toString();
		if (!optionsSelected.containsKey(s.toLowerCase())) {
			optionsSelected.put(s.toLowerCase(), Readonly);
		}
		
		s = "RTK";
		String RTK = props.getProperty("rtk", "");
		if (!optionsSelected.containsKey(s.toLowerCase())) {
			optionsSelected.put(s.toLowerCase(), RTK);
		}
		
		s = "SharePointEdition";
		String SharePointEdition = props.getProperty("sharepointedition", "SharePoint Online");
		if (!optionsSelected.containsKey(s.toLowerCase())) {
			optionsSelected.put(s.toLowerCase(), SharePointEdition);
		}
		
		s = "SSLCert";
		String SSLCert = props.getProperty("sslcert", "");
		if (!optionsSelected.containsKey(s.toLowerCase())) {
			optionsSelected.put(s.toLowerCase(), SSLCert);
		}
		
		s = "Tables";
		String Tables = props.getProperty("tables", "");
		if (!optionsSelected.containsKey(s.toLowerCase())) {
			optionsSelected.put(s.toLowerCase(), Tables);
		}
		
		s = "Timeout";
		String Timeout = props.getProperty("timeout", "60");
		if (!optionsSelected.containsKey(s.toLowerCase())) {
			optionsSelected.put(s.toLowerCase(), Timeout);
		}
		
		s = "URL";
		String URL = props.getProperty("url", "");
		if (!optionsSelected.containsKey(s.toLowerCase())) {
			optionsSelected.put(s.toLowerCase(), URL);
		}
		
		s = "User";
		String User = props.getProperty("user", "");
		if (!optionsSelected.containsKey(s.toLowerCase())) {
			optionsSelected.put(s.toLowerCase(), User);
		}
		
		s = "Verbosity";
		String Verbosity = props.getProperty("verbosity", "1");
		if (!optionsSelected.containsKey(s.toLowerCase())) {
			optionsSelected.put(s.toLowerCase(), Verbosity);
		}
		
		// Collects the merged keys, including any extra options that came from the URL, for
		// sorting.
		java.util.List l = new java.util.ArrayList();
		e = optionsSelected.keys();
		while(e.hasMoreElements()) {
			l.add(((String)e.nextElement()).toLowerCase());
		}
		// Sorting gives a stable alphabetical order, e.g. "authscheme", "autocache",
		// "cacheconnection" and so on, because Hashtable key order is unspecified.
		java.util.Collections.sort(l);
		
		java.util.List result = new java.util.ArrayList();
		for(int i = 0; i < l.size(); i++) {
			s = (String)l.get(i);
			String v = (String)optionsSelected.get(s);
			
			//Add a trailing space to the user and password names
			if(s.equalsIgnoreCase("user")) {
				s += " ";
			}if(s.equalsIgnoreCase("password")) {
				s += " ";
			}
			// The name passed here carries the appended space for user and password, while v was
			// looked up with the unmodified key.
			result.add(makePropertyInfo(s, v));
		}
		
		return (DriverPropertyInfo[])result.toArray(new DriverPropertyInfo[0]);
	}
	
	/**
	 * Builds an entry with a null description and copies the value across, leaving it null when
	 * the value is null.
	 */
	private DriverPropertyInfo makePropertyInfo(String paramString1, String paramString2) {
		DriverPropertyInfo localDriverPropertyInfo = new DriverPropertyInfo(paramString1, null);
		localDriverPropertyInfo.value = (paramString2 != null ? paramString2.toString() : null);
		return localDriverPropertyInfo;
	}
	
	/**
	 * Always throws, so callers of getParentLogger must handle SQLFeatureNotSupportedException.
	 */
	public java.util.logging.Logger getParentLogger() throws java.sql.SQLFeatureNotSupportedException {
		throw new java.sql.SQLFeatureNotSupportedException("The driver does not log through java.util.logging.");
	}
	
	/**
	 * Reports the driver as not JDBC compliant.
	 */
	public boolean jdbcCompliant()
	{
		return false;
	}
}
