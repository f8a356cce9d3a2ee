/*
 * Holds the properties of one VTIMEZONE calendar component as strings, with a standard and a
 * daylight sub-block, and moves them between objects and calendar text. parse fills the fields
 * from a calendar reader and serialize writes them back as text. copyOf, clone and areEqual copy
 * or compare all fifteen fields. reset sets every field to an empty string except version, which
 * becomes 2.0, and the constructor starts from that state.
 */
package ZalriVia;

public class VTimeZone implements Cloneable
{
   private String tzid;
   /**
    * Not written by serialize, not read by parse and not counted by hasData, so the 2.0 default
    * alone does not make a zone look populated.
    */
   private String version;
   private String lastModified;
   private String url;
   private String standardStart;
   private String standardRrule;
   private String standardOffsetFrom;
   private String standardOffsetTo;
   private String standardName;
   private String daylightStart;
   private String daylightRrule;
   private String daylightOffsetFrom;
   private String daylightOffsetTo;
   private String daylightName;
   /**
    * Raw text of the VTIMEZONE node captured by parse; hasData and areEqual take it into account,
    * but serialize does not write it.
    */
   private String sourceText;

   public VTimeZone() {
      this.reset();
   }

   public void reset() {
      this.tzid = "";
      this.version = "2.0";
      this.lastModified = "";
      this.url = "";
      this.standardStart = "";
      this.standardRrule = "";
      this.standardOffsetFrom = "";
      this.standardOffsetTo = "";
      this.standardName = "";
      this.daylightStart = "";
      this.daylightRrule = "";
      this.daylightOffsetFrom = "";
      this.daylightOffsetTo = "";
      this.daylightName = "";
      this.sourceText = "";
   }

   /**
    * True when any field other than version is non-empty; version is left out because reset always
    * sets it, which would otherwise make every zone count as having data.
    */
   boolean hasData() {
      return this.tzid.length() > 0 || this.lastModified.length() > 0 || this.url.length() > 0 || this.sourceText.length() > 0 || this.standardStart.length() > 0 || this.standardRrule.length() > 0 || this.standardOffsetFrom.length() > 0 || this.standardOffsetTo.length() > 0 || this.standardName.length() > 0 || this.daylightStart.length() > 0 || this.daylightRrule.length() > 0 || this.daylightName.length() > 0 || this.daylightOffsetTo.length() > 0 || this.daylightOffsetFrom.length() > 0;
   }

   // return calendar data
   public String serialize() {
      // A zone with no data serializes to an empty string instead of an empty BEGIN/END pair.
      if (!this.hasData()) {
         return "";
      } else {
         IcalWriter writer = new IcalWriter();
         IcalUtils.writeProperty(writer, "BEGIN", "VTIMEZONE");
         // TZID and LAST-MODIFIED are passed even when empty; url is parsed and compared, but
         // serialize writes no URL line.
         IcalUtils.writeProperty(writer, "TZID", this.tzid);
         IcalUtils.writeProperty(writer, "LAST-MODIFIED", this.lastModified);
         // A sub-block is written only when at least one of its five fields is set; for example, a
         // zone with only daylight fields gets a DAYLIGHT block and no STANDARD block.
         if (this.standardStart.length() > 0 || this.standardRrule.length() > 0 || this.standardOffsetFrom.length() > 0 || this.standardOffsetTo.length() > 0 || this.standardName.length() > 0) {
            IcalUtils.writeProperty(writer, "BEGIN", "STANDARD");
            IcalUtils.writeProperty(writer, "DTSTART", this.standardStart);
            IcalUtils.writeProperty(writer, "RRULE", this.standardRrule);
            IcalUtils.writeProperty(writer, "TZOFFSETFROM", this.standardOffsetFrom);
            IcalUtils.writeProperty(writer, "TZOFFSETTO", this.standardOffsetTo);
            IcalUtils.writeProperty(writer, "TZNAME", this.standardName);
            IcalUtils.writeProperty(writer, "END", "STANDARD");
         }

         if (this.daylightStart.length() > 0 || this.daylightRrule.length() > 0 || this.daylightOffsetFrom.length() > 0 || this.daylightOffsetTo.length() > 0 || this.daylightName.length() > 0) {
            IcalUtils.writeProperty(writer, "BEGIN", "DAYLIGHT");
            IcalUtils.writeProperty(writer, "DTSTART", this.daylightStart);
            IcalUtils.writeProperty(writer, "RRULE", this.daylightRrule);
            IcalUtils.writeProperty(writer, "TZOFFSETFROM", this.daylightOffsetFrom);
            IcalUtils.writeProperty(writer, "TZOFFSETTO", this.daylightOffsetTo);
            IcalUtils.writeProperty(writer, "TZNAME", this.daylightName);
            IcalUtils.writeProperty(writer, "END", "DAYLIGHT");
         }

         IcalUtils.writeProperty(writer, "END", "VTIMEZONE");
         return writer.getText();
      }
   }

