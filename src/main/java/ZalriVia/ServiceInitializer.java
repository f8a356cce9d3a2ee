/*
 * Fills the connection config for an Excel REST OData endpoint from the language service's
 * "_connection" properties. It builds the URL, copies the credentials and requires the File
 * property. When a test file is set, one static connection id is reused. Otherwise the edition
 * picks the authentication: on-premise sets an authscheme and gets a fresh id, while online uses a
 * cached cookie or signs in through SharePointAuthRequest. random and connectionId are static and
 * shared by every call.
 */
package ZalriVia;

import java.util.Date;
import java.util.Random;

public class ServiceInitializer {
  private static Random random;
  /**
   * Kept across calls. A later online call that finds a cached cookie reuses the id set earlier.
   */
  private static String connectionId = null;

  public static void initialize(QueryContext context, PropertyBag node) throws ServiceException {
    LanguageService ls = (LanguageService) context.getService("language.service");
    PropertyBag connection = ls.getProperties("_connection");
    // config is the same object as node, so every setting below is written back into the caller's
    // node.
    PropertyBag config = node;

    FunctionUtil.copyProperties(node, connection);

    String siteUrl = connection.get("url");
    // Any "+" produced by the encoding becomes "%20"; for example "a+b" becomes "a%20b".
    String libraryName =
        FunctionUtil.encode(connection.get("Library")).replace("+", "%20");
    String folderPath =
        FunctionUtil.encode(connection.get("Folder")).replace("+", "%20");
    String fileName = FunctionUtil.encode(connection.get("File")).replace("+", "%20");
    String httpTestFile = connection.get("httptestfile");
    String debugFile = connection.get("recordtofile");

    config.set("url", buildUrl(siteUrl, libraryName, folderPath, fileName));
    config.set("user", connection.get("user"));
    config.set("password", connection.get("password"));

    if (!FunctionUtil.isEmpty(connection.get("kerberostoken"))) {
      config.set("kerberostoken", connection.get("kerberostoken"));
    }

    if (!FunctionUtil.isEmpty(folderPath)) {
      config.set("folder", folderPath);
    }
    if (!FunctionUtil.isEmpty(fileName)) {
      config.set("file", fileName);
    } else {
      // A missing File stops initialization before any authentication is tried.
      throw LocalizedMessages
          .createException("Connection", "The File connection property is required", new Object[0]);
    }
    config.set("usemanagedsecurityapi", connection.get("UseManagedSecurityAPI"));

    if (!FunctionUtil.isEmpty(debugFile)) {
      config.set("recordtofile", debugFile);
    }

    if (!FunctionUtil.isEmpty(httpTestFile)) {
      config.set("__httptestfile", httpTestFile);
      // In test mode the id is generated once and then reused by later test-mode calls.
      if (FunctionUtil.isEmpty(connectionId)) {
        connectionId = newConnectionId();
      }

      config.set("connectionid", connectionId);

    } else {
      if (!FunctionUtil.isEmpty(connection.get("sharepointedition"))) {
        // Normalizes the edition, so "SharePoint Online" becomes "sharepointonline" and matches
        // below.
        String spEdition = connection.get("sharepointedition").toLowerCase().replace(" ", "");

        if (spEdition.equals("sharepointonpremise")
            || spEdition.equals("onpremise")) {
          String authScheme = FunctionUtil.ifNull(connection.get("authscheme"), "").toUpperCase();
          if (authScheme.equals("KERBEROSDELEGATION")) {
            config.set("authscheme", "PROPRIETARY");
          } else {
            config.set("authscheme", "NTLM");
          }
          // Each on-premise initialization replaces the shared id with a new one.
          connectionId = newConnectionId();

        } else if (spEdition.equals("sharepointonline")
            || spEdition.equals("online")) {
          // On a cache miss the code signs in and creates a new id. On a hit the existing static
          // id is kept, and if none exists yet, the check below throws.
          String cookie = getCachedCookie(context);

          if (FunctionUtil.isEmpty(cookie)) {
            try {
              cookie = authenticate(context);
              connectionId = newConnectionId();
            } catch (Exception e) {
              throw LocalizedMessages
                  .createException("Connection",
                      "The request to SharePoint Online could not be authenticated. {0}",
                      new Object[] {ExceptionUtil.messageOf(e)});
            }
          }

          if (FunctionUtil.isEmpty(cookie)) {
            throw LocalizedMessages
                .createException("Connection",
                    "The authentication cookie could not be retrieved from SharePoint Online.",
                    new Object[0]);

          } else if (FunctionUtil.isEmpty(connectionId)) {
            throw LocalizedMessages.createException("Connection", "The connection Id does not exist.", new Object[0]);
          }

          config.set("cookies", cookie);
        }
      }

      // With an empty or unrecognized edition, only connectionid is set, using whatever value the
      // static field holds.
      config.set("connectionid", connectionId);
    }
  }

