/*
 * Turns an OData response body into rows. writeResult picks the XML or JSON reader from the
 * content type and registers this object as its handler; the start, character and end callbacks
 * then rebuild a slash-joined path of the current position. Character text collects in value and
 * is written as a column of currentEntry when its element or JSON member ends, and a finished
 * entry is queued in entries when the next entry begins or when parsing ends. Expanded links are
 * serialized again into inlineBuffer and stored as a single column. Handler failures and error
 * payloads are kept in exception and errorMessage and thrown after parsing; otherwise each queued
 * row is copied into the context together with any row count.
 */
package ZalriVia;

import java.util.Vector;

/**
 * Parses OData responses (Atom/XML or JSON) and adds the entries they contain as rows to the service context.
 */

public class ODataWriter extends AbstractWriter implements ODataVisitor, ResultListener {

    /*
     * These variables provide instances of XMLReader and JSONReader
     */
    XmlReader xmlReader = new XmlReader();
    JsonReader jsonReader = new JsonReader();
    /**
     * Set by writeResult to "XML" or "JSON"; the shared onCharacters handler branches on it.
     */
    private String format2 = "";
    /**
     * Text gathered for the element or JSON member being read. It is cleared when an element
     * starts and after each writeProperty, except inside a multivalue property, where it holds the
     * growing array or collection text.
     */
    private String value = "";
    /**
     * Path of the container whose children are entries: the current Atom entry element for XML, or
     * a JSON results container such as /json/value.
     */
    private String entryPath = "";
    /**
     * Names from the root to the current node joined by '/'; each start appends one segment and
     * each end cuts back to the last '/'.
     */
    private String path = "";
    /**
     * Path that property names are measured from (see currentName). For XML it is set at the first
     * properties element reached and not changed after that.
     */
    private String basePath = "";
    /**
     * Type of the property being read, set by recordType or defaulted to Edm.String for untyped
     * XML properties; writeProperty uses it to format dates and then clears it.
     */
    private String edmType = "";
    /**
     * Name of the navigation link whose inline content is being buffered; it becomes part of the
     * Inline column name.
     */
    private String linkTitle = "";
    /**
     * The null attribute of the most recently started XML element; writeProperty skips the value
     * when it equals true in any case.
     */
    private String nullAttr = "";
    /**
     * Last JSON member name written to inlineBuffer; it is pushed onto nameStack when a nested
     * object opens under it.
     */
    private String previousName = "";
    /**
     * Entity address built from key properties, such as tableHref followed by (ID=5; the closing
     * parenthesis is added only when the entry is flushed.
     */
    private String keyPredicate = "";
    /**
     * The tablehref property with one trailing '/' removed.
     */
    private String tableHref = "";
    /**
     * Message text collected from error payloads, one line per message; when non-empty it is
     * thrown in place of exception.
     */
    private String errorMessage = "";
    /**
     * Names from the expand property with their parenthesized options removed, compared without
     * regard to case; set only for JSON input.
     */
    private String[] expandNames;
    /**
     * Path of the multivalue property that is currently open, or empty; while it is set, character
     * text is appended as collection elements.
     */
    private String collectionPath = "";
    /**
     * Text of an expanded link: JSON assembled from JSON events, or the echoed XML markup of an
     * m:inline element.
     */
    private StringBuffer inlineBuffer = new StringBuffer();
    /**
     * First failure or error-payload marker seen while parsing. Once it is non-null, emitValue and
     * flushEntry stop writing and onCharacters only gathers error messages.
     */
    private Exception exception = null;
    private boolean inProperties = false;
    /**
     * True when currentEntry holds an entry, complete or partly read, that has not yet been
     * queued.
     */
    private boolean entryPending = false;
    /**
     * True from the start to the end of an expanded link's inline content.
     */
    private boolean inInline = false;
    /**
     * True right after a JSON member name was written to inlineBuffer, so that a named start which
     * follows is read as a nested object.
     */
    private boolean afterName = false;
    private int count = -1;
    /**
     * Member names of the nested objects open in inlineBuffer; the matching end pops one name and
     * closes its object.
     */
    private Vector<String> nameStack = new Vector<String>();
    /**
     * Works in parallel with keyTypes: key property names and their Edm types, taken from the
     * keynames and keytypes properties.
     */
    private Vector<String> keyNames = new Vector<String>();
    private Vector<String> keyTypes = new Vector<String>();
    /**
     * Properties known to be multivalue, learned from #Collection(...) type annotations.
     */
    private Vector<String> collectionNames = new Vector<String>();
    /**
     * In atom or metadata-only mode the JSON root itself becomes the property base: the start of
     * the root sets entryPath to "/" and basePath to /json.
     */
    public boolean atomFormat = false;
    public boolean metadataOnly = false;
    /**
     * Shape of multivalue and inline values: "json" builds arrays and any other value builds XML;
     * writeResult fills it from the input format when it is left empty.
     */
    public String outputFormat = "";
    /**
     * Completed entries in document order; they are copied into the context only after the whole
     * input has been parsed without error.
     */
    private Vector<DataRow> entries = new Vector<DataRow>();
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:sszzz";
    /**
     * Row that receives the values of the entry being read; flushEntry queues it and replaces it
     * with a fresh context row.
     */
    private DataRow currentEntry = null;
    /**
     * Nesting level inside m:properties: -1 outside, 0 for a top-level property, 1 for its child,
     * and so on.
     */
    private int depth = -1;
    /**
     * Names of the open XML properties joined by underscores, such as Address_City for City inside
     * Address; it is used as the column name.
     */
    private String propertyPath = "";

