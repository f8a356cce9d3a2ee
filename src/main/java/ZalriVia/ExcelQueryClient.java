/*
 * Sends QueryEx and Status SOAP calls to a search web service and turns the QueryEx response into
 * hit totals and per-result name/value rows. executeQuery builds a QueryPacket XML from the option
 * fields, choosing elements and the service path with supportsVersion. It calls the service, reads
 * totals from the response schema, then parses the response again into resultDocument.
 * setCurrentIndex and getPropertyValue both go through loadRows, which refills the shared allRows
 * from one result of resultDocument, so a query must run before they return anything. Option
 * strings reach handleConfig, and events are forwarded when the first constructor argument is an
 * ExcelServicesSettingsApi.
 */
package ZalriVia;

import java.util.Vector;

public class ExcelQueryClient extends SharePointOnlineClient {
  /**
   * Holds ItemEntry objects; executeQuery requests each name as a property and also sorts by it
   * when its value is nonzero (1 ascending, any other nonzero value descending).
   */
  private Vector sortProperties = new Vector();
  /**
   * Copies of the current result's rows, rebuilt by setCurrentIndex and emptied by each new query
   * or setDefaults.
   */
  private Vector pageRows = new Vector();
  /**
   * Scratch rows of the result most recently read by loadRows; getPropertyValue overwrites them as
   * well.
   */
  private Vector allRows = new Vector();
  private TextBuffer statusRequest = new TextBuffer();
  /**
   * Element name of the result last read by loadRows, returned by the ResultType config; it
   * follows getPropertyValue calls too, not only the current index.
   */
  private TextBuffer resultSchema = new TextBuffer();
  private boolean enableStemming;
  private boolean ignoreAllNoiseQuery;
  private boolean trimDuplicates;
  private boolean capitalizeFirstLetters;
  private boolean highlightQuerySuggestions;
  private boolean includeImplicitAnd;
  private boolean includePreQuerySuggestions;
  private boolean includeHighConfidenceResults;
  private boolean includeRelevantResults;
  private boolean includeSpecialTermResults;
  private boolean totalResultsExact;
  /**
   * Bit set turned into ResubmitFlag elements: bits 1, 16, 8, 2 and 4 each add one named flag in
   * executeQuery, so 6 sends the two spellcheck flags.
   */
  private int resubmitFlags;
  /**
   * Sent as EnableSpellcheck: 1 is suggest, 2 is on, any other value off.
   */
  private int spellCheckMode;
  /**
   * 0, 1 and 2 choose the provider name in executeQuery; other values send an empty ResultProvider
   * element.
   */
  private int resultProvider;
  private int count;
  private int startAt;
  private int currentIndex;
  private int rowCount;
  /**
   * 0 sends the query text as STRING, any other value as MSSQLFT.
   */
  private int queryType;
  /**
   * Mapped to a bit by supportsVersion, which gates request elements, config setters and the
   * service path.
   */
  private int sharePointVersion;
  private int elapsedTime;
  private int totalHits;
  /**
   * A separately parsed copy of the last response with a DOM, so loadRows can move its own XPath
   * cursor without moving the client's.
   */
  private XmlDocument resultDocument;
  /**
   * Set only when the first constructor argument implements ExcelServicesSettingsApi; otherwise
   * forwarded events are dropped.
   */
  private ExcelServicesSettingsApi listener = null;
  /** The certificates ExcelServicesSettings names, kept for its caller. */
  private CertificateSpec certificate = new CertificateSpec();
  private CertificateSpec clientCertificate = new CertificateSpec();
  private CertificateSpec serverCertificate = new CertificateSpec();
 
  public ExcelQueryClient(Object obj1, Object obj2) {
    super(obj1, obj2);

    if (obj1 instanceof ExcelServicesSettingsApi) {
      listener = (ExcelServicesSettingsApi)obj1;
    }

    resultDocument = new XmlDocument(null, obj2);
    resultDocument.setBuildDom(true);

    // Construction does not fail on a ServiceException from setDefaults; fields keep whatever
    // values it had reached.
    try {
      setDefaults();
    } catch (ServiceException e) {
    }
  }
  
