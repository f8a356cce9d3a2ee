/*
 * A SharePoint lists SOAP client. It keeps its query and batch settings in text buffers and flags,
 * and keeps list item rows in a shared results vector. getListItems fills results from the reply
 * and records a next-page token. newList, updateList and deleteList send those same rows back
 * through runBatch as a batch, and can refill results from the reply. Every list operation except
 * uploadFile first calls reset and checkListName. Rows, attachment names and errors are also
 * passed to an optional listener, and handleConfig reads and writes the settings by name.
 */
package ZalriVia;

public class ExcelListService extends SharePointOnlineClient
{
  /**
   * Each ResultRow is one item as name/value entries. getListItems appends to this vector,
   * runBatch reads it to build methods and then may replace it, and getResults hands out this same
   * vector.
   */
  private java.util.Vector results = new java.util.Vector(); //Vector(ResultRow)
  /**
   * Stays null unless the constructor argument is a ListListener. Each notify method checks for
   * null before calling it.
   */
  private ListListener listener = null;
  private TextBuffer listName = new TextBuffer();
  private TextBuffer query = new TextBuffer();
  /**
   * When this is empty, getListItems clears results before querying; when it is set, the next page
   * is appended to the rows already held. It is cleared once it has been sent, and it is then
   * refreshed from the reply.
   */
  private TextBuffer nextPageToken = new TextBuffer();
  private TextBuffer scope = new TextBuffer();
  /**
   * Holds the markup of the current row only while notifyRow runs, so the RawEntry setting can
   * read it from a callback. It is cleared right after the callback.
   */
  private TextBuffer rawEntries = new TextBuffer();
  private TextBuffer rowLimit = new TextBuffer();
  private TextBuffer subfolder = new TextBuffer();
  private TextBuffer queryOptions = new TextBuffer();
  private TextBuffer content = new TextBuffer();
  private TextBuffer viewId = new TextBuffer();
  private boolean returnItems;
  private boolean moderate;
  private boolean expandRecurrence;
  private boolean includeUnspecifiedFields;
  private boolean includeFieldsWithViewId;
  private boolean continueOnError;
  private boolean escapeXml;
  private boolean useRawTagNames;
  private boolean allowLocalFile;
  /**
   * When this is set, it takes priority over both content and fileName as the attachment source in
   * addAttachment.
   */
  private java.io.InputStream inputStream = null;
  /**
   * Caches the markup last parsed into selectedElement, so the same row is not parsed again for
   * every attribute lookup.
   */
  private TextBuffer selectedXml = new TextBuffer();
  private XmlDocument selectedElement = new XmlDocument(null, null);

  public ExcelListService(Object listener, Object siteToUse)
  {
    super(listener, siteToUse);
    if (listener instanceof ListListener)
    {
      this.listener = (ListListener) listener;
    }
    try
    {
      // Any ServiceException from setDefaults is caught here, so construction still completes.
      setDefaults();
    }
    catch (ServiceException ex)
    {
    }
  }

  @Override
  public String getContent()
  {
    return content.get();
  }

  @Override
  public void setContent(String strcontent)
  {
    content.set(strcontent);
  }

  public void setInputStream(java.io.InputStream is) throws
    ServiceException
  {
    inputStream = is;
  }

  @Override
  public void setDefaults()
  {
    // While initialized is false, only the base defaults run, and the resets of this class's
    // settings below are skipped.
    if (!initialized)
    {
      super.setDefaults();
      return;
    }
    content.set("");
    listName.set("");
    query.set("");
    nextPageToken.set("");
    scope.set("");
    rawEntries.set("");
    rowLimit.set("");
    subfolder.set("");
    queryOptions.set("");
    results.clear();
    viewId.set("");
    returnItems = true;
    moderate = false;
    expandRecurrence = false;
    includeUnspecifiedFields = true;
    includeFieldsWithViewId = false;
    continueOnError = true;
    escapeXml = false;
    useRawTagNames = true;
    allowLocalFile = false;
    inputStream = null;
    super.setDefaults();
  }