   public void parse(IcalReader r) throws IcalException {
      IcalPropertyReader propertyReader = new IcalPropertyReader();
      // Without a VTIMEZONE node, parse returns without touching any field, so earlier values
      // remain; call reset first to clear them.
      if (r.hasNode("/VCALENDAR/VTIMEZONE")) {
         r.selectNode("/VCALENDAR/VTIMEZONE");
         this.sourceText = r.getRawText();
         // Each property is read by its full path from the calendar root, and the sub-block paths
         // differ only in STANDARD or DAYLIGHT; version is not read, so it keeps its previous
         // value.
         this.tzid = propertyReader.readProperty(r, "/VCALENDAR/VTIMEZONE/TZID");
         this.lastModified = propertyReader.readProperty(r, "/VCALENDAR/VTIMEZONE/LAST-MODIFIED");
         this.url = propertyReader.readProperty(r, "/VCALENDAR/VTIMEZONE/URL");
         this.standardStart = propertyReader.readProperty(r, "/VCALENDAR/VTIMEZONE/STANDARD/DTSTART");
         this.standardRrule = propertyReader.readProperty(r, "/VCALENDAR/VTIMEZONE/STANDARD/RRULE");
         this.standardOffsetFrom = propertyReader.readProperty(r, "/VCALENDAR/VTIMEZONE/STANDARD/TZOFFSETFROM");
         this.standardOffsetTo = propertyReader.readProperty(r, "/VCALENDAR/VTIMEZONE/STANDARD/TZOFFSETTO");
         this.standardName = propertyReader.readProperty(r, "/VCALENDAR/VTIMEZONE/STANDARD/TZNAME");
         this.daylightStart = propertyReader.readProperty(r, "/VCALENDAR/VTIMEZONE/DAYLIGHT/DTSTART");
         this.daylightRrule = propertyReader.readProperty(r, "/VCALENDAR/VTIMEZONE/DAYLIGHT/RRULE");
         this.daylightOffsetFrom = propertyReader.readProperty(r, "/VCALENDAR/VTIMEZONE/DAYLIGHT/TZOFFSETFROM");
         this.daylightOffsetTo = propertyReader.readProperty(r, "/VCALENDAR/VTIMEZONE/DAYLIGHT/TZOFFSETTO");
         this.daylightName = propertyReader.readProperty(r, "/VCALENDAR/VTIMEZONE/DAYLIGHT/TZNAME");
      }
   }

   /**
    * version and sourceText have no setters; they change only through reset, copyOf and, for
    * sourceText, parse.
    */
   public void setTzid(String tzid) {
      this.tzid = tzid;
   }

   public void setLastModified(String lastModified) {
      this.lastModified = lastModified;
   }

   public void setUrl(String url) {
      this.url = url;
   }

   public void setStandardStart(String standardStart) {
      this.standardStart = standardStart;
   }

   public void setStandardRrule(String standardRrule) {
      this.standardRrule = standardRrule;
   }

   public void setStandardOffsetFrom(String standardOffsetFrom) {
      this.standardOffsetFrom = standardOffsetFrom;
   }

   public void setStandardOffsetTo(String standardOffsetTo) {
      this.standardOffsetTo = standardOffsetTo;
   }

   public void setStandardName(String standardName) {
      this.standardName = standardName;
   }

   public void setDaylightStart(String daylightStart) {
      this.daylightStart = daylightStart;
   }

   public void setDaylightRrule(String daylightRrule) {
      this.daylightRrule = daylightRrule;
   }

   public void setDaylightOffsetFrom(String daylightOffsetFrom) {
      this.daylightOffsetFrom = daylightOffsetFrom;
   }

