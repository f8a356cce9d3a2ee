/*
 * Routes each HTTP request by what follows /_vti_bin/ in the decoded path: author.dll goes to
 * frontPage, the asmx services go through soap, and other GET or PUT requests read or write files
 * under root. soap checks that the first element of the SOAP body has the local name of the last
 * SOAPAction segment, dispatches to lists, versions, workflow or search, and wraps the string
 * returned in a {method}Response element; a thrown Fault becomes a fault with errorstring and
 * errorcode detail. Document records live only in the docs map, keyed by library path: doc makes
 * one on first lookup, with version 1 holding the file's current bytes and the signed-in user as
 * author, and drops it once the file is gone, while put and moved keep the map in step with the
 * disk. Custom list items exist only in the lists map, and list creates each ListData with no
 * items.
 */
package standin;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.sun.net.httpserver.HttpExchange;

/**
 * Part of the Excel Services stand-in (see README): SharePoint's own services over the stand-in's
 * folder. Each folder under the root is a document library, each folder under Lists/ a custom list
 * (its items kept in memory, its attachments in Attachments/{ID}/). It answers Lists.asmx
 * (GetListCollection, GetListItems with a CAML subset, UpdateListItems, CheckInFile, CheckOutFile,
 * attachments), Versions.asmx GetVersions, GET of the stored files and of earlier versions
 * (/_vti_history/{512 * n}/...) and PUT of a document; {@link FrontPageRpc}, {@link WorkflowService} and
 * {@link SearchService} answer author.dll, Workflow.asmx and the search services. Errors come as
 * SOAP faults (HTTP 500), as SharePoint sends them.
 */
class SharePointServices {

    static final String SP_NS = "http://schemas.microsoft.com/sharepoint/soap/";

    static final String ROWSET = " xmlns:s=\"uuid:BDC6E3F0-6DA3-11d1-A2A3-00AA00C14882\" xmlns:dt=\"uuid:C2F41010-65B3-11d1-A29F-00AA00C14882\""
            + " xmlns:rs=\"urn:schemas-microsoft-com:rowset\" xmlns:z=\"#RowsetSchema\"";

    /** An error answered as a SOAP fault (or an FrontPage RPC error): a message and SharePoint's error code. */
    static final class Fault extends Exception {
        final String code;