  /**
   * Uploads and saves the contents of a file as an attachment to the specified list item.
   * @param listItemID string: The identifier of the list item that receives the attachment.
   * @param fileName string: The name of the file to attach.
   */
  public void addAttachment(String listItemID, String fileName)
  {
    TextBuffer request = new TextBuffer();
    TextBuffer simpleName = new TextBuffer();
    AttachmentData ad = new AttachmentData();
    this.reset();
    checkListName();

    // The source is chosen in this order: the input stream, then content as a file path if
    // allowLocalFile is on and content is non-empty, and otherwise fileName.
    if (inputStream != null)
      readStream(inputStream, ad);
    else if (allowLocalFile && (content.length() > 0))
      readFile(content.get(), ad);
    else
      readFile(fileName, ad);

    // Only the part after the last slash is sent, so "dir/a.txt" becomes "a.txt" and "a/b/c.txt"
    // becomes "c.txt".
    simpleName.set(fileName);
    if (simpleName.lastIndexOf("/") >= 0)
      simpleName.dropFirst(simpleName.lastIndexOf("/") + 1);

    buildSoapRequest("AddAttachment", request);

    addEscapedParameter("listName", listName.get());
    addEscapedParameter("listItemID", listItemID);
    addEscapedParameter("fileName", simpleName.get());

    // The file bytes go in as a binary part named "attachment" before the operation is executed.
    sendBinary("attachment", ad.getData(), ad.getLength());
    Object os = null;
    executeOperation(listsService.get(), true);
  }

  /**
   Runs a batch with the New command over the current results.
   */
  public void newList()
  {
    // Sends each row currently in results as a New method. With an empty results vector, the batch
    // contains no methods.
    this.reset();
    checkListName();
    runBatch("New");
  }

  /**
   * Deletes an attachment from the specified list item.
   * @param listItemID string: The identifier of the list item for which we want to delete an attachment.
   * @param url string: The URL of the attachment.
   */
  public void deleteAttachment(String listItemID, String url)
  {
    TextBuffer request = new TextBuffer();

    // Deletes one attachment, chosen by its url, from one item.
    this.reset();
    checkListName();
    buildSoapRequest("DeleteAttachment", request);
    addEscapedParameter("listName", listName.get());
    addEscapedParameter("listItemID", listItemID);
    addEscapedParameter("url", url);
    callOperation(listsService.get());
  }

  /**
    Runs a batch with the Delete command over the current results.
  */
  public void deleteList()
  {
    // Sends each row in results as a Delete method, so the rows must first be loaded or added to
    // results.
    this.reset();
    checkListName();
    runBatch("Delete");
  }

  /**
   * Returns the URLs of attachments that are associated with the specified list item.
   * @param listItemID string: The identifier of the list item for which we want to obtain attachments.
   */
  public void getAttachments(String listItemID)
  {
    TextBuffer request = new TextBuffer();
    TextBuffer path = new TextBuffer();

    reset();
    checkListName();
    buildSoapRequest("GetAttachmentCollection", request);

    addEscapedParameter("listName", listName.get());
    addEscapedParameter("listItemID", listItemID);
    callOperation(listsService.get());

    // The request buffer is used here as the XPath prefix of the reply, and its Attachments
    // children are addressed below.
    path.set(request.get());
    path.append("/Attachments");
    setXPath(path.get());
    int count = getXChildrenCount();
    // Children are addressed by 1-based index, as "/[1]", "/[2]" and so on, so index i maps to
    // position i + 1.
    for (int i = 0; i < count; i++)
    {
      TextBuffer tmpstr = new TextBuffer();
      TextBuffer value = new TextBuffer();
      tmpstr.set(path.get());
      tmpstr.append("/[");
      tmpstr.append(i + 1);
      tmpstr.append("]");
      setXPath(tmpstr.get());
      // Only the text after the last slash goes through decoding; the path part up to that slash
      // is kept as received.
      hookNoop(getXText(), value);
      notifyFile(value.get());
    }
  }