    /**
     *  Constructs an ODataWriter object.  Rows read from an OData response are added to the given context.
     *
     * @throws ODataException
     */
    public ODataWriter(ServiceContext context) throws ODataException {
        super(context);
        // A row must exist before the first handler call, because emitValue writes into
        // currentEntry.
        currentEntry = this.context.createRow();
    }

    /*
     * Determines from the content type whether 'input' is XML or JSON and parses it with the matching reader
     * (the methods that receive the data are implemented in this class).  The rows built by the event handlers
     * are then added to the context.
     *
     * @Param input A String (XML or JSON) returned from an OData data service in response a request for one or more entities
     *
     */
    public void writeResult(String input, String contentType) throws ODataException {

        // Trimming one trailing '/' makes the key predicate read People(ID=5) rather than
        // People/(ID=5).
        tableHref = context.getProperty("tablehref");
        if (!StringUtils.isEmpty(tableHref) && tableHref.endsWith("/")) {
            tableHref = tableHref.substring(0, tableHref.length() - 1);
        }

        // A content type that mentions json, in any letter case, selects JSON; any other type,
        // blank included, is parsed as XML.
        if (!StringUtils.isEmpty(contentType) && contentType.toLowerCase().contains("json")) {
            format2 = "JSON";
        } else {
            format2 = "XML";
        }

        if (format2.toUpperCase().equals("XML")) {
            if (outputFormat.equals("")) {
                outputFormat = "xml";
            }
            // This object handles events for both readers, so XML and JSON parsing share all the
            // state fields.
            xmlReader.setHandler(this);
            xmlReader.setNamespaceAware(false);
            xmlReader.setValidating(false);
            xmlReader.parse(input);
            // The last entry has no following entry start to trigger its flush, so it is queued
            // here.
            if (entryPending) {
                flushEntry();		// add the last entry
            }
            // Collected error text takes priority over the stored exception, because error
            // payloads store a bare Exception only as a marker.
            if (exception != null) {
                if (!StringUtils.isEmpty(errorMessage)) {
                    throw new ODataException("500", errorMessage);
                }
                if (exception instanceof ODataException) {
                    throw (ODataException) exception;
                } else {
                    throw new ODataException("500", DerException.describe(exception));
                }
            }
        } else if (format2.equals("JSON")) {
            if (outputFormat.equals("")) {
                outputFormat = "json";
            }

            // Fill local vars with key names and types
            if (!StringUtils.isEmpty(context.getProperty("keynames"))) {
                // Names and types are paired by position and are used only when both lists have
                // the same length; otherwise no key predicate is built.
                String[] ktemp = StringUtils.split(context.getProperty("keynames"), ",");
                String[] ttemp = StringUtils.split(context.getProperty("keytypes"), ",");
                if (ktemp.length == ttemp.length) {
                    for (int x = 0; x < ktemp.length; x++) {
                        keyNames.add(ktemp[x]);
                        keyTypes.add(ttemp[x]);
                    }
                }
            }

            // Fill local vars with expand elements
            String remove = "";
            if (!StringUtils.isEmpty(context.getProperty("expand"))) {
                String temp = context.getProperty("expand");
                // Each pass cuts one parenthesized option list. For example,
                // Orders($select=Id),Customer becomes Orders,Customer; the loop then ends because
                // no '(' is left, and the split gives Orders and Customer.
                while (!(temp.indexOf('(') <= 0)) {
                    remove = temp.substring(0, temp.indexOf('('));
                    remove += (temp.indexOf(')') >= 0 && temp.indexOf(')') < temp.length() - 1) ? temp.substring(temp.indexOf(')') + 1, temp.length()) : "";
                    temp = remove;
                }
                expandNames = StringUtils.split(temp, ",");
            } else {
                expandNames = new String[0];
            }

            jsonReader.setHandler(this);
            jsonReader.setLenient(true);
            jsonReader.parse(input);
            if (entryPending) {
                // JSON entries carry a key predicate, so the last one must be closed and stored as
                // entry:id before its row is queued.
                if (!StringUtils.isEmpty(keyPredicate)) {
                    keyPredicate = keyPredicate + ")";
                    emitValue("entry", "id", keyPredicate);
                    keyPredicate = "";
                }
                flushEntry();		// add the last entry
            }
            if (exception != null) {
                if (!StringUtils.isEmpty(errorMessage)) {
                    throw new ODataException("500", errorMessage);
                }
                if (exception instanceof ODataException) {
                    throw (ODataException) exception;
                } else {
                    throw new ODataException("500", DerException.describe(exception));
                }
            }
        } else {
            throw new ODataException("500", "Formats other than XML, Atom, or JSON are not supported at this time.");
        }

        /*
         * After parsing, 'entries' holds one row per entry.
         * Each extracted row is then added to the context.
         */
        for (int i = 0; i < entries.size(); i++) {
            // Each queued entry is merged into the context's current row and context.finish() is
            // called once per entry; the same count, when present, is added to every row.
            DataRow entry = context.currentRow();
            entry.putAll(entries.elementAt(i));
            // If an odata:count value was present, add it to the row
            if (count >= 0) {
                entry.put("odata:count", "" + count);
            }
            context.finish();
        }
    }

