package ZalriVia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.ExcelServicesStandIn;
import standin.SampleWorkbook;

/**
 * The OData layer against the Excel Services stand-in (NTLM sign-in, three rows a page), reached
 * as the driver does: the settings ServiceInitializer gives (url, user, password, authscheme...),
 * a ServiceContext, the tables from TableMetadata, the query builder's options, ODataQuery page by
 * page, and AbstractWriter's writes.
 */
class ODataTest {

    private static File folder;
    /**
     * Started on port 0 so the system picks a free port, which is why every URL reads getPort()
     * instead of a fixed number.
     */
    private static ExcelServicesStandIn server;

    @BeforeAll
    static void start() throws Exception {
        folder = Files.createTempDirectory("odata").toFile();
        SampleWorkbook.write(new File(folder, SampleWorkbook.PATH));
        // The second copy lets the write test add and delete orders without changing what the read
        // tests of the first copy expect.
        SampleWorkbook.write(new File(folder, "Shared Documents/Writes/Book.xlsx"));
        // Three rows a page, so a query returning more than three rows has to follow at least one
        // next link; "alice"/"secret" are the only credentials that sign in.
        server = new ExcelServicesStandIn(folder, 3, "alice", "secret");
        server.start(0);
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
        // Files.walk lists a folder before its contents; the reversed order deletes children
        // first, so each folder is already empty when File.delete reaches it.
        try (Stream<java.nio.file.Path> files = Files.walk(folder.toPath())) {
            files.sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
        }
    }

    /**
     * Arguments alternate key and value, e.g. ("a", "1", "b", "2") gives a=1 and b=2; an odd count
     * fails on pairs[i + 1].
     */
    private static DataRow properties(String... pairs) {
        DataRow p = new DefaultEntry();
        for (int i = 0; i < pairs.length; i += 2) {
            p.put(pairs[i], pairs[i + 1]);
        }
        return p;
    }

    /**
     * folderName is "" or ends with "/", e.g. "Writes/" gives
     * .../Shared%20Documents/Writes/Book.xlsx/OData; the password and port parameters let the
     * error test sign in wrongly or aim at a closed port.
     */
    private static ServiceContext connect(String folderName, String password, int port) {
        return new ServiceContext(properties("url", "http://127.0.0.1:" + port + "/_vti_bin/ExcelRest.aspx/Shared%20Documents/"
                + folderName + "Book.xlsx/OData", "user", "alice", "password", password, "authscheme", "NTLM", "timeout", "10"));
    }

    private static ServiceContext connect() {
        return connect("", "secret", server.getPort());
    }

    /** Runs a SELECT as the driver does: builder options into the input, then ODataQuery page by page. */
    private static List<DataRow> select(ServiceContext ctx, String sql) throws Exception {
        QueryModel model = new QueryModel();
        // The cast assumes the SQL text parses to a ParsedStatement.
        model.query = ((ParsedStatement) new SqlParser(sql).parse()).query;
        ExcelColumnResolver builder = new ExcelColumnResolver();
        // Table names are keyed in upper case; the named table's columns go into the model so
        // options such as the select list can be built from them, and an unknown table just leaves
        // the columns empty.
        Hashtable tables = new ODataQuery().loadTables(ctx);
        String table = builder.getOptionValue("table", model);
        if (tables.containsKey(table.toUpperCase())) {
            model.columns.addAll((Vector) tables.get(table.toUpperCase()));
        }
        // Each option the resolver supports is written, so one left over from an earlier call is
        // overwritten.
        for (String option : builder.getSupportedOptions()) {
            ctx.getInput().set(option, builder.getOptionValue(option, model));
        }
        // The context keeps every row it has received, so the start index marks where this query's
        // rows begin.
        int from = ctx.getRows().size();
        String next = null;
        // First pass sends no next link; after each page the link is read from the last row added,
        // and a page that adds no rows or has no link ends the loop, e.g. four matching rows at
        // three a page give two passes.
        do {
            ctx.getInput().set("rows@next", next);
            int before = ctx.getRows().size();
            new ODataQuery().execute(ctx);
            next = ctx.getRows().size() > before ? ((DataRow) ctx.getRows().lastElement()).get("rows@next") : null;
        } while (next != null);
        // Copied so later executes on the same context don't grow the returned list.
        return new ArrayList<DataRow>(ctx.getRows().subList(from, ctx.getRows().size()));
    }

