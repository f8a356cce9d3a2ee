package ZalriVia;

/**
 * Marks an object that owns the SharePoint and SAML clients it creates (their first constructor
 * argument); the clients keep it when it is one.
 */
public interface ClientContext {
}