    /**********************************************************************************
     *
     *	Shared Event Handlers
     *
     *********************************************************************************/
    public void onHeader(String key) {

    }

    /**
     * Like the other empty handlers here, this one ignores its event; only the element start,
     * element end and character handlers record data.
     */
    public void onFooter(String footer) {
    }

    public void onErrorCode(int code, String key) {
    }

    public void onStringArray(String prefix, String[] uri) {
    }

    public void urlEncode(String key) {
    }

    public void onInstruction(String key) {
    }

    public void onComment(String key) {
    }

    public void onAttribute(String key, String value) {
    }

    public void onEntityReference(String key, String systemId) {
    }

    public void onIntString(int key, String value) {
    }

    public void onNamedIntString(String key, int intVar, String value) {
    }

    public void onIntText(int key, String value) {
    }

    public void extractErrorMessage(String key, String value) {
    }

    public void onBooleanArray(String key, boolean[] value) {
    }

    public void onDeclaration(String version, String key, String encoding, String value, String key1, boolean value1) {
    }

    public void onNamedIntText(String key, int intVar, String value) {
    }

    /**********************************************************************************
     *
     *	JSON Event Handlers
     *
     *********************************************************************************/
    public void onJsonStartElement(String key) {

        // Extend the current path
        if (key.indexOf(47) == -1) {
            // A key that contains '/' is given '_' in its place, so that splitting the path on '/'
            // keeps one segment per member; an empty key adds a bare '/'.
            path += "/" + key;
        } else {
            path += "/" + key.replace('/', '_');
        }

        // Entering an error object sets exception, which switches onCharacters to collecting error
        // messages and blocks all row writes.
        if ((path.equals("/json/odata.error") || path.equals("/json/error")) && exception == null) {
            exception = new Exception();
        }

        String currentName = currentName();

        // Inside a multivalue property the value keeps growing across its element starts; anywhere
        // else each start clears it.
        if (!collectionNames.contains(currentName)) {
            value = "";
        }

        // The results container (/json/d/results, /json/d or /json/value) becomes the entry path
        if (!path.equals("/json/d/results") && !path.equals("/json/d") && !path.equals("/json/value")) {
            // The else branch, which roots properties at /json, is taken only in atom or
            // metadata-only mode, at the JSON root, while entryPath is still shorter than the root
            // path.
            if (!(atomFormat || metadataOnly) || !path.equals("/json") || (entryPath.length() >= path.length())) {
                // This matches a direct child of entryPath, whose last '/' falls right at the end
                // of entryPath: for example, entryPath /json/value and path /json/value/ for an
                // array element.
                if (!entryPath.equals("") && path.lastIndexOf(47) == entryPath.length()) {
                    // Record the base path of the current entry
                    if (!atomFormat && !metadataOnly || !path.startsWith(entryPath)) {
                        // Normally the element's own path becomes basePath, so property names are
                        // measured from the entry; in atom or metadata-only mode a path inside
                        // entryPath keeps entryPath as its base.
                        basePath = path;
                    } else {
                        basePath = entryPath;
                    }
                    // Are we at the end of the entry?
                    if (entryPending && key.equals("")) {
                        // If the keys have been located, add them to the row
                        if (!StringUtils.isEmpty(keyPredicate)) {
                            // An empty key at this level is the next array element starting, so
                            // the entry read so far is complete: its key predicate is closed and
                            // stored as entry:id, and the row is queued before the new one begins.
                            keyPredicate = keyPredicate + ")";
                            emitValue("entry", "id", keyPredicate);
                            keyPredicate = "";
                        }
                        flushEntry();		// add the finished entry
                        entryPending = false;
                    }
                } else if (collectionNames.contains(key) && collectionPath.equals("")) {
                    // The first start of a known multivalue property opens its value: an array for
                    // json output, or a collection element typed with the edmType recorded from
                    // its annotation.
                    collectionPath = path;
                    if (outputFormat.equals("json")) {
                        value += "[";
                    } else {
                        value += "<d:" + key + " m:type=\"#Collection(" + edmType + ")\">\r\n";
                    }
                } else if (path.equals(basePath + "/" + key) && !StringUtils.isEmpty(key)) {
                    // A member directly under the entry whose name is in the expand list starts
                    // inline buffering, with an opener that assumes an array under d.
                    if (isExpanded(key)) {
                        inlineBuffer.append("{\r\n\"d\" : [\r\n");
                        inInline = true;
                        linkTitle = key;
                    }
                } else if (inInline) {
                    // While inline, the JSON text is rebuilt by hand: onCharacters appends the
                    // values and onJsonEndElement adds separators and closers. An anonymous start
                    // here is an array element, so an object opens.
                    if (key.equals("")) {
                        inlineBuffer.append("{\r\n");
                        afterName = false;
                    } else if (!StringUtils.isEmpty(previousName) && afterName) {
                        // A named start right after another name is a nested object under that
                        // name; the outer name is pushed so that its end can close the object.
                        inlineBuffer.append("{\r\n\"" + key + "\": ");
                        nameStack.insertElementAt(previousName, nameStack.size());
                        previousName = key;
                    } else {
                        // A results member that comes first after the opener turns the buffer into
                        // d: { results: [ so the link's entries sit in a results array.
                        if (key.equals("results") && inlineBuffer.toString().equals("{\r\n\"d\" : [\r\n")) {
                            inlineBuffer.setLength(0);
                            inlineBuffer.append("{\r\n\"d\" : { \"results\": [\r\n");
                        } else {
                            // 12 is the length of the untouched array opener. Any other first
                            // member means the link holds a single object, so the [ opener is
                            // replaced with {.
                            if (inlineBuffer.length() == 12 && inlineBuffer.toString().equals("{\r\n\"d\" : [\r\n")) {
                                inlineBuffer.setLength(0);
                                inlineBuffer.append("{\r\n\"d\" : {\r\n");
                            }
                            inlineBuffer.append("\"" + key + "\": ");

                        }
                        previousName = key;
                        afterName = true;
                    }
                }
            } else {
                entryPath = "/";
                basePath = "/json";
            }
        } else {
            entryPath = path;
        }
    }