    /**
     * A row without that column contributes null.
     */
    private static List<String> column(List<DataRow> rows, String name) {
        List<String> values = new ArrayList<String>();
        for (DataRow r : rows) {
            values.add(r.get(name));
        }
        return values;
    }

    @Test
    void listsTheWorkbookTables() {
        ServiceContext ctx = connect();
        new AbstractWriter(ctx).fetchServiceDocument();
        assertEquals(2, ctx.getRows().size());
        DataRow orders = (DataRow) ctx.getRows().get(0);
        assertEquals("Orders", orders.get("name"));
        assertEquals("EntitySet", orders.get("kind"));
        // The href is the connection URL joined to the collection's relative href with "/".
        assertEquals(ctx.getProperty("url") + "/Orders", orders.get("href"));
        assertEquals("Products", ((DataRow) ctx.getRows().get(1)).get("name"));

        ServiceContext indented = new ServiceContext(properties());
        // Indented XML with whitespace text nodes between elements; the first row must still carry
        // the collection's title as its name.
        new WorkspaceFeedParser(indented).parse("<service xmlns='http://www.w3.org/2007/app' xmlns:atom='http://www.w3.org/2005/Atom'>\n"
                + " <workspace>\n  <collection href='Orders'>\n   <atom:title>Orders</atom:title>\n  </collection>\n </workspace>\n</service>",
                "application/atomsvc+xml");
        assertEquals("Orders", ((DataRow) indented.getRows().get(0)).get("name"));
    }

    @Test
    void nestedPropertiesKeepTheirParentNameInEveryEntry() {
        // No server here: writeResult parses the feed text given to it.
        ServiceContext ctx = new ServiceContext(properties());
        String entry = "<entry><content type=\"application/xml\"><m:properties><d:Name>%s</d:Name>"
                + "<d:Address><d:City>%s</d:City></d:Address></m:properties></content></entry>";
        new ODataWriter(ctx).writeResult("<feed xmlns:d=\"d\" xmlns:m=\"m\">" + String.format(entry, "A", "Rome")
                + String.format(entry, "B", "Oslo") + "</feed>", "application/atom+xml");
        // The nested Address/City becomes "Address_City" under the "properties:" prefix, and the
        // second entry must get the same name, not a longer one built from the first.
        assertEquals(List.of("Rome", "Oslo"), column(new ArrayList<DataRow>(ctx.getRows()), "properties:Address_City"));
    }

    @Test
    void eachWriterFormatsDatesWithItsOwnContextsFormat() {
        String feed = "<feed xmlns:d=\"d\" xmlns:m=\"m\"><entry><content type=\"application/xml\"><m:properties>"
                + "<d:Added m:type=\"Edm.DateTime\">2015-01-07T10:20:30</d:Added></m:properties></content></entry></feed>";
        // Only this context sets DateTimeFormat; the other must keep the default format, showing
        // that the two writers don't share one format.
        ServiceContext dated = new ServiceContext(properties("DateTimeFormat", "yyyy-MM-dd"));
        new ODataWriter(dated).writeResult(feed, "application/atom+xml");
        ServiceContext plain = new ServiceContext(properties());
        new ODataWriter(plain).writeResult(feed, "application/atom+xml");
        assertEquals("2015-01-07", ((DataRow) dated.getRows().get(0)).get("properties:Added"));
        // Default output has milliseconds and an explicit +00:00 offset.
        assertEquals("2015-01-07T10:20:30.000+00:00", ((DataRow) plain.getRows().get(0)).get("properties:Added"));
    }

