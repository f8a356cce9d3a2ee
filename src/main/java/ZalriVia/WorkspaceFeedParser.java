/*
 * Reads an OData service document in Atom XML or JSON and reports each collection it lists to a
 * ServiceContext. parse chooses the format from the content type and makes this object the handler
 * of the matching parser. Its callbacks track the element path in currentPath and the pending text
 * in textBuffer, and they build WorkspaceEntry objects from these. Once parsing ends, the entries
 * are sorted by name, and each one is sent as href, name and kind properties followed by a finish
 * call. Callbacks store exceptions in parseError instead of throwing, most steps skip their work
 * once it is set, and parse rethrows it.
 */
package ZalriVia;

import java.util.Vector;

public class WorkspaceFeedParser extends AbstractWriter implements ODataVisitor, ResultListener {
   ServiceContext feedHandler;
   XmlReader xmlParser = new XmlReader();
   JsonReader jsonParser = new JsonReader();
   /**
    * Slash-joined element names from the root, such as "/service/workspace/collection". A name is
    * appended on start and its segment removed on end.
    */
   private String currentPath = "";
   private Exception parseError = null;
   Vector entries = new Vector();
   /**
    * Text received since the last element boundary; start and end callbacks reset it.
    */
   String textBuffer = "";

   public WorkspaceFeedParser(ServiceContext handler) throws ODataException {
      this.feedHandler = handler;
   }

   public void parse(String s, String contentType) throws ODataException {
      // A content type containing "json" in any case selects JSON, and a blank content type or any
      // other type selects ATOM.
      if(!FunctionUtil.isBlank(contentType) && contentType.toLowerCase().contains("json")) {
         this.format = "JSON";
      } else {
         this.format = "ATOM";
      }

      if(this.format.equals("ATOM")) {
         this.xmlParser.setHandler(this);
         this.xmlParser.setValidating(false);
         this.xmlParser.setNamespaceAware(false);
         this.xmlParser.parse(s);
      } else {
         this.jsonParser.setHandler(this);
         this.jsonParser.setLenient(true);
         this.jsonParser.parse(s);
      }

      // Errors from the parse callbacks are checked before anything is sent to the handler.
      if(this.parseError != null) {
         if(this.parseError instanceof ODataException) {
            throw (ODataException)this.parseError;
         }

         // Exceptions that are not ODataException are wrapped with the code "xml", even for JSON
         // input.
         throw new ODataException("xml", DerException.describe(this.parseError));
      } else {
         // The sorted copy replaces the field, so the entries go out in name order.
         this.entries = this.sortEntries(this.entries);

         for(int i = 0; i < this.entries.size(); ++i) {
            this.emitAttribute("href", ((WorkspaceEntry)this.entries.elementAt(i)).href);
            this.emitAttribute("name", ((WorkspaceEntry)this.entries.elementAt(i)).name);
            this.emitAttribute("kind", ((WorkspaceEntry)this.entries.elementAt(i)).kind);
            this.emitEntry();
         }

         // Checked again because emitAttribute and emitEntry record failures in parseError instead
         // of throwing them.
         if(this.parseError instanceof ODataException) {
            throw (ODataException)this.parseError;
         } else if(this.parseError != null) {
            throw new ODataException("xml", DerException.describe(this.parseError));
         }
      }
   }

   public void onCharacters(byte[] bytes) {
      try {
         if(this.parseError == null) {
            // Text accumulates across calls until the next start or end element clears it.
            this.textBuffer = this.textBuffer + StringUtils.bytesToString(bytes, this.charset);
         }
      } catch (Exception ex) {
         // If the bytes cannot be decoded in the charset, the text is dropped and the error is
         // kept.
         this.textBuffer = "";
         this.parseError = ex;
      }

   }

   /**
    * These empty callbacks and the connection callbacks below have no effect on parsing.
    */
   public void onComment(String string) {
   }

   public void onEndPrefixMapping(String string) {
   }

   public void onError(int value, String string) {
   }

   public void onEvalEntity(String string, String[] string2) {
   }

   public void onIgnorableWhitespace(String string) {
   }

   public void onMeta(String string) {
   }

   public void onProcessingInstruction(String string) {
   }

   public void onStartPrefixMapping(String string, String string2) {
   }

   public void onSpecialSection(String string, String string2) {
   }

   public void startElement(String uri, String localName, String name, boolean atts) {
      try {
         if(this.parseError == null) {
            // Clearing the buffer here means only text inside the innermost open element reaches
            // endElement.
            this.textBuffer = "";
            // Namespace prefixes are dropped, so "app:collection" is matched as "collection".
            name = this.stripPrefix(name);
            this.currentPath = this.currentPath + "/" + name;
            // The path is lowercased, so element names match regardless of case.
            String path = this.currentPath.toLowerCase();
            if(path.equals("/service/workspace/collection") || path.equals("/service/workspace/singleton") || path.equals("/service/workspace/function-import")) {
               String href = this.xmlParser.getAttribute("href");
               // A relative href such as "Customers" becomes serviceUrl + "Customers", and values
               // starting with "http" (https too) are kept as they are.
               if(!href.startsWith("http")) {
                  href = this.serviceUrl + href;
               }

               WorkspaceEntry entry = new WorkspaceEntry();
               entry.href = href;
               // The name keeps its original case after stripPrefix, hence the lowercase
               // comparisons.
               if(name.toLowerCase().equals("collection")) {
                  entry.kind = "EntitySet";
               } else if(name.toLowerCase().equals("singleton")) {
                  entry.kind = "Singleton";
               } else if(name.toLowerCase().equals("function-import")) {
                  entry.kind = "FunctionImport";
               }

               this.entries.add(entry);
            }
         }
      } catch (Exception ex) {
         this.parseError = ex;
      }

   }