    public void onJsonEndElement(String key) {
        // An end breaks the pattern of a name followed by a nested object, which is tracked for
        // inline buffering.
        afterName = false;
        String currentName = currentName();
        // Collection values stay raw because they hold array or XML text rather than a quoted
        // scalar.
        if (!StringUtils.isEmpty(value) && !collectionNames.contains(currentName)) {
            value = unquote(value);
        }

        // Next page link and row count
        if (!path.equals("/json/d/__next") && !path.equals("/json/odata.nextLink") && !path.equals("/json/@odata.nextLink")) {
            // The count is parsed from the member text after the surrounding quotes have been
            // removed above.
            if (path.equals("/json/d/__count") || path.equals("/json/@odata.count")) {
                count = Integer.parseInt(value);
            }
        } else {
            // A relative next link is made absolute by prefixing baseUrl.
            if (!value.toLowerCase().startsWith("http")) {
                value = baseUrl + value;
            }
            emitValue("meta", "nextpage", value);
        }

        // Entry id, etag or an ordinary property value
        if (!path.equals(basePath + "/__metadata/uri") && !path.equals(basePath + "/__metadata/id") && !path.equals(basePath + "/@odata.id")) {
            // An etag from __metadata or from an @odata.etag annotation becomes the entry@etag
            // column.
            if (!path.equals(basePath + "/__metadata/etag") && !path.equals("/json/d/@odata.etag") && !path.equals(basePath + "/@odata.etag")) {
                // An ordinary property is one whose parent path starts with basePath, whose value
                // is not empty, "null" or "[]", and which is not a type annotation. It is written
                // through flushPending and marks the entry as pending.
                if (!basePath.equals("") && !key.equals("") && path.substring(0, path.lastIndexOf(47)).startsWith(basePath)
                        && !StringUtils.isEmpty(value) && !value.equals("null") && !value.equals("[]") && !key.endsWith("@odata.type")) {
                    flushPending();
                    entryPending = true;
                }
            } else {
                emitValue("entry", "entry@etag", value);
            }
        } else if (!hasEntryId()) {
            // An id from __metadata/uri, __metadata/id or @odata.id is kept only when hasEntryId
            // reports that no entry:id column exists yet.
            emitValue("entry", "id", value);
        }

        // Close the current level of an expanded (inline) value
        if (inInline) {
            // A trailing comma left by the previous member is dropped before a closer is written,
            // so no comma precedes a closing brace.
            if (inlineBuffer.length() == inlineBuffer.lastIndexOf(",") + 1) {
                inlineBuffer.setLength(inlineBuffer.length() - 1);
                inlineBuffer.append("\r\n");
            }
            // An anonymous end closes the object of an array element.
            if (key.equals("")) {
                inlineBuffer.append("},");
            } else if (nameStack.size() > 0 && key.equals(nameStack.lastElement())) {
                nameStack.removeElementAt(nameStack.size() - 1);
                inlineBuffer.append("},");
            } else if (key.equals(linkTitle) && path.equals(basePath + "/" + key)) {
                // When the link member itself ends, the opener is closed in the form it took
                // (results array, plain array or single object) and the buffer is stored under the
                // name Inline<link> with the odata table.
                if (inlineBuffer.toString().startsWith("{\r\n\"d\" : { \"results\": [\r\n")) {
                    inlineBuffer.append("]\r\n}");
                    inlineBuffer.append("\r\n}");
                } else if (inlineBuffer.toString().startsWith("{\r\n\"d\" : [\r\n")) {
                    inlineBuffer.append("]\r\n}");
                } else {
                    inlineBuffer.append("}\r\n}");
                }
                emitValue("", "Inline" + linkTitle, inlineBuffer.toString());
                linkTitle = "";
                inlineBuffer.setLength(0);
                inInline = false;
            } else {
                // The end of any other member is followed by a comma separator.
                inlineBuffer.append(",");
            }
        }

        // By operator precedence this reads as (not a collection and at collectionPath) or (key
        // equals currentName); in either case the accumulated value is cleared and any open
        // collection is closed.
        if (!collectionNames.contains(currentName) && path.equals(collectionPath) || key.equals(currentName)) {
            value = "";
            collectionPath = "";
        }

        // Descend a level
        path = path.substring(0, path.lastIndexOf(47));
    }