  public boolean getEnableStemming() {
    return enableStemming;
  }
  
  public boolean getIgnoreAllNoiseQuery() {
    return ignoreAllNoiseQuery;
  }
  
  public boolean getTrimDuplicates() {
    return trimDuplicates;
  }

  public int getCount() {
    return count;
  }
  
  public int getStartAt() {
    return startAt;
  }
  
  public int getCurrentIndex() {
    return currentIndex;
  }
  
  public int getQueryType() {
    return queryType;
  }

  public int getSharePointVersion() {
    return sharePointVersion;
  }

  public int getRowCount() {
    return rowCount;
  }
  
  public int getTotalHits() {
    return totalHits;
  } 

  /** The time the last query took on the server, in milliseconds. */
  public int getElapsedTime() {
    return elapsedTime;
  }

  public boolean isTotalResultsExact() {
    return totalResultsExact;
  }

  /** The timeout of a request, in seconds. */
  public int getTimeout() {
    return timeout;
  }

  public CertificateSpec getCertificate() {
    return certificate;
  }

  public void setCertificate(CertificateSpec value) {
    certificate = value;
  }

  public CertificateSpec getClientCertificate() {
    return clientCertificate;
  }

  public void setClientCertificate(CertificateSpec value) {
    clientCertificate = value;
  }

  public CertificateSpec getServerCertificate() {
    return serverCertificate;
  }

  public void setEnableStemming(boolean arg) {
    enableStemming = arg;
  }
  
  public void setIgnoreAllNoiseQuery(boolean arg) {
    ignoreAllNoiseQuery = arg;
  }
  
  public void setTrimDuplicates(boolean arg) {
    trimDuplicates = arg;
  }
    
  public void setCount(int arg) {
    count = arg;
  }
  
  public void setStartAt(int arg) {
    startAt = arg;
  }

  public void setCurrentIndex(int value) {
    // An empty result set accepts index 0 silently, which lets executeQuery call
    // setCurrentIndex(0) when Results has no children; any other index must lie in 0 to rowCount -
    // 1 or error 912 is thrown.
    if (rowCount == 0 && value == 0) {
      return;
    }
    else if (value < 0 || value >= rowCount) {
      throw new ServiceException(912, "The index is out of range.");
    }

    currentIndex = value;
    pageRows.clear();
    loadRows(resultDocument, value);

    // pageRows gets its own entries, so later loadRows calls from getPropertyValue, which clear
    // and refill allRows, leave the current row unchanged.
    for (int i = 0; i < allRows.size(); i++) {
      HeaderEntry entry1 = (HeaderEntry)allRows.get(i);
      HeaderEntry entry2 = new HeaderEntry();
      entry2.setName(entry1.getName());
      entry2.setValue(entry1.getValue());
      
      pageRows.add(entry2);
    }		
  }
  
  public void setQueryType(int arg) {
    queryType = arg;
  }
  
  public void setSharePointVersion(int arg) {
    sharePointVersion = arg;
  }

  public String getPropertyValue(int index, String text) {
    if (index < 0 || index >= rowCount) {
      throw new ServiceException(912, "The index is out of range.");
    }
    
    // Reads any result by index without changing currentIndex or pageRows, but it does replace
    // allRows and resultSchema.
    loadRows(resultDocument, index);

    // Names are matched with compareText and the first match wins; no match ends in error 909.
    for (int i = 0; i < allRows.size(); i++) {
      HeaderEntry entry = (HeaderEntry)allRows.get(i);
      if (compareText(entry.getName(), text) == 0) {
        return entry.getValue();
      }
    }
    
    throw new ServiceException(909, "The property with the specified name was not found.");
  }
  
