/*
 * Sends OData requests built from the options in a ServiceContext, and hands each response to a
 * parser or writer that reports results back into that same context. The operations are queries,
 * metadata and service-document fetches, entry create, update and delete, batches, and links. Each
 * one creates an HttpRequest2, adds Accept, version and custom headers, builds or checks a URL,
 * and sends through httpGet or httpPost. Every successful send resets odataVersion from the
 * response headers, so later requests on the same instance follow the server's version. Entry
 * bodies are assembled from the entityProperties and complexProperties maps, which parseProperties
 * fills first.
 */
package ZalriVia;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class AbstractWriter {

    /**
     * Default date-time pattern, replaced by the context's DateTimeFormat in the context
     * constructor and applied by formatDateTime.
     */
    protected String dateTimeFormat = "yyyy-MM-dd'T'HH:mm:ss.fffzzz";
    protected String dateFormat = "yyyy-MM-dd";
    /**
     * Static, so it is shared by all instances, and no context option replaces it; formatTime uses
     * it.
     */
    protected static String timeFormat = "HH:mm:ss";

    /**
     * Both namespace bases end in "/", because callers append "metadata", "scheme" or "data"
     * directly; for versions below 4 the d: namespace is this base with the last character cut
     * off.
     */
    public static String odataNamespace = "http://docs.oasis-open.org/odata/ns/";
    public static String microsoftNamespace = "http://schemas.microsoft.com/ado/2007/08/dataservices/";

    /**
     * Read for every option, written with results, and closed with finish(); most methods need it,
     * so a writer made with the no-argument constructor must have it set before use.
     */
    protected ServiceContext context;

    /**
     * Maps property names to EntityProperty values: plain Edm and collection properties only.
     * parseProperties fills it and nothing clears it, so a second parse of the same names on one
     * instance throws.
     */
    protected Hashtable entityProperties = new Hashtable();
    /**
     * Holds either a ComplexProperty group (members written from dotted names) or an
     * EntityProperty for a whole complex value, keyed by the group or property name.
     */
    protected Hashtable complexProperties = new Hashtable();
    /**
     * Overwritten by httpGet when the context supplies a charset.
     */
    protected String charset = "utf-8";
    /**
     * Service root; when non-empty it takes precedence over the context's url option in every
     * URL-building path.
     */
    protected String serviceUrl = "";
    /**
     * Holds "", "ATOM" or "JSON" (set by setFormat); "" and "ATOM" both mean Atom Accept headers,
     * and createEntry/updateEntry force "ATOM" below version 4.
     */
    protected String format = "";
    /**
     * Changed by setODataVersion, including automatically after each response, and checked
     * everywhere as a threshold (>= 4, or 3 to below 4).
     */
    protected double odataVersion = 3.0; //Default to OData 3
    protected DateConverter dateConverter = new DateConverter();

    /** The URL relative next links are read against. */
    public String baseUrl = "";

    /**
     * Leaves context null, so the request methods can only be used once a context is present.
     */
    public AbstractWriter()
    {

    }
    public AbstractWriter(ServiceContext ctx) throws ODataException
    {
        context = ctx;
        // Empty or missing overrides are ignored, so the field defaults remain.
        if (!StringUtils.isEmpty(context.getProperty("DateTimeFormat"))) {
            dateTimeFormat = context.getProperty("DateTimeFormat");
        }
        if (!StringUtils.isEmpty(context.getProperty("DateFormat"))) {
            dateFormat = context.getProperty("DateFormat");
        }
    }

    /**
     * If the context already carries "data", no request is made and that text is written with the
     * context's format. Otherwise the URL depends on entityset: "search", "id" and "entityhref" go
     * through buildUrl against serviceUrl (or url when serviceUrl is empty), and any other value
     * sends url unchanged after the scheme check. GET and POST are sent as such; any other verb is
     * tunnelled through POST with an x-http-method header.
     */
    public void query(String url, String entityset, String method) throws ODataException
    {

        // A fresh request per call, so headers set here never leak into another operation.
        HttpRequest2 req = new HttpRequest2(context.getSession());
        String xml = context.getProperty("data");
        String format = context.getProperty("format");
        String verb = "";
        // Upper-casing makes "get" and "Get" match the verb checks below.
        if (StringUtils.isEmpty(method)) {verb = "GET";} else {verb = method.toUpperCase();}
        String count = context.getProperty("count");
        if (StringUtils.isEmpty(xml))
        {
            String fullUrl = "";
            if (entityset.equals("search") || entityset.equals("id") || entityset.equals("entityhref")) { if(!StringUtils.isEmpty(this.serviceUrl)) { fullUrl = buildUrl(this.serviceUrl, entityset); } else { fullUrl = buildUrl(url, entityset); } } else { fullUrl = validateUrl(url); } /* validate manual input url */
            // For countonly the response is a bare number stored as text, so no content-type
            // negotiation is requested.
            if (StringUtils.isEmpty(count) || !count.toLowerCase().equals("countonly")) { setAcceptHeader(req); } /* only add for normal queries */
            setVersionHeader(req);
            addCustomHeaders(req);
            // Any "&apos;" sequence still present in the built URL text is turned into a literal
            // single quote before sending.
            fullUrl = StringUtils.replace(fullUrl, "&apos;", "\'");
            if (verb.equals("POST"))
            {
                xml = httpPost(fullUrl, "",req);
            }
            else if (verb.equals("GET"))
            {
                xml = httpGet(fullUrl,req);
            }
            else
            {
                // Verbs such as PATCH or MERGE travel as a POST with the real verb in
                // x-http-method.
                req.setHeader("x-http-method",verb);
                xml = httpPost(fullUrl, "",req);
            }

            // The format the response reports replaces the context's format, so the writer parses
            // what the server actually sent.
            format = req.getFormat();

        }
        // serviceUrl falls back to the context's baseurl; if both are empty, the next line turns
        // it into "/".
        if (StringUtils.isEmpty(serviceUrl) && !StringUtils.isEmpty(context.getProperty("baseurl"))) {this.serviceUrl = context.getProperty("baseurl");}
        if (!serviceUrl.endsWith("/")) {this.serviceUrl = this.serviceUrl + "/";}
        // Count-only responses skip ODataWriter entirely; the raw body becomes odata:count.
        if (!StringUtils.isEmpty(count) && count.toLowerCase().equals("countonly"))
        {
            context.setProperty("odata:count", xml);
            context.finish();
        }
        else
        {
            // Writer options: an "id" lookup forces Atom handling, a Singleton kind writes only
            // metadata, and collectionformat is passed lower-cased.
            ODataWriter doc = new ODataWriter(context);
            doc.setBasePath(this.serviceUrl);
            if (entityset.equals("id")) { doc.atomFormat = true; }
            if ("Singleton".equals(context.getProperty("kind"))) { doc.metadataOnly = true; }
            if (!StringUtils.isEmpty(context.getProperty("collectionformat"))) { doc.outputFormat = context.getProperty("collectionformat").toLowerCase();}

            doc.writeResult(xml, format);

        }
    }

    /**
     * Sets this.format to "ATOM" permanently, which also changes the Accept header of later calls
     * on this instance. The URL is serviceUrl (or the url option) plus "$metadata" and any
     * customurlparams. The detected version is handed to MetadataParser as text, e.g. 4.0 becomes
     * "4.0".
     */
    public void fetchMetadata(boolean variableAliases) throws ODataException
    {
        this.format = "ATOM"; // always ATOM for metadata.
        String fullUrl = "";
        if(!StringUtils.isEmpty(this.serviceUrl)) { fullUrl = buildUrl(this.serviceUrl, "metadata");} else { fullUrl = buildUrl(context.getProperty("url"), "metadata"); }
        HttpRequest2 req = new HttpRequest2(context.getSession());
        setVersionHeader(req);
        addCustomHeaders(req);
        // setAcceptHeader is not called here, so only a custom header can have added this entry;
        // it is removed before sending.
        if (req.headers().containsKey("accept")) { req.headers().remove("accept");} /* no accept header for $metadata requests */
        String xml = httpGet(fullUrl, req);
        MetadataParser doc = new MetadataParser(context);

		// Logged after httpGet, so the value already reflects any version header in the response.
		log(8, "Parsing metadata. Detected ODataVersion: " + this.odataVersion);
        
		doc.setODataVersion("" + this.odataVersion);
        doc.setFormat(this.format);
        doc.writeMetadata(xml, variableAliases);
    }

    public void fetchServiceDocument() throws ODataException
    {

        HttpRequest2 req = new HttpRequest2(context.getSession());
        String url = "";
        // The service document is the root URL itself, checked only for an http/https scheme.
        if(!StringUtils.isEmpty(this.serviceUrl)) { url = validateUrl(this.serviceUrl); } else { url = validateUrl(context.getProperty("url")); }
        if (!url.endsWith("/")) {url = url + "/";}
        // The normalized root (with trailing slash) becomes serviceUrl when none was set, so later
        // calls reuse it.
        if (StringUtils.isEmpty(this.serviceUrl)) {this.serviceUrl = url;}
        setAcceptHeader(req);
        // For version 4 the Accept value from setAcceptHeader is replaced with plain JSON; custom
        // headers added next can still override it.
        if (this.odataVersion >= 4) {req.headers().put("accept", "application/json");}
        setVersionHeader(req);
        addCustomHeaders(req);
        // WorkspaceFeedParser gets the response format, so it reads whichever of Atom or JSON the
        // server returned.
        String xml = httpGet(url, req);
        WorkspaceFeedParser doc = new WorkspaceFeedParser(context);
        doc.serviceUrl = this.serviceUrl;
        doc.parse(xml, req.getFormat());

    }

    /**
     * POSTs a new entry to serviceUrl (or url) plus the encoded entityset. The body is Atom below
     * version 4 or when no format was set, otherwise JSON. It is built from parseProperties' maps
     * plus the context's link rows. A 204 reply only records the etag and entity id; any other
     * reply is written through ODataWriter. Hashtable enumeration order is unspecified, so
     * property order in the body is not the input order.
     */
    public void createEntry(String method) throws ODataException
    {
        HttpRequest2 req = new HttpRequest2(context.getSession());
        String url = "";
        String xml = "";
        // JSON bodies are only produced for version 4 and above with format "JSON".
        if (this.odataVersion < 4 || this.format.equals("")) {this.format = "ATOM";} // default to atom
        String verb = "";
        if (StringUtils.isEmpty(method)) {verb = "POST";} else {verb = method.toUpperCase();}
        if(!StringUtils.isEmpty(this.serviceUrl)) {url = buildUrl(this.serviceUrl, "insert");} else { url = buildUrl(context.getProperty("url"), "insert"); }

        // Must run before the body loops, since they read only the two property maps.
        parseProperties();
        String etag = "";
        setAcceptHeader(req);
        setVersionHeader(req);
        addCustomHeaders(req);
        String links = "";
        // Link rows are pasted into the body verbatim, joined for the chosen format.
        links = buildLinks(context, this.format);
        if (this.format.equals("ATOM"))
        {
            req.setContentType("application/atom+xml");
            String metadata = "";
            String namespace = odataNamespace;
            if (this.odataVersion < 4) {namespace = microsoftNamespace;}
            Enumeration e = entityProperties.keys();
            while (e.hasMoreElements())
            {
                String k = (String)e.nextElement();
                EntityProperty v = (EntityProperty)entityProperties.get(k);
                // Collection values are already serialized by the caller and are inserted as-is,
                // with no escaping.
                if (v.type.startsWith("#Collection(")) {
                    metadata += v.value + "\r\n";
                } else {
                    metadata += writeAtomProperty(v, "      ");
                }
            }
            // add complexTypes
            Enumeration f = complexProperties.keys();
            while (f.hasMoreElements())
            {
                String k = (String)f.nextElement();
                // A ComplexProperty becomes a wrapper element whose m:type is its namespace,
                // prefixed with "#" from version 4; an EntityProperty here is a whole complex
                // value written raw inside one element.
                if(complexProperties.get(k) instanceof ComplexProperty)
                {
                    ComplexProperty ctv = (ComplexProperty)complexProperties.get(k);
                    Enumeration g = ctv.properties.keys();
                    metadata += "      <d:" + ctv.name + " m:type=\"" + ((this.odataVersion >= 4) ? "#" : "") + ctv.namespace + "\">\r\n";
                    while (g.hasMoreElements())
                    {
                        String k2 = (String)g.nextElement();
                        metadata += writeAtomProperty((EntityProperty)ctv.properties.get(k2), "        ");

                    }
                    metadata += "      </d:" + ctv.name + ">\r\n";
                }
                else if(complexProperties.get(k) instanceof EntityProperty)
                {
                    EntityProperty p = (EntityProperty)complexProperties.get(k);
                    metadata += "      <d:" + p.name + " m:type=\"" + ((this.odataVersion >= 4) ? "#" : "") + p.type + "\">";
                    metadata += p.value + "</d:" + p.name + ">\r\n";
                }
            }
            // For versions below 4 the d: namespace is the base minus its trailing slash;
            // otherwise it is the base followed by "data". The category term is schemanamespace +
            // "." + entityname, XML-escaped.
            xml = "<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>\r\n<entry xmlns:d=\"" + ((this.odataVersion < 4) ? namespace.substring(0, namespace.length() - 1) : namespace + "data") + "\"\r\n" +
                    "  xmlns:m=\"" + namespace + "metadata\"\r\n" +
                    "  xmlns=\"http://www.w3.org/2005/Atom\">\r\n" +
                    "  <category scheme=\"" + namespace + "scheme\" term=\"" + StringUtils.escapeXml(context.getProperty("schemanamespace") + "." + context.getProperty("entityname")) + "\"/>\r\n" +
                    ((StringUtils.isEmpty(links)) ? "" : links + "\r\n") +
                    "  <content type=\"application/xml\">\r\n" +
                    "    <m:properties>\r\n" +
                    metadata +
                    "    </m:properties>\r\n" +
                    "  </content>\r\n" +
                    "</entry>";
        }
        else
        {
            req.setContentType("application/json");
            // The JSON object always opens with @odata.type, so every later member can be prefixed
            // with ",\r\n" without a leading-comma problem.
            String metadata = "  \"@odata.type\": " + StringUtils.quoteJson("#" + context.getProperty("schemanamespace") + "." + context.getProperty("entityname")) + "";
            Enumeration e = entityProperties.keys();
            while (e.hasMoreElements())
            {
                String k = (String)e.nextElement();
                EntityProperty p = (EntityProperty)entityProperties.get(k);
                // Collection values are emitted unquoted and unescaped, as already-serialized
                // JSON.
                if (p.type.startsWith("#Collection(")) {
                    metadata += ",\r\n  \"" + p.name + "\": " + p.value;
                } else {
                    metadata += ",\r\n" + writeJsonProperty(p, "  ");
                }
            }
            // add complexTypes

            Enumeration f = complexProperties.keys();
            while (f.hasMoreElements())
            {
                String k = (String)f.nextElement();
                if(complexProperties.get(k) instanceof ComplexProperty)
                {
                    ComplexProperty ctv = (ComplexProperty)complexProperties.get(k);
                    metadata += ",\r\n  \"" + ctv.name + "\": {\r\n";
                    Enumeration g = ctv.properties.keys();
                    // rec counts members written so far, so only the second and later members get
                    // a leading comma.
                    int rec = 1;
                    while (g.hasMoreElements())
                    {
                        if (rec > 1) {
                            metadata += ",\r\n";
                        }
                        String k2 = (String)g.nextElement();
                        metadata += writeJsonProperty((EntityProperty)ctv.properties.get(k2), "    ");
                        rec++;

                    }
                    // The newline after "}" is only whitespace inside the JSON, since the next
                    // member still starts with its own comma.
                    metadata += "\r\n  }\r\n";
                }
                else if(complexProperties.get(k) instanceof EntityProperty)
                {
                    EntityProperty p = (EntityProperty)complexProperties.get(k);
                    metadata += ",\r\n  \"" + p.name + "\": " + p.value + "\r\n";
                }
            }
            // The comma before the links is added only when both parts are non-empty; metadata
            // always holds @odata.type here, so any links get a comma.
            xml = "{\r\n" + metadata + ((StringUtils.isEmpty(links) || StringUtils.isEmpty(metadata)) ? "" : ",\r\n") + ((StringUtils.isEmpty(links)) ? "" : links) + "\r\n}";
        }


        // Non-POST verbs are tunnelled as POST with x-http-method.
        if (verb.equals("POST"))
        {
            xml = httpPost(url, xml, req);
        }
        else
        {
            req.setHeader("x-http-method",verb);
            xml = httpPost(url, xml, req);
        }

        // The etag is recorded before the status check, so it is available for both the 204 and
        // the body-returning paths.
        if (req.getResponseHeaders().containsKey("etag")) { context.setProperty("entry:entry@etag", (String)req.getResponseHeaders().get("etag")); }

        // A 204 reply has no body to parse; the new entity's id comes only from the odata-entityid
        // header, if the server sent one.
        if (req.getStatusLine().endsWith("204 No Content"))
        {
            if (req.getResponseHeaders().containsKey("odata-entityid")) { context.setProperty("entry:id", (String)req.getResponseHeaders().get("odata-entityid")); }
            context.finish();
        }
        else
        {
            // A non-204 reply with an empty body is treated as a failure, reported with the
            // decoded URL and the server's error body.
            if (xml == null || xml.equals("")) { throw new ServiceException2("Unable to post data to " + urlDecode(url) + "\r\n" + req.getErrorBody());}
            ODataWriter doc = new ODataWriter(context);
            // The writer is told to use Atom handling, while the actual response format from the
            // request is passed to writeResult.
            doc.atomFormat = true;
            if (!StringUtils.isEmpty(context.getProperty("collectionformat"))) { doc.outputFormat = context.getProperty("collectionformat").toLowerCase();}
            doc.writeResult(xml, req.getFormat());
        }


    }



    /**
     * Sends changes for the entry whose absolute URL is in the context's id option; without it,
     * the method throws. The default verb is PATCH for version 4 and MERGE below. Every verb
     * except POST is tunnelled with x-http-method. The response body is ignored: success is
     * reported whenever httpPost returns without throwing.
     */
    public void updateEntry(String method) throws ODataException
    {
        HttpRequest2 req = new HttpRequest2(context.getSession());
        // Same format rule as createEntry: Atom unless version 4+ with format "JSON".
        if (this.odataVersion < 4 || this.format.equals("")) {this.format = "ATOM";} // default to atom
        String verb = "";
        if (StringUtils.isEmpty(method))
        {
        	if (this.odataVersion >= 4) {verb = "PATCH";} else {verb = "MERGE";}
        } else {
            verb = method.toUpperCase();
        }
        String xml = "";
        // id must be an absolute http/https URL, because it is used directly as the request
        // target.
        if (!StringUtils.isEmpty(context.getProperty("id"))) {
            String url = validateUrl(context.getProperty("id"));
            // customurlparams go after "?", and that full URL is also what the body reports as the
            // entry id.
            if (!StringUtils.isEmpty(context.getProperty("customurlparams"))) {url = url + "?" + context.getProperty("customurlparams");}
            setAcceptHeader(req);
            setVersionHeader(req);
            addCustomHeaders(req);
            if (this.format.equals("JSON"))
            {
                req.setContentType("application/json");
            } else {
                req.setContentType("application/xml");
            }
            // useetags defaults to true. With an etag the update is conditional on that version.
            // Without one, "*" matches any current version. With useetags false, no If-Match is
            // sent.
            boolean useetags = true;
            if (!StringUtils.isEmpty(context.getProperty("useetags"))) {useetags = BooleanParser.parse(context.getProperty("useetags"));}
            if (useetags)
            {
                if (!StringUtils.isEmpty(context.getProperty("etag")))
                {
                    req.setHeader("If-Match", context.getProperty("etag"));
                }
                else
                {
                    req.setHeader("If-Match", "*");
                }
            }
            String links = "";
            parseProperties();
            links = buildLinks(context, this.format);
            if (this.format.equals("ATOM"))
            {
                req.setContentType("application/atom+xml");
                String metadata = "";
                String namespace = odataNamespace;
                if (this.odataVersion < 4) {namespace = microsoftNamespace;}
                Enumeration e = entityProperties.keys();
                while (e.hasMoreElements())
                {
                    String k = (String)e.nextElement();
                    EntityProperty v = (EntityProperty)entityProperties.get(k);
                    if (v.type.startsWith("#Collection(")) {
                        metadata += v.value + "\r\n";
                    } else {
                        metadata += writeAtomProperty(v, "      ");
                    }
                }
                // add complexTypes
                Enumeration f = complexProperties.keys();
                while (f.hasMoreElements())
                {
                    String k = (String)f.nextElement();
                    if(complexProperties.get(k) instanceof ComplexProperty)
                    {
                        ComplexProperty ctv = (ComplexProperty)complexProperties.get(k);
                        Enumeration g = ctv.properties.keys();
                        metadata += "      <d:" + ctv.name + " m:type=\"" + ((this.odataVersion >= 4) ? "#" : "") + ctv.namespace + "\">\r\n";
                        while (g.hasMoreElements())
                        {
                            String k2 = (String)g.nextElement();
                            metadata += writeAtomProperty((EntityProperty)ctv.properties.get(k2), "        ");

                        }
                        metadata += "      </d:" + ctv.name + ">\r\n";
                    }
                    else if(complexProperties.get(k) instanceof EntityProperty)
                    {
                        EntityProperty p = (EntityProperty)complexProperties.get(k);
                        metadata += "      <d:" + p.name + " m:type=\"" + ((this.odataVersion >= 4) ? "#" : "") + p.type + "\">";
                        metadata += p.value + "</d:" + p.name + ">\r\n";
                    }
                }
                // Same envelope as createEntry, with an <id> element carrying the escaped target
                // URL.
                xml = "<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>\r\n<entry xmlns:d=\"" + ((this.odataVersion < 4) ? namespace.substring(0, namespace.length() - 1) : namespace + "data") + "\"\r\n" +
                        "  xmlns:m=\"" + namespace + "metadata\"\r\n" +
                        "  xmlns=\"http://www.w3.org/2005/Atom\">\r\n" +
                        "  <id>" + StringUtils.escapeXml(url) + "</id>\r\n" +
                        "  <category scheme=\"" + namespace + "scheme\" term=\"" + StringUtils.escapeXml(context.getProperty("schemanamespace") + "." + context.getProperty("entityname")) + "\" />\r\n" +
                        ((StringUtils.isEmpty(links)) ? "" : links + "\r\n") +
                        "  <content type=\"application/xml\">\r\n" +
                        "    <m:properties>\r\n" +
                        metadata +
                        "    </m:properties>\r\n" +
                        "  </content>\r\n" +
                        "</entry>";
            }
            else
            {
                req.setContentType("application/json");
                String metadata = "  \"@odata.type\": " + StringUtils.quoteJson("#" + context.getProperty("schemanamespace") + "." + context.getProperty("entityname")) + "";
                // JSON bodies carry the target URL as @odata.id right after @odata.type.
                metadata = metadata + ",\r\n  \"@odata.id\": " + StringUtils.quoteJson(url);
                Enumeration e = entityProperties.keys();
                while (e.hasMoreElements())
                {
                    String k = (String)e.nextElement();
                    EntityProperty p = (EntityProperty)entityProperties.get(k);
                    if (p.type.startsWith("#Collection(")) {
                        metadata += ",\r\n  \"" + p.name + "\": " + p.value;
                    } else {
                        metadata += ",\r\n" + writeJsonProperty(p, "  ");
                    }
                }
                // complex types
                Enumeration f = complexProperties.keys();
                while (f.hasMoreElements())
                {
                    String k = (String)f.nextElement();
                    if(complexProperties.get(k) instanceof ComplexProperty)
                    {
                        ComplexProperty ctv = (ComplexProperty)complexProperties.get(k);
                        metadata += ",\r\n  \"" + ctv.name + "\": {\r\n";
                        Enumeration g = ctv.properties.keys();
                        int rec = 1;
                        while (g.hasMoreElements())
                        {
                            if (rec > 1) {
                                metadata += ",\r\n";
                            }
                            String k2 = (String)g.nextElement();
                            metadata += writeJsonProperty((EntityProperty)ctv.properties.get(k2), "    ");
                            rec++;

                        }
                        metadata += "\r\n  }\r\n";
                    }
                    else if(complexProperties.get(k) instanceof EntityProperty)
                    {
                        EntityProperty p = (EntityProperty)complexProperties.get(k);
                        metadata += ",\r\n  \"" + p.name + "\": " + p.value + "\r\n";
                    }
                }
                xml = "{\r\n" + metadata + ((StringUtils.isEmpty(links) || StringUtils.isEmpty(metadata)) ? "" : ",\r\n") + ((StringUtils.isEmpty(links)) ? "" : links) + "\r\n}";

            }
            // The reply is discarded; a failure surfaces only as an exception from httpPost.
            if (verb.equals("POST"))
            {
                httpPost(url, xml, req);
            }
            else
            {
                req.setHeader("x-http-method",verb);
                httpPost(url, xml, req);
            }
            // Results are published only after the send returns, so a thrown error leaves success
            // unset.
            context.setProperty("success","true");
            // Writes the input id back under the same name as an output value.
            context.setProperty("id", context.getProperty("id"));
            context.finish();
        } else {
            throw new ServiceException2("You must specify the id in order to perform an update operation.");
        }
    }

    /**
     * Deletes the entry at the id URL, with the same etag and customurlparams handling as
     * updateEntry but no Accept header and an empty body; it throws when id is missing.
     */
    public void deleteEntry(String method) throws ODataException
    {
        HttpRequest2 req = new HttpRequest2(context.getSession());
        String xml = "";
        String verb = "";
        // The default is DELETE, which is tunnelled through POST like every verb other than POST.
        if (StringUtils.isEmpty(method)) {verb = "DELETE";} else {verb = method.toUpperCase();}
        if (!StringUtils.isEmpty(context.getProperty("id"))) {
            String url = validateUrl(context.getProperty("id"));
            if (!StringUtils.isEmpty(context.getProperty("customurlparams"))) {url = url + "?" + context.getProperty("customurlparams");}
            setVersionHeader(req);
            addCustomHeaders(req);

            boolean useetags = true;
            if (!StringUtils.isEmpty(context.getProperty("useetags"))) {useetags = BooleanParser.parse(context.getProperty("useetags"));}
            if (useetags)
            {
                if (!StringUtils.isEmpty(context.getProperty("etag")))
                {
                    req.setHeader("If-Match", context.getProperty("etag"));
                }
                else
                {
                    req.setHeader("If-Match", "*");
                }
            }
            if (verb.equals("POST"))
            {
                httpPost(url, "", req);
            }
            else
            {
                req.setHeader("x-http-method",verb);
                httpPost(url, "", req);
            }

            context.setProperty("success","true");
            context.setProperty("id", context.getProperty("id"));
            context.finish();

        } else {
            throw new ServiceException2("You must specify the id in order to perform a delete operation.");
        }



    }

    /**
     * Sends the context's postdata unchanged to the $batch endpoint, then splits the multipart
     * reply into parts. Each part with a body is either reported as an error, reported as a plain
     * success when the body is empty, or written through ODataWriter as metadata only. One format,
     * taken from the first Content-Type line seen in any part, is used for every part.
     */
    public void executeBatch() throws ODataException
    {
        HttpRequest2 req = new HttpRequest2(context.getSession());
        addCustomHeaders(req);
        String url = "";
        // "/" is inserted only when the root lacks one, so "svc" and "svc/" both give
        // "svc/$batch".
        if(!StringUtils.isEmpty(this.serviceUrl)) { url = this.serviceUrl + ((this.serviceUrl.endsWith("/")) ? "" : "/") + "$batch"; } else { url = context.getProperty("url") + (context.getProperty("url").endsWith("/") ? "" : "/") + "$batch"; }
        if (!StringUtils.isEmpty(context.getProperty("customurlparams"))) {url = url + "?" + context.getProperty("customurlparams");}
        boolean continueOnError = false;
        // Unparseable values fall back to false, so errors abort by default.
        if (!StringUtils.isEmpty(context.getProperty("continueonerror"))) {continueOnError = StringUtils.toBoolean(context.getProperty("continueonerror"), false);}
        setVersionHeader(req);
        // The continue-on-error preference exists only in version 4, so below that it is never
        // sent.
        if (this.odataVersion >= 4 && continueOnError) { req.setHeader("Prefer", "odata.continue-on-error=\"true\"");}
        String xml = context.getProperty("postdata"); // already in batch format.
        String bd = context.getProperty("batchid");
        // The boundary must match the one used inside postdata, which is "batch_" followed by the
        // context's batchid.
        req.setContentType("multipart/mixed; boundary=batch_" + bd);
        xml = httpPost(url, xml, req);
        BatchResponse batch = new BatchResponse();
        // parse must precede process, and both must run before count and partAt give the parts.
        batch.parse(xml);
        batch.process();
        String format = "";
        Vector items = new Vector();
        for (int i = 0; i < batch.count(); i++)
        {
            String part = TextUtil.toText(batch.partAt(i));
            String[] headers = StringUtils.split(part,"\r\n");
            for (int j = 0; j < headers.length; j++)
            {
                // The first matching line fixes the format. Within that line "json" is checked
                // last, so a Content-Type naming both json and xml yields "json". Example:
                // "Content-Type: application/json;odata.metadata=minimal" sets "json".
                if (format.equals("") && headers[j].startsWith("Content-Type:"))
                {
                    if (headers[j].indexOf("atom") > 0 || headers[j].indexOf("xml") > 0) {format = "atom";}
                    if (headers[j].indexOf("json") > 0) {format = "json";}
                }
            }
            // Parts without a blank line are dropped. The kept text starts two characters into
            // "\r\n\r\n", so an empty body becomes exactly "\r\n", which is checked below.
            if (part.indexOf("\r\n\r\n") > -1) // skip missing bodies.
            {
                items.add(part.substring(part.indexOf("\r\n\r\n")+2)); //skip the headers in the body.
            }
        }
        // With continueOnError each failing part is reported and the loop goes on; without it the
        // first failure throws, after any earlier parts have already been written.
        for (int x = 0; x < items.size(); x++)
        {
            ODataWriter doc = new ODataWriter(context);
            xml = (String)items.elementAt(x);
            // An empty message means no error was found, including when the body could not be
            // parsed as the detected format.
            String errorMessage = extractErrorMessage(xml, format);
            if (!StringUtils.isEmpty(errorMessage) && continueOnError)
            {
                context.setProperty("error_message", errorMessage);
                context.finish();
            } else if (!StringUtils.isEmpty(errorMessage)) {
                throw new ServiceException2(errorMessage);
            } else if (StringUtils.isEmpty(xml) || xml.equals("\r\n")) {
                context.setProperty("success","true");
                context.finish();
            } else {
                // Each result is written with metadataOnly set.
                doc.metadataOnly = true;
                doc.writeResult(xml, format);
            }
        }

    }

    /**
     * GETs root + "$links/" + entityset with no Accept or version header, and passes the reply to
     * XmlLinkParser.
     */
    public void fetchLinks(String url, String entityset) throws ODataException
    {

        HttpRequest2 req = new HttpRequest2(context.getSession());
        addCustomHeaders(req);
        if (!url.endsWith("/")) {url = url + "/";}
        String xml = httpGet(url + "$links" + "/" + entityset, req);
        XmlLinkParser xlp = new XmlLinkParser(context);
        // The response is handed to XmlLinkParser.validateUrl; nothing else is written to the
        // context here.
        xlp.validateUrl(xml);

    }

    /**
     * Adds a link by POSTing a <uri> element naming the target to url + "$links/" + entityset; the
     * reply is ignored and success is reported.
     */
    public void createLink(String url, String target, String entityset) throws ODataException
    {

        HttpRequest2 req = new HttpRequest2(context.getSession());
        req.setContentType("application/xml");
        addCustomHeaders(req);
        if (!url.endsWith("/")) {url = url + "/";}
        url = url + "$links/" + entityset;
        String namespace = odataNamespace;
        if (this.odataVersion < 4) {namespace = microsoftNamespace;}
        // The namespace here is the bare base ending in "/", and target is inserted as given, so
        // it must already be XML-safe text.
        String xml = httpPost(url, "<uri xmlns=\"" + namespace + "\">" + target + "</uri>", req);
        context.setProperty("success","true");
        context.finish();
    }


    /**
     * Removes a link by tunnelling DELETE to url + "$links/" + the target path.
     */
    public void deleteLink(String url, String targetPath) throws ODataException
    {
        HttpRequest2 req = new HttpRequest2(context.getSession());
        req.setContentType("application/xml");
        addCustomHeaders(req);
        if (!url.endsWith("/")) {url = url + "/";}
        url = url + "$links/";
        if (targetPath.endsWith("/")) {targetPath = targetPath.substring(0, targetPath.length()-1);}
        // An absolute target is reduced to its last path segment, since the request path is
        // rebuilt from url.
        if (targetPath.startsWith("http")) {
            targetPath = targetPath.substring(targetPath.lastIndexOf('/') + 1, targetPath.length());

        }
        // Sent as POST with the DELETE verb in x-http-method, and with an empty body.
        req.setHeader("x-http-method", "DELETE");
        httpPost(url + targetPath, "", req);
        context.setProperty("success","true");
        context.finish();
    }


    /** helper methods **/

    private String validateUrl(String url) throws ODataException
    {
        if (url.toLowerCase().indexOf("https://") == -1 && url.toLowerCase().indexOf("http://") == -1)
        {
            throw new ServiceException2("The url must be a valid http or https url.");
        }
        else
        {
            return url;
        }

    }

    /**
     * Builds a request URL from a root and a mode name. "metadata" adds $metadata, "insert" adds
     * the encoded entityset, and "search", "id" and "entityhref" add query options. Any other mode
     * returns "". Options are appended with a trailing "&" each, and a final "&" is trimmed. If no
     * option was added the URL ends with "?", e.g. root "svc" with entityset Products gives
     * "svc/Products?".
     */
    public String buildUrl(String url, String entityset) throws ODataException
    {
        url = validateUrl(url);
        String fullUrl = "";
        // id and entityhref URLs address the entity itself, so no slash is added to them.
        if(!url.endsWith("/") && (!entityset.equals("id") && !entityset.equals("entityhref"))) {url = url + "/";}
        if (entityset.equals("metadata"))
        {
            fullUrl = url + "$metadata";
            if (!StringUtils.isEmpty(context.getProperty("customurlparams"))) {fullUrl = fullUrl + "?" + context.getProperty("customurlparams");}
        }
        else if (entityset.equals("insert"))
        {
            fullUrl = url + urlEncode(context.getProperty("entityset"));
            if (!StringUtils.isEmpty(context.getProperty("customurlparams"))) {fullUrl = fullUrl + "?" + context.getProperty("customurlparams");}
        }
        else if (entityset.equals("search") || entityset.equals("id") || entityset.equals("entityhref"))
        {
            // A directurl bypasses every option below; only its scheme is checked.
            if (!StringUtils.isEmpty(context.getProperty("directurl"))) {return validateUrl(context.getProperty("directurl"));}

            String expand = "";
            if (!StringUtils.isEmpty(context.getProperty("expand")))
            {
                expand = context.getProperty("expand");
                // "Inline" markers are dropped: "InlineOrders,InlineItems" becomes "Orders,Items".
                if (expand.startsWith("Inline")) {expand = StringUtils.replace(expand.substring(6, expand.length()), ",Inline", "");}
            }
            String count = context.getProperty("count");
            if (entityset.equals("id"))
            {
                // Entity lookups take only expand, custom options and skiptoken, not filter or
                // paging.
                fullUrl = url + "?"; // just add the options to this if statement.
            }
            else
            {
                if (entityset.equals("entityhref"))
                {
                    fullUrl = url;
                }
                else
                {
                    if (!StringUtils.isEmpty(context.getProperty("entityset")))
                    {
                        fullUrl = url + urlEncode(context.getProperty("entityset")); // add webservice path and collection
                    }
                    else
                    {
                        throw new ServiceException2("Either specify a directurl, or enter the entityset and url to the Odata services file.");
                    }
                }
                // countonly targets the /$count path and leaves out ordering, paging and expand,
                // which only affect rows.
                if (!StringUtils.isEmpty(count) && count.toLowerCase().equals("countonly")) {fullUrl = fullUrl + "/$count";}
                fullUrl = fullUrl  + "?";
                // Inline counts use $count=true from version 4 and $inlinecount=allpages below it.
                if (!StringUtils.isEmpty(count) && count.toLowerCase().equals("inlinecount")) { if (this.odataVersion >= 4) { fullUrl += "$count=true&"; } else { fullUrl += "$inlinecount=allpages&"; } } /* v4 protocol changed from $inlinecount to $count param */
                // select is added only when under 1000 characters, with spaces removed before
                // encoding: "Name, Price" becomes "Name,Price".
                if (!StringUtils.isEmpty(context.getProperty("select")) && context.getProperty("select").length() < 1000) {fullUrl = fullUrl + "$select=" + urlEncode(StringUtils.replace(context.getProperty("select")," ", "")) + "&";} // no spaces in select allowed for uri generation
                if (!StringUtils.isEmpty(context.getProperty("filter"))) {fullUrl = fullUrl + "$filter=" + urlEncode(context.getProperty("filter")) + "&";}
                if (!StringUtils.isEmpty(context.getProperty("orderby")) && !count.toLowerCase().equals("countonly")) {fullUrl = fullUrl + "$orderby=" + urlEncode(context.getProperty("orderby")) + "&";}
                if (!StringUtils.isEmpty(context.getProperty("skip")) && !count.toLowerCase().equals("countonly")) {fullUrl = fullUrl + "$skip=" + urlEncode(StringUtils.replace(context.getProperty("skip")," ", "")) + "&";}
                if (!StringUtils.isEmpty(context.getProperty("top")) && !count.toLowerCase().equals("countonly")) {fullUrl = fullUrl + "$top=" + urlEncode(StringUtils.replace(context.getProperty("top")," ", "")) + "&";}
            }
            // expand applies to every mode, including "id".
            if (!StringUtils.isEmpty(expand) && !count.toLowerCase().equals("countonly")) {fullUrl = fullUrl + "$expand=" + urlEncode(expand) + "&";}
            // A leading "&" is dropped, so "&a=1" and "a=1" give the same result.
            if (!StringUtils.isEmpty(context.getProperty("customqueryoptions"))) {
                String custom = context.getProperty("customqueryoptions");
                if (custom.startsWith("&")) { custom = custom.substring(1);}
                fullUrl = fullUrl + custom + "&";
            }
            // customurlparams and skiptoken are added as given, each followed by "&".
            if (!StringUtils.isEmpty(context.getProperty("customurlparams"))) { fullUrl = fullUrl + context.getProperty("customurlparams") + "&"; }
            if (!StringUtils.isEmpty(context.getProperty("skiptoken"))) { fullUrl = fullUrl + context.getProperty("skiptoken") + "&"; }
            // Removes only the last "&"; a URL with no options keeps its "?".
            if (fullUrl.endsWith("&")) {fullUrl = fullUrl.substring(0, fullUrl.length() -1);} // remove trailing &
        }
        else
        {
            // Unknown modes yield an empty URL rather than an error.
            fullUrl = "";
        }
        return fullUrl;
    }

    /** Helper function to encode URLs **/
    private String urlEncode(String value) throws ODataException
    {
        // Encodes through UrlCodec with fixed flags and returns the encoded text.
        UrlCodec codec = new UrlCodec();
        codec.setFlags(3);
        codec.setText(value);
        codec.encode();
        return TextUtil.toText(codec.getEncoded());

    }

    /** Helper function to decode URLs **/
    private String urlDecode(String value) throws ODataException
    {
        // The decoding counterpart of urlEncode, with the same flags; it is used only to make
        // error messages readable.
        UrlCodec codec = new UrlCodec();
        codec.setFlags(3);
        codec.setEncoded(value);
        codec.decode();
        return TextUtil.toText(codec.getDecoded());

    }

    /** Helper function to handle HTTPS GET calls **/
    private String httpGet(String url, HttpRequest2 req) throws ODataException
    {
        // Sends a GET and returns the decoded body, or throws ServiceException2. The server's own
        // error text is preferred over the exception message. The connection is closed whether the
        // send succeeds or fails. An empty body is also an error here, unlike httpPost.
        String xml = "";
        // Opened before the try, so a failure to open is not turned into a ServiceException2 here.
        req.open(url);
        try
        {
            String cookies = context.getProperty("cookies");
            if (!StringUtils.isEmpty(cookies)) {
                int spPos = cookies.indexOf("SPOIDCRL=");
                if (spPos > -1) {
                    // Everything after "SPOIDCRL=" to the end of the cookies option is sent as
                    // that cookie's value.
                    req.addCookie("SPOIDCRL", cookies.substring(spPos + 9));
                }
            }
            if (!StringUtils.isEmpty(context.getProperty("token"))) {
                // The Authorization header is built per request from the current token, with the
                // verb and URL.
                req.setHeader("Authorization", AuthorizationFactory.createHeader(TokenProvider.getToken(context), "GET", url));
            }
            req.send();
            // Runs only after a successful send, so failed requests never change odataVersion.
            setODataVersionFromHeaders(req); /* force same version used as service in following requests */
        }
        catch (Exception e)
        {
            // If extracting a server message finds nothing, the exception's own message is used
            // instead.
            String errorMessage = req.getErrorBody();

            if (!StringUtils.isEmpty(errorMessage) && !extractErrorMessage(errorMessage, req.getFormat()).equals(""))
            {
                throw new ServiceException2(extractErrorMessage(errorMessage, req.getFormat()));
            }
            errorMessage = e.getMessage();
            throw new ServiceException2(errorMessage);
        }
        finally
        {
            if (req.isOpen()) {
                req.close();
            }
        }
        // A configured charset both decodes this body and is remembered in this.charset; otherwise
        // TextUtil's default decoding is used.
        if (!StringUtils.isEmpty(context.getProperty("charset")))
        {
            xml = TextUtil.decode(req.getResponseBytes(), context.getProperty("charset"));
            this.charset = context.getProperty("charset");
        }
        else
        {
            xml = TextUtil.toText(req.getResponseBytes());
        }

        if (xml == null || xml.equals(""))
        {
            throw new ServiceException2("Unable to get data from " + url);
        }
        else
        {
            return xml;
        }
    }


    /** Helper function to handle HTTPS POST calls **/
    private String httpPost(String url, String requestBody, HttpRequest2 req) throws ODataException
    {
        // Sends a POST with the given body and returns the response text, which may be empty;
        // callers decide whether that is an error. Errors are handled as in httpGet.
        String xml = "";
        try
        {
            // The header is set before open here, whereas httpGet sets it after open.
            if (!StringUtils.isEmpty(context.getProperty("token"))) {
                req.setHeader("Authorization", AuthorizationFactory.createHeader(TokenProvider.getToken(context), "POST", url));
            }
            req.open(url);
            req.setBody(requestBody);
            xml = req.sendPost(url);
            // Updates odataVersion only after a successful send.
            setODataVersionFromHeaders(req); /* force same version used as service in following requests */

        }
        catch (Exception e)
        {
            String errorMessage = req.getErrorBody();
            // When the response reports no format, the writer's own format (lower-cased) decides
            // how the error body is read.
            String format= this.format.toLowerCase();
            if (!StringUtils.isEmpty(req.getFormat()))
            {
                format = req.getFormat();
            }
            if (!StringUtils.isEmpty(errorMessage) && !extractErrorMessage(errorMessage, format).equals(""))
            {
                throw new ServiceException2(extractErrorMessage(errorMessage, format));
            }
            errorMessage = e.getMessage();
            throw new ServiceException2(errorMessage);
        }
        finally
        {
            if (req.isOpen()) {
                req.close();
            }
        }
        // With a configured charset the raw bytes are decoded again, replacing the text sendPost
        // returned; this.charset is not updated here.
        if (!StringUtils.isEmpty(context.getProperty("charset")))
        {
            xml = TextUtil.decode(req.getResponseBytes(), context.getProperty("charset"));
        }
        return xml;
    }

    /**
     * Looks for the first response header named OData-Version or DataServiceVersion, in any case.
     * It strips one trailing ";" and passes the value to setODataVersion. If neither header is
     * present, it only logs and keeps the current version.
     */
    private void setODataVersionFromHeaders(HttpRequest2 req) throws ODataException
    {
        /* autoset version to same as server being used */
        boolean setVersion = false;
        log(8, "Setting ODataVersion based on response headers.");
        if (req.getResponseHeaders() != null)
        {
            Enumeration e = req.getResponseHeaders().keys();
            while (e.hasMoreElements())
            {
                String k = (String)e.nextElement();
                if (k.equalsIgnoreCase("OData-Version") || k.equalsIgnoreCase("DataServiceVersion"))
                {
                    String v = (String)req.getResponseHeaders().get(k);
                    // Example: "3.0;" becomes "3.0", which parses to 3.0.
                    if (v.endsWith(";")) {v = v.substring(0, v.length() - 1);}
                    log(8, "Setting ODataVersion based on header " + k + " to value : '" + v + "'");
                    setODataVersion(v);
                    setVersion = true;
                    break; /* we got it, no need to look further */
                }
            }
        }
        if (!setVersion)
        {
            log(8, "Unable to locate an appropriate header in the response to auto detect the OData Version from out of " + req.getResponseHeaders().size() + " headers.");
        }

    }

    /* helper method to extract out error message */
    private String extractErrorMessage(String xml, String format)
    {
        // Returns "" when no error is found or anything fails, so callers can fall back to another
        // message or treat the body as a success.
        String errorMessage = "";
        try
        {
            // A format containing "json" in any case selects JSON parsing; anything else,
            // including "", is read as XML.
            if (!StringUtils.isEmpty(format) && format.toLowerCase().contains("json"))
            {
                JsonReader json = new JsonReader();
                json.parse(xml);
                // Below version 4 the error lies under odata.error with the message in a value
                // member; from 4 on it is error/message. An innererror value is preferred over an
                // innererror message.
                if (this.odataVersion < 4)
                {
                    if (json.hasPath("/json/odata.error/message/value"))
                    {
                        json.selectPath("/json/odata.error/message/value");
                        errorMessage += "Server reported error: " + stripQuotes(StringUtils.unescapeJson(json.getText()));
                        if (json.hasPath("/json/odata.error/innererror/value"))
                        {
                            json.selectPath("/json/odata.error/innererror/value");
                            if (!StringUtils.isEmpty(json.getText()))
                            {
                                errorMessage += " Inner Exception: " + stripQuotes(StringUtils.unescapeJson(json.getText()));
                            }
                        }
                        else if (json.hasPath("/json/odata.error/innererror/message"))
                        {
                            json.selectPath("/json/odata.error/innererror/message");
                            if (!StringUtils.isEmpty(json.getText()))
                            {
                                errorMessage += " Inner Exception: " + stripQuotes(StringUtils.unescapeJson(json.getText()));
                            }

                        }
                    }
                }
                else
                {
                    // Same layout as the branch above, under /json/error.
                    if (json.hasPath("/json/error/message"))
                    {
                        json.selectPath("/json/error/message");
                        errorMessage += "Server reported error: " + stripQuotes(StringUtils.unescapeJson(json.getText()));
                        if (json.hasPath("/json/error/innererror/value"))
                        {
                            json.selectPath("/json/error/innererror/value");
                            if (!StringUtils.isEmpty(json.getText()))
                            {
                                errorMessage += " Inner Exception: " + stripQuotes(StringUtils.unescapeJson(json.getText()));
                            }
                        }
                        else if (json.hasPath("/json/error/innererror/message"))
                        {
                            json.selectPath("/json/error/innererror/message");
                            if (!StringUtils.isEmpty(json.getText()))
                            {
                                errorMessage += " Inner Exception: " + stripQuotes(StringUtils.unescapeJson(json.getText()));
                            }

                        }
                    }

                }
            }
            else
            {
                // For XML, the outer and inner messages are read independently, so an inner
                // message alone still yields " Inner Exception: ..." with no outer text.
                XmlReader xmlReader = new XmlReader();
                xmlReader.parse(xml);

                if (xmlReader.hasPath("/error/message"))
                {
                    xmlReader.selectPath("/error/message");
                    errorMessage += "Server reported error: " + StringUtils.unescapeXml(xmlReader.getText());
                }
                if (xmlReader.hasPath("/error/innererror/message"))
                {
                    xmlReader.selectPath("/error/innererror/message");
                    errorMessage += " Inner Exception: " + StringUtils.unescapeXml(xmlReader.getText());
                }

            }
        }
        catch (Exception e)
        {
            // do nothing, just return empty message - don't cause an error from no error message.
        }
        // Either the outer text, the inner text, both joined, or "".
        return errorMessage;
    }

    /**
     * Scans the reader's name/value entries in order. It returns true if a "null" entry equal to
     * "true" appears before any "null" entry with another value. Examples: [null=true] gives true;
     * [null=false, null=true] gives false, since the scan stops at the first non-"true" null.
     */
    protected boolean hasNullProperty(XmlReader xml)
    {
        boolean exists = false;
        for (int i = 0; i < xml.size(); i++)
        {
            if (xml.nameAt(i).equals("null"))
            {
                if (xml.valueAt(i).equals("true"))
                {
                    exists = true;
                }
                else
                {
                    return exists;
                }

            }
        }
        return exists;
    }

    /**
     * Joins the context's link rows: with "\r\n" for Atom and ",\r\n" otherwise. Example: rows a
     * and b in JSON give "a,\r\nb". No rows give "".
     */
    private String buildLinks(ServiceContext context, String format) throws ODataException
    {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < context.count("link"); i++)
        {
            // The separator goes before every row except the first, so nothing trails the last
            // one.
            if (builder.length() > 0 && format.equals("ATOM")) {builder.append("\r\n");} else if (builder.length() > 0) {builder.append(",\r\n");}
            builder.append(context.get("link", i));
        }
        return builder.toString();
    }


    /**
     * Helper method that parses out the properties in the POST data and properly writes their values.
     */
    protected void parseProperties()  throws ODataException
    {
        // The name, value and type rows are parallel, and row i of each describes one property.
        int nameCount = context.count("propertyname");
        int valueCount = context.count("propertyvalue");
        int typeCount = context.count("propertytype");

        // Unequal counts abort before any property is stored.
        if (nameCount != valueCount || valueCount != typeCount)
        {
            throw new ServiceException2("The number of property names, values, and types are not equal. " + nameCount + valueCount + typeCount);
        }
        else
        {
            for (int i = 0; i < nameCount; i++)
            {
                EntityProperty prop = new EntityProperty();
                String name = context.get("propertyname", i);
                String type = context.get("propertytype", i);
                prop.value = context.get("propertyvalue", i);
                // Collection types keep their pre-serialized value and full type, and go to
                // entityProperties.
                if (type.indexOf("#Collection(") == 0)
                {
                    prop.name = name;
                    prop.type = type;
                    entityProperties.put(prop.name, prop);
                }
                else if (type.indexOf("Edm.") != 0 && name.indexOf('.') > 0)
                {
                    // Dotted names with a non-Edm type are members of a complex group, and the
                    // type text before "Edm." is the group prefix. Example: name "Address.City",
                    // type "NS.Address.Edm.String" gives prefix "NS.Address.", member "City" in
                    // group "Address", member type "Edm.String", group namespace "NS.Address". A
                    // name starting with the prefix, such as "NS.Address.Address.City", has it
                    // stripped first.
                    String ctType = type.substring(0, type.indexOf("Edm."));
                    ComplexProperty cprop = new ComplexProperty();
                    if (name.startsWith(ctType))
                    {
                        String n = name.substring(ctType.length());
                        prop.name = n.substring(n.indexOf('.') + 1);
                        cprop.name = n.substring(0, n.indexOf('.'));
                    }
                    else
                    {
                        prop.name = name.substring(name.indexOf('.') + 1);
                        cprop.name = name.substring(0, name.indexOf('.'));
                    }
                    prop.type = type.substring(type.indexOf("Edm."));
                    // Members accumulate in an existing group; the same member name twice in one
                    // group is rejected.
                    if (complexProperties.containsKey(cprop.name))
                    {
                        if (((ComplexProperty)complexProperties.get(cprop.name)).properties.containsKey(prop.name))
                        {
                            throw new ServiceException2("Detected an attempt to insert an invalid Complex Type.");
                        }
                        ((ComplexProperty)complexProperties.get(cprop.name)).properties.put(prop.name, prop);

                    }
                    else
                    {
                        // The namespace is the prefix without its final dot; it is set only when
                        // the group is created, so the first member's type decides it.
                        cprop.namespace = type.substring(0, type.indexOf("Edm.") - 1); // the namespace & type of the complexType
                        cprop.properties.put(prop.name, prop);
                        complexProperties.put(cprop.name, cprop);
                    }
                }
                else if (type.indexOf("Edm.") != 0)
                {
                    // A non-Edm type with no dotted name is a whole complex value: its type is the
                    // text before ".Edm.", and a later row with the same name replaces it.
                    if (this.format.equals("JSON"))
                    {
                        prop.value = context.get("propertyvalue", i);
                    }
                    prop.name = name;
                    prop.type = type.substring (0, type.indexOf(".Edm."));
                    complexProperties.put(prop.name, prop);
                }
                else
                {
                    prop.name = context.get("propertyname", i);
                    prop.type = context.get("propertytype", i);
                    // Plain Edm properties must have unique names.
                    if (entityProperties.containsKey(prop.name))
                    {
                        throw new ServiceException2("Two properties cannot have the same name.");
                    }
                    entityProperties.put(prop.name, prop);
                }

            }
        }
    }

    /**
     * Outputs the XML for the property in ATOM format.
     */
    private String writeAtomProperty(EntityProperty prop, String indent) throws ODataException
    {
        // Returns one Atom property element ending in "\r\n". An empty value is always written as
        // m:null="true", whatever the type.
        String xml = "";
        if (prop.value.equals(""))
        {
            xml = indent + "<d:" + prop.name + " m:null=\"true\"/>\r\n";
        }
        else if (prop.type.equals("Edm.String") || prop.type.equals("Edm.Binary") || prop.type.equals("Edm.Duration") || prop.type.equals("") || prop.type.equals("Edm.Decimal") || prop.type.equals("Edm.Double") || prop.type.equals("Edm.Single") || prop.type.equals("Edm.Guid") || prop.type.equals("Edm.Int16") || prop.type.equals("Edm.Int32") || prop.type.equals("Edm.Int64") || prop.type.equals("Edm.SByte") || prop.type.equals("Edm.Byte"))
        {
            // These types, including an empty type, are written XML-escaped as given, with the
            // type copied into m:type.
            xml = indent + "<d:" + prop.name + " m:type=\"" + prop.type + "\">" + StringUtils.escapeXml(prop.value) + "</d:" + prop.name + ">\r\n";
        }
        else if (prop.type.equals("Edm.Boolean"))
        {
            // Boolean text is lower-cased: "TRUE" becomes "true".
            xml = indent + "<d:" + prop.name + " m:type=\"Edm.Boolean\">" + StringUtils.escapeXml(prop.value.toLowerCase()) + "</d:" + prop.name + ">\r\n";
        }
        else if (prop.type.equals("Edm.DateTime") || prop.type.equals("Edm.DateTimeOffset"))
        {
            xml = indent + "<d:" + prop.name + " m:type=\"" + prop.type + "\">" + StringUtils.escapeXml(formatDateTime(prop.value)) + "</d:" + prop.name + ">\r\n";
        }
        else if (prop.type.equals("Edm.Date"))
        {
            xml = indent + "<d:" + prop.name + " m:type=\"" + prop.type + "\">" + StringUtils.escapeXml(formatDate(prop.value)) + "</d:" + prop.name + ">\r\n";
        }
        else if (prop.type.equals("Edm.Time") || prop.type.equals("Edm.TimeOfDay"))
        {
            xml = indent + "<d:" + prop.name + " m:type=\"" + prop.type + "\">" + StringUtils.escapeXml(formatTime(prop.value)) + "</d:" + prop.name + ">\r\n";
        }
        else
        {

            // Unlisted types throw, so a bad type aborts the whole body rather than being skipped.
            throw new ServiceException2("The type " + prop.type + " is not a recognized type. Please choose from the available types listed on " + ((this.odataVersion>=4) ? "http://docs.oasis-open.org/odata/odata/v4.0/odata-v4.0-part3-csdl.html" : "http://www.odata.org/documentation/odata-version-3-0/common-schema-definition-language-csdl"));
        }
        return xml;
    }

    /**
     * Outputs the property in JSON format.
     */
    private String writeJsonProperty(EntityProperty prop, String indent) throws ODataException
    {
        String json = "";
        // Returns one "name": value member without a trailing comma, since callers add the
        // separators.
        if (prop.value.equals("")) /* only blank values are nulled out. */
        {
            json = indent + StringUtils.quoteJson(prop.name) + ": null";
        }
        else if (prop.type.equals("Edm.String") || prop.type.equals("Edm.Binary") || prop.type.equals("Edm.Duration") || prop.type.equals("") || prop.type.equals("Edm.Decimal") || prop.type.equals("Edm.Double") || prop.type.equals("Edm.Single") || prop.type.equals("Edm.Guid") || prop.type.equals("Edm.Int16") || prop.type.equals("Edm.Int32") || prop.type.equals("Edm.Int64") || prop.type.equals("Edm.SByte") || prop.type.equals("Edm.Byte") || prop.type.equals("Edm.Boolean"))
        {
            // Numeric and Boolean values are left unquoted; String, Binary, Duration, Guid and an
            // empty type are quoted. Unlike the Atom writer, Boolean text is not lower-cased.
            boolean doQuotes = !(prop.type.equals("Edm.Boolean") || prop.type.equals("Edm.Byte") || prop.type.equals("Edm.SByte") || prop.type.equals("Edm.Int16") || prop.type.equals("Edm.Int32") || prop.type.equals("Edm.Int64") || prop.type.equals("Edm.Single") || prop.type.equals("Edm.Double") || prop.type.equals("Edm.Decimal"));
            // The special numbers NaN, INF and -INF are quoted even for numeric types, as they are
            // not bare JSON numbers.
            if (prop.value.equals("NaN") || prop.value.equals("INF") || prop.value.equals("-INF")) {doQuotes = true;}
            if (!doQuotes && StringUtils.isEmpty(prop.value)) {prop.value = "null";} // don't quote an empty value
            // StringUtils.formatValue applies the quoting choice to the value.
            json = indent + StringUtils.quoteJson(prop.name) + ": " + StringUtils.formatValue(prop.value, doQuotes) + "";
        }
        else if (prop.type.equals("Edm.DateTime") || prop.type.equals("Edm.DateTimeOffset"))
        {
            json = indent + StringUtils.quoteJson(prop.name) + ": " + StringUtils.quoteJson(formatDateTime(prop.value)) + "";
        }
        else if (prop.type.equals("Edm.Date"))
        {
            json = indent + StringUtils.quoteJson(prop.name) + ": " + StringUtils.quoteJson(formatDate(prop.value)) + "";
        }
        else if (prop.type.equals("Edm.Time") || prop.type.equals("Edm.TimeOfDay"))
        {
            json = indent + StringUtils.quoteJson(prop.name) + ": " + StringUtils.quoteJson(formatTime(prop.value)) + "";
        }
        else
        {
            throw new ServiceException2("The type " + prop.type + " is not a recognized type. Please choose from the available types listed on " + ((this.odataVersion>=4) ? "http://docs.oasis-open.org/odata/odata/v4.0/odata-v4.0-part3-csdl.html" : "http://www.odata.org/documentation/odata-version-3-0/common-schema-definition-language-csdl"));
        }
        return json;
    }

    /* removes leading and ending quotes. */
    public String stripQuotes(String text)
    {
        // Removes one pair of surrounding double quotes: "\"abc\"" becomes "abc", while a single
        // "\"" (length 1) is left unchanged.
        if (text.startsWith("\"") && text.endsWith("\"") && text.length() > 1)
        {
            text = text.substring(1, text.length() - 1);
        }
        return text;
    }

    /**
     * DateConverter parses the input text first; the result is then formatted with the chosen
     * pattern.
     */
    protected String formatDateTime(String date) throws ODataException
    {
        // The format is the writer's own: its context's DateTimeFormat, else the default.
        return this.dateConverter.parse(date).format(this.dateTimeFormat);
    }

    /**
     * Uses dateFormat, which the context's DateFormat option can replace.
     */
    protected String formatDate(String date) throws ODataException
    {
        return this.dateConverter.parse(date).format(this.dateFormat);
    }

    /**
     * Uses the shared static timeFormat, which no context option changes.
     */
    protected String formatTime(String date) throws ODataException
    {
        return this.dateConverter.parse(date).format(this.timeFormat);
    }

    private void setAcceptHeader(HttpRequest2 req) throws ODataException
    {
        // Only "ATOM", "XML" and "" count as Atom, so any other format value gets a JSON Accept
        // header.
        if (!this.format.equals("ATOM") && !this.format.equals("XML") && !this.format.equals(""))
        {
            if (this.odataVersion >= 4)
            {
                req.setHeader("accept", "application/json;odata.metadata=full");
            } else {
                req.setHeader("accept", "application/json;odata=verbose");
            }
        } else {
            req.setHeader("accept", "application/atom+xml,application/atomsvc+xml,application/xml");
        }
    }

    private void setVersionHeader(HttpRequest2 req) throws ODataException
    {
        log(8, "Setting ODataVersion Header. Detected Version: " + this.odataVersion);
    	// Version 4 and above advertise OData-MaxVersion 4.0; from 3 up to 4 MaxDataServiceVersion
    	// "3.0" is sent; below 3 no version header is sent.
    	if (this.odataVersion >= 4)
        {
            req.setHeader("OData-MaxVersion", "4.0");
        } else if ((this.odataVersion >= 3.0) && (this.odataVersion < 4.0)){
            req.setHeader("MaxDataServiceVersion", versionToString(this.odataVersion));
        }
    }

    /**
     * Maps a version to its bucket label: 4.2 gives "4.0", 3.5 gives "3.0", 2.2 gives "2.0", and
     * anything below 2 gives "1.0".
     */
    public String versionToString(double version)
    {
        String ver = "1.0";
        if (version >= 4) {ver = "4.0";} else if ((version >= 3.0) && (version < 4.0)) { ver = "3.0";} else if ((version >= 2.0) && (version < 3.0)) {ver = "2.0";} //default else
        return ver;
    }

    public void setBasePath(String path)
    {
        this.baseUrl = path;
    }

    public String getServiceUrl()
    {
        return this.serviceUrl;
    }

    public void setServiceUrl(String url)
    {
        this.serviceUrl = url;
    }

    public void setODataVersion(String version) throws ODataException
    {

        // Empty input leaves the version unchanged; text that cannot be parsed falls back to 3.0.
        if (!StringUtils.isEmpty(version)) { this.odataVersion = StringUtils.parseDouble(version, 3.0); log(8, "Detected ODataVersion set to: " + this.odataVersion); } // default to 3 if supplied weird version.
    }

    public void setFormat(String format) throws ODataException
    {
        // Any value other than JSON or ATOM, in any case, is ignored. The value is stored in
        // upper case, as later checks compare with exact "JSON" or "ATOM".
        if (format.toUpperCase().equals("JSON") || format.toUpperCase().equals("ATOM"))
        {
            this.format = format.toUpperCase();
        }
    }

    /** custom headers, one per row, colon separator **/
    private void addCustomHeaders(HttpRequest2 req) throws ODataException
    {
        // Each line of customheaders becomes one header, split at its first colon. A line is used
        // only when the name is non-empty and at least one character follows the colon. The value
        // is not trimmed, so "X-A: 1" sends " 1". Example: "X-A:1\r\nbad\r\n:v" sets only X-A.
        if (!StringUtils.isEmpty(context.getProperty("customheaders")))
        {
            String[] headers = StringUtils.split(context.getProperty("customheaders"), "\n");
            for (int i = 0; i < headers.length; i++)
            {
                // Removing "\r" lets both "\n" and "\r\n" line endings work.
                headers[i] = headers[i].replace("\r", "");
                int nameIndex = headers[i].indexOf(':');
                if (nameIndex > 0 && headers[i].length() > nameIndex+1)
                {
                    req.setHeader(headers[i].substring(0, nameIndex), headers[i].substring(nameIndex +1));
                }
            }

        }
    }

	/**
	 * Writes only when a logfile is configured and the verbosity option, parsed with 1 as the
	 * fallback, is at least the message level. Every call here uses level 8, so verbosity must be
	 * 8 or more to see them. The logger receives the configured verbosity, not the message level.
	 */
	protected void log(int verbosity, String message) throws ODataException
	{
		if(!StringUtils.isEmpty(context.getProperty("logfile")))
		{
			if(!StringUtils.isEmpty(context.getProperty("verbosity"))
				&& StringUtils.toInt(context.getProperty("verbosity"), 1) >= verbosity)
			{
				Logger2.getLogger(context.getProperty("logfile")).write(StringUtils.toInt(context.getProperty("verbosity"), 1), message);
			}
		}

	}

}