        Fault(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** A document or folder of a library: its item ID, who has it checked out, its versions (none for a folder). */
    static final class Doc {
        final int id;
        String checkedOutBy;
        final List<Ver> versions = new ArrayList<Ver>();

        Doc(int id) {
            this.id = id;
        }
    }

    static final class Ver {
        final int number;
        final byte[] data;
        String comment = "";
        final String createdBy;
        final long created = System.currentTimeMillis();

        Ver(int number, byte[] data, String createdBy) {
            this.number = number;
            this.data = data;
            this.createdBy = createdBy;
        }
    }

    /** A custom list: its folder and its items (field name to value, ID included). */
    static final class ListData {
        final String title;
        final File dir;
        int nextId = 1;
        final List<Map<String, String>> items = new ArrayList<Map<String, String>>();

        ListData(String title, File dir) {
            this.title = title;
            this.dir = dir;
        }
    }

    final File root;
    final String user;
    private int nextId = 1;
    /** Documents and folders by library path ("Shared Documents/a.txt"). */
    private final Map<String, Doc> docs = new HashMap<String, Doc>();
    private final Map<String, ListData> lists = new HashMap<String, ListData>();
    private final FrontPageRpc frontPage = new FrontPageRpc(this);
    private final WorkflowService workflow = new WorkflowService(this);
    private final SearchService search = new SearchService(this);

    /** The services over root; user is the one who signs in (the author of what is written). */
    SharePointServices(File root, String user) {
        this.root = root;
        this.user = user == null ? "anonymous" : user;
    }

    /** Answers the request when it is for one of these services; false leaves it to the caller. */
    boolean handle(HttpExchange ex, String rawPath) throws Exception {
        String path = URLDecoder.decode(rawPath.replace("+", "%2B"), "UTF-8");
        String lower = path.toLowerCase();
        int at = lower.indexOf("/_vti_bin/");
        String service = at < 0 ? "" : lower.substring(at + 10);
        if (service.equals("_vti_aut/author.dll")) {
            frontPage.handle(ex);
        } else if (service.equals("lists.asmx") || service.equals("versions.asmx") || service.equals("workflow.asmx")
                || service.equals("spsearch.asmx") || service.equals("search.asmx")) {
            soap(ex, service);
        } else if (at < 0 && ex.getRequestMethod().equals("GET")) {
            download(ex, path.substring(1));
        } else if (at < 0 && ex.getRequestMethod().equals("PUT")) {
            String rel = path.substring(1);
            File parent = new File(root, rel).getParentFile();
            if (rel.indexOf('/') < 0 || library(rel.split("/")[0]) == null || !parent.isDirectory()) {
                send(ex, 409, "text/plain", "409 CONFLICT: no folder for " + rel);
            } else {
                put(rel, ex.getRequestBody().readAllBytes(), "");
                send(ex, 201, "text/plain", "");
            }
        } else {
            return false;
        }
        return true;
    }

    private void soap(HttpExchange ex, String service) throws Exception {
        String action = ex.getRequestHeaders().getFirst("SOAPAction");
        action = action == null ? "" : action.replace("\"", "");
        String method = action.substring(action.lastIndexOf('/') + 1);
        Element params;
        try {
            Element body = child(Xml.parse(ex.getRequestBody()).getDocumentElement(), "Body");
            params = body == null ? null : first(body);
        } catch (Exception e) {
            sendFault(ex, "soap:Client", "Server was unable to read request. " + e.getMessage(), null);
            return;
        }
        if (params == null || !params.getLocalName().equals(method)) {
            sendFault(ex, "soap:Client", "Server did not recognize the value of HTTP Header SOAPAction: " + action + ".", null);
            return;
        }
        String host = "http://" + ex.getRequestHeaders().getFirst("Host");
        try {
            String result;
            String ns = SP_NS;
            if (service.equals("lists.asmx")) {
                result = lists(method, params, host);
            } else if (service.equals("versions.asmx")) {
                result = versions(method, params, host);
            } else if (service.equals("workflow.asmx")) {
                ns = SP_NS + "workflow/";
                result = workflow.call(method, params, host);
            } else {
                ns = action.startsWith("urn:") ? "urn:Microsoft.Search" : action.substring(0, action.lastIndexOf('/'));
                result = search.call(method, params, host);
            }
            if (result == null) {
                sendFault(ex, "soap:Client", "Server did not recognize the value of HTTP Header SOAPAction: " + action + ".", null);
                return;
            }
            send(ex, 200, "text/xml; charset=utf-8", envelope("<" + method + "Response xmlns=\"" + ns + "\"><" + method + "Result>"
                    + result + "</" + method + "Result></" + method + "Response>"));
        } catch (Fault f) {
            sendFault(ex, "soap:Server", "Exception of type 'Microsoft.SharePoint.SoapServer.SoapServerException' was thrown.",
                    "<errorstring xmlns=\"" + SP_NS + "\">" + Xml.escape(f.getMessage()) + "</errorstring><errorcode xmlns=\"" + SP_NS + "\">"
                    + f.code + "</errorcode>");
        }
    }

    private String lists(String method, Element p, String host) throws Exception {
        switch (method) {
            case "GetListCollection":
                return listCollection();
            case "GetListItems":
                return listItems(text(p, "listName"), child(p, "query"), child(p, "viewFields"), text(p, "rowLimit"), child(p, "queryOptions"));
            case "UpdateListItems":
                return updateListItems(list(text(p, "listName")), child(child(p, "updates"), "Batch"));
            case "CheckOutFile":
            case "CheckInFile": {
                String rel = pathOf(text(p, "pageUrl"));
                Doc d = doc(rel);
                if (d == null) {
                    throw new Fault("0x81070201", "The file " + rel + " does not exist.");
                }
                if (method.equals("CheckOutFile")) {
                    if (d.checkedOutBy != null && !d.checkedOutBy.equals(user)) {
                        throw new Fault("0x80070021", "The file " + rel + " is checked out for editing by " + d.checkedOutBy + ".");
                    }
                    d.checkedOutBy = user;
                } else {
                    if (d.checkedOutBy == null) {
                        throw new Fault("0x81070213", "The file " + rel + " is not checked out.");
                    }
                    d.checkedOutBy = null;
                    current(d).comment = text(p, "comment");
                }
                return "true";
            }
            case "AddAttachment": {
                ListData l = list(text(p, "listName"));
                item(l, text(p, "listItemID"));
                File f = new File(l.dir, "Attachments/" + text(p, "listItemID") + "/" + text(p, "fileName"));
                if (text(p, "fileName").matches(".*[/\\\\:].*|")) {
                    throw new Fault("0x81020073", "The file name " + text(p, "fileName") + " is not valid.");
                }
                if (f.exists()) {
                    throw new Fault("0x81020067", "A file with the name " + f.getName() + " already exists.");
                }
                f.getParentFile().mkdirs();
                Files.write(f.toPath(), Base64.getMimeDecoder().decode(text(p, "attachment")));
                return Xml.escape(url(host, relative(f)));
            }
            case "GetAttachmentCollection": {
                ListData l = list(text(p, "listName"));
                item(l, text(p, "listItemID"));
                StringBuilder sb = new StringBuilder("<Attachments>");
                File[] files = new File(l.dir, "Attachments/" + text(p, "listItemID")).listFiles();
                if (files != null) {
                    java.util.Arrays.sort(files);
                    for (File f : files) {
                        sb.append("<Attachment>").append(Xml.escape(url(host, relative(f)))).append("</Attachment>");
                    }
                }
                return sb.append("</Attachments>").toString();
            }
            case "DeleteAttachment": {
                ListData l = list(text(p, "listName"));
                item(l, text(p, "listItemID"));
                File f = new File(root, pathOf(text(p, "url")));
                if (!f.getParentFile().getParentFile().equals(new File(l.dir, "Attachments")) || !f.delete()) {
                    throw new Fault("0x81020030", "The attachment " + text(p, "url") + " does not exist.");
                }
                return "";
            }
            default:
                return null;
        }
    }

    private String listCollection() {
        StringBuilder sb = new StringBuilder("<Lists>");
        for (String lib : libraries()) {
            sb.append("<List ID=\"").append(guid(lib)).append("\" Title=\"").append(Xml.escape(lib)).append("\" DefaultViewUrl=\"/")
                    .append(Xml.escape(lib)).append("/Forms/AllItems.aspx\" ServerTemplate=\"101\" BaseType=\"1\"/>");
        }
        File[] custom = new File(root, "Lists").listFiles(File::isDirectory);
        if (custom != null) {
            java.util.Arrays.sort(custom);
            for (File f : custom) {
                sb.append("<List ID=\"").append(guid("Lists/" + f.getName())).append("\" Title=\"").append(Xml.escape(f.getName()))
                        .append("\" DefaultViewUrl=\"/Lists/").append(Xml.escape(f.getName()))
                        .append("/AllItems.aspx\" ServerTemplate=\"100\" BaseType=\"0\"/>");
            }
        }
        return sb.append("</Lists>").toString();
    }

    /** The rows of a library or list that the query picks, with paging by ListItemCollectionPositionNext. */
    private String listItems(String listName, Element query, Element viewFields, String rowLimit, Element options) throws Exception {
        List<Map<String, String>> rows;
        String library = library(listName);
        if (library != null) {
            rows = new ArrayList<Map<String, String>>();
            String folder = library;
            Element f = child(child(options, "QueryOptions"), "Folder");
            if (f != null && f.getTextContent().trim().length() > 0) {
                folder = f.getTextContent().trim().replaceAll("^/+|/+$", "");
            }
            Element va = child(child(options, "QueryOptions"), "ViewAttributes");
            String scope = va == null ? "" : va.getAttribute("Scope");
            if (!new File(root, folder).isDirectory() || !(folder + "/").startsWith(library + "/")) {
                throw new Fault("0x82000006", "The folder " + folder + " does not exist.");
            }
            collect(folder, scope, rows);
        } else {
            rows = list(listName).items;
        }
        List<Map<String, String>> picked = new ArrayList<Map<String, String>>();
        Element where = child(child(query, "Query"), "Where");
        for (Map<String, String> row : rows) {
            if (where == null || Caml.matches(first(where), row)) {
                picked.add(row);
            }
        }
        Element orderBy = child(child(query, "Query"), "OrderBy");
        picked.sort(Caml.order(orderBy));
        Element paging = child(child(options, "QueryOptions"), "Paging");
        int start = 0;
        if (paging != null) {
            String from = paging.getAttribute("ListItemCollectionPositionNext").replaceAll(".*p_ID=([0-9]+).*", "$1");
            for (int i = 0; i < picked.size(); i++) {
                if (picked.get(i).get("ID").equals(from)) {
                    start = i + 1;
                }
            }
        }
        // When rowLimit is missing or empty this stub returns every picked row at once, where
        // SharePoint falls back to the row limit of the list's default view and pages from there.
        int limit = rowLimit == null || rowLimit.isEmpty() ? 0 : Integer.parseInt(rowLimit);
        int end = limit > 0 ? Math.min(picked.size(), start + limit) : picked.size();
        List<String> fields = new ArrayList<String>();
        Element vf = child(viewFields, "ViewFields");
        for (Node n = vf == null ? null : vf.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                fields.add(((Element) n).getAttribute("Name"));
            }
        }
        StringBuilder sb = new StringBuilder("<listitems").append(ROWSET).append("><rs:data ItemCount=\"").append(end - start).append('"');
        if (end < picked.size()) {
            sb.append(" ListItemCollectionPositionNext=\"Paged=TRUE&amp;p_ID=").append(picked.get(end - 1).get("ID")).append('"');
        }
        sb.append('>');
        for (Map<String, String> row : picked.subList(start, end)) {
            sb.append(row(row, fields));
        }
        return sb.append("</rs:data></listitems>").toString();
    }