  /**
   * Points xmldoc at one result below Results and records each child element as a name/text
   * HeaderEntry in allRows. XPath positions are 1-based, so index 0 selects .../Results/[1] and
   * its third child is .../Results/[1]/[3].
   */
  private void loadRows(XmlDocument xmldoc, int index) {
    TextBuffer basePath = new TextBuffer();
    TextBuffer currentPath = new TextBuffer();

    basePath.setValue("/soap:Envelope/soap:Body/QueryExResponse/QueryExResult/diffgr:diffgram/Results/");
    basePath.append("[");
    basePath.append(index + 1);
    basePath.append("]");
    xmldoc.setXPath(basePath.getValue());

    allRows.clear();
    resultSchema.setValue(xmldoc.getElementName());
    
    // This local count is the row's child count and hides the count field.
    int count = xmldoc.getChildCount();
    for (int index2 = 0; index2 < count; index2++) {
      currentPath.setValue(basePath.getValue());
      currentPath.append("/[");
      currentPath.append(index2 + 1);
      currentPath.append("]");
      xmldoc.setXPath(currentPath.getValue());
      
      HeaderEntry entry = new HeaderEntry();
      entry.setName(xmldoc.getElementName());
      entry.setValue(xmldoc.getText());
      allRows.add(entry);
    }  
  }
  
  /**
   * Returns the live vector, so changes made through it are what the next executeQuery sends.
   */
  public Vector getSortProperties() {
    return sortProperties;
  }
  
  public Vector getPageRows() {
    return pageRows;
  }
  
  public String buildStatusRequest() {
    String result = "";
    
    config("MethodNamespacePrefix=");
    setMethod("Status");
    setBasePassword(getPassword());
    setBaseUserName(getUser());
    setMethodUri("urn:Microsoft.Search");
    setSoapAction("urn:Microsoft.Search/Status");
    
    // supportsVersion(5) holds for SharePointVersion 0 or 2 and then picks spSearchService; other
    // versions use searchService.
    if (supportsVersion(5)) {
      callOperation(spSearchService.getValue());
    }
    else {
      callOperation(searchService.getValue());
    }

    setXPath("/soap:Envelope/soap:Body/StatusResponse/StatusResult");
    statusRequest.setValue(getXText());
  
    return statusRequest.getValue();
  }
  