  /**
   * Returns list items in a list that have the specified List Name or ID.
   */
  public void getListItems()
  {
    TextBuffer request = new TextBuffer();
    TextBuffer path = new TextBuffer();
    TextBuffer fieldnames = new TextBuffer();

    reset();
    checkListName();
    buildSoapRequest("GetListItems", request);
    addEscapedParameter("listName", listName.get());
    addEscapedParameter("viewName", viewId.get());
    // The query is inserted without escaping, so it is taken as markup. The list name, the view
    // and the row limit are escaped.
    addParameter("query", query.get());

    fieldnames.append("<ViewFields>");

    // A request without a page token starts a fresh result set. A request with a token keeps the
    // earlier pages' rows.
    if (nextPageToken.length() == 0)
      results.clear();

    TextTokenizer tnames = new TextTokenizer();
    tnames.setText(includedFields.get(), ",");
    while (tnames.hasMoreTokens())
    {
      String colName = tnames.nextToken();
      TextBuffer escaped = new TextBuffer();
      // With useRawTagNames off, names are encoded here and decoded when the reply is read, so
      // callers use the same names both ways.
      if (!useRawTagNames)
      {
        TextBuffer buf = new TextBuffer();
        buf.set(colName);
        encodeXmlName(buf, escaped);
        colName = escaped.get();
      }

      fieldnames.append("<FieldRef Name=\"");
      fieldnames.append(colName);
      fieldnames.append("\" />");
    }

    fieldnames.append("</ViewFields>");

    // If includeFieldsWithViewId is off and a viewId is set, viewFields is sent empty. For
    // example, viewId "V1" with the flag off sends "", and with the flag on sends the full
    // ViewFields list.
    addParameter("viewFields",
                          includeFieldsWithViewId
                          ? fieldnames.get()
                          : (viewId.length() > 0) ? "" : fieldnames.get());
    addEscapedParameter("rowLimit", rowLimit.get());

    TextBuffer qsb = new TextBuffer();
    qsb.set("<QueryOptions>");
    // A non-empty queryOptions value is sent as is. In that case subfolder, expandRecurrence, the
    // page token and scope are all left out.
    if (queryOptions.length() > 0)
    {
      qsb.append(queryOptions.get());
    }
    else
    {
      if (subfolder.length() > 0)
      {
        qsb.append("<Folder>");
        qsb.append(subfolder.get());
        qsb.append("</Folder>");
      }
      if (expandRecurrence)
        qsb.append("<ExpandRecurrence>TRUE</ExpandRecurrence>");
      if (nextPageToken.length() > 0)
      {
        // The token is escaped because it goes inside an attribute. It is cleared after use, so it
        // is sent only once.
        qsb.append("<Paging ListItemCollectionPositionNext=\"");
        qsb.appendEscaped(nextPageToken.get());
        qsb.append("\" />");
        nextPageToken.clear();
      }
      if (scope.length() > 0)
      {
        qsb.append("<ViewAttributes Scope=\"");
        qsb.append(scope.get());
        qsb.append("\" />");
      }
    }
    qsb.append("</QueryOptions>");
    addParameter("queryOptions", qsb.get());
    addEscapedParameter("webID", "");

    callOperation(listsService.get());

    // Rows are read only when rs:data is present. Otherwise results stays as it was after the
    // clear step above.
    if (hasXPath(request.get() + "/listitems/rs:data"))
    {
      path.set(request.get());
      path.append("/listitems/rs:data/");
      setXPath(path.get());
      // The next-page token comes from the rs:data element, so the next call continues the paging.
      nextPageToken.set(getXmlValue(
        "ListItemCollectionPositionNext"));
      int count = getXChildrenCount();
      for (int i = 0; i < count; i++)
      {
        path.set(request.get());
        path.append("/listitems/rs:data/[");
        path.append(i + 1);
        path.append("]");
        setXPath(path.get());
        ResultRow tmp = new ResultRow();
        results.add(tmp);
        // This is the row just added, which is tmp.
        ResultRow rs = (ResultRow) results.lastElement();
        for (int col = 0; col < getFieldCount(); col++)
        {
          String fieldName = readFieldName(col);

          TextBuffer escaped = new TextBuffer();
          if (!useRawTagNames)
          {
            TextBuffer buf = new TextBuffer();
            buf.set(fieldName);
            decodeXmlName(buf, escaped);
            fieldName = escaped.get();
          }

          // Attributes are filtered through isFieldIncluded after any name decoding, so the filter
          // compares the decoded names.
          if (isFieldIncluded(fieldName))
          {
            rs.addEntry();
            rs.setName(fieldName);
            rs.setValue(readFieldValue(col));
          }
        }
        rawEntries.set(getXSubTree());
        // The row number passed is i within this page, not the row's index in results. For
        // example, if 100 rows are held from page one, page two's first row is reported as 0 but
        // stored at index 100.
        notifyRow(i, getXmlValue("ows_ID"),
                  getXmlValue("ows_Title"), getXmlValue("ows_Created"));
        rawEntries.clear();
      }
    }
  }
  