    /** A z:row of the fields given (ID always), or of all fields when none are. */
    static String row(Map<String, String> row, List<String> fields) {
        StringBuilder sb = new StringBuilder("<z:row");
        for (Map.Entry<String, String> e : row.entrySet()) {
            if (fields == null || fields.isEmpty() || fields.contains(e.getKey()) || e.getKey().equals("ID")) {
                sb.append(" ows_").append(e.getKey()).append("=\"").append(Xml.escape(e.getValue())).append('"');
            }
        }
        return sb.append("/>").toString();
    }

    /** The documents and folders of a library folder as rows: its children, or all below it with Scope Recursive(All). */
    private void collect(String folder, String scope, List<Map<String, String>> rows) {
        File[] files = new File(root, folder).listFiles();
        if (files == null) {
            return;
        }
        java.util.Arrays.sort(files);
        for (File f : files) {
            String rel = folder + "/" + f.getName();
            if (f.isDirectory() && f.getName().equals("Forms")) {
                continue;
            }
            if (!f.isDirectory() || !scope.equals("Recursive")) {
                rows.add(docRow(rel));
            }
            if (f.isDirectory() && scope.startsWith("Recursive")) {
                collect(rel, scope, rows);
            }
        }
    }

    private Map<String, String> docRow(String rel) {
        Doc d = doc(rel);
        File f = new File(root, rel);
        String id = String.valueOf(d.id);
        Map<String, String> row = new LinkedHashMap<String, String>();
        row.put("ID", id);
        row.put("LinkFilename", f.getName());
        row.put("FileLeafRef", id + ";#" + f.getName());
        row.put("FileRef", id + ";#" + rel);
        row.put("FSObjType", id + ";#" + (f.isDirectory() ? 1 : 0));
        Ver first = d.versions.isEmpty() ? null : d.versions.get(0);
        Ver last = d.versions.isEmpty() ? null : current(d);
        row.put("Created", date(first == null ? f.lastModified() : first.created));
        row.put("Created_x0020_Date", id + ";#" + row.get("Created"));
        row.put("Modified", date(last == null ? f.lastModified() : last.created));
        row.put("Last_x0020_Modified", id + ";#" + row.get("Modified"));
        row.put("Author", "1;#" + (first == null ? user : first.createdBy));
        row.put("Editor", "1;#" + (last == null ? user : last.createdBy));
        if (d.checkedOutBy != null) {
            row.put("CheckoutUser", "1;#" + d.checkedOutBy);
        }
        row.put("owshiddenversion", String.valueOf(Math.max(1, d.versions.size())));
        if (last != null) {
            row.put("File_x0020_Size", id + ";#" + last.data.length);
        }
        row.put("MetaInfo", id + ";#vti_title:SW|" + f.getName() + "\r\n_dlc_DocId:SW|STANDIN-" + Math.abs(rel.split("/")[0].hashCode() % 1000) + "-" + id);
        return row;
    }