  /**
   * Runs one QueryEx call and reloads all result state; on return currentIndex is 0 and pageRows
   * holds the first result, or is empty when the response has no Results element.
   */
  public void executeQuery(String text) {
    String empty = "";
    TextBuffer requestBuffer = new TextBuffer();
    TextBuffer propertiesBuffer = new TextBuffer();
    TextBuffer returnBuffer = new TextBuffer();
    
    // The URL must pass checkUrl before any client state is reset.
    if (checkUrl(getUrl()) == 0) {
      throw new ServiceException(909, "The URL provided is invalid.");
    }
    
    reset();
    
    config("MethodNamespacePrefix=");
    setMethod("QueryEx");
    setBasePassword(getPassword());
    setBaseUserName(getUser());
    
    if (supportsVersion(5)) {
      setMethodUri("http://microsoft.com/webservices/SharePoint/QueryService");
      setSoapAction("http://microsoft.com/webservices/SharePoint/QueryService/QueryEx");     
    }
    else {
      setMethodUri("http://microsoft.com/webservices/OfficeServer/QueryService");
      setSoapAction("http://microsoft.com/webservices/OfficeServer/QueryService/QueryEx");   
    }

    requestBuffer.setValue("<QueryPacket>");
    requestBuffer.append("<Query>");
    requestBuffer.append("<Context>");
    requestBuffer.append("<QueryText type='");
    requestBuffer.append((queryType == 0) ? "STRING" : "MSSQLFT");
    requestBuffer.append("'>");
    // Escaping the caller's text keeps characters such as < and & from breaking the packet's
    // structure.
    TextBuffer queryTextBuffer = new TextBuffer();
    queryTextBuffer.setValue(text);
    escapeXml(queryTextBuffer);
    requestBuffer.append(queryTextBuffer.getValue());
    requestBuffer.append("</QueryText>");
    requestBuffer.append("</Context>");

    // Every sort property is requested in Properties, but only nonzero values also go into
    // SortByProperties. With ("Title",1) and ("Size",2) both are requested and the sort is Title
    // Ascending, then Size Descending.
    if (sortProperties.size() > 0) {
      requestBuffer.append("<Properties>");

      for (int i = 0; i < sortProperties.size(); i++) {
        ItemEntry property = (ItemEntry)sortProperties.get(i);
        requestBuffer.append("<Property name='");
        requestBuffer.append(property.getName());
        requestBuffer.append("'></Property>");

        if (property.getValue() != 0) {
          propertiesBuffer.append("<SortByProperty name='");
          propertiesBuffer.append(property.getName());
          propertiesBuffer.append("' Direction='");
          propertiesBuffer.append((property.getValue() == 1) ? "Ascending" : "Descending");
          propertiesBuffer.append("'></SortByProperty>");     
        }
      }

      requestBuffer.append("</Properties>");
    }

    // SortByProperties is left out entirely when no entry asked for sorting.
    if (propertiesBuffer.length() > 0) {
      requestBuffer.append("<SortByProperties>");
      requestBuffer.append(propertiesBuffer.getValue());
      requestBuffer.append("</SortByProperties>");
    }
    
    // Range carries startAt and count as they are set; setDefaults makes them 1 and 0.
    requestBuffer.append("<Range>");
    requestBuffer.append("<StartAt>");
    requestBuffer.append(startAt);
    requestBuffer.append("</StartAt>");
    requestBuffer.append("<Count>");
    requestBuffer.append(count);
    requestBuffer.append("</Count>");
    requestBuffer.append("</Range>");
    requestBuffer.append("<EnableStemming>");
    requestBuffer.append(enableStemming ? "true" : "false");
    requestBuffer.append("</EnableStemming>");

    // This block is sent only when supportsVersion(8) holds, that is for SharePointVersion 3, 4 or
    // 5.
    if (supportsVersion(8)) {
      requestBuffer.append("<CapitalizeFirstLetters>");
      requestBuffer.append(capitalizeFirstLetters ? "true" : "false");
      requestBuffer.append("</CapitalizeFirstLetters>");
      requestBuffer.append("<EnableSpellcheck>");

      if (spellCheckMode == 1) {
        requestBuffer.append("suggest");
      }
      else if (spellCheckMode == 2) {
        requestBuffer.append("on");
      }
      else {
        requestBuffer.append("off");
      }

      requestBuffer.append("</EnableSpellcheck>");
      requestBuffer.append("<HighlightQuerySuggestions>");
      requestBuffer.append(highlightQuerySuggestions ? "true" : "false");
      requestBuffer.append("</HighlightQuerySuggestions>");
      requestBuffer.append("<PreQuerySuggestions>");
      requestBuffer.append(includePreQuerySuggestions ? "true" : "false");
      requestBuffer.append("</PreQuerySuggestions>");
      requestBuffer.append("<ResubmitFlags>");
      
      // Each set bit adds its own element in this fixed order; the default of 1 sends only
      // NoResubmit.
      if ((resubmitFlags & 1) != 0) {
        requestBuffer.append("<ResubmitFlag value='NoResubmit'/>");                
      }
      
      if ((resubmitFlags & 16) != 0) {
        requestBuffer.append("<ResubmitFlag value='AddSynonymsAutomatically'/>");                
      }
      
      if ((resubmitFlags & 8) != 0) {
        requestBuffer.append("<ResubmitFlag value='EnableStemmingOnResubmit'/>");                
      }
      
      if ((resubmitFlags & 2) != 0) {
        requestBuffer.append("<ResubmitFlag value='EnableSpellcheckOnResubmit'/>");                
      }
      
      if ((resubmitFlags & 4) != 0) {
        requestBuffer.append("<ResubmitFlag value='EnableSpellcheckSuggestOnResubmit'/>");                
      }
      
      requestBuffer.append("</ResubmitFlags>");
      requestBuffer.append("<ResultProvider>");
      
      if (resultProvider == 0) {
        requestBuffer.append("Default");
      }
      else if (resultProvider == 1) {
        requestBuffer.append("SharePointSearch");
      }
      else if (resultProvider == 2) {
        requestBuffer.append("FASTSearch");
      }
      
      requestBuffer.append("</ResultProvider>");
    }

    // Mask 10 combines bits 2 and 8, so these elements go out for SharePointVersion 1 and 3 to 5.
    if (supportsVersion(10)) {
      requestBuffer.append("<IncludeHighConfidenceResults>");
      requestBuffer.append(includeHighConfidenceResults ? "true" : "false");
      requestBuffer.append("</IncludeHighConfidenceResults>");
      requestBuffer.append("<ImplicitAndBehavior>");
      requestBuffer.append(includeImplicitAnd ? "true" : "false");
      requestBuffer.append("</ImplicitAndBehavior>");
      requestBuffer.append("<IncludeSpecialTermResults>");
      requestBuffer.append(includeSpecialTermResults ? "true" : "false");
      requestBuffer.append("</IncludeSpecialTermResults>");
    }
    
    // These three options are sent for every version.
    requestBuffer.append("<TrimDuplicates>");
    requestBuffer.append(trimDuplicates ? "true" : "false");
    requestBuffer.append("</TrimDuplicates>");
    requestBuffer.append("<IgnoreAllNoiseQuery>");
    requestBuffer.append(ignoreAllNoiseQuery ? "true" : "false");
    requestBuffer.append("</IgnoreAllNoiseQuery>");
    requestBuffer.append("<IncludeRelevantResults>");
    requestBuffer.append(includeRelevantResults ? "true" : "false");
    requestBuffer.append("</IncludeRelevantResults>");
    requestBuffer.append("</Query>");
    requestBuffer.append("</QueryPacket>");

    // The whole packet is escaped because it travels as the text of the queryXml parameter, not as
    // nested XML; every '&' is escaped, so the entities of the escaped query text survive.
    TextBuffer packetBuffer = new TextBuffer();
    packetBuffer.appendEscaped(requestBuffer.getValue());
    addParameter("queryXml", packetBuffer.getValue());

    if (supportsVersion(5)) {
      callOperation(spSearchService.getValue());
    }
    else {
      callOperation(searchService.getValue());
    }

    // Row state is cleared only after the call returns, so a call that throws leaves these fields
    // from the previous query.
    currentIndex = 0;
    rowCount = 0;
    pageRows.clear();
    TextBuffer textBuffer2 = new TextBuffer();
    setXPath("/soap:Envelope/soap:Body/QueryExResponse/QueryExResult/xs:schema/xs:element");
    textBuffer2.setValue(getXmlValue("ElapsedTime"));
    elapsedTime = textBuffer2.toInt();
    totalHits = 0;
    totalResultsExact = true;
    // Each child of xs:choice adds its TotalRows to totalHits, and totalResultsExact stays true
    // only if every child says True. Children with 10 and 5 rows give 15; with no children the
    // totals stay 0 and true.
    setXPath("/soap:Envelope/soap:Body/QueryExResponse/QueryExResult/xs:schema/xs:element/xs:complexType/xs:choice");
    int count = getXChildrenCount();

    for (int i = 0; i < count; i++) {
      textBuffer2.setValue("/soap:Envelope/soap:Body/QueryExResponse/QueryExResult/xs:schema/xs:element/xs:complexType/xs:choice/[");
      textBuffer2.append(i + 1);
      textBuffer2.append("]");
      setXPath(textBuffer2.getValue());
      textBuffer2.setValue(getXmlValue("TotalRows"));
      totalHits += textBuffer2.toInt();
      textBuffer2.setValue(getXmlValue("IsTotalRowsExact"));
      totalResultsExact &= textBuffer2.equalsText("True");
    }
    
    // textBuffer2 now only holds the Results path; the whole response is copied out from the root
    // and parsed again into resultDocument.
    textBuffer2.setValue("/soap:Envelope/soap:Body/QueryExResponse/QueryExResult/diffgr:diffgram/Results");
    setXPath("/");
    returnBuffer.setValue(getXSubTree());
    resultDocument.reset();
    resultDocument.setBuildDom(true);
    resultDocument.parse(returnBuffer.getValue());

    // A response without Results keeps rowCount at 0 and pageRows empty.
    if (!resultDocument.hasPath(textBuffer2.getValue())) {
      return;
    }

    resultDocument.setXPath(textBuffer2.getValue());
    // rowCount is the number of result children; setCurrentIndex(0) then fills pageRows with the
    // first one.
    rowCount = resultDocument.getChildCount();
    setCurrentIndex(0);
  }
  
