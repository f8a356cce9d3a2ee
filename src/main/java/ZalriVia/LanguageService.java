package ZalriVia;

/**
 * The service a QueryContext gives under the name "language.service": named sets of values,
 * such as "_connection", the connection's properties.
 */
public interface LanguageService {

    /**
     * Returns the set with the given name, for example "_connection".
     */
    PropertyBag getProperties(String name);
}