   public void setDaylightOffsetTo(String daylightOffsetTo) {
      this.daylightOffsetTo = daylightOffsetTo;
   }

   public void setDaylightName(String daylightName) {
      this.daylightName = daylightName;
   }

   public String getTzid() {
      return this.tzid;
   }

   public String getLastModified() {
      return this.lastModified;
   }

   public String getUrl() {
      return this.url;
   }

   public String getStandardStart() {
      return this.standardStart;
   }

   public String getStandardRrule() {
      return this.standardRrule;
   }

   public String getStandardOffsetFrom() {
      return this.standardOffsetFrom;
   }

   public String getStandardOffsetTo() {
      return this.standardOffsetTo;
   }

   public String getStandardName() {
      return this.standardName;
   }

   public String getDaylightStart() {
      return this.daylightStart;
   }

   public String getDaylightRrule() {
      return this.daylightRrule;
   }

   public String getDaylightOffsetFrom() {
      return this.daylightOffsetFrom;
   }

   public String getDaylightOffsetTo() {
      return this.daylightOffsetTo;
   }

   public String getDaylightName() {
      return this.daylightName;
   }

   /**
    * super.clone makes a shallow copy. Sharing fields is acceptable because all of them are
    * immutable Strings.
    */
   @Override
   public Object clone() throws CloneNotSupportedException {
      return super.clone();
   }

   /**
    * Returns null for null and a field-by-field copy for a VTimeZone; for any other type it
    * returns a freshly reset instance instead of throwing.
    */
   public static VTimeZone copyOf(Object other) {
      if (other == null) {
         return null;
      } else {
         VTimeZone copy = new VTimeZone();
         if (other instanceof VTimeZone) {
            copy.tzid = ((VTimeZone)other).tzid;
            copy.version = ((VTimeZone)other).version;
            copy.lastModified = ((VTimeZone)other).lastModified;
            copy.url = ((VTimeZone)other).url;
            copy.standardStart = ((VTimeZone)other).standardStart;
            copy.standardRrule = ((VTimeZone)other).standardRrule;
            copy.standardOffsetFrom = ((VTimeZone)other).standardOffsetFrom;
            copy.standardOffsetTo = ((VTimeZone)other).standardOffsetTo;
            copy.standardName = ((VTimeZone)other).standardName;
            copy.daylightStart = ((VTimeZone)other).daylightStart;
            copy.daylightRrule = ((VTimeZone)other).daylightRrule;
            copy.daylightOffsetFrom = ((VTimeZone)other).daylightOffsetFrom;
            copy.daylightOffsetTo = ((VTimeZone)other).daylightOffsetTo;
            copy.daylightName = ((VTimeZone)other).daylightName;
            copy.sourceText = ((VTimeZone)other).sourceText;
         }

         return copy;
      }
   }

   /**
    * A null argument is compared as a freshly reset zone, so null equals new VTimeZone(), while a
    * non-null argument of another type throws ClassCastException at the cast. All fifteen fields
    * are compared in declaration order with case-sensitive String.equals, and the first difference
    * returns false.
    */
   public static boolean areEqual(Object obj1, Object obj2) {
      VTimeZone val1 = obj1 == null ? new VTimeZone() : (VTimeZone)obj1;
      VTimeZone val2 = obj2 == null ? new VTimeZone() : (VTimeZone)obj2;
      return !val1.tzid.equals(val2.tzid) ? false : (!val1.version.equals(val2.version) ? false : (!val1.lastModified.equals(val2.lastModified) ? false : (!val1.url.equals(val2.url) ? false : (!val1.standardStart.equals(val2.standardStart) ? false : (!val1.standardRrule.equals(val2.standardRrule) ? false : (!val1.standardOffsetFrom.equals(val2.standardOffsetFrom) ? false : (!val1.standardOffsetTo.equals(val2.standardOffsetTo) ? false : (!val1.standardName.equals(val2.standardName) ? false : (!val1.daylightStart.equals(val2.daylightStart) ? false : (!val1.daylightRrule.equals(val2.daylightRrule) ? false : (!val1.daylightOffsetFrom.equals(val2.daylightOffsetFrom) ? false : (!val1.daylightOffsetTo.equals(val2.daylightOffsetTo) ? false : (!val1.daylightName.equals(val2.daylightName) ? false : val1.sourceText.equals(val2.sourceText))))))))))))));
   }
}