  @Override
  public void setDefaults() {
    // Until the inherited initialized flag is set, only the base defaults run and these fields
    // keep their declared values; afterwards every query option and result field is reset first.
    if (!initialized) {
      super.setDefaults();
      return;
    }

    resultSchema.setValue("");
    sortProperties.clear();
    pageRows.clear();
    allRows.clear();
    statusRequest.setValue("");
    count = currentIndex = rowCount = 0;
    // Defaults are startAt 1 and resubmitFlags 1 (NoResubmit only), with stemming, duplicate
    // trimming, noise-query ignoring and relevant results turned on.
    startAt = 1;
    elapsedTime = totalHits = queryType = sharePointVersion = spellCheckMode = 0;
    resubmitFlags = 1;
    resultProvider = 0;
    capitalizeFirstLetters = highlightQuerySuggestions = includeImplicitAnd = includePreQuerySuggestions = false;
    includeHighConfidenceResults = includeSpecialTermResults = false;
    includeRelevantResults = totalResultsExact = ignoreAllNoiseQuery = trimDuplicates = enableStemming = true;
    resultDocument.reset();
    resultDocument.setBuildDom(true);
    super.setDefaults();
  }
  
  /**
   * 1 when the URL is an http or https URL with a host name, else 0.
   */
  private int checkUrl(String url) {
    TextBuffer buffer = new TextBuffer();
    buffer.set(url);
    buffer.normalize();
    int start = buffer.startsWith("http://") ? 7 : buffer.startsWith("https://") ? 8 : -1;
    if (start < 0 || buffer.length() == start || "/:?#".indexOf(buffer.charAt(start)) >= 0) {
      return 0;
    }
    return 1;
  }