    public void onCharacters(byte[] value) {

        try {
            // If there is no exception, record the value
            if (exception == null) {
                // Inline text is appended as received, so the quotes of JSON strings stay in
                // place.
                if (inInline) {
                    inlineBuffer.append(StringUtils.bytesToString(value, charset));
                } else if (this.value != null) {
                    if (format2.equals("JSON")) {
                        String currentName = currentName();
                        // Each member of a multivalue property adds one element; a literal null
                        // element is dropped.
                        if (collectionNames.contains(currentName)) {
                            String temp = StringUtils.bytesToString(value, charset);
                            String temp2;
                            if (!temp.equals("null")) {
                                if (this.outputFormat.equals("json")) {
                                    // A length above 1 means the value already holds "[" plus an
                                    // element, so a comma is needed: for example, "[1" plus 2
                                    // gives "[1,2".
                                    if (this.value.length() > 1) {
                                        this.value += ",";
                                    }
                                    this.value += temp;
                                } else {
                                    temp2 = stripQuotes(StringUtils.unescapeJson(temp));
                                    // /Date(...)/ strings are converted to the DATE_FORMAT pattern
                                    // before they are stored.
                                    if (temp2.startsWith("/Date(") && temp2.endsWith(")/")) {
                                        temp2 = formatDate2(temp2);
                                    }
                                    this.value += "  <m:element>" + StringUtils.escapeXml(temp2) + "</m:element>\r\n";
                                }
                            }
                        } else {
                            String temp2 = stripQuotes(StringUtils.unescapeJson(StringUtils.bytesToString(value, charset)));
                            if (temp2.startsWith("/Date(") && temp2.endsWith(")/")) {
                                temp2 = formatDate2(temp2);
                            }
                            this.value += temp2;
                            if (currentName.endsWith("@odata.type")) {
                                recordType(currentName, temp2);
                            }
                        }
                    } else if (!StringUtils.isEmpty(collectionPath)) {
                        // In XML collections only the _element children add text; for json output
                        // each one is unescaped and quoted again as a JSON string.
                        if (currentName().endsWith("_element")) {
                            if (this.outputFormat.equals("json")) {
                                String temp = StringUtils.unescapeXml(StringUtils.bytesToString(value, charset));
                                if (this.value.length() > 1) {
                                    this.value += ",";
                                }
                                this.value += StringUtils.quoteJson(temp);
                            } else {
                                this.value += "  <m:element>" + StringUtils.bytesToString(value, charset) + "</m:element>\r\n";
                            }
                        }
                    } else {
                        // Scalar text is appended rather than assigned, so several character
                        // events for one element join into one value.
                        this.value += StringUtils.unescapeXml(StringUtils.bytesToString(value, charset));
                    }
                }
            } else if ((path.equals("/json/odata.error/message/value") || path.equals("/json/odata.error/innererror/value")
                    || path.equals("/json/error/message") || path.equals("/json/error/innererror/value")
                    || path.equals("/json/odata.error/innererror/message") || path.equals("/error/message")
                    || path.equals("/error/innererror/message") || path.equals("/entry/content/properties/error/message")
                    || path.equals("/entry/content/properties/error/innererror/message"))
                    && !StringUtils.isEmpty(StringUtils.bytesToString(value, charset))) { // Otherwise, collect the messages of error responses

                // In error mode, the message text from each listed error path is added on its own
                // line, and exception is set again as the marker.
                if (format2.equals("JSON")) {
                    errorMessage += unquote(StringUtils.unescapeJson(StringUtils.bytesToString(value, charset))) + "\r\n";
                    exception = new Exception();
                } else {
                    errorMessage += StringUtils.unescapeXml(StringUtils.bytesToString(value, charset)) + "\r\n";
                    exception = new Exception();
                }
            }
        } catch (Exception e) {
            // A conversion failure discards the partial value and stores the failure, which
            // writeResult then throws.
            this.value = "";
            exception = e;
        }
    }

