/*
 * Answers Status with a fixed string and QueryEx by scanning every library folder on disk at each
 * call, with no index. search walks each folder recursively in name order, reads every file whole
 * and adds one hit map per match, keyed by property name. call then sorts the hits, cuts the page
 * and writes the schema columns and diffgram rows as strings. Any other method gives null, which
 * SharePointServices answers as an unrecognized SOAPAction fault.
 */
package standin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Part of the Excel Services stand-in (see README): the search services (spsearch.asmx,
 * search.asmx) over the documents of {@link SharePointServices}. QueryEx takes a QueryPacket with
 * keyword text (type STRING): a document matches when each word is in its name or its text, and
 * ranks by the number of times the words occur. The answer is the DataSet SharePoint sends:
 * RelevantResults rows with the properties asked for (Title, Path, Size, Write, Author,
 * FileExtension, Rank, WorkId; these when none are), sorted by SortByProperties or rank and cut to
 * the Range, with the total and the elapsed time in the schema. Status answers ONLINE.
 */
class SearchService {

    private static final List<String> PROPERTIES = java.util.Arrays.asList("WorkId", "Rank", "Title", "Author", "Size", "Path", "Write", "FileExtension");

    private final SharePointServices site;

    SearchService(SharePointServices site) {
        this.site = site;
    }