  public java.lang.String getFieldValue(int row, java.lang.String fieldName)
  {
    // Scans the row's entries in order and compares names without case. The first match wins and
    // "" is returned when there is none. A row outside the vector makes Vector.get throw
    // ArrayIndexOutOfBoundsException.
    ResultRow result = (ResultRow) results.get(row);
    for (int i = 0; i < result.size(); i++)
    {
      // moveTo moves the row's cursor, which getName and getValue then read.
      result.moveTo(i);
      if (compareNoCase(result.getName(), fieldName)==0)
      {
        return result.getValue();
      }
    }
    return "";
  }


  /**
    Runs a batch with the Update command over the current results.
  */
  public void updateList()
  {
    // Sends each row in results as an Update method, unless moderate turns every method into
    // Moderate.
    this.reset();
    checkListName();
    runBatch("Update");
  }

  /**
   * Uploads the provided file to the SharePoint Online repository: a PUT of the content, or of the
   * local file, to inputUrl.
   */
  public void uploadFile(String inputUrl)
  {
    // Either content or the inherited localFile must be set, and an empty inputUrl is rejected.
    // Both checks run before any network step.
    if ((content.length() == 0) && (localFile == null))
    {
      throw new ServiceException(908,
                                 "The local filename you provided is invalid.");
    }

    if (inputUrl.length() == 0)
    {
      throw new ServiceException(908,
                                 "The remote filename you provided is invalid.");
    }

    super.doAction(4);
    prepare();
    setBaseUserName(getUser());
    setBasePassword(getPassword());
    ensureFormCookies();
    ensureSpOnlineCookies();
    if (localFile == null)
      super.setContent(getContent());
    setBaseSiteUrl(inputUrl);
    doAction(5);
  }

  /**
   * The number of attributes (the fields of a row) of the element selected in the answer.
   */
  private int getFieldCount()
  {
    // Counts the attributes of the element the current XPath selects.
    return selectedAttributes().size();
  }

  private String readFieldName(int index)
  {
    return ((XmlAttribute) selectedAttributes().get(index)).getName();
  }

  private String readFieldValue(int index)
  {
    return ((XmlAttribute) selectedAttributes().get(index)).getValue();
  }

  /**
   * The attributes of the selected element, read from its markup; the markup last read is kept
   * parsed in selectedElement.
   */
  private java.util.Vector selectedAttributes()
  {
    // The markup is parsed again only when it differs from the cached text. The column loops call
    // this up to three times per column, but each row is parsed once.
    String xml = getXSubTree();
    if (!selectedXml.equalsText(xml))
    {
      selectedXml.set(xml);
      selectedElement.reset();
      selectedElement.parse(xml);
      selectedElement.setXPath("/");
    }
    return selectedElement.getAttributes();
  }

  /**
   * Splits value at its last slash. The part through the slash is kept, and only the rest is
   * decoded. With no slash, lastIndexOf gives -1, both offsets become 0, and the whole value goes
   * through appendDecoded.
   */
  private void hookNoop(String value, TextBuffer newValue)
  {
    TextBuffer temp = new TextBuffer();
    temp.set(value);
    newValue.set(value);
    int iSlash = temp.lastIndexOf("/");
    temp.dropFirst(iSlash + 1);
    newValue.keepRange(0, iSlash + 1);
    newValue.appendDecoded(temp.get());
  }

  private void checkListName()
  {
    // Every list operation except uploadFile calls this before building its request, so an empty
    // list name fails before anything is sent.
    if (listName.length() == 0)
      throw new ServiceException(903,
                                 "No ListName has been specified.");
  }