    private String updateListItems(ListData l, Element batch) throws Fault {
        boolean stop = "Return".equals(batch.getAttribute("OnError"));
        StringBuilder sb = new StringBuilder("<Results>");
        for (Node n = batch.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!(n instanceof Element) || !((Element) n).getLocalName().equals("Method")) {
                continue;
            }
            Element m = (Element) n;
            String cmd = m.getAttribute("Cmd");
            Map<String, String> fields = new LinkedHashMap<String, String>();
            for (Node c = m.getFirstChild(); c != null; c = c.getNextSibling()) {
                if (c instanceof Element) {
                    fields.put(((Element) c).getAttribute("Name").replaceFirst("^ows_", ""), c.getTextContent());
                }
            }
            sb.append("<Result ID=\"").append(Xml.escape(m.getAttribute("ID"))).append(',').append(Xml.escape(cmd)).append("\">");
            Map<String, String> item = null;
            String error = null;
            if (cmd.equals("New")) {
                item = new LinkedHashMap<String, String>();
                item.put("ID", String.valueOf(l.nextId++));
                fields.remove("ID");
                item.put("Title", "");
                item.putAll(fields);
                item.put("Created", date(System.currentTimeMillis()));
                item.put("Modified", item.get("Created"));
                item.put("Author", "1;#" + user);
                item.put("Editor", "1;#" + user);
                item.put("owshiddenversion", "1");
                l.items.add(item);
            } else if (cmd.equals("Update") || cmd.equals("Moderate") || cmd.equals("Delete")) {
                item = find(l, fields.get("ID"));
                if (item == null) {
                    error = "Item does not exist. It may have been deleted by another user.";
                } else if (cmd.equals("Delete")) {
                    l.items.remove(item);
                    deleteTree(new File(l.dir, "Attachments/" + item.get("ID")));
                    item = null;
                } else {
                    item.putAll(fields);
                    item.put("Modified", date(System.currentTimeMillis()));
                    item.put("Editor", "1;#" + user);
                    item.put("owshiddenversion", String.valueOf(Integer.parseInt(item.get("owshiddenversion")) + 1));
                }
            } else {
                error = "Invalid command: " + cmd + ".";
            }
            if (error != null) {
                sb.append("<ErrorCode>0x81020016</ErrorCode><ErrorText>").append(Xml.escape(error)).append("</ErrorText></Result>");
                if (stop) {
                    break;
                }
                continue;
            }
            sb.append("<ErrorCode>0x00000000</ErrorCode>");
            if (item != null) {
                sb.append(row(item, null).replace("<z:row", "<z:row xmlns:z=\"#RowsetSchema\""));
            }
            sb.append("</Result>");
        }
        return sb.append("</Results>").toString();
    }

