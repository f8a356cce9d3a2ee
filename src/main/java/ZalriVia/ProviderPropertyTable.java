/*
 * Supplies fixed metadata for a data provider: a table describing each connection property, a set
 * of reserved table names and a list of filter operators. getConnectionProperties flattens its
 * rows into one string list, six values per property in column order. It has JdbcFactory build a
 * table from that list and the six columns, then sorts the rows by category and then by name. The
 * reserved-word table and the operator array are built on first use and kept in static fields, so
 * later calls reuse them.
 */
package ZalriVia;

import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;

class ProviderPropertyTable
{
	/**
	 * Filled by the first getOperators call; the same array is then returned to every caller.
	 */
	private static String[] operators = null;
	/**
	 * Keys are stored in lower case and isReservedWord lower-cases its argument before the lookup,
	 * so the check ignores case.
	 */
	private static Hashtable<String, Boolean> reservedWords = null;

	public static ResultSet getConnectionProperties()
	{
		// Six columns; each property below adds exactly six strings in this same order (name,
		// description, type, accepted values, default, category), so the list length stays a
		// multiple of six.
		Column[] providerDescriptionColumns = new Column[]{
			new Column("NAME", 255, Types.VARCHAR),
			new Column("DESCRIPTION", 2000, Types.VARCHAR),
			new Column("TYPE", 255, Types.VARCHAR),
			new Column("VALUES", 2000, Types.VARCHAR),
			new Column("DEFAULT", 2000, Types.VARCHAR),
			new Column("Category", 255, Types.VARCHAR)};

		// Raw list, later turned into a String array in insertion order for
		// createGeneralDescription.
		List list = new ArrayList();
		// The first row shows the pattern: name, description, type String, the seven accepted
		// schemes as one comma-separated string, default NTLM and category Authentication.
		list.add("Auth Scheme");
		list.add("The scheme used for authentication. Accepted entries are NTLM, BASIC, DIGEST, FORMS, NONE, NEGOTIATE, and KERBEROSDELEGATION.");
		list.add("String");
		list.add("NTLM,BASIC,DIGEST,FORMS,NONE,NEGOTIATE,KERBEROSDELEGATION");
		list.add("NTLM");
		list.add("Authentication");
		
		list.add("Auto Cache");
		// Boolean properties leave VALUES empty and give their default as text, false here.
		list.add("The AutoCache property controls automatic caching of data.");
		list.add("Boolean");
		list.add("");
		list.add("false");
		list.add("Caching");
		
		list.add("Cache Connection");
		list.add("The connection string for the cache database.");
		list.add("String");
		list.add("");
		list.add("");
		list.add("Caching");
		
		list.add("Cache Driver");
		list.add("The database driver to be used to cache data.");
		list.add("String");
		list.add("");
		list.add("");
		list.add("Caching");
		
		list.add("Cache Location");
		list.add("Specifies the path to the cache when caching to a file.");
		list.add("String");
		list.add("");
		list.add("");
		list.add("Caching");
		
		list.add("Cache Metadata");
		list.add("Whether or not to cache the table metadata. The cache will be stored in memory unless CacheConnection or CacheLocation are set.");
		list.add("Boolean");
		list.add("");
		list.add("false");
		list.add("Caching");
		
		list.add("File");
		list.add("The name of the Excel file to which to connect.");
		list.add("String");
		list.add("");
		list.add("");
		list.add("Connection");
		
		list.add("Firewall Password");
		list.add("A password, if authentication is required to connect through a firewall.");
		list.add("String");
		list.add("");
		list.add("");
		list.add("Firewall");
		
		list.add("Firewall Port");
		list.add("The TCP port for the firewall FirewallServer -- see the description of the FirewallServer option for details.");
		list.add("String");
		list.add("");
		list.add("");
		list.add("Firewall");
		
		list.add("Firewall Server");
		list.add("Specify a firewall name or IP address to authenticate requested connections, if necessary.");
		list.add("String");
		list.add("");
		list.add("");
		list.add("Firewall");
		
		list.add("Firewall Type");
		list.add("The type of firewall to connect through.");
		list.add("String");
		list.add("NONE,TUNNEL,SOCKS4,SOCKS5");
		list.add("NONE");
		list.add("Firewall");
		
		list.add("Firewall User");
		list.add("The user name to authenticate with the firewall.");
		list.add("String");
		list.add("");
		list.add("");
		list.add("Firewall");
		
		list.add("Folder");
		list.add("The folder containing the File .");
		list.add("String");
		list.add("");
		list.add("");
		list.add("Connection");
		
		list.add("Library");
		list.add("The Document Library to which to connect.");
		list.add("String");
		list.add("");
		list.add("");
		list.add("Connection");
		
		list.add("Location");
		list.add("A path to the directory that contains the schema files defining tables, views, and stored procedures.");
		list.add("String");
		list.add("");
		list.add("");
		list.add("Schema");
		
		list.add("Logfile");
		list.add("A path to the log file.");
		list.add("String");
		list.add("");
		list.add("");
		list.add("Logging");
		
		list.add("Max Log File Size");
		list.add("A string specifying the maximum size in bytes for a log file (ex: 10MB).  When the limit is hit, a new log is created in the same folder with the date and time appended to the end.");
		list.add("String");
		list.add("");
		list.add("");
		list.add("Logging");
		
		list.add("Offline");
		list.add("Use offline mode to get the data from the cache instead of the live source.");
		list.add("Boolean");
		list.add("");
		list.add("false");
		list.add("Caching");
		
		// Other, Pseudo Columns, Readonly, RTK, SSL Cert and Timeout add an empty category.
		// String.compareTo orders the empty string before any other, so after sorting these six
		// rows come before every named category.
		list.add("Other");
		list.add("The other parameters necessary to connect to a data source, such as username and password, when applicable.");
		list.add("String");
		list.add("");
		list.add("");
		list.add("");
		
		
		list.add("Password");
		list.add("The password of the SharePoint Online account used to authenticate to the SharePoint Online server.");
		list.add("String");
		list.add("");
		list.add("");
		list.add("Authentication");
		
		list.add("Proxy Auth Scheme");
		list.add("The proxy server authorization scheme (default: BASIC).");
		list.add("String");
		list.add("BASIC,DIGEST,NONE,NEGOTIATE,NTLM,PROPRIETARY");
		list.add("");
		list.add("Proxy");
		
		list.add("Proxy Auto Detect");
		list.add("This indicates whether to use the default system proxy settings or not. Set ProxyAutoDetect to FALSE to use custom proxy settings. This  takes precedence over other proxy settings.");
		list.add("Boolean");
		list.add("");
		list.add("True");
		list.add("Proxy");
		
		list.add("Proxy Password");
		list.add("A password, if authenticating with a proxy server.");
		list.add("String");
		list.add("");
		list.add("");
		list.add("Proxy");
		
		list.add("Proxy Port");
		list.add("The TCP port for the proxy ProxyServer (default: 80).");
		list.add("String");
		list.add("");
		list.add("");
		list.add("Proxy");
		
		list.add("Proxy Server");
		list.add("If a proxy server is given, then the HTTP request is sent to the proxy instead of the specified server.");
		list.add("String");
		list.add("");
		list.add("");
		list.add("Proxy");
		
		list.add("Proxy SSL Type");
		list.add("The SSL type to use when connecting to the proxy server (default: AUTO).");
		list.add("String");
		list.add("AUTO,ALWAYS,NEVER,TUNNEL");
		list.add("");
		list.add("Proxy");
		
		list.add("Proxy User");
		list.add("A user name, if authentication is to be used for the proxy.");
		list.add("String");
		list.add("");
		list.add("");
		list.add("Proxy");
		
		list.add("Pseudo Columns");
		list.add("Indicates whether or not to include pseudo columns as columns to the table.");
		list.add("String");
		list.add("");
		list.add("");
		list.add("");
		
		list.add("Query Cache");
		list.add("The time duration, in seconds, for which the in-memory cached data is reused.");
		list.add("String");
		list.add("");
		list.add("");
		list.add("Caching");
		
		list.add("Readonly");
		list.add("You can use this property to enforce read-only access to Excel Services from the provider.");
		list.add("Boolean");
		list.add("");
		list.add("false");
		list.add("");
		
		list.add("RTK");
		list.add("The runtime key used for licensing.");
		list.add("String");
		list.add("");
		list.add("");
		list.add("");
		
		list.add("Share Point Edition");
		list.add("The edition of SharePoint being used. Set either SharePoint Online or SharePoint On-Premise.");
		list.add("String");
		list.add("SharePoint Online,SharePoint OnPremise");
		list.add("SharePoint Online");
		list.add("Authentication");
		
		list.add("SSL Cert");
		list.add("The certificate to be accepted from the server when connecting using SSL.");
		list.add("String");
		list.add("");
		list.add("");
		list.add("");
		
		list.add("Tables");
		list.add("Comma-separated list of tables to be listed. For example: Tables=TableA,TableB,TableC.");
		list.add("String");
		list.add("");
		list.add("");
		list.add("Schema");
		
		list.add("Timeout");
		list.add("The value in seconds until the timeout error is thrown, canceling the operation.");
		list.add("String");
		list.add("");
		list.add("60");
		list.add("");
		
		list.add("URL");
		list.add("URL to the Organization root or the SharePoint online services file. For example, https://mytenant.sharepoint.example.");
		list.add("String");
		list.add("");
		list.add("");
		list.add("Authentication");
		
		list.add("User");
		list.add("The username of the SharePoint Online account used to authenticate to the server.");
		list.add("String");
		list.add("");
		list.add("");
		list.add("Authentication");
		
		list.add("Verbosity");
		list.add("The verbosity level that determines the amount of detail included in the log file.");
		list.add("String");
		list.add("");
		list.add("1");
		list.add("Logging");
		

		// Stays null if createGeneralDescription throws, and the catch returns that null, so any
		// failure there yields null instead of an exception.
		ResultSetTable table = null;

		try
		{
			table = JdbcFactory.createGeneralDescription((String[]) list.toArray(new String[list.size()]), providerDescriptionColumns, null);
		}
		catch (Exception e)
		{
			return table;
		}

		// The sort works in place on table.rows, ordering by Category and then by Name with
		// String.compareTo, which orders by character value, so uppercase letters sort before
		// lowercase ones. For example, RTK sorts before Readonly because T comes before e.
		// Collections.sort is stable, so rows that compare equal keep their list order.
		Collections.sort(table.rows, new Comparator<PropertyBag>()
		{
			public int compare(PropertyBag arg0, PropertyBag arg1)
			{
				int compareResult = 0;

				try
				{
					compareResult = arg0.getValue("Category").compareTo(arg1.getValue("Category"));

					// The name is read only on a category tie.
					if (compareResult == 0)
					{
						compareResult = arg0.getValue("Name").compareTo(arg1.getValue("Name"));
					}
				}
				catch (ODataException e)
				{
				}

				// Any ODataException leaves compareResult at 0, because a category read fails
				// before any assignment and a name read happens only after a tie, so such a pair
				// counts as equal and keeps its order.
				return compareResult;
			}

		});

		return table;
	}

	/**
	 * A null tablename throws NullPointerException from toLowerCase.
	 */
	public static boolean isReservedWord(String tablename)
	{
		// Filled on the first call only; values are always true and only key presence is checked.
		if (reservedWords == null)
		{
			reservedWords = new Hashtable<String, Boolean>();

			reservedWords.put("transactions", true);
			reservedWords.put("assignedid", true);
			reservedWords.put("count", true);
			reservedWords.put("orderby", true);
			reservedWords.put("limit", true);
			reservedWords.put("like", true);
		}

		return reservedWords.containsKey(tablename.toLowerCase());
	}

	/**
	 * The same array instance is handed to every caller, so writing into it changes what later
	 * callers see.
	 */
	public static String[] getOperators()
	{
		if (operators == null)
		{
			List<String> list = new ArrayList<String>();
			list.add("=");
			list.add(">");
			list.add("<");
			list.add(">=");
			list.add("<=");
			list.add("LIKE");
			list.add("AND");
			list.add("OR");

			// toArray(new String[0]) allocates an array of the exact size, here eight.
			operators = list.toArray(new String[0]);
		}

		return operators;
	}
}