    /**********************************************************************************
     *
     *	XML Event Handlers
     *
     *********************************************************************************/
    public void startElement(String prefix, String localName, String name, boolean key) {
        // Ascend a level; inside properties also track the nested property name
        if (inProperties) {
            // depth is -1 on entering properties, so a top-level property starts propertyPath
            // afresh and deeper ones append _name.
            path += "/" + localName(name);
            depth++;
            if (depth > 0) {
                propertyPath += "_" + localName(name);
            } else {
                propertyPath = localName(name);
            }
        } else {
            path += "/" + localName(name);
        }

        // Atom error documents set the exception marker so that their message text is collected.
        if ((path.equals("/error/message") || path.equals("/error/innererror/message")
                || path.equals("/entry/content/properties/error/message")
                || path.equals("/entry/content/properties/error/innererror/message")) && exception == null) {
            exception = new Exception();
        }

        // Outside a multivalue property, each start clears the text buffer.
        if (collectionPath.equals("")) {
            value = "";
        }

        // A feed-level link with rel equal to next yields the meta:nextpage column, with its href
        // unescaped.
        if (path.equals("/feed/link") && xmlReader.getAttribute("rel").equals("next") && !StringUtils.isEmpty(xmlReader.getAttribute("href"))) {
            emitValue("meta", "nextpage", StringUtils.unescapeXml(xmlReader.getAttribute("href")));
        } else if (path.equals("/feed/entry") || path.equals("/entry") || path.equals("/inline/feed/entry")
                || path.equals("/inline/entry")) {
            // A new entry starts: add the previous one first
            entryPath = path;
            // The previous entry is queued before any value of the new one is written, because
            // emitValue targets currentEntry.
            if (entryPending) {
                flushEntry();
                entryPending = false;
            }
            // The etag attribute of the new entry becomes its entry@etag column.
            emitValue("entry", "entry@etag", xmlReader.getAttribute("etag"));
        }

        if (!StringUtils.isEmpty(entryPath)) {
            // A link's title names the inline column, and an inline child under that link starts
            // buffering.
            if (path.equals(entryPath + "/link")) {
                linkTitle = xmlReader.getAttribute("title");
            } else if (path.equals(entryPath + "/link/inline")) {
                inInline = true;
            }
            // While inline, every start tag, m:inline included, is echoed with its attributes into
            // inlineBuffer.
            if (inInline) {
                writeInlineStart(name);
            }
            // basePath is set once, at the first properties element met, and later entries reuse
            // it.
            if (basePath.equals("") && (path.equals(entryPath + "/content/properties") || path.equals(entryPath + "/properties"))) {
                basePath = path;
            }
            // Reaching basePath opens property mode; the properties element itself is given no
            // type.
            if (path.equals(basePath)) {
                inProperties = true;
            } else if (inProperties && !name.equals("m:properties")) {
                // A property with a type attribute passes it to recordType; one without counts as
                // Edm.String.
                if (!StringUtils.isEmpty(xmlReader.getAttribute("type"))) {
                    recordType(name, xmlReader.getAttribute("type"));
                } else {
                    edmType = "Edm.String";
                }
            }
            // A start whose name is in collectionNames opens its collection text, as the JSON
            // handler does.
            if (collectionNames.contains(name)) {
                collectionPath = path;
                if (outputFormat.equals("json")) {
                    value += "[";
                } else {
                    value += "<d:" + localName(name) + " m:type=\"#Collection(" + edmType + ")\">\r\n";
                }
            }
        }
        // Read at every start; at the end of a leaf property it still holds that property's null
        // attribute, which writeProperty checks.
        nullAttr = xmlReader.getAttribute("null");
    }

    public void endElement(String prefix, String localName, String name, boolean key) {
        // if the end of a property, write the property value
        if (inProperties && !name.equals("m:properties")) {
            // The end of the open collection writes the whole collection text under the element
            // name.
            if (!StringUtils.isEmpty(collectionPath) && path.equals(collectionPath)) {
                collectionPath = "";
                writeProperty(name);
            } else if (!hasNullProperty(xmlReader) && collectionPath.equals("")) {
                // Other property ends write their text under the underscore-joined propertyPath,
                // unless hasNullProperty(xmlReader) is true or a collection is open.
                writeProperty(propertyPath);
            }
        }

        // Descend a level
        path = path.substring(0, path.lastIndexOf(47));

        // An element directly inside an entry is recorded as an entry value
        if (path.equals("/feed/entry") || path.equals("/entry") || path.equals("/inline/feed/entry") || path.equals("/inline/entry")) {
            // After popping, a path equal to an entry path means the element that ended was a
            // direct child of the entry, such as id or title, so it is stored in the entry table.
            emitValue("entry", name, value);
        } else if (name.equalsIgnoreCase("m:count")) {
            // Record the number of rows, if present, to set the row count
            count = Integer.parseInt(value);
        } else if ((path.equals("/feed") || path.equals("") || path.equals("/inline/feed") || path.equals("/inline"))
                && name.equals("entry")) {
            // The entry is complete; it is added when the next entry starts or parsing ends
            entryPending = true;
        }

        // Inside properties, step the property path and depth back
        if (inProperties) {
            // Stepping back removes the last _name segment: Address_City becomes Address after
            // City ends, and the end of a top-level property clears the path.
            if (depth > 0) {
                propertyPath = propertyPath.substring(0, propertyPath.lastIndexOf('_'));
            } else {
                propertyPath = "";
            }
            depth--;

            // Leaving m:properties also resets depth to -1, its value outside properties.
            if (name.equals("m:properties")) {
                inProperties = false;
                depth = -1;
            }
        }

        // Inside an inline link, close the tag; at the end of m:inline, write the buffer's contents
        if (inInline) {
            inlineBuffer.append("</" + name + ">");
            if (name.equals("m:inline")) {
                // localName removes any prefix from the link title before Inline is prepended.
                emitValue("", "Inline" + localName(linkTitle), inlineBuffer.toString());
                linkTitle = "";
                inlineBuffer.setLength(0);
                inInline = false;
            }
        }
    }