    private String versions(String method, Element p, String host) throws Fault {
        if (!method.equals("GetVersions")) {
            return null;
        }
        String rel = text(p, "fileName").replaceAll("^/+", "");
        Doc d = doc(rel);
        if (d == null || d.versions.isEmpty()) {
            throw new Fault("0x81070201", "The file " + rel + " does not exist.");
        }
        String lib = rel.split("/")[0];
        StringBuilder sb = new StringBuilder("<results xmlns=\"" + SP_NS + "\"><list id=\"" + guid(lib) + "\"/><versioning enabled=\"1\"/><settings url=\"")
                .append(Xml.escape(url(host, lib + "/Forms/DocumentLibraryProperties"))).append("\"/>");
        for (int i = d.versions.size() - 1; i >= 0; i--) {
            Ver v = d.versions.get(i);
            boolean last = i == d.versions.size() - 1;
            sb.append("<result version=\"").append(last ? "@" : "").append(v.number).append(".0\" url=\"")
                    .append(Xml.escape(url(host, last ? rel : "_vti_history/" + 512 * v.number + "/" + rel))).append("\" created=\"")
                    .append(date(v.created)).append("\" createdBy=\"").append(Xml.escape(v.createdBy)).append("\" size=\"").append(v.data.length)
                    .append("\" comments=\"").append(Xml.escape(v.comment)).append("\"/>");
        }
        return sb.append("</results>").toString();
    }

