package ZalriVia;

/**
 * Reads an OData feed (or its count): the context's "url" is the service URL, "urltype" says how
 * the request URL is built from it (see AbstractWriter.buildUrl: search, id, entityhref, or a URL
 * used as it is), "method" the HTTP verb (GET when empty); the other values are the query
 * options AbstractWriter.query reads (entityset, select, filter, orderby, skip, top, count,
 * skiptoken...). Each entry read becomes a row of the context.
 */
public class ODataRequest implements QueryOperation {

    /**
     * This operation has no label; callers get null.
     */
    public String getLabel() {
        return null;
    }

    public void execute(ServiceContext context) throws ODataException {
        // The three values are read from the context on each call, so a change between runs takes
        // effect.
        new AbstractWriter(context).query(context.getProperty("url"), context.getProperty("urltype"), context.getProperty("method"));
    }
}