   public void endElement(String uri, String localName, String name, boolean atts) {
      try {
         // The path still ends with the closing element, so a closing title matches here and
         // textBuffer holds the title text. That text becomes the name of the most recently added
         // entry.
         String path = this.currentPath.toLowerCase();
         if(path.equals("/service/workspace/collection/title") || path.equals("/service/workspace/singleton/title") || path.equals("/service/workspace/function-import/title")) {
            ((WorkspaceEntry)this.entries.lastElement()).name = this.textBuffer;
         }

         if(this.parseError == null) {
            // Removes the last segment, from the final '/' (code 47) onward.
            this.currentPath = this.currentPath.substring(0, this.currentPath.lastIndexOf(47));
         }
      } catch (Exception ex) {
         this.parseError = ex;
      }

      this.textBuffer = "";
   }

   public void onJsonStartElement(String name) {
      try {
         if(this.parseError == null) {
            // Unnamed elements, such as array items, never extend the path, so items of the
            // "value" array are still seen at "/json/value".
            if(!name.equals("")) {
               this.currentPath = this.currentPath + "/" + name;
            }

            // an unnamed element inside the collection array starts a new entry
            if((this.currentPath.toLowerCase().equals("/json/value") || this.currentPath.toLowerCase().equals("/json/d/entitysets")) && name.equals("")) {
               WorkspaceEntry entry = new WorkspaceEntry();
               this.entries.add(entry);
            }
         }
      } catch (Exception ex) {
         this.parseError = ex;
      }

   }

   public void onJsonEndElement(String name) {
      try {
         String url;
         // Members of an item in the "value" array fill the latest entry, and each value is
         // JSON-unescaped and stripped of quotes.
         if(this.currentPath.toLowerCase().startsWith("/json/value/")) {
            WorkspaceEntry entry = (WorkspaceEntry)this.entries.lastElement();
            if(this.currentPath.toLowerCase().equals("/json/value/name")) {
               entry.name = this.stripQuotes(StringUtils.unescapeJson(this.textBuffer));
            } else if(this.currentPath.toLowerCase().equals("/json/value/kind")) {
               entry.kind = this.stripQuotes(StringUtils.unescapeJson(this.textBuffer));
            } else if(this.currentPath.toLowerCase().equals("/json/value/url")) {
               // Relative URLs get the service URL in front, the same rule as the Atom href.
               url = this.stripQuotes(StringUtils.unescapeJson(this.textBuffer));
               if(!url.startsWith("http")) {
                  url = this.serviceUrl + url;
               }

               entry.href = this.stripQuotes(StringUtils.unescapeJson(url));
            }
         } else if(this.currentPath.toLowerCase().equals("/json/d/entitysets") && name.equals("")) {
            WorkspaceEntry entry = (WorkspaceEntry)this.entries.lastElement();
            entry.name = this.stripQuotes(StringUtils.unescapeJson(this.textBuffer));
            entry.href = this.serviceUrl + entry.name;
         }

         // Only named elements pushed a segment in onJsonStartElement, so only they pop one here,
         // which keeps the path balanced.
         if(this.parseError == null && !name.equals("")) {
            this.currentPath = this.currentPath.substring(0, this.currentPath.lastIndexOf(47));
         }
      } catch (Exception ex) {
         this.parseError = ex;
      }

      this.textBuffer = "";
   }

   public void onLog(int value, String key) {
   }

   public void onStatus(String s, int value, String string2) {
   }

   public void onDisconnected(int value, String string) {
   }

   public void onHeader(String s, String s2) {
   }

   public void onRedirect(String s, boolean[] b) {
   }

   public void onSetCookie(String name, String value, String expires, String domain, String path, boolean secure) {
   }

   public void onConnectionStatus(String s, int value, String s2) {
   }

   private void emitAttribute(String name, String value) {
      try {
         if(this.parseError == null) {
            // XML entities are decoded for both formats before the value goes to the handler.
            String decoded = StringUtils.unescapeXml(value);
            this.feedHandler.setProperty(name, decoded);
         }
      } catch (Exception ex) {
         this.parseError = ex;
      }

   }

   private void emitEntry() {
      try {
         if(this.parseError == null) {
            // One finish call follows the three properties of each entry.
            this.feedHandler.finish();
         }
      } catch (Exception ex) {
         this.parseError = ex;
      }

   }

   /**
    * Insertion sort by String.compareTo, which is case-sensitive. Each entry goes before the first
    * name strictly greater than its own, so equal names keep their input order: B1, A, B2 sorts to
    * A, B1, B2.
    */
   private Vector sortEntries(Vector entries) {
      Vector sortedValues = new Vector();

      for(int i = 0; i < entries.size(); ++i) {
         WorkspaceEntry entry = (WorkspaceEntry)entries.elementAt(i);
         String name = entry.name;
         boolean inserted = false;

         for(int j = 0; j < sortedValues.size(); ++j) {
            if(name.compareTo(((WorkspaceEntry)sortedValues.elementAt(j)).name) < 0) {
               sortedValues.insertElementAt(entry, j);
               inserted = true;
               break;
            }
         }

         if(!inserted) {
            sortedValues.add(entry);
         }
      }

      return sortedValues;
   }

   private String stripPrefix(String value) {
      // Returns the text after the first ':' (code 58), or the whole name when there is none.
      return value.indexOf(58) != -1?value.substring(value.indexOf(58) + 1):value;
   }
}