    /**********************************************************************************************
     *
     *   Shared private methods
     *
     **********************************************************************************************/

    /* Writes a value to the current row under "table:name#"; the table defaults to "odata".
     *
     * @param name
     * @param value
     */
    private void emitValue(String table, String name, String value) {
        // For example, emitValue("entry", "d:id", v) stores v under entry:<toColumnName("id")>#.
        // Writes stop once exception is set, and a failure in put is itself stored in exception.
        try {
            // Only add if there was no exception
            if (exception == null) {
                String label = StringUtils.toColumnName(localName(name));
                if (StringUtils.isEmpty(table)) {
                    table = "odata";
                }
                currentEntry.put(table + ":" + label + "#", value);
            }
        } catch (Exception e) {
            exception = e;
        }
    }

    /**
     * Looks for an entry:id key in the context's current row, not in currentEntry; indexOf must
     * return more than 0, and any failure counts as absent.
     */
    private boolean hasEntryId() {
        boolean flag = false;

        try {
            DataRow entry = context.currentRow();
            if (entry.indexOf("entry:id") > 0) {
                flag = true;
            }
        } catch (Exception e) {
            flag = false;
        }
        return flag;
    }

    /**
     * Queues currentEntry and starts a fresh row; after a failure nothing is queued, and
     * writeResult then throws instead of copying rows.
     */
    private void flushEntry() {
        try {
            // Only add the row if there was no exception
            if (exception == null) {
                entries.add(currentEntry);
                currentEntry = context.createRow();
            }
        } catch (Exception e) {
            exception = e;
        }
    }

    /**
     * Writes the pending JSON value under the current member name, since writeProperty turns a
     * blank name into currentName().
     */
    private void flushPending() {
        writeProperty("");
    }