  private void runBatch(String command)
  {
    TextBuffer request = new TextBuffer();
    TextBuffer fieldName = new TextBuffer();
    TextBuffer escapedFieldName = new TextBuffer();
    TextBuffer path = new TextBuffer();
    TextBuffer qroot = new TextBuffer();

    // Continue lets the batch go on after a failing method, while Return stops at the first error.
    if (continueOnError)
      request.set("<Batch OnError=\"Continue\"");
    else
      request.set("<Batch OnError=\"Return\"");

    if (subfolder.length() > 0)
    {
      // The subfolder is written without escaping into the RootFolder attribute.
      request.append(" RootFolder=\"");
      request.append(subfolder.get());
      request.append("\"");
    }
    request.append(">");

    for (int i = 0; i < results.size(); i++)
    {
      request.append("<Method ID=\"");
      // Method IDs are the zero-based positions in results, so row 0 is Method ID="0".
      request.append(i);
      request.append("\" Cmd=\"");
      if (moderate)
        request.append("Moderate");
      else
        request.append(command);
      request.append("\">");

      ResultRow rs = (ResultRow) results.get(i);

      for (int col = 0; col < rs.size(); col++)
      {
        rs.moveTo(col);
        // An entry with raw text is copied verbatim in place of a Field element, whatever its name
        // and value.
        if (textLength(rs.getRaw()) == 0)
        {
          fieldName.set(rs.getName());
          // Batch field names are always encoded, whatever useRawTagNames is set to.
          encodeXmlName(fieldName, escapedFieldName);
          request.append("<Field Name=\"");
          request.append(escapedFieldName.get());
          request.append("\">");
          // With escapeXml on, the values are escaped. Otherwise they are inserted as markup.
          if (escapeXml)
            request.appendEscaped(rs.getValue());
          else
            request.append(rs.getValue());
          request.append("</Field>");
        }
        else
        {
          // raw content is written as is
          request.append(rs.getRaw());
        }
      }
      request.append("</Method>");
    }

    request.append("</Batch>");

    buildSoapRequest("UpdateListItems", qroot);
    addEscapedParameter("listName", listName.get());
    addParameter("updates", request.get());
    callOperation(listsService.get());
    // The reply is checked for a SOAP fault before any rows are read back.
    checkSoapError("UpdateListItems", "");

    // With returnItems on, results is replaced by the rows in the reply. Children that lack z:row
    // are skipped, but i still counts them. For example, three methods whose second reply lacks
    // z:row give two rows, reported as 0 and 2. No field filtering or name decoding happens here.
    if (returnItems)
    {
      path.set(qroot.get());
      path.append("/Results/");
      setXPath(path.get());

      results.clear();
      int count = getXChildrenCount();
      for (int i = 0; i < count; i++)
      {
        path.set(qroot.get());
        path.append("/Results/[");
        path.append(i + 1);
        path.append("]/z:row");

        if (hasXPath(path.get()))
        {
          setXPath(path.get());
          ResultRow tmp = new ResultRow();
          results.add(tmp);
          ResultRow rs = (ResultRow) results.lastElement();
          for (int col = 0; col < getFieldCount(); col++)
          {
            rs.addEntry();
            rs.setName(readFieldName(col));
            rs.setValue(readFieldValue(col));
          }
          rawEntries.set(getXSubTree());
          notifyRow(i, getXmlValue("ows_ID"),
                    getXmlValue("ows_Title"),
                    getXmlValue("ows_Created"));
          rawEntries.clear();
        }
      }
    }
  }

  private boolean isFieldIncluded(String fieldName)
  {
    // Filtering applies only when includeUnspecifiedFields is off and the inherited includedFields
    // list is non-empty.
    if (includeUnspecifiedFields)
      return true;
    if (includedFields.length() == 0)
      return true;

    TextBuffer trimmed = new TextBuffer();
    trimmed.set(fieldName);
    trimmed.trim();
    // Both sides are trimmed, lose an "ows_" prefix and are compared without case, so "ows_Title"
    // matches " title".
    if (trimmed.startsWith("ows_"))
      trimmed.dropFirst(4);

    TextTokenizer t = new TextTokenizer();
    t.setText(includedFields.get(), ",");
    while (t.hasMoreTokens())
    {
      TextBuffer t1 = new TextBuffer();
      t1.set(t.nextToken());
      t1.trim();
      if (t1.startsWith("ows_"))
        t1.dropFirst(4);
      if (compareNoCase(t1.get(), trimmed.get()) == 0)
        return true;
    }
    return false;
  }