    @Test
    void metadataKeepsTheKeysOfASharedTypeAndTypesItDoesNotDeclare() {
        // With useprimarykeys on, property_iskey follows the Key element of the entity type.
        ServiceContext ctx = new ServiceContext(properties("useprimarykeys", "true"));
        new MetadataParser(ctx).writeMetadata("<edmx:Edmx xmlns:edmx=\"e\"><edmx:DataServices><Schema Namespace=\"S\">"
                + "<EntityType Name=\"Fruit\"><Key><PropertyRef Name=\"Id\"/></Key><Property Name=\"Id\" Type=\"Edm.Int32\"/>"
                + "<Property Name=\"Code\" Type=\"S.Code\"/><Property Name=\"Colour\" Type=\"S.Colour\"/></EntityType>"
                + "<TypeDefinition Name=\"Code\" UnderlyingType=\"Edm.String\"/><EnumType Name=\"Colour\"><Member Name=\"Red\" Value=\"0\"/></EnumType>"
                + "<EntityContainer Name=\"C\"><EntitySet Name=\"Apples\" EntityType=\"S.Fruit\"/><EntitySet Name=\"Pears\" EntityType=\"S.Fruit\"/>"
                + "</EntityContainer></Schema></edmx:DataServices></edmx:Edmx>", true);
        // Two entity sets share the Fruit type, so there are two rows and each must report the
        // full property list and the Id key.
        assertEquals(2, ctx.getRows().size());
        for (Object row : ctx.getRows()) {
            XmlNode n = ((NodeRow) row).getNode();
            List<String> described = new ArrayList<String>();
            // Values are read with a 1-based index up to count().
            for (int c = 1; c <= n.count("property_name"); c++) {
                described.add(n.getValue("property_name", c) + " " + n.getValue("property_type", c) + " " + n.getValue("property_iskey", c));
            }
            // Code is expected as its own type name, while Colour, an EnumType, is expected with
            // ".Edm.String" after it.
            assertEquals(List.of("Id Edm.Int32 true", "Code S.Code false", "Colour S.Colour.Edm.String false"), described);
        }
    }

    @Test
    void readsTheColumnsAndTypesOfATable() {
        // Tables are keyed by upper-case name.
        Vector columns = (Vector) new ODataQuery().loadTables(connect()).get("PRODUCTS");
        List<String> described = new ArrayList<String>();
        for (Object c : columns) {
            DataRow r = (DataRow) c;
            described.add(r.get("ColumnName") + " " + r.get("other:DataSourceDataType") + " " + r.get("ISKEY"));
        }
        // Expected in name order, with the "__RowIndex" column last and the only key.
        assertEquals(List.of("Added Edm.DateTime false", "Id Edm.Double false", "InStock Edm.Boolean false", "Name Edm.String false",
                "Price Edm.Double false", "__RowIndex Edm.Int32 true"), described);
        assertEquals("Products", ((DataRow) columns.get(0)).get("TABLE_NAME"));
        assertEquals("Workbook", ((DataRow) columns.get(0)).get("other:schemanamespace"));
    }