    /** GET of a stored file, or of an earlier version under _vti_history/{512 * n}/. */
    private void download(HttpExchange ex, String rel) throws IOException {
        byte[] data = null;
        if (rel.startsWith("_vti_history/")) {
            String[] parts = rel.split("/", 3);
            Doc d = parts.length == 3 ? doc(parts[2]) : null;
            int n = parts.length == 3 && parts[1].matches("[0-9]+") ? Integer.parseInt(parts[1]) / 512 : 0;
            if (d != null && n >= 1 && n <= d.versions.size()) {
                data = d.versions.get(n - 1).data;
            }
        } else if (new File(root, rel).isFile()) {
            data = Files.readAllBytes(new File(root, rel).toPath());
        }
        if (data == null) {
            send(ex, 404, "text/plain", ("404 FILE NOT FOUND: " + rel).getBytes(StandardCharsets.UTF_8));
        } else {
            send(ex, 200, "application/octet-stream", data);
        }
    }

    // The site's state.

    /** The document libraries: the folders under the root but Lists and _vti_*. */
    List<String> libraries() {
        List<String> names = new ArrayList<String>();
        File[] dirs = root.listFiles(File::isDirectory);
        if (dirs != null) {
            java.util.Arrays.sort(dirs);
            for (File d : dirs) {
                if (!d.getName().equals("Lists") && !d.getName().startsWith("_vti_")) {
                    names.add(d.getName());
                }
            }
        }
        return names;
    }

    /** The library of that title (ignoring case), or null. */
    String library(String title) {
        for (String lib : libraries()) {
            if (lib.equalsIgnoreCase(title)) {
                return lib;
            }
        }
        return null;
    }

    /** The custom list of that title (a folder under Lists/). */
    ListData list(String title) throws Fault {
        File[] dirs = new File(root, "Lists").listFiles(File::isDirectory);
        for (File d : dirs == null ? new File[0] : dirs) {
            if (d.getName().equalsIgnoreCase(title)) {
                return lists.computeIfAbsent(d.getName(), k -> new ListData(k, d));
            }
        }
        throw new Fault("0x82000006", "List does not exist.\n\nThe page you selected contains a list that does not exist.  It may have been deleted by another user.");
    }

    static Map<String, String> find(ListData l, String id) {
        for (Map<String, String> item : l.items) {
            if (item.get("ID").equals(id)) {
                return item;
            }
        }
        return null;
    }

    private static Map<String, String> item(ListData l, String id) throws Fault {
        Map<String, String> item = find(l, id);
        if (item == null) {
            throw new Fault("0x81020016", "Item does not exist. It may have been deleted by another user.");
        }
        return item;
    }

    /** The record of a document or folder in a library (made for one found on disk), or null when there is none. */
    Doc doc(String rel) {
        File f = new File(root, rel);
        if (!f.exists() || rel.indexOf('/') < 0 || library(rel.split("/")[0]) == null) {
            docs.remove(rel);
            return null;
        }
        Doc d = docs.get(rel);
        if (d == null) {
            d = new Doc(nextId++);
            if (f.isFile()) {
                try {
                    d.versions.add(new Ver(1, Files.readAllBytes(f.toPath()), user));
                } catch (IOException e) {
                    throw new java.io.UncheckedIOException(e);
                }
            }
            docs.put(rel, d);
        }
        return d;
    }

    /** Writes a new version of a document. */
    void put(String rel, byte[] data, String comment) throws IOException {
        File f = new File(root, rel);
        Doc d = doc(rel);
        Files.write(f.toPath(), data);
        if (d == null) {
            d = doc(rel);
        } else {
            d.versions.add(new Ver(d.versions.size() + 1, data, user));
        }
        current(d).comment = comment;
    }

    /** Moves (or copies) the records of a document or folder and what is below it. */
    void moved(String from, String to, boolean copy) {
        for (String key : new ArrayList<String>(docs.keySet())) {
            if (key.equals(from) || key.startsWith(from + "/")) {
                Doc d = copy ? null : docs.remove(key);
                if (d != null) {
                    docs.put(to + key.substring(from.length()), d);
                }
            }
        }
    }

    static Ver current(Doc d) {
        return d.versions.get(d.versions.size() - 1);
    }

    /** The library path of a URL ("http://host/Shared%20Documents/a.txt") or server-relative path. */
    static String pathOf(String url) {
        String p = url.matches("^[a-zA-Z]+://.*") ? URI.create(url.replace(" ", "%20")).getPath() : url;
        return p.replaceAll("^/+", "");
    }

    String relative(File f) {
        return root.toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/');
    }