  // Maps the SharePointVersion setting to a bit flag and tests it against the given mask.
  private boolean supportsVersion(int value) {
    int temp = 0;

    // Version 0 gives bit 1, 1 gives 2, 2 gives 4, and 3 to 5 give 8; any other value gives 0, so
    // every check fails. Thus mask 5 matches versions 0 and 2, mask 8 versions 3 to 5, and mask 10
    // versions 1 and 3 to 5.
    if (sharePointVersion == 0) {
      temp = 1;
    }
    else if (sharePointVersion == 1) {
      temp = 2;
    }
    else if (sharePointVersion == 2) {
      temp = 4;
    }
    else if (sharePointVersion == 3 || sharePointVersion == 4 || sharePointVersion == 5) {
      temp = 8;
    }
    
    return (value & temp) != 0;
  }
  
  @Override
  public void fireError(int index, String text) {
    // Error events go to the listener's fireProgress; without a listener they are dropped.
    if (listener != null) {
      listener.fireProgress(index, text);
    }
  }

  @Override
  public void fireServerAuthentication(byte[] value, String text1, String text2, String text3, boolean[] statusFlags) {
    // The arguments, including the statusFlags array, are passed to fireResponse unchanged;
    // without a listener statusFlags is left as given.
    if (listener != null) {
      listener.fireResponse(value, text1, text2, text3, statusFlags);
    }
  }

  public void onStatus(String text) {
    if (listener != null) {
      listener.fireStatus(text);
    }
  }