    @Test
    void readsRowsWithSelectFilterOrderTopAndSkipAcrossPages() throws Exception {
        // Price > 1, highest first, skip one and take four; with three rows a page this crosses a
        // page boundary.
        List<DataRow> rows = select(connect(), "SELECT Name, Price FROM Products WHERE Price > 1 ORDER BY Price DESC LIMIT 4 OFFSET 1");
        assertEquals(List.of("Cherry", "Honeydew", "Grape", "Date"), column(rows, "Name"));
        assertEquals(List.of("7", "6.5", "4", "3.75"), column(rows, "Price"));
        // Added is not in the select list, so it is absent from the row.
        assertEquals(null, rows.get(0).get("Added"));
        // With "SELECT *" the select list comes from the table's columns loaded in select().
        List<DataRow> all = select(connect(), "SELECT * FROM Products WHERE Name LIKE '%e%' AND Price IS NOT NULL ORDER BY Name");
        assertEquals(List.of("Apple", "Cherry", "Date", "Elderberry", "Grape", "Honeydew"), column(all, "Name"));
        // A DateTime from the server comes back in the default format with milliseconds and
        // offset.
        assertEquals("2015-02-11T00:00:00.000+00:00", all.get(1).get("Added"));
        assertEquals("true", all.get(2).get("InStock"));
    }

    @Test
    void buildsRequestUrlsAndFollowsNextLinksWithoutSkipToken() {
        // No server needed: buildUrl only reads these input settings.
        ServiceContext ctx = new ServiceContext(properties("entityset", "My Table", "count", "InlineCount", "select", "A, B",
                "filter", "(A eq 'x y')", "top", "5", "customqueryoptions", "&a=1", "customurlparams", "b=2", "skiptoken", "$skiptoken=9"));
        // Expected encoding: "My Table" becomes My%20Table, "A, B" loses its space and becomes
        // A%2CB, parentheses and quotes are percent-encoded, InlineCount becomes
        // $inlinecount=allpages, and the custom options and URL parameters follow in that order.
        assertEquals("http://h/svc/My%20Table?$inlinecount=allpages&$select=A%2CB&$filter=%28A%20eq%20%27x%20y%27%29&$top=5&a=1&b=2&$skiptoken=9",
                new AbstractWriter(ctx).buildUrl("http://h/svc", "search"));
        ctx.getInput().set("count", "CountOnly");
        // CountOnly adds the /$count segment and drops $inlinecount, and a base URL ending in "/"
        // doesn't give a double slash.
        assertEquals("http://h/svc/My%20Table/$count?$select=A%2CB&$filter=%28A%20eq%20%27x%20y%27%29&a=1&b=2&$skiptoken=9",
                new AbstractWriter(ctx).buildUrl("http://h/svc/", "search"));
        // 2.5 is expected to print as "2.0".
        assertEquals("2.0", new AbstractWriter().versionToString(2.5));

        ServiceContext next = connect();
        next.getInput().set("table", "Products");
        // The next link is given directly, so execute follows it instead of building a URL from
        // the table.
        next.getInput().set("rows@next", next.getProperty("url") + "/Products?$filter=Price%20gt%2010|0");
        new ODataQuery().execute(next);
        // Only Elderberry has a price above 10.
        assertEquals(1, next.getRows().size());
        assertEquals("Elderberry", ((DataRow) next.getRows().get(0)).get("Name"));
    }

    @Test
    void countsRowsAloneOrBesideThem() throws Exception {
        // A count-only query gives a single row whose "count" column is the number of matches.
        List<DataRow> count = select(connect(), "SELECT COUNT(*) FROM Products WHERE InStock = true");
        assertEquals(1, count.size());
        assertEquals("7", count.get(0).get("count"));
        // A column beside COUNT(*) returns the matching rows, and the count appears on the first
        // of them.
        List<DataRow> inline = select(connect(), "SELECT Product, COUNT(*) FROM Orders WHERE Quantity > 2");
        assertEquals(List.of("Apple", "Fig", "Kiwi"), column(inline, "Product"));
        assertEquals("3", inline.get(0).get("count"));
    }