    /**
     * Clears value at the end whether or not anything was written, so every call consumes the text
     * gathered so far.
     */
    private void writeProperty(String name) {
        // Skip properties marked as null and empty values
        if ((!nullAttr.toLowerCase().equals("true")) && !StringUtils.isEmpty(value)) {
            // A blank name means the name of the current JSON property
            if (name.equals("")) {
                name = currentName();
            }
            String tempvalue = value;
            // A multivalue property is closed here, and one with no elements is stored as null:
            // for example, "[" becomes "[]" and then null.
            if (collectionNames.contains(name)) {
                // Close the multivalue property and write it
                if (outputFormat.equals("json")) {
                    tempvalue += "]";
                    if (tempvalue.equals("[]")) {
                        tempvalue = null;
                    }
                } else {
                    tempvalue += "</d:" + localName(name) + ">";
                    if (tempvalue.indexOf("<m:element>") == -1) {
                        tempvalue = null;
                    }
                }
            } else if (edmType.equals("Edm.DateTime") || edmType.equals("Edm.DateTimeOffset")) {
                // Date values are rewritten by formatDateTime; a failure is stored as a datetime
                // ODataException, which stops this write and all later ones.
                try {
                    tempvalue = formatDateTime(value);
                } catch (Exception e) {
                    exception = new ODataException("datetime", "Unable to determine the DateTime value of " + name + ". The value returned was: " + value);
                }
            }

            emitValue("properties", name, tempvalue);
            // The recorded type applies to one property only.
            edmType = "";

            // If this is a key value, prep it for the keyPredicate
            if (keyNames.contains(name)) {
                // keyNames is filled only in the JSON branch of writeResult. The raw value, not
                // the date-formatted one, becomes a typed key literal: Edm.Int64 gives
                // encodeKeyPart(value) followed by l, and Edm.Guid wraps it in guid'...'.
                String keyType = keyTypes.elementAt(keyNames.indexOf(name));
                // Add a suffix or a quoted form depending on the key type
                if (keyType.equals("Edm.Int32") || keyType.equals("Edm.Int16") || keyType.equals("Edm.Boolean")) {
                    // No suffix for Int32, Int16 and Boolean
                } else if (keyType.equals("Edm.Int64")) {
                    value = StringUtils.encodeKeyPart(value) + 'l';
                } else if (keyType.equals("Edm.Decimal")) {
                    value = StringUtils.encodeKeyPart(value) + 'm';
                } else if (keyType.equals("Edm.Double")) {
                    value = StringUtils.encodeKeyPart(value) + 'd';
                } else if (keyType.equals("Edm.Single") || keyType.equals("Edm.Float")) {
                    value = StringUtils.encodeKeyPart(value) + 'f';
                } else if (keyType.equals("Edm.Binary")) {
                    value = "X'" + StringUtils.encodeKeyPart(value) + "'";
                } else if (keyType.equals("Edm.Guid")) {
                    value = "guid'" + StringUtils.encodeKeyPart(value) + "'";
                } else if (keyType.equals("Edm.DateTime")) {
                    value = "datetime'" + StringUtils.encodeKeyPart(value) + "'";
                } else if (keyType.equals("Edm.Time")) {
                    value = "time'" + StringUtils.encodeKeyPart(value) + "'";
                } else if (keyType.equals("Edm.DateTimeOffset")) {
                    value = "datetimeoffset'" + StringUtils.encodeKeyPart(value) + "'";
                } else if (keyType.startsWith("Edm.Geography")) {
                    value = "geography'" + StringUtils.encodeKeyPart(value) + "'";
                } else if (keyType.equals("Edm.String")) {
                    value = "'" + StringUtils.encodeKeyPart(value) + "'";
                }

                // The first key opens the predicate after tableHref and later keys are joined with
                // commas. With tableHref People and keys ID (Edm.Int32) then Name (Edm.String),
                // the predicate grows to People(ID=<id>,Name='<name>'.
                if (keyPredicate.equals("")) {
                    keyPredicate = tableHref;
                    keyPredicate += "(" + StringUtils.encodeKeyPart(name) + "=" + value;
                } else {
                    keyPredicate += "," + StringUtils.encodeKeyPart(name) + "=" + value;
                }
            }
        }

        // Reset the value for the next property
        value = "";
    }

    /**
     * Writes the start tag again from the reader's current attributes, each value in double quotes
     * as the reader reports it.
     */
    private void writeInlineStart(String localName) {
        // Append the start tag and its attributes to the inline buffer
        inlineBuffer.append("<" + localName);
        for (int x1 = 0; x1 < xmlReader.getAttributeCount(); x1++) {
            inlineBuffer.append(" " + xmlReader.getAttributeName(x1) + "=\"" + xmlReader.getAttributeValue(x1) + "\"");
        }
        inlineBuffer.append(">");
    }

    /**
     * Returns the text after the last ':', so m:count gives count; a name without a prefix is
     * returned unchanged.
     */
    private String localName(String name) {
        if (name.indexOf(':') != -1) {
            return name.substring(name.lastIndexOf(':') + 1);
        }
        return name;

    }

    /**
     * Removes one pair of surrounding double quotes, which JSON string tokens carry; any other
     * text is returned as is.
     */
    private String unquote(String value) {
        if (value.startsWith("\"") && value.endsWith("\"")) {
            return value.substring(1, value.length() - 1);
        }
        return value;
    }

    /**
     * Matches against expandNames without regard to case, so orders matches Orders.
     */
    private boolean isExpanded(String name) {
        boolean flag = false;
        String tempName = name.toLowerCase();

        for (int x = 0; x < expandNames.length; x++) {
            if (expandNames[x].toLowerCase().equals(tempName)) {
                flag = true;
                break;
            }
        }
        return flag;
    }

    /**
     * Parses the /Date(...)/ text with DateConverter and formats it with DATE_FORMAT.
     */
    private String formatDate2(String value) {

        DateConverter date = DateConverter.parse(value);
        return date.format(DATE_FORMAT);
    }

    private void recordType(String key, String value) {
        if (value.indexOf("#Collection(") == 0) {
            value = value.substring(12, value.length() - 1);
            // If there is an @, remove it
            if (key.indexOf('@') > 0) {
                key = key.substring(0, key.indexOf('@'));
            }
            if (!collectionNames.contains(key)) {
                collectionNames.add(key);
            }
        }

        if (value.indexOf('.') == -1) {
            value = "Edm." + value;
        }
        edmType = value;
    }

    /**
     * The current name is the part of the path below the base path, with '/' replaced by '_' and a trailing '_' removed
     *
     * @return
     */
    private String currentName() {
        // For example, basePath /json/value/ and path /json/value//Address/City give Address_City;
        // a path not below basePath gives an empty name.
        String currentName = "";
        if (path.startsWith(basePath) && path.length() > basePath.length()) {
            currentName = StringUtils.replace(path.substring(basePath.length() + 1), "/", "_");
            while (currentName.indexOf('_') == currentName.length() - 1) {
                currentName = currentName.substring(0, currentName.length() - 1);
            }
        }
        return currentName;
    }
}