  @Override
  protected String handleConfig(ConfigProperty query) throws ServiceException {
    // Each option answers a get with its current value as text. A set is checked against
    // supportsVersion first and throws 909 when the version bit is missing, leaving the field
    // unchanged.
    if (query.matches("CapitalizeFirstLetters")) {
      if (query.isGet()) {
        return "" + capitalizeFirstLetters;
      }
      else {
        if (!supportsVersion(8)) {
          throw new ServiceException(909, "This configuration is only available when SharePointVersion is set to SharePointServer2010.");
        }
        else {
          capitalizeFirstLetters = query.getBoolean();
          return "";
        }
      }
    }
    else if (query.matches("EnableSpellCheck")) {
      if (query.isGet()) {
        return "" + spellCheckMode;
      }
      else {
        if (!supportsVersion(8)) {
          throw new ServiceException(909, "This configuration is only available when SharePointVersion is set to SharePointServer2010.");
        }
        else {
          spellCheckMode = query.getInt();
          return "";
        }
      }
    }
    else if (query.matches("HighlightQuerySuggestions")) {
      if (query.isGet()) {
        return "" + highlightQuerySuggestions;
      }
      else {
        if (!supportsVersion(8)) {
          throw new ServiceException(909, "This configuration is only available when SharePointVersion is set to SharePointServer2010.");
        }
        else {
          highlightQuerySuggestions = query.getBoolean();
          return "";
        }
      }
    }  
    else if (query.matches("IncludeHighConfidenceResults")) {
      if (query.isGet()) {
        return "" + includeHighConfidenceResults;
      }
      else {
        if (!supportsVersion(10)) {
          throw new ServiceException(909, "This configuration is only available when SharePointVersion is set to MOSS2007 or SharePointServer2010.");
        }
        else {
          includeHighConfidenceResults = query.getBoolean();
          return "";
        }
      }
    }
    else if (query.matches("IncludeImplicitAND")) {
      if (query.isGet()) {
        return "" + includeImplicitAnd;
      }
      else {
        if (!supportsVersion(10)) {
          throw new ServiceException(909, "This configuration is only available when SharePointVersion is set to MOSS2007 or SharePointServer2010.");
        }
        else {
          includeImplicitAnd = query.getBoolean();
          return "";
        }
      }
    }
    else if (query.matches("IncludePreQuerySuggestions")) {
      if (query.isGet()) {
        return "" + includePreQuerySuggestions;
      }
      else {
        if (!supportsVersion(8)) {
          throw new ServiceException(909, "This configuration is only available when SharePointVersion is set to SharePointServer2010.");
        }
        else {
          includePreQuerySuggestions = query.getBoolean();
          return "";
        }
      }
    }
    else if (query.matches("IncludeRelevantResults")) {
      // IncludeRelevantResults can be set for any version.
      if (query.isGet()) {
        return "" + includeRelevantResults;
      }
      else {
        includeRelevantResults = query.getBoolean();
        return "";
      }
    }
    else if (query.matches("IncludeSpecialTermResults")) {
      if (query.isGet()) {
        return "" + includeSpecialTermResults;
      }
      else {
        if (!supportsVersion(10)) {
          throw new ServiceException(909, "This configuration is only available when SharePointVersion is set to MOSS2007 or SharePointServer2010.");
        }
        else {
          includeSpecialTermResults = query.getBoolean();
          return "";
        }
      }
    }
    else if (query.matches("ResubmitFlags")) {
      if (query.isGet()) {
        return "" + resubmitFlags;
      }
      else {
        if (!supportsVersion(8)) {
          throw new ServiceException(909, "This configuration is only available when SharePointVersion is set to SharePointServer2010.");
        }
        else {
          resubmitFlags = query.getInt();
          return "";
        }
      }
    }  
    else if (query.matches("ResultProvider")) {
      if (query.isGet()) {
        return "" + resultProvider;
      }
      else {
        if (!supportsVersion(8)) {
          throw new ServiceException(909, "This configuration is only available when SharePointVersion is set to SharePointServer2010.");
        }
        else {
          resultProvider = query.getInt();
          return "";
        }
      }
    }    
    else if (query.matches("ResultType")) {
      if (query.isGet()) {
        return resultSchema.getValue();
      }
      else {
        return "";
      }
    }
    else if (query.matches("ElapsedTime")) {
      if (query.isGet()) {
        return "" + elapsedTime;
      }
      else {
        return "";
      }
    }
    else if (query.matches("IsTotalResultsExact")) {
      if (query.isGet()) {
        return "" + totalResultsExact;
      }
      else {
        return "";
      }
    }
    else {
      // Names not handled here fall through to the base class.
      return super.handleConfig(query);
    }
  }
}