    @Test
    void createsUpdatesAndDeletesAnEntry() throws Exception {
        // Works on the "Writes/" copy so the read tests' data stays unchanged.
        ServiceContext ctx = connect("Writes/", "secret", server.getPort());
        // The entity name and schema namespace of Orders come from the loaded table metadata, and
        // createEntry needs them with the URL and entity set.
        DataRow orders = (DataRow) ((Vector) new ODataQuery().loadTables(ctx).get("ORDERS")).get(0);
        DataRow entry = properties("url", ctx.getProperty("url"), "entityset", "Orders",
                "entityname", orders.get("other:entityname"), "schemanamespace", orders.get("other:schemanamespace"));
        // Each triple is name, value and EDM type; the "&" in "Date & Fig" must survive being sent
        // and read back.
        String[][] values = {{"OrderId", "104", "Edm.Double"}, {"Product", "Date & Fig", "Edm.String"}, {"Quantity", "2", "Edm.Double"}};
        NodeRow input = new NodeRow();
        input.putAll(entry);
        // The "#" keys are set once per property, and later code reads them as repeated
        // propertyname, propertyvalue and propertytype values.
        for (String[] v : values) {
            input.put("propertyname#", v[0]);
            input.put("propertyvalue#", v[1]);
            input.put("propertytype#", v[2]);
        }
        // The new context takes its settings from ctx and its input from this row.
        ServiceContext create = new ServiceContext(ctx, input);
        new AbstractWriter(create).createEntry(null);
        DataRow created = (DataRow) create.getRows().get(0);
        assertEquals("Date & Fig", created.get("properties:Product"));
        String id = created.get("entry:id");
        // The id names the created entry by its position in the entity set.
        assertEquals(ctx.getProperty("url") + "/Orders(4)", id);

        input.set("id", id);
        // Changes one stored propertyvalue to "7"; the select below expects that as Quantity of
        // the created order.
        input.getNode().setValue("propertyvalue", "7", 2);
        ServiceContext update = new ServiceContext(ctx, input);
        new AbstractWriter(update).updateEntry(null);
        // An update reports success in a row instead of returning the entry.
        assertEquals("true", ((DataRow) update.getRows().get(0)).get("success"));
        assertEquals(List.of("7"), column(select(connect("Writes/", "secret", server.getPort()),
                "SELECT Quantity FROM Orders WHERE Product = 'Date & Fig'"), "Quantity"));

        // Deleting needs only the entry id in the input.
        new AbstractWriter(new ServiceContext(ctx, properties("id", id))).deleteEntry(null);
        // Only the orders that were in the workbook before remain.
        assertEquals(List.of("Apple", "Fig", "Apple", "Kiwi"), column(select(connect("Writes/", "secret", server.getPort()),
                "SELECT Product FROM Orders"), "Product"));
    }

    @Test
    void errorsOfTheServiceAndOfHttpReachTheCaller() throws Exception {
        // The service's own error text must reach the exception message.
        ODataException unknown = assertThrows(ODataException.class, () -> select(connect(), "SELECT * FROM Nope"));
        assertTrue(unknown.getMessage().contains("Resource not found for the segment 'Nope'"), unknown.getMessage());

        ServiceContext bad = connect();
        bad.getInput().set("table", "Products");
        // An invalid filter is set directly as ODataFilter, so the server rejects it instead of
        // the SQL parser.
        bad.getInput().set("ODataFilter", "Price gtt 2");
        ODataException filter = assertThrows(ODataException.class, () -> new ODataQuery().execute(bad));
        assertTrue(filter.getMessage().startsWith("Server reported error: Unexpected 'gtt' in $filter."), filter.getMessage());

        // The wrong password fails the NTLM sign-in.
        assertThrows(ODataException.class, () -> new AbstractWriter(connect("", "wrong", server.getPort())).fetchServiceDocument());
        // Starting and then stopping a second server yields a port with nothing listening, so the
        // connection itself fails.
        ExcelServicesStandIn stopped = new ExcelServicesStandIn(folder, 3, null, null);
        stopped.start(0);
        int port = stopped.getPort();
        stopped.stop();
        assertThrows(ODataException.class, () -> new AbstractWriter(connect("", "secret", port)).fetchServiceDocument());
    }
}
