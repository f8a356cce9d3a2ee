package ZalriVia;

/**
 * What ServiceInitializer needs from the engine that calls it: services by name
 * ("language.service", a LanguageService), new value sets, and running an operation with a set
 * of input values, which gives back the rows it wrote.
 */
public interface QueryContext {

    /**
     * "language.service" returns a LanguageService.
     */
    Object getService(String name);

    PropertyBag newPropertyBag();

    /**
     * Runs operation with input as its values and returns its rows, one bag for each.
     */
    PropertyBag[] execute(QueryOperation operation, PropertyBag input) throws ServiceException;
}