  protected static String authenticate(QueryContext context) throws ServiceException {
    LanguageService ls = (LanguageService) context.getService("language.service");
    PropertyBag connection = ls.getProperties("_connection");

    // Signing in requires both a user and a password. Otherwise the code throws the message below.
    if (!FunctionUtil.isEmpty(connection.get("user"))
        && !FunctionUtil.isEmpty(connection.get("password"))) {

      PropertyBag bag = context.newPropertyBag();
      bag.set("url", connection.get("url"));
      bag.set("user", connection.get("user"));
      bag.set("password", connection.get("password"));
      // The sign-in services SharePointAuthRequest uses, when the connection names others.
      String[] services = {"SPOnlineSTS", "UserRealm", "LogonURL"};
      for (int i = 0; i < services.length; i++) {
        // Unset sign-in services are sent as empty strings, never null.
        bag.set(services[i], FunctionUtil.ifNull(connection.get(services[i]), ""));
      }

      PropertyBag[] bags = context.execute(new SharePointAuthRequest(), bag);

      if (bags != null && bags.length > 0) {
        PropertyBag record = bags[0];
        String cookie = record.get("cookie");

        // Stored under _persist_ keys so that getCachedCookie can reuse the cookie on later calls.
        // With no result record, the method returns null.
        connection.set("_persist_authcookie", cookie);
        connection.set("_persist_expires", record.get("expires"));

        return cookie;
      }

      return null;
    }

    throw LocalizedMessages
        .createException("Connection",
            "You must either set an auth cookie or specify a username and password to connect to SharePoint Online.",
            new Object[0]);
  }

  private static String getCachedCookie(QueryContext context) throws ServiceException {
    LanguageService ls = (LanguageService) context.getService("language.service");
    PropertyBag connection = ls.getProperties("_connection");

    // The stored expiry is compared with the current time in minutes since the epoch. Example:
    // expiry 1000 and now 960 leave 40 minutes, so the cookie is reused; at 975 only 25 remain, so
    // the result is null.
    String authCookie = null;

    // reuse the cookie while it is valid for more than another 30 minutes
    if (!FunctionUtil.isEmpty(connection.get("_persist_expires"))
        && Long.parseLong(connection.get("_persist_expires"))
            - (new Date().getTime() / 1000L / 60L) > 30L)
      authCookie = connection.get("_persist_authcookie");

    return authCookie;
  }

  private static String buildUrl(String siteUrl, String library, String path,
      String file) throws ServiceException {

    StringBuilder url = new StringBuilder();

    // An empty library defaults to the pre-encoded name "Shared%20Documents".
    if (FunctionUtil.isEmpty(library)) {
      library = "Shared%20Documents";
    }

    // Keeps exactly one "/" before _vti_bin. Example: site "s", no folder and file "Book.xlsx"
    // give "s/_vti_bin/ExcelRest.aspx/Shared%20Documents/Book.xlsx/OData".
    if (!siteUrl.endsWith("/")) {
      if (!FunctionUtil.isEmpty(path)) {
        url.append(siteUrl).append("/_vti_bin/ExcelRest.aspx/").append(library)
            .append("/").append(path).append("/").append(file).append("/OData");
      } else {
        url.append(siteUrl).append("/_vti_bin/ExcelRest.aspx/").append(library)
            .append("/").append(file).append("/OData");
      }
    } else {
      if (!FunctionUtil.isEmpty(path)) {
        url.append(siteUrl).append("_vti_bin/ExcelRest.aspx/").append(library)
            .append("/").append(path).append("/").append(file).append("/OData");
      } else {
        url.append(siteUrl).append("_vti_bin/ExcelRest.aspx/").append(library)
            .append("/").append(file).append("/OData");
      }
    }

    return url.toString();
  }

  private static String newConnectionId() {
    // The generator is seeded from the clock once, on first use, and shared by later calls.
    if (random == null) {
      random = new Random(new Date().getTime());
    }

    String guid = "";
    for (int i = 0; i < 8; i++) {
      // Each group is zero-padded to four hex digits; for example 255 gives "ff", which becomes
      // "00ff".
      String part = Integer.toHexString(random.nextInt(65536));
      while (part.length() < 4) {
        part = "0" + part;
      }

      guid += part;
      // Dashes follow groups 1 through 4 (counting from 0), giving the 8-4-4-4-12 shape of 36
      // characters.
      if (i == 1 || i == 2 || i == 3 || i == 4) {
        guid += "-";
      }
    }

    return guid;
  }

}
