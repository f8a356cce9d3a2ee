/*
 * Parses a JSON string leniently and writes the root object's scalar members to a PropertyWriter
 * as name/value pairs, skipping the metadata member. Each value passes through convertDate, which
 * strips one pair of surrounding double quotes and turns a /Date(ms) value into a DateConverter
 * string. Any failure ends as a single ODataException.
 */
package ZalriVia;

import java.util.Vector;

public class JsonFeedReader {
   private static String metadataKey = "__metadata";
   private static final long epochTicks = 621355968000000000L;
   private static String dateMarker = "/Date(";

   private void writeProperties(PropertyWriter writer, JsonNode node) throws ODataException {
      Vector children = node.getChildren();

      for(int nodeCount = 0; nodeCount < children.size(); ++nodeCount) {
         JsonNode child = (JsonNode)children.elementAt(nodeCount);
         String name = child.getName();
         // Only members with no children are written, so nested objects are skipped whole, and the
         // metadata key is matched ignoring case.
         if(!name.equalsIgnoreCase(metadataKey) && child.getChildCount() <= 0) {
            String elValue = child.getValue();
            writer.addProperty(name, convertDate(elValue));
         }
      }

   }

   public void parseFeed(PropertyWriter writer, String data) throws ODataException {
      try {
         JsonReader parser = new JsonReader(null, new Object());
         parser.setLenient(true);
         parser.parse(data);
         JsonNode node = (JsonNode)parser.selectPath("/");
         // A root not named "json" writes nothing and raises no error.
         if(node.getName().equalsIgnoreCase("json")) {
            this.writeProperties(writer, node);
         }

         return;
      } catch (Exception ex) {
         // Every exception, the writer's ODataException included, is replaced by this fixed
         // message without its cause.
         throw new ODataException("rsb:feed_parser", "Examplesoft feed parser could not parse an item in the feed.");
      }
   }

   private static String convertDate(String value) {
      String date = value;
      if(value != null) {
         if(value.length() > 1) {
            char c1 = value.charAt(0);
            char c2 = value.charAt(value.length() - 1);
            if(c1 == 34 && c2 == 34) {
               date = value.substring(1, value.length() - 1);
            }
         }

         int idx1 = date.indexOf(dateMarker);
         if(idx1 > -1) {
            // The first ')' (code 41) in the string must come after the marker, or the value is
            // returned unconverted.
            int idx2 = date.indexOf(41);
            if(idx2 > idx1) {
               String dateTime = date.substring(idx1 + dateMarker.length(), idx2);
               // 100-nanosecond ticks from 0001-01-01 to the Unix epoch
               long ticks = 621355968000000000L;

               // For example, "/Date(1000)" gives 1000 ms if it parses, which adds 10,000,000
               // ticks, one second past the epoch. A number that does not parse leaves ticks at
               // the epoch itself.
               try {
                  long msSinceEpoch = NameMatcher.parseLong(dateTime);
                  ticks += 10000L * msSinceEpoch;
               } catch (Exception ignored) {
               }

               DateConverter converted = new DateConverter(ticks);
               date = converted.toString();
            }
         }
      }

      return date;
   }
}
