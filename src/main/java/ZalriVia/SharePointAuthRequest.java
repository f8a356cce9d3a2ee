package ZalriVia;

import java.net.HttpCookie;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Signs in to SharePoint Online and gives the site's SPOIDCRL cookie, through a SamlTokenClient:
 * the user's realm (a federated user gets an assertion from the federation server it names), the
 * service token from the security token service, then the cookie from the site's idcrl.svc.
 * <p>
 * Input values: url (the site), user, password; optional SPOnlineSTS (the security token
 * service, https://login.microsoftonline.com/RST2.srf by default), UserRealm (the realm service;
 * by default GetUserRealm.srf beside SPOnlineSTS) and LogonURL (the federation server, which
 * skips the realm lookup). The HTTP settings of the context (proxy, firewall, timeout) apply to
 * the requests. Output: one row, cookie ("SPOIDCRL=...") and expires (minutes since 1970 when
 * the cookie expires; now when the site gave no expiry). Errors: ServiceException with the sign-in
 * service's code and message.
 */
public class SharePointAuthRequest implements QueryOperation {

    public String getLabel() {
        return null;
    }

    public void execute(ServiceContext context) throws ODataException {
        // The expiry of each cookie the servers set, in minutes since 1970.
        final Hashtable expiries = new Hashtable();
        SamlTokenClient client = new SamlTokenClient(null, null) {
            @Override
            public void onSetCookie(String name, String value, String expires, String domain, String path, boolean secure) {
                List cookies = HttpCookie.parse("Set-Cookie: " + name + "=" + value + (expires.length() > 0 ? "; expires=" + expires : ""));
                long maxAge = ((HttpCookie) cookies.get(0)).getMaxAge();
                expiries.put(name, Long.valueOf(System.currentTimeMillis() / 60000L + (maxAge > 0 ? maxAge / 60L : 0L)));
            }
        };
        try {
            if (context.getSession() instanceof Map) {
                for (Iterator it = ((Map) context.getSession()).entrySet().iterator(); it.hasNext();) {
                    Map.Entry e = (Map.Entry) it.next();
                    client.config(e.getKey() + "=" + e.getValue());
                }
            }
            client.config("User=" + context.getProperty("user"));
            client.config("Password=" + context.getProperty("password"));
            client.setStsType(0);
            String sts = context.getProperty("SPOnlineSTS");
            if (sts.length() > 0) {
                client.setStsUrl(sts);
                client.setUserRealm(sts.substring(0, sts.lastIndexOf('/') + 1) + "GetUserRealm.srf");
            }
            if (context.getProperty("UserRealm").length() > 0) {
                client.setUserRealm(context.getProperty("UserRealm"));
            }
            client.setLogonUrl(context.getProperty("LogonURL"));
            String site = context.getProperty("url");
            client.setApplicationUrn(site.endsWith("/") ? site.substring(0, site.length() - 1) : site);
            client.obtainRequestToken();
            String cookie = client.config("SPOnlineCookie");
            if (cookie.length() == 0) {
                throw new ServiceException(913, "The site gave no sign-in cookie.");
            }
            Long expires = (Long) expiries.get(cookie.substring(0, Math.max(0, cookie.indexOf('='))));
            context.setProperty("cookie", cookie);
            context.setProperty("expires", Long.toString(expires != null ? expires.longValue() : System.currentTimeMillis() / 60000L));
            context.finish();
        } catch (DerException e) {
            throw new ServiceException(e.getCode(), e.getMessage());
        } finally {
            client.dispose(false);
        }
    }
}