    /** The URL of a path, each segment percent-encoded. */
    static String url(String host, String rel) {
        StringBuilder sb = new StringBuilder(host);
        for (String segment : rel.split("/")) {
            sb.append('/').append(java.net.URLEncoder.encode(segment, StandardCharsets.UTF_8).replace("+", "%20"));
        }
        return sb.toString();
    }

    static String guid(String name) {
        return "{" + UUID.nameUUIDFromBytes(name.toLowerCase().getBytes(StandardCharsets.UTF_8)) + "}";
    }

    static String date(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }

    static void deleteTree(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                deleteTree(c);
            }
        }
        f.delete();
    }

    // SOAP and XML.

    static Element child(Element e, String localName) {
        for (Node n = e == null ? null : e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && localName.equals(n.getLocalName())) {
                return (Element) n;
            }
        }
        return null;
    }

    static Element first(Element e) {
        for (Node n = e == null ? null : e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                return (Element) n;
            }
        }
        return null;
    }

    static String text(Element e, String localName) {
        Element c = child(e, localName);
        return c == null ? "" : c.getTextContent();
    }

    static String envelope(String body) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body>"
                + body + "</soap:Body></soap:Envelope>";
    }

    static void sendFault(HttpExchange ex, String code, String message, String detail) throws IOException {
        send(ex, 500, "text/xml; charset=utf-8", envelope("<soap:Fault><faultcode>" + code + "</faultcode><faultstring>" + Xml.escape(message)
                + "</faultstring>" + (detail == null ? "<detail/>" : "<detail>" + detail + "</detail>") + "</soap:Fault>"));
    }

    static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        send(ex, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        try {
            InputStream in = ex.getRequestBody();
            while (in.read(new byte[4096]) > 0) {
                // what is left of the request is dropped
            }
        } catch (IOException e) {
            // already read and closed
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    /** XML parsing and escaping. */
    static final class Xml {
        static org.w3c.dom.Document parse(InputStream in) throws Exception {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            return f.newDocumentBuilder().parse(in);
        }

        static org.w3c.dom.Document parse(String text) throws Exception {
            return parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
        }

        static String escape(String s) {
            return ODataText.escape(s == null ? "" : s).replace("\r", "&#13;").replace("\n", "&#10;");
        }
    }

    /** The CAML subset of the queries: Eq, Neq, Contains, BeginsWith, And, Or over FieldRef/Value; OrderBy. */
    static final class Caml {
        static boolean matches(Element e, Map<String, String> row) {
            String op = e.getLocalName();
            if (op.equals("And") || op.equals("Or")) {
                Element a = first(e);
                Node b = a.getNextSibling();
                while (!(b instanceof Element)) {
                    b = b.getNextSibling();
                }
                return op.equals("And") ? matches(a, row) && matches((Element) b, row) : matches(a, row) || matches((Element) b, row);
            }
            String value = display(row.get(child(e, "FieldRef").getAttribute("Name")));
            String wanted = text(e, "Value");
            switch (op) {
                case "Eq": return value.equalsIgnoreCase(wanted);
                case "Neq": return !value.equalsIgnoreCase(wanted);
                case "Contains": return value.toLowerCase().contains(wanted.toLowerCase());
                case "BeginsWith": return value.toLowerCase().startsWith(wanted.toLowerCase());
                // Other operators that SharePoint's CAML accepts, such as Gt, Lt or IsNull, end
                // here in an IllegalArgumentException rather than a filtered result.
                default: throw new IllegalArgumentException("Unsupported CAML operator: " + op);
            }
        }

        /** The order of the OrderBy field (numbers as numbers), else by ID. */
        static Comparator<Map<String, String>> order(Element orderBy) {
            Element ref = first(orderBy);
            String field = ref == null ? "ID" : ref.getAttribute("Name");
            boolean descending = ref != null && ref.getAttribute("Ascending").equalsIgnoreCase("FALSE");
            Comparator<Map<String, String>> c = (a, b) -> {
                String x = display(a.get(field));
                String y = display(b.get(field));
                return x.matches("-?[0-9]+") && y.matches("-?[0-9]+") ? Long.compare(Long.parseLong(x), Long.parseLong(y)) : x.compareToIgnoreCase(y);
            };
            return descending ? c.reversed() : c;
        }

        /** A lookup value "id;#text" shown as its text. */
        static String display(String v) {
            int at = v == null ? -1 : v.indexOf(";#");
            return v == null ? "" : at < 0 ? v : v.substring(at + 2);
        }
    }
}