  /**
   * The list item rows from the last query or batch.
   */
  public java.util.Vector getResults()
  {
    // Returns the live vector itself, so rows added here are what newList, updateList and
    // deleteList send.
    return results;
  }

  /**
   * The name of the list to work with.
   */
  public String getListName()
  {
    return listName.get();
  }

  public String getNextPageToken()
  {
    return nextPageToken.get();
  }

  public String getQuery()
  {
    return query.get();
  }

  public void setListName(String newvalue)
  {
    listName.set(newvalue);
  }

  public void setNextPageToken(String newvalue)
  {
    nextPageToken.set(newvalue);
  }

  public void setQuery(String newvalue)
  {
    query.set(newvalue);
  }

  public void notifyFile(String name)
  {
    if (listener != null)
      listener.onFile(name);
  }

  public void notifyRow(int num, String id, String name, String created)
  {
    if (listener != null)
      listener.onRow(num, id, name, created);
  }

  @Override
  public void fireError(int state, String msg)
  {
    // The base handler runs first, and then the listener, if one is set, gets the same state and
    // message as progress.
    super.fireError(state, msg);
    if (listener != null)
      listener.onProgress(state, msg);
  }

  @Override
  protected String handleConfig(ConfigProperty pqry)
    throws ServiceException
  {
    // Each branch returns the value as text on a get. A set falls through to the final return of
    // "". Booleans are read back as "true" or "false", and unknown names go to the base class.
    if (pqry.matches("RowLimit"))
    {
      if (pqry.isGet())
        return rowLimit.get();
      else
        rowLimit.set(pqry.getString());
    }
    else if (pqry.matches("RawEntry"))
    {
      if (pqry.isGet())
        return rawEntries.get();
      else
        rawEntries.set(pqry.getString());
    }
    else if (pqry.matches("Subfolder"))
    {
      if (pqry.isGet())
        return subfolder.get();
      else
        subfolder.set(pqry.getString());
    }
    else if (pqry.matches("ExpandRecurrence"))
    {
      if (pqry.isGet())
        return expandRecurrence + "";
      else
        expandRecurrence = pqry.getBoolean();
    }
    else if (pqry.matches("IncludeUnspecifiedFields"))
    {
      if (pqry.isGet())
        return includeUnspecifiedFields + "";
      else
        includeUnspecifiedFields = pqry.getBoolean();
    }
    else if (pqry.matches("Scope"))
    {
      if (pqry.isGet())
        return scope.get();
      else
        scope.set(pqry.getString());
    }
    else if (pqry.matches("QueryOptions"))
    {
      if (pqry.isGet())
        return queryOptions.get();
      else
        queryOptions.set(pqry.getString());
    }
    else if (pqry.matches("ViewId"))
    {
      if (pqry.isGet())
        return viewId.get();
      else
        viewId.set(pqry.getString());
    }
    else if (pqry.matches("ReturnItems"))
    {
      if (pqry.isGet())
        return returnItems + "";
      else
        returnItems = pqry.getBoolean();
    }
    else if (pqry.matches("Moderate"))
    {
      if (pqry.isGet())
        return moderate + "";
      else
        moderate = pqry.getBoolean();
    }
    else if (pqry.matches("IncludeFieldsWithViewId"))
    {
      if (pqry.isGet())
        return includeFieldsWithViewId + "";
      else
        includeFieldsWithViewId = pqry.getBoolean();
    }
    else if (pqry.matches("ContinueOnError"))
    {
      if (pqry.isGet())
        return continueOnError + "";
      else
        continueOnError = pqry.getBoolean();
    }
    else if (pqry.matches("EscapeXML"))
    {
      if (pqry.isGet())
        return escapeXml + "";
      else
        escapeXml = pqry.getBoolean();
    }
    else if (pqry.matches("UseRawTagNames"))
    {
      if (pqry.isGet())
        return useRawTagNames + "";
      else
        useRawTagNames = pqry.getBoolean();
    }
    else if(pqry.matches("AllowLocalFile"))
    {
      if(pqry.isGet())
        return allowLocalFile + "";
      else
        allowLocalFile = pqry.getBoolean();
    }
    else
    {
      return super.handleConfig(pqry);
    }
    return "";
  }
}
