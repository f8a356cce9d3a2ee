/*
 * Feeds ServiceInitializer a connection row through a minimal QueryContext and checks the settings
 * it writes. The first test points the result at a local workbook server started on a temporary
 * folder and fetches the service document through it. The second checks the default library, the
 * auth scheme mapping and the error raised when File is missing.
 */
package ZalriVia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import standin.ExcelServicesStandIn;
import standin.SampleWorkbook;

/** ServiceInitializer turning the connection properties into the OData layer's settings. */
class ServiceInitializerTest {

    /** The QueryContext of the engine that calls ServiceInitializer: the connection's properties. */
    private static QueryContext engine(DataRow connection) {
        // execute throws, so these tests pass only if initialize never calls it.
        return new QueryContext() {
            public Object getService(String name) {
                // The lambda returns the connection row only for the "_connection" key and null
                // for any other.
                return (LanguageService) set -> set.equals("_connection") ? connection : null;
            }

            public PropertyBag newPropertyBag() {
                return new DefaultEntry();
            }

            public PropertyBag[] execute(QueryOperation operation, PropertyBag input) {
                throw new UnsupportedOperationException();
            }
        };
    }

    private static DataRow initialize(String... pairs) {
        DataRow connection = new DefaultEntry();
        // Arguments are name, value pairs; an odd count would throw on pairs[i + 1].
        for (int i = 0; i < pairs.length; i += 2) {
            connection.put(pairs[i], pairs[i + 1]);
        }
        DataRow settings = new DefaultEntry();
        ServiceInitializer.initialize(engine(connection), settings);
        return settings;
    }

    @Test
    void onPremiseSettingsReachTheWorkbookWithNtlm() throws Exception {
        Path folder = Files.createTempDirectory("si");
        // The path mirrors the Library, Folder and File values below, whose spaces the URL must
        // encode as %20.
        SampleWorkbook.write(new File(folder.toFile(), "Team Files/Q1 2015/Book 1.xlsx"));
        ExcelServicesStandIn server = new ExcelServicesStandIn(folder.toFile(), 100, "alice", "secret");
        server.start(0);
        try {
            DataRow s = initialize("URL", "http://127.0.0.1:" + server.getPort(), "Library", "Team Files", "Folder", "Q1 2015",
                    "File", "Book 1.xlsx", "SharePointEdition", "SharePoint OnPremise", "User", "alice", "Password", "secret", "Timeout", "10");
            // Expected shape: the base URL, then /_vti_bin/ExcelRest.aspx/, then library, folder
            // and file each percent-encoded, then /OData.
            assertEquals("http://127.0.0.1:" + server.getPort() + "/_vti_bin/ExcelRest.aspx/Team%20Files/Q1%202015/Book%201.xlsx/OData",
                    s.get("url"));
            assertEquals("NTLM", s.get("authscheme"));
            // A lowercase id shaped 8-4-4-4-12 hex digits.
            assertTrue(s.get("connectionid").matches("[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}"));
            ServiceContext ctx = new ServiceContext(s);
            new AbstractWriter(ctx).fetchServiceDocument();
            assertEquals("Orders", ((DataRow) ctx.getRows().get(0)).get("name"));
        } finally {
            server.stop();
            try (Stream<Path> files = Files.walk(folder)) {
                // Reverse order deletes files before the folders that hold them.
                files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
    }

    @Test
    void libraryDefaultsAuthSchemesAndARequiredFile() {
        DataRow k = initialize("URL", "http://sp.test/sites/x/", "File", "B.xlsx", "SharePointEdition", "onpremise",
                "AuthScheme", "KerberosDelegation");
        // With no Library given, Shared Documents is used, and the base URL's trailing slash is
        // not doubled.
        assertEquals("http://sp.test/sites/x/_vti_bin/ExcelRest.aspx/Shared%20Documents/B.xlsx/OData", k.get("url"));
        assertEquals("PROPRIETARY", k.get("authscheme"));
        assertTrue(assertThrows(ODataException.class, () -> initialize("URL", "http://sp.test/"))
                .getMessage().contains("File connection property is required"));
    }
}
