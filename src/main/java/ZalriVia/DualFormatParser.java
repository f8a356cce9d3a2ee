/*
 * Sends GET, POST and PUT requests, then parses each response body as XML or JSON according to the
 * response content type. Navigation getters such as selectPath, getText and getChildren answer
 * from whichever parser ran last, chosen by useXml. Transport and parser events go to a
 * RestClientListener when the object passed as fileFactory implements it. Otherwise they are
 * dropped.
 */
package ZalriVia;

public class DualFormatParser extends RestClientBase
implements TransportListener, RestOperations {
  protected XmlDocument xmlReader;
  
  private JsonReader jsonReader;
  
  /**
   * Set by parseXml and parseJson. Most getters test it to pick the parser that handled the latest
   * body.
   */
  protected boolean useXml = true;
  
  private RestClientListener listener;
  
  /**
   * Path looked up after each parse; when found, parsing ends by throwing that element's text.
   * Empty means no lookup.
   */
  private String attachedName;
  
  public DualFormatParser(Object fileFactory, Object orb) {
    super(fileFactory, orb);
    
    // Without a listener, every on* callback below does nothing.
    if (fileFactory instanceof RestClientListener)
      listener = (RestClientListener) fileFactory;
    
    xmlReader = new XmlDocument(this, super.context);
    jsonReader = new JsonReader(this, super.context);
    
    // An EncodingException from the initial reset is ignored, so construction still completes.
    try {
      reset();
    } catch (EncodingException e) {}
  }
  
  @Override
  public void dispose(boolean flag) {
    if (xmlReader != null)
      xmlReader.dispose();
    
    if (jsonReader != null)
      jsonReader.dispose();
    
    super.dispose(flag);
  }
  
  @Override
  protected String handleConfig(ConfigProperty elements)
  throws EncodingException
  {
    // For a get, each branch returns the current value as a string. A set falls through and
    // returns "". Names not handled here go to the superclass.
    if (elements.matches("From")) {
      if (elements.isGet())
        return "" + super.getFrom();
      
      super.setFrom(elements.getString());
    } else if (elements.matches("CacheContent")) {
      if (elements.isGet())
        return "" + xmlReader.getCacheContent();
      
      xmlReader.setCacheContent(elements.getBoolean());
    } else if (elements.matches("ParseJSON")) {
      // Setting ParseJSON re-parses the current response body as JSON and switches the getters to
      // the JSON reader; reading it returns "".
      if (!elements.isGet())
        parseJson();
    } else if (elements.matches("AttachedFile")) {
      if (elements.isGet())
        return getAttachedFile();
      
      setAttachedFile(elements.getString());
    } else
      return super.handleConfig(elements);
    
    return "";
  }
  
  public void reset()
  throws EncodingException
  {
    // Clears per-request state: content length becomes -1, the attached path is emptied, the
    // default mode is restored, the content type becomes text/xml and both parsers are emptied.
    setContentLength(-1L);
    attachedName = "";
    setMode(defaultMode);
    super.doAction(4);
    setContentType("text/xml");
    xmlReader.reset();
    jsonReader.reset();
  }
  
  @Override
  public void get(String s)
  throws EncodingException
  {
    request(s, 1);
  }
  
  @Override
  public void post(String s)
  throws EncodingException
  {
    request(s, 2);
  }
  
  @Override
  public void put(String s)
  throws EncodingException
  {
    request(s, 5);
  }
  
  /**
   * Sends the request and parses the response by its content type; a
   * request error is rethrown after the response has been handled.
   * */
  private void request(String xmlS, int type)
  throws EncodingException
  {
    // Holds a request failure so that the response can still be parsed before the failure is
    // rethrown.
    EncodingException ad = null;
    
    setUrl(xmlS);
    
    try {
      doAction(type);
    } catch (EncodingException e) {
      ad = e;
    }
    
    try {
      // Checked in order. A type such as text/xml goes to XML, application/json goes to JSON, and
      // anything else, for example text/plain, passes the raw bytes to onTransfer.
      if (getResponseContentType().indexOf("xml") >= 0)
        parseXml();
      else if (getResponseContentType().indexOf("json") >= 0)
        parseJson();
      else
        onTransfer(getResponseBody());
    } catch (EncodingException e) {
      // A parse error surfaces only when the request itself succeeded. Otherwise the request error
      // wins, including over the attached-path exception thrown by parsing.
      if (ad == null)
        throw e;
    }
    
    if (ad != null)
      throw ad;
  }
  
  protected void parseXml() {
    useXml = true;
    
    // Reset before each parse so that no state from an earlier response remains.
    xmlReader.reset();
    xmlReader.parse(TextUtil.toText(getResponseBody()));
    
    if (attachedName.length() > 0 && xmlReader.hasPath(attachedName)) {
      xmlReader.selectPath(attachedName);
      // Code 0 carries the text at attachedName. The selection is left on that path.
      throw new EncodingException(0, xmlReader.getText());
    }
  }
  
  private void parseJson() {
    useXml = false;
    
    jsonReader.reset();
    jsonReader.parse(TextUtil.toText(getResponseBody()));
    
    if (attachedName.length() > 0 && jsonReader.hasPath(attachedName)) {
      jsonReader.selectPath(attachedName);
      throw new EncodingException(0, jsonReader.getText());
    }
  }
  
  public String getAttribute(String aT) {
    // Attributes, prefixes and namespaces exist only for XML. In JSON mode these getters return ""
    // or an empty Vector.
    return (useXml) ? xmlReader.getAttribute(aT) : "";
  }
  
  public boolean hasElement(String iamban) {
    return (useXml) ? xmlReader.hasPath(iamban) : jsonReader.hasPath(iamban);
  }
  
  public boolean isValidate() {
    // Always answers from the XML reader, whatever useXml says.
    return xmlReader.isValidate();
  }
  
  public void setValidate(boolean yn) {
    xmlReader.setValidate(yn);
  }
  
  public boolean isBuildDom() {
    return (useXml) ? xmlReader.isBuildDom() : jsonReader.isBuildDom();
  }
  
  public void setBuildDom(boolean yn) {
    // Both readers get the value, so isBuildDom agrees whichever parser runs next.
    xmlReader.setBuildDom(yn);
    jsonReader.setBuildDom(yn);
  }
  
  public java.util.Vector getNamespaces() {
    return (useXml) ? xmlReader.getNamespaces() : new java.util.Vector();
  }
  
  public java.util.Vector getChildren() {
    if (useXml) {
      return xmlReader.getChildren();
    } else {
      // In JSON mode each JsonNode is wrapped as an XmlElement with its name and value as text and
      // empty namespace and attribute lists. Callers therefore get XmlElement items in both modes.
      java.util.Vector entries = jsonReader.getChildren();
      java.util.Vector vb = new java.util.Vector();
      
      for (int i = 0; i < entries.size(); i++) {
        JsonNode entry = (JsonNode) entries.get(i);
        XmlElement vbe = new XmlElement(null, "", entry.getName(), "", "", new java.util.Vector(), new java.util.Vector(), 0, 0);
        vbe.setText(entry.getValue());
        vb.add(vbe);
      }
      
      return vb;
    }
  }
  
  public String getElementName() {
    return (useXml) ? xmlReader.getElementName() : jsonReader.getElementName();
  }
  
  public String getPrefix() {
    return (useXml) ? xmlReader.getPrefix() : "";
  }
  
  public String getLocalName() {
    return (useXml) ? xmlReader.getLocalName() : jsonReader.getLocalName();
  }
  
  public String getCurrentPath() {
    return (useXml) ? xmlReader.getCurrentPath() : jsonReader.getCurrentPath();
  }
  
  public void selectPath(String idir)
  throws EncodingException
  {
    if (useXml) {
      xmlReader.selectPath(idir);
    } else {
      jsonReader.selectPath(idir);
    }
  }
  
  public String getNamespace() {
    return (useXml) ? xmlReader.getNamespace() : "";
  }
  
  public String getSubTree() {
    return (useXml) ? xmlReader.getSubTree() : jsonReader.getSubTree();
  }
  
  public String getText() {
    return (useXml) ? xmlReader.getText() : jsonReader.getText();
  }
  
  public java.util.Vector getAttributes() {
    return (useXml) ? xmlReader.getAttributes() : new java.util.Vector();
  }
  
  public String getAttachedName() {
    return attachedName;
  }
  
  public void setAttachedName(String file) {
    attachedName = file;
  }
  
  @Override
  public void onConnected(int role, String irm) {
    if (listener != null)
      listener.connected(role, irm);
  }
  
  @Override
  public void onConnectionStatus(String defa, int folder, String s, String activist) {
    // The fourth argument is not forwarded.
    if (listener != null)
      listener.connectionStatus(defa, folder, s);
  }
  
  @Override
  public void onRedirect(String ix, boolean[] orb) {
    if (listener != null)
      listener.redirect(ix, orb);
  }
  
  @Override
  public void onDisconnected(int fs, String expected) {
    if (listener != null)
      listener.disconnected(fs, expected);
  }
  
  @Override
  public void onHeader(String info, String jsonUnmarshaller) {
    // Header and cookie events reach the listener only while super.delegate is null.
    if (listener != null && super.delegate == null)
      listener.header(info, jsonUnmarshaller);
  }
  
  @Override
  public void onSetCookie(String fs, String shipper, String truck, String date, String uuid, boolean informationService) {
    if (listener != null && super.delegate == null)
      listener.setCookie(fs, shipper, truck, date, uuid, informationService);
  }
  
  @Override
  public void onError(int errorIndex, String error) {
    if (listener != null)
      listener.error(errorIndex, error);
  }
  
  @Override
  public void onStatus(String forms, int i, String service) {
    if (listener != null)
      listener.status(forms, i, service);
  }
  
  public void onTransfer(byte[] vala) {
    if (listener != null)
      listener.transfer(vala);
  }
  
  public void onLog(String setRadix) {
    if (listener != null)
      listener.log(setRadix);
  }
  
  public void onStartElement(String zebra, String ii, String zones, boolean ghostBit) {
    if (listener != null)
      listener.startElement(zebra, ii, zones, ghostBit);
  }
  
  public void onStartElementName(String mice) {
    // Name-only element events are forwarded as startElement with empty namespace and qualified
    // name and false. onEndElementName does the same for endElement.
    if (listener != null)
      listener.startElement("", mice, "", false);
  }
  
  public void onCharacters(String itemStrings) {
    if (listener != null)
      listener.characters(itemStrings);
  }
  
  public void onPrefixMapping(String imd, String[] zem) {
    if (listener != null)
      listener.prefixMapping(imd, zem);
  }
  
  public void onComment(String beta) {
    if (listener != null)
      listener.comment(beta);
  }
  
  public void onProcessingInstruction(String i) {
    if (listener != null)
      listener.processingInstruction(i);
  }
  
  public void onSpecialSection(String delatinofiedString) {
    if (listener != null)
      listener.specialSection(delatinofiedString);
  }
  
  public void onMeta(String idna, String preview) {
    if (listener != null)
      listener.meta(idna, preview);
  }
  
  public void onEndElement(String addr, String file, String time, boolean isFile) {
    if (listener != null)
      listener.endElement(addr, file, time, isFile);
  }
  
  public void onEndElementName(String idea) {
    if (listener != null)
      listener.endElement("", idea, "", false);
  }
  
  public void onEvalEntity(String energy, String nmd) {
    if (listener != null)
      listener.evalEntity(energy, nmd);
  }
}
