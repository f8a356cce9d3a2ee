package ZalriVia;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.ExcelServicesStandIn;

/**
 * The SharePoint clients on the SOAP base against the stand-in server (NTLM sign-in as alice): the
 * document library over FrontPage RPC and Lists/Versions.asmx (SharePointClient), list items and
 * attachments (ExcelListService), workflows (WorkflowTaskClient) and search
 * (ExcelServicesSettings over ExcelQueryClient).
 */
class SharePointClientsTest {

    /**
     * Static, so one folder serves the whole class and is the server's root.
     */
    @TempDir
    static File folder;

    /**
     * Per test: local source and target files.
     */
    @TempDir
    File local;

    private static ExcelServicesStandIn server;

    private static File library;

    @BeforeAll
    static void start() throws Exception {
        library = new File(folder, "Shared Documents");
        library.mkdirs();
        new File(folder, "Lists/Contacts").mkdirs();
        // Page size 100 keeps listings to one page unless a test sets RowLimit.
        server = new ExcelServicesStandIn(folder, 100, "alice", "secret");
        server.start(0);
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    private static String url() {
        return "http://127.0.0.1:" + server.getPort() + "/";
    }

    /**
     * Returns the same client with its own type so it can wrap the constructor call.
     */
    private static <T extends SharePointOnlineClient> T signIn(T client) {
        client.setUrl(url());
        client.setUser("alice");
        client.setPassword("secret");
        return client;
    }

    private SharePointClient library() {
        SharePointClient c = signIn(new SharePointClient(null, null));
        // File names passed to the client are relative to this library.
        c.setLibrary("Shared Documents");
        return c;
    }

    private File localFile(String name, String text) throws Exception {
        File f = new File(local, name);
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    @Test
    void documentLibraryOverFrontPageRpc() throws Exception {
        SharePointClient c = library();
        c.setLocalFile(localFile("hello.txt", "hello library").getPath());
        // Stored on disk under the same name, spaces and brackets included.
        c.uploadFile("a [1].txt");
        assertEquals("hello library", Files.readString(new File(library, "a [1].txt").toPath()));
        c.createFolder("Reports");
        assertTrue(new File(library, "Reports").isDirectory());

        // Clears the local file path set for the upload before the check-out calls.
        c.setLocalFile("");
        c.checkOut("a [1].txt");
        c.undoCheckOut("a [1].txt");
        // The check-out was undone, so check-in fails with code 909 and the server's message.
        ServiceException e = assertThrows(ServiceException.class, () -> c.checkIn("a [1].txt", "done"));
        assertEquals(909, e.getCode());
        assertTrue(e.getMessage().contains("is not checked out"), e.getMessage());
        // The raw RPC status of the failed call stays readable through config.
        assertEquals("589840", c.config("RPCStatusCode"));
        c.checkOut("a [1].txt");
        c.checkIn("a [1].txt", "done");

        c.renameFile("a [1].txt", "b.txt");
        // The move target names the library itself, while the copy below gives "" and lands at the
        // library root, where d.txt is downloaded from.
        c.moveFile("b.txt", "Shared Documents/Reports", "c.txt");
        c.copyFile("Reports/c.txt", "", "d.txt");
        assertFalse(new File(library, "b.txt").exists());
        assertTrue(new File(library, "Reports/c.txt").isFile());

        File copy = new File(local, "copy.txt");
        c.setLocalFile(copy.getPath());
        c.downloadFile("d.txt");
        assertEquals("hello library", Files.readString(copy.toPath()));
        c.deleteFile("d.txt");
        assertFalse(new File(library, "d.txt").exists());
    }

    @Test
    void anUploadStreamWaitsForTheUpload() throws Exception {
        SharePointClient c = library();
        // The stream is set before createFolder and must still be there, unread, for uploadFile.
        c.setUploadStream(new ByteArrayInputStream("streamed".getBytes(StandardCharsets.UTF_8)));
        c.createFolder("Streams");
        assertTrue(new File(library, "Streams").isDirectory());
        c.uploadFile("streamed.txt");
        assertEquals("streamed", Files.readString(new File(library, "streamed.txt").toPath()));
    }

    @Test
    void encryptedUploadAndDecryptingDownload() throws Exception {
        // 32 bytes make an AES-256 key; (byte) (200 + i) wraps, e.g. 200 becomes -56; the 16-byte
        // IV stays all zeros.
        byte[] key = new byte[32];
        byte[] iv = new byte[16];
        for (int i = 0; i < key.length; i++) {
            key[i] = (byte) (200 + i);
        }
        SharePointClient c = library();
        // Key and IV are handed to the client as hex text.
        c.config("EncryptionKey=" + HexFormat.of().formatHex(key));
        c.config("EncryptionIV=" + HexFormat.of().formatHex(iv));
        String text = "a secret text, longer than one AES block";
        c.setLocalFile(localFile("plain.txt", text).getPath());
        c.uploadFile("secret.bin");

        // Builds the expected file with AES/CBC/PKCS5Padding: the 40-byte text pads to 48 bytes,
        // and the stored file must match these bytes exactly.
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        assertArrayEquals(aes.doFinal(text.getBytes(StandardCharsets.UTF_8)), Files.readAllBytes(new File(library, "secret.bin").toPath()));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Downloading into a stream with the same key and IV must give the plain text back.
        c.setDownloadStream(out);
        c.downloadFile("secret.bin");
        assertEquals(text, out.toString(StandardCharsets.UTF_8));
    }

    @Test
    void libraryListingVersionsAndIds() throws Exception {
        SharePointClient c = library();
        c.setLocalFile(localFile("v1.txt", "first").getPath());
        c.uploadFile("v.txt");
        c.setLocalFile(localFile("v2.txt", "second!").getPath());
        // The comment belongs to the second upload of v.txt, which makes a second version.
        c.config("DocComment=update");
        c.uploadFile("v.txt");
        new File(library, "Old").mkdir();

        // Set before copying to a target given as "Shared Documents/Old".
        c.config("ResolveLibraryNames=true");
        c.copyFile("v.txt", "Shared Documents/Old", "v-copy.txt");
        assertEquals("second!", Files.readString(new File(library, "Old/v-copy.txt").toPath()));
        c.config("UseSOAP=true");
        c.checkOut("v.txt");
        // Stores the listing in config as DocumentCount and indexed Document* values starting at
        // 0.
        c.config("StoreDocumentList=true");
        c.getListItems();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < Integer.parseInt(c.config("DocumentCount")); i++) {
            names.add(c.config("DocumentFileName[" + i + "]"));
            if (names.get(i).equals("v.txt")) {
                assertEquals("alice", c.config("DocumentCheckedOutBy[" + i + "]"));
            } else if (names.get(i).equals("Old")) {
                assertEquals("True", c.config("DocumentIsFolder[" + i + "]"));
            }
        }
        assertTrue(names.containsAll(List.of("v.txt", "Old")), names.toString());
        // The caller's query picks the items, though IncludeOrderById is on.
        c.config("IncludeOrderById=true");
        // A CAML query that matches only the "Old" folder; one result proves the query is used.
        c.config("Query=<Query><Where><Eq><FieldRef Name='LinkFilename'/><Value Type='Text'>Old</Value></Eq></Where></Query>");
        c.getListItems();
        assertEquals("1", c.config("DocumentCount"));
        assertEquals("Old", c.config("DocumentFileName[0]"));
        // Cleared so later calls list without a filter.
        c.config("Query=");
        c.setLocalFile("");
        c.checkIn("v.txt", "checked");

        c.loadVersions("v.txt");
        Vector versions = c.getVersions();
        // Newest first: the current version is "@2.0", with the check-in comment and the 7 bytes
        // of "second!".
        assertEquals(2, versions.size());
        Version current = (Version) versions.get(0);
        assertEquals("@2.0", current.getVersion());
        assertEquals("checked", current.getComments());
        assertEquals(7, current.getSize());
        File old = new File(local, "old.txt");
        // With VersionURL set, downloadFile fetches that older version, so the file holds "first".
        c.config("VersionURL=" + ((Version) versions.get(1)).getUrl());
        c.setLocalFile(old.getPath());
        c.downloadFile("v.txt");
        assertEquals("first", Files.readString(old.toPath()));

        assertTrue(c.getDocumentId("v.txt").startsWith("STANDIN-"), c.getDocumentId("v.txt"));
        // A file the library doesn't hold gives a ServiceException.
        assertThrows(ServiceException.class, () -> c.getDocumentId("missing.txt"));
    }

    /** Rows and attachment URLs the list client reports. */
    static class ListEvents implements ListListener {
        /**
         * Each row as "id:title", in the order reported.
         */
        final List<String> rows = new ArrayList<>();
        /**
         * Attachment URLs as reported.
         */
        final List<String> files = new ArrayList<>();

        public void onFile(String url) {
            files.add(url);
        }

        public void onRow(int index, String id, String title, String created) {
            rows.add(id + ":" + title);
        }

        public void onProgress(int code, String message) {
        }
    }

    @Test
    void listItemsAndAttachments() throws Exception {
        ListEvents events = new ListEvents();
        // The listener collects rows and attachment URLs; the second argument is not needed.
        ExcelListService l = signIn(new ExcelListService(events, null));
        l.setListName("Contacts");
        // Two result rows, each with only a Title entry, which newList sends as new items; the
        // server numbers them 1 and 2.
        for (String name : new String[] {"Ann", "Bob"}) {
            ResultRow row = new ResultRow();
            row.addEntry();
            row.setName("Title");
            row.setValue(name);
            l.getResults().add(row);
        }
        l.newList();
        assertEquals(List.of("1:Ann", "2:Bob"), events.rows);

        // One row a page: the first call leaves this next-page token, and the second call follows
        // it.
        l.config("RowLimit=1");
        l.getListItems();
        assertEquals("Paged=TRUE&p_ID=1", l.getNextPageToken());
        l.getListItems();
        assertEquals(2, l.getResults().size());
        assertEquals("Bob", l.getFieldValue(1, "ows_Title"));
        ResultRow ann = (ResultRow) l.getResults().get(0);
        // Entries are reached by moving to each index, and names come back with the "ows_" prefix.
        for (int i = 0; i < ann.size(); i++) {
            ann.moveTo(i);
            if (ann.getName().equals("ows_Title")) {
                ann.setValue("Anna");
            }
        }
        // Bob's row is removed so updateList sends only Ann's.
        l.getResults().remove(1);
        l.updateList();
        assertEquals("Anna", l.getFieldValue(0, "ows_Title"));

        l.setInputStream(new ByteArrayInputStream("card".getBytes(StandardCharsets.UTF_8)));
        // The content comes from the input stream set above, under item 1.
        l.addAttachment("1", "ann card.txt");
        File stored = new File(folder, "Lists/Contacts/Attachments/1/ann card.txt");
        assertEquals("card", Files.readString(stored.toPath()));
        l.getAttachments("1");
        assertEquals(List.of(url() + "Lists/Contacts/Attachments/1/ann card.txt"), events.files);
        // Deletes by the URL the listener reported.
        l.deleteAttachment("1", events.files.get(0));
        assertFalse(stored.exists());

        // deleteList acts on the rows still in the results, Ann here; the limit and page token are
        // reset so the listing starts at the first page and shows only Bob.
        events.rows.clear();
        l.deleteList();
        l.config("RowLimit=");
        l.setNextPageToken("");
        l.getListItems();
        assertEquals(List.of("2:Bob"), events.rows);

        l.setContent("uploaded");
        // Uploads the text set with setContent to a full URL, with the space encoded.
        l.uploadFile(url() + "Shared%20Documents/up.txt");
        assertEquals("uploaded", Files.readString(new File(library, "up.txt").toPath()));
    }

    @Test
    void faultsAndBatchErrorsAreReported() {
        ExcelListService l = signIn(new ExcelListService(null, null));
        l.setListName("Nowhere");
        // The server fault for an unknown list arrives as code 909 with its message.
        ServiceException e = assertThrows(ServiceException.class, l::getListItems);
        assertEquals(909, e.getCode());
        assertTrue(e.getMessage().contains("List does not exist."), e.getMessage());

        l.setListName("Contacts");
        // A row naming a nonexistent item id; the batch error must become an exception.
        ResultRow row = new ResultRow();
        row.addEntry();
        row.setName("ID");
        row.setValue("999");
        l.getResults().add(row);
        e = assertThrows(ServiceException.class, l::updateList);
        assertEquals(909, e.getCode());
        assertTrue(e.getMessage().startsWith("Item does not exist."), e.getMessage());
    }

    /** The templates the workflow client reports. */
    static class WorkflowEvents implements WorkflowListener {
        final List<String> templates = new ArrayList<>();

        public void fireItemEvent(String baseId, String description, String templateId, String instantiationUrl, String name) {
            // Records "name:templateId" for each template.
            templates.add(name + ":" + templateId);
        }

        public void fireError(int code, String message) {
        }

        public void fireFile(byte[] certificate, String subject, String issuer, String status, boolean[] accept) {
        }

        public void fireMessage(String message) {
        }
    }

    /**
     * Fails the test when the field is absent.
     */
    private static HeaderEntry field(Vector entries, String name) {
        for (Object o : entries) {
            if (((HeaderEntry) o).getName().equals(name)) {
                return (HeaderEntry) o;
            }
        }
        throw new AssertionError(name + " missing");
    }

    @Test
    void workflowTemplatesTasksStartAndAlter() throws Exception {
        Files.writeString(new File(library, "report.docx").toPath(), "to approve");
        WorkflowEvents events = new WorkflowEvents();
        WorkflowTaskClient w = signIn(new WorkflowTaskClient(events, null));
        // The site URL here is the path of the document the workflow runs on.
        w.setSiteUrl("/Shared Documents/report.docx");
        w.loadTemplates();
        // The one template reported must carry the client's template id.
        assertEquals(List.of("Approval:" + w.getTemplateId()), events.templates);
        // The default reviewer is the signed-in user.
        assertEquals("alice", field(w.getWorkflowParams(), "ReviewersPersonDisplayName").getValue());
        field(w.getWorkflowParams(), "Description").setValue("Check the figures");
        w.startWorkflow();
        // A second start on the same document fails while the first instance runs.
        ServiceException e = assertThrows(ServiceException.class, w::startWorkflow);
        assertTrue(e.getMessage().contains("already a running workflow instance"), e.getMessage());

        w.loadTodos();
        assertEquals(1, w.getTodoCount());
        assertEquals("Check the figures", field(w.getTodoFields(), "ows_Body").getValue());
        // Completing the task via alterTodo removes it from the to-do list.
        field(w.getTodoFields(), "ows_Status").setValue("Completed");
        w.alterTodo();
        w.loadTodos();
        assertEquals(0, w.getTodoCount());
    }

    @Test
    void searchThroughTheSettings() throws Exception {
        // Two of the three files mention "budget".
        Files.writeString(new File(library, "budget 2024.txt").toPath(), "the yearly budget, budget and costs");
        Files.writeString(new File(library, "notes.txt").toPath(), "a budget note");
        Files.writeString(new File(library, "other.txt").toPath(), "nothing here");
        ExcelServicesSettings s = new ExcelServicesSettings();
        // Going by the values passed, these setters carry the server URL, the user and the
        // password.
        s.setUserAgent(url());
        s.setWorkingDirectory("alice");
        s.setLocalAddress("secret");
        assertEquals("ONLINE", s.getStatusMessage());
        // The store location "MY" also gives the certificate name and the "CurrentUser" store
        // path.
        s.setCertificateLocation("MY");
        assertEquals("MY", s.getCertificateLocation());
        assertEquals("MY", s.getCertificateName());
        assertEquals("CurrentUser", s.getCertificateStorePath());

        // Two result columns: Title, given value 2, and Rank.
        s.addItem();
        s.setItemName(0, "Title");
        s.setItemValue(0, 2);
        s.addItem();
        s.setItemName(1, "Rank");
        // Searches for "budget"; the expected values put "notes" first and "budget 2024" second
        // with rank 3, titles without extension.
        s.loadFromFile("budget");
        assertEquals(2, s.getCacheTimeout());
        assertEquals("Title", s.getHeaderName(0));
        assertEquals("notes", s.getHeaderValue(0));
        assertEquals("budget 2024", s.formatEntry(1, "Title"));
        assertEquals("3", s.formatEntry(1, "Rank"));
        // A column that was not requested gives code 909.
        SettingsRuntimeException e = assertThrows(SettingsRuntimeException.class, () -> s.formatEntry(0, "Author"));
        assertEquals(909, e.getCode());

        Files.writeString(new File(library, "r&d plan.txt").toPath(), "r&d <draft>");
        // Search text with "&" and "<" must reach the server intact and match the file's content.
        s.loadFromFile("r&d <draft>");
        assertEquals("r&d plan", s.formatEntry(0, "Title"));
    }
}