    String call(String method, Element p, String host) throws Exception {
        if (method.equals("Status")) {
            return "ONLINE";
        }
        if (!method.equals("QueryEx")) {
            return null;
        }
        long started = System.nanoTime();
        Element packet = SharePointServices.Xml.parse(SharePointServices.text(p, "queryXml")).getDocumentElement();
        Element query = SharePointServices.child(packet, "Query");
        Element text = SharePointServices.child(SharePointServices.child(query, "Context"), "QueryText");
        // SharePoint's QueryEx also takes full-text SQL queries (QueryText type MSSQLFT); this
        // stub refuses them with a fault.
        if (text == null || !text.getAttribute("type").equals("STRING")) {
            throw new SharePointServices.Fault("0x80004005", "Only keyword queries (QueryText type STRING) are supported.");
        }
        String[] words = text.getTextContent().trim().toLowerCase(Locale.ROOT).split("\\s+");
        List<String> properties = new ArrayList<String>();
        Element props = SharePointServices.child(query, "Properties");
        for (Node n = props == null ? null : props.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                properties.add(((Element) n).getAttribute("name"));
            }
        }
        if (properties.isEmpty()) {
            properties = PROPERTIES;
        }
        List<Map<String, String>> hits = new ArrayList<Map<String, String>>();
        for (String lib : site.libraries()) {
            search(lib, words, host, hits);
        }
        Comparator<Map<String, String>> order = Comparator.comparing(h -> -Long.parseLong(h.get("Rank")));
        Element sortBy = SharePointServices.first(SharePointServices.child(query, "SortByProperties"));
        if (sortBy != null) {
            String name = sortBy.getAttribute("name");
            Comparator<Map<String, String>> c = (a, b) -> {
                String x = a.getOrDefault(name, "");
                String y = b.getOrDefault(name, "");
                return x.matches("[0-9]+") && y.matches("[0-9]+") ? Long.compare(Long.parseLong(x), Long.parseLong(y)) : x.compareToIgnoreCase(y);
            };
            order = sortBy.getAttribute("Direction").equals("Descending") ? c.reversed() : c;
        }
        hits.sort(order);
        Element range = SharePointServices.child(query, "Range");
        int startAt = Math.max(1, number(SharePointServices.text(range, "StartAt"), 1));
        int count = number(SharePointServices.text(range, "Count"), 10);
        List<Map<String, String>> page = hits.subList(Math.min(hits.size(), startAt - 1), Math.min(hits.size(), startAt - 1 + Math.max(0, count)));
        StringBuilder columns = new StringBuilder();
        StringBuilder rows = new StringBuilder();
        for (String name : properties) {
            if (!PROPERTIES.contains(name)) {
                throw new SharePointServices.Fault("0x80004005", "Property doesn't exist or is used in a manner inconsistent with schema settings: " + name + ".");
            }
            columns.append("<xs:element name=\"").append(name).append("\" type=\"xs:string\" minOccurs=\"0\"/>");
        }
        for (int i = 0; i < page.size(); i++) {
            rows.append("<RelevantResults diffgr:id=\"RelevantResults").append(i + 1).append("\" msdata:rowOrder=\"").append(i).append("\">");
            for (String name : properties) {
                rows.append('<').append(name).append('>').append(SharePointServices.Xml.escape(page.get(i).get(name))).append("</").append(name).append('>');
            }
            rows.append("</RelevantResults>");
        }
        long elapsed = (System.nanoTime() - started) / 1000000;
        return "<xs:schema id=\"Results\" xmlns=\"\" xmlns:xs=\"http://www.w3.org/2001/XMLSchema\" xmlns:msdata=\"urn:schemas-microsoft-com:xml-msdata\""
                + " xmlns:msprop=\"urn:schemas-microsoft-com:xml-msprop\"><xs:element name=\"Results\" msdata:IsDataSet=\"true\" msprop:ElapsedTime=\""
                + elapsed + "\"><xs:complexType><xs:choice minOccurs=\"0\" maxOccurs=\"unbounded\"><xs:element name=\"RelevantResults\" msprop:TotalRows=\""
                + hits.size() + "\" msprop:IsTotalRowsExact=\"True\"><xs:complexType><xs:sequence>" + columns
                + "</xs:sequence></xs:complexType></xs:element></xs:choice></xs:complexType></xs:element></xs:schema>"
                + "<diffgr:diffgram xmlns:msdata=\"urn:schemas-microsoft-com:xml-msdata\" xmlns:diffgr=\"urn:schemas-microsoft-com:xml-diffgram-v1\">"
                + "<Results xmlns=\"\">" + rows + "</Results></diffgr:diffgram>";
    }

    /** The documents below folder that hold every word, with their properties. */
    private void search(String folder, String[] words, String host, List<Map<String, String>> hits) throws IOException {
        File[] files = new File(site.root, folder).listFiles();
        if (files == null) {
            return;
        }
        java.util.Arrays.sort(files);
        for (File f : files) {
            String rel = folder + "/" + f.getName();
            if (f.isDirectory()) {
                search(rel, words, host, hits);
                continue;
            }
            String text = (f.getName() + "\n" + new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)).toLowerCase(Locale.ROOT);
            long rank = 0;
            for (String w : words) {
                int n = 0;
                for (int at = text.indexOf(w); at >= 0; at = text.indexOf(w, at + w.length())) {
                    n++;
                }
                if (n == 0) {
                    rank = 0;
                    break;
                }
                rank += n;
            }
            if (rank == 0) {
                continue;
            }
            SharePointServices.Doc d = site.doc(rel);
            Map<String, String> hit = new LinkedHashMap<String, String>();
            int dot = f.getName().lastIndexOf('.');
            hit.put("WorkId", String.valueOf(d.id));
            hit.put("Rank", String.valueOf(rank));
            hit.put("Title", dot > 0 ? f.getName().substring(0, dot) : f.getName());
            hit.put("Author", SharePointServices.current(d).createdBy);
            hit.put("Size", String.valueOf(f.length()));
            hit.put("Path", host + "/" + rel);
            hit.put("Write", SharePointServices.date(f.lastModified()).replace(' ', 'T'));
            hit.put("FileExtension", dot > 0 ? f.getName().substring(dot + 1) : "");
            hits.add(hit);
        }
    }

    private static int number(String s, int otherwise) {
        return s.trim().matches("-?[0-9]+") ? Integer.parseInt(s.trim()) : otherwise;
    }
}
