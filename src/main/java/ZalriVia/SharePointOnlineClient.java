/*
 * Calls SharePoint SOAP web services through the SoapClientBase plumbing, and adds two
 * cookie-based sign-ins next to the base HTTP authentication: a form-based Login call, and an
 * online token exchange that can pass through a federated realm first. User, password and server
 * URL live in local buffers. The base client sees them only when they are pushed across through
 * setBaseUserName, setBasePassword and setBaseSiteUrl. A typical call runs buildSoapRequest to set
 * the method URI, SOAP action and result XPath, then executeOperation to pick the URL, make sure
 * login cookies exist, send, and turn faults into ServiceException errors. Login cookies stay in
 * spOnlineCookies or formCookies and are reused until a reset, a mode change or a fresh read
 * clears them, while handleConfig exposes settings by name and lets callers walk raw responses
 * parsed into xmlDoc.
 */
package ZalriVia;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class SharePointOnlineClient extends SoapClientBase
{
    /**
     * When false, buildEnvelope leaves the buffer untouched instead of letting the base write the
     * SOAP envelope; executeRequest lowers it for its raw request and its finally block raises it
     * again.
     */
    protected boolean bufferEnabled;
    /**
     * Set through setFormBasedAuth; while true, getAuthScheme reports 6, and executeOperation and
     * executeRequest add formCookies through the HttpCookies setting.
     */
    protected boolean formAuthEnabled;    
    /**
     * Set through setSpOnlineAuth; while true and formAuthEnabled is false, getAuthScheme reports
     * 7, and requests carry spOnlineCookies.
     */
    protected boolean spOnlineAuthEnabled;
    /**
     * Selects the federated branch of loginSpOnline instead of the direct username token post;
     * changed only by the SPOnlineSSO setting and cleared by setDefaults.
     */
    protected boolean spOnlineSsoEnabled;
    /**
     * Turns on logging for the HttpRequest that loginSpOnline creates; switching it on also
     * empties spRequest and spResponse.
     */
    protected boolean logEnabled;
    /**
     * Starts at 4 in the constructor and is read and written through the SPOnlineADFSAuthScheme
     * setting.
     */
    protected int adfsAuthScheme;
    /**
     * When true, executeRequest parses each raw response body into xmlDoc so the XPath, XText and
     * other X settings can navigate it.
     */
    private boolean parseCustomResponse;
    /**
     * spRequest and spResponse only grow through appendSpRequest and appendSpResponse;
     * setLogEnabled(true) is the step that empties them.
     */
    protected TextBuffer spRequest = new TextBuffer(); 
    protected TextBuffer spResponse = new TextBuffer(); 
    /**
     * Token service address used by loginSpOnline for the final token request; the realm lookup
     * URL is derived from it by swapping its last path segment.
     */
    protected TextBuffer stsEndpoint = new TextBuffer(); 
    /**
     * Holds the DOM of the last raw response while parseCustomResponse is on; it is separate from
     * the base client's own XPath cursor used by checkSoapError and getXmlValue.
     */
    private XmlDocument xmlDoc;
    /**
     * Becomes true at the end of the constructor even when a ServiceException cut the setup block
     * short.
     */
    protected boolean initialized = false;
    private ClientContext owner = null;
    /**
     * Comma-separated field list, "Title,ID,Created" after setDefaults; read and replaced through
     * the IncludedFields setting.
     */
    protected TextBuffer includedFields = new TextBuffer();
    /**
     * The service buffers hold paths with no leading slash, so serverUrl (which setUrl ends with
     * '/') followed by one of them, such as "_vti_bin/Lists.asmx", gives a full address.
     */
    protected TextBuffer listsService = new TextBuffer();    
    protected TextBuffer viewsService = new TextBuffer();
    protected TextBuffer websService = new TextBuffer();
    protected TextBuffer userGroupService = new TextBuffer();
    protected TextBuffer adminService = new TextBuffer();
    protected TextBuffer workflowService = new TextBuffer();
    protected TextBuffer spSearchService = new TextBuffer();
    protected TextBuffer searchService = new TextBuffer();
    protected TextBuffer copyService = new TextBuffer();
    protected TextBuffer versionsService = new TextBuffer();
    protected TextBuffer authenticationService = new TextBuffer();
    /**
     * userName and password are the client's own copies; the base client receives them only when
     * reset, buildSoapRequest or executeRequest push them across.
     */
    protected TextBuffer userName = new TextBuffer();
    protected TextBuffer password = new TextBuffer();
    /**
     * Ends with '/' after each setUrl call; executeOperation appends a service path to it,
     * loginSpOnline derives the idcrl address from it and loginFormBased starts from it.
     */
    protected TextBuffer serverUrl = new TextBuffer();
    /**
     * When non-empty, executeOperation sends to this address as given and ignores serverUrl and
     * the service path; set through the SiteURL setting.
     */
    protected TextBuffer siteUrl = new TextBuffer();
    /**
     * Cookies from the idcrl response, stored as name=value pairs joined by ';' with no space,
     * e.g. "a=1;b=2"; empty means ensureSpOnlineCookies must log in again.
     */
    protected TextBuffer spOnlineCookies = new TextBuffer();
    /**
     * Holds at most one name=value pair, the cookie named in the Login reply; filled by
     * loginFormBased and emptied by setFormBasedAuth(false), setDefaults and each FormBasedCookies
     * read.
     */
    protected TextBuffer formCookies = new TextBuffer();

/**
 * The owner is kept only when it is a ClientContext; any other owner leaves the field null. A
 * ServiceException from the setup block is caught and dropped, and the steps after the failing one
 * in that block are skipped.
 */
public SharePointOnlineClient(Object owner, Object context)
    {
        super(owner, context);
        if (owner instanceof ClientContext)
        {
            this.owner = (ClientContext) owner;
        }
        
        // These two buffers are replaced with fresh empty ones; setDefaults then fills every
        // service path.
        websService = new TextBuffer();
        listsService = new TextBuffer();
        
        
        try
        {
            // setDefaults runs before setAuthScheme(4); it ends in reset, which pushes the
            // still-empty user name and password into the base client.
            setDefaults();
            // Scheme 4 is neither 6 nor 7, so setAuthScheme turns both cookie modes off and hands
            // 4 to the base class.
            setAuthScheme(4);
            adfsAuthScheme = 4;
            parseCustomResponse = false;
            logEnabled = false;
            formAuthEnabled = false;  
            // The document gets a null owner and the caller's context; it stays empty until
            // executeRequest parses a response with parseCustomResponse on.
            xmlDoc = new XmlDocument(null, context);
            stsEndpoint.set("https://login.microsoftonline.com/rst2.srf");
        }        catch (ServiceException ex)
        { }
        initialized = true;
    }
    
    /**
     * Restores the service paths, the field list and empty extra headers, drops both login cookie
     * caches and clears the three mode flags. The flags are cleared directly rather than through
     * setFormBasedAuth or setSpOnlineAuth, so the base scheme is whatever the base defaults in
     * reset leave. A mode enabled again afterwards logs in anew.
     */
    @Override
    public void setDefaults()
    {
        bufferEnabled = true;
        spOnlineAuthEnabled = false;
        spOnlineSsoEnabled = false;
        formAuthEnabled = false;
        includedFields.set("Title,ID,Created");
        websService.set("_vti_bin/Webs.asmx");
        listsService.set("_vti_bin/Lists.asmx");
        viewsService.set("_vti_bin/Views.asmx");
        userGroupService.set("_vti_bin/UserGroup.asmx");
        adminService.set("_vti_adm/Admin.asmx");
        workflowService.set("_vti_bin/Workflow.asmx");
        spSearchService.set("_vti_bin/spsearch.asmx");
        searchService.set("_vti_bin/search.asmx");
        copyService.set("_vti_bin/copy.asmx");
        versionsService.set("_vti_bin/versions.asmx");
        authenticationService.set("_vti_bin/authentication.asmx");
        setOtherHeaders("");
        spOnlineCookies.clear();
        formCookies.clear();
        // reset comes last, pushing the base back to its defaults and then re-applying the timeout
        // and the local credentials.
        reset();
    }
    
	
    /**
     * Brings the base client back to its defaults while keeping any authorization value the base
     * held and the locally stored user name and password; the timeout is set to 0 after the
     * defaults so the default value does not remain.
     */
    public void reset()
    {
        // The authorization is copied out before super.setDefaults and written back only if it was
        // non-empty, so an empty saved value leaves the base's default in place.
        TextBuffer saved = new TextBuffer();
        saved.set(super.getAuthorization());
        super.setDefaults();
        super.setTimeout(0);
        setBaseUserName(userName.getText());
        setBasePassword(password.getText());

        if (saved.length() > 0)
            super.setAuthorization(saved.getText());
    }

    /**
     * With bufferEnabled false the method writes nothing, leaving buffer as the caller passed it;
     * executeRequest relies on this for requests that carry their own body.
     */
    @Override
protected void buildEnvelope(StringBuffer buffer) 
    {
        if (bufferEnabled)
        {
           super.buildEnvelope(buffer);
    }
    }
	
    /**
     * Only when flags[0] is set are the cached cookies handed to the base again through the
     * HttpCookies setting, form cookies first and then online cookies; an empty cache is skipped.
     */
    @Override
    public void beforeRequest(String name, boolean[] flags)
    {
      if (flags[0])
      {  
           if (formAuthEnabled && formCookies.length() > 0)
            handleConfig((new ConfigProperty("HttpCookies=" + formCookies.getText())));
           
           if (spOnlineAuthEnabled && spOnlineCookies.length() > 0)
            handleConfig((new ConfigProperty("HttpCookies=" + spOnlineCookies.getText())));
      }
       
   }

/**
 * Gives the same text as a read of the SoapResponse setting, since both come from getResponseXml.
 */
public String getSoapResponse()
    {
        return getResponseXml();
    }
	
    
    /**
     * Stores the value only locally; getUser returns it, and the base sees it after the next
     * reset, buildSoapRequest or executeRequest.
     */
    @Override
 public void setUser(String value)
    {
        userName.set(value);
    }

    @Override
    public void setPassword(String value)
    {
        password.set(value);
    }

    /**
     * Keeps a trailing slash so relative service paths join directly: "host/sites/a" becomes
     * "host/sites/a/", while "host/sites/a/" is kept as is.
     */
    @Override
    public void setUrl(String value)
    {
        serverUrl.set(value);
        if (!serverUrl.endsWith("/"))
            serverUrl.append("/");
    }

   /**
    * Schemes 6 and 7 are handled here as the form-based and online cookie modes; any other value
    * turns both off and goes to the base. Order matters: in each branch the mode being switched
    * off runs first, because disabling sets the base to 4 and enabling sets it to 3, so the base
    * ends at 3. In the last branch both disable calls leave the base at 4, and
    * super.setAuthScheme(i) then overwrites it with i.
    */
   @Override
   public void setAuthScheme(int i) throws ServiceException
   {
      if (i ==  6)
      {       
          setSpOnlineAuth(false);
          setFormBasedAuth(true);
       }
      else if (i ==  7)
       {
          setFormBasedAuth(false);
          setSpOnlineAuth(true);
       }
       else
       {
           setFormBasedAuth(false);
           setSpOnlineAuth(false);
          super.setAuthScheme(i);
         }
   }
   
   /**
    * The three setBase helpers reach the base setters directly, since this class overrides
    * setUser, setPassword and setUrl to write only its local buffers.
    */
   protected void setBaseUserName(String value)
       {
        super.setUser(value);
    }

   protected void setBasePassword(String value)
    {
       super.setPassword(value);
   }

         protected void setBaseSiteUrl(String value)
   {
         super.setUrl(value);
   }
   
   /**
    * SharePoint Online auth sets the base scheme to 3 (none) and keeps its cookies. Turning it off clears
    * the cached cookies and returns the base to scheme 4, so a later enable logs in again.
    */
   protected void setSpOnlineAuth(boolean enabled)
   {
      if (enabled)
      {
         spOnlineAuthEnabled = true;      
         super.setAuthScheme(3);
      }
      else
      {
         spOnlineAuthEnabled  = false;
         spOnlineCookies.clear();
         super.setAuthScheme(4);
      }
   }
  
   /**
    * Mirrors setSpOnlineAuth for the form cookie: enabling sets the base scheme to 3, and
    * disabling drops the cached cookie and returns the base to 4. It leaves spOnlineAuthEnabled
    * untouched, so when it is called alone, as the FormBasedAuth setting does, both flags can end
    * up true.
    */
   protected void setFormBasedAuth(boolean enabled)
   {
     if (enabled)
     {
        formAuthEnabled = true;      
        super.setAuthScheme(3);
     }
     else
     {
        formAuthEnabled  = false;
        formCookies.clear();
        super.setAuthScheme(4);
     }
  }

    /**
     * getUser, getPassword and getUrl return the local buffers, not what the base client currently
     * holds.
     */
    @Override
    public String getUser()
    {
        return userName.getText();
    }

    @Override
    public String getPassword()
    {
        return password.getText();
    }

    @Override
    public String getUrl()
    {
        return serverUrl.getText();
    }

    /**
     * Reports 6 or 7 from the flags before consulting the base class, which holds 3 while either
     * mode is on.
     */
    @Override
    public int getAuthScheme()
 {
     // The form flag is tested first, so with both flags true the result is 6.
     if (formAuthEnabled)
         return 6;
     else
         if (spOnlineAuthEnabled)
         return 7;
     else
     return super.getAuthScheme();
 }
 
   /**
    * Switching logging on empties both log buffers so each logging session starts empty; switching
    * it off keeps the collected text readable.
    */
   public void setLogEnabled(boolean enabled)
      {
        logEnabled = enabled;
        if (logEnabled)
       {
           spRequest.clear();
           spResponse.clear();
       }
   }
   
       public boolean getLogEnabled()
   {
       return logEnabled;
   }
   
       public void appendSpRequest(String value)
   {
       spRequest.append(value);
   }
   
       /**
        * The bytes are turned into text with TextUtil.toText and added to the end of the response
        * log.
        */
       public void appendSpResponse(byte[] value, int executedState)
    {
            spResponse.append(TextUtil.toText(value));
    }
	
    public String getSpOnlineRequest()
    {
        return spRequest.getText();
    }
       
    public int getSpOnlineRequestLength()
    {
        return spRequest.length();
    }
	
    public String getSpOnlineResponse()
    {
        return spResponse.getText();
    }
 
    public int getSpOnlineResponseLength()
    {
        return spResponse.length();
    }
    
    /**
     * Throws 905 only when both serverUrl and siteUrl are empty; either one is enough, because
     * executeOperation uses siteUrl first and falls back to serverUrl.
     */
    protected void checkSiteUrl()
    {
        if (serverUrl.length()== 0 && siteUrl.length()== 0)
            throw new ServiceException(905, "Please provide a URL for the SharePoint server.");
    }
    
    /**
     * Scans a method's result for the first child that carries an ErrorText element and throws 909
     * with that text. For methodName "M" and elementName "Result", the path is
     * "/soap:Envelope/soap:Body/MResponse/MResult/Results/Result/"; with an empty elementName it
     * stops after "Results/". If the path is absent or no child has ErrorText, the method returns
     * without error.
     */
    protected void checkSoapError(String methodName, String elementName)
    {
        TextBuffer param = new TextBuffer();
        param.set(elementName);
        TextBuffer path = new TextBuffer();
        path.set("/soap:Envelope/soap:Body/");
        path.append(methodName);
        path.append("Response/");
        path.append(methodName);
        path.append("Result/Results/");
        if (param.length() != 0)
        {
            path.append(elementName);
            path.append("/");
        }

        if (hasXPath(path.getText()))
        {
            TextBuffer errPath = new TextBuffer();
            setXPath(path.getText());
            int count = getXChildrenCount();
            // Children are numbered from 1, as XPath positions are; the count is read at the
            // parent path, and the cursor moves to an ErrorText only when one exists, just before
            // throwing.
            for (int i = 1; i <= count; i++)
            {
                errPath.set(path.getText());
                errPath.append("[");
                errPath.append(i);
                errPath.append("]/ErrorText");
                if (hasXPath(errPath.getText()))
                {
                    setXPath(errPath.getText());
                    throw new ServiceException(909, getXText());
                }
            }
        }
    }
    
    /**
     * Maps exactly six escape tokens back to their characters; any other token is copied
     * unchanged, so "_x0041_" stays "_x0041_" even though it is well formed.
     */
    protected void decodeXmlEscape(TextBuffer source, TextBuffer target)
    {
        if (source.isSameText("_x0020_"))
            target.set(" ");
        else if (source.isSameText("_x0026_"))
            target.set("&");
        else if (source.isSameText("_x0027_"))
            target.set("'");
        else if (source.isSameText("_x002d_"))
            target.set("-");
        else if (source.isSameText("_x007b_"))
            target.set("{");
        else if (source.isSameText("_x007d_"))
            target.set("}");
        else
            target.set(source.getText());
    }
 
    
    /**
     * Decodes escape tokens made of an underscore, 'x', hex digits and a closing underscore inside
     * a field name. nameBuf holds the pending token while its characters match, and a mismatch
     * writes it out as plain text. Example: "ows_Due_x0020_Date" yields "ows_Due Date", and the
     * final prefix strip leaves "Due Date". An empty source gives an empty target.
     */
    protected void decodeXmlName(TextBuffer source, TextBuffer target)
    {
        target.clear();
        TextBuffer nameBuf = new TextBuffer();
        final int stateInit = 0;
        final int stateUnderScore1 = 1;
        final int stateX = 2;
        final int stateHex = 3;
        final int stateUnderScore2 = 4;
        int state = stateInit;

        int pos = 0;
        // Each pass handles one character: the switch may extend nameBuf or ask for a restart,
        // then a completed token is decoded, then a token still pending at the last character is
        // written out.
        while (pos < source.length())
        {
            char ch = source.charAt(pos);
            boolean restart = false;
            switch (state)
            {
                case stateInit:
                    {
                        if (ch == '_')
                        {
                            nameBuf.append(ch);
                            state = stateUnderScore1;
                        }
                        else
                            target.append(ch);
                        break;
                    }
                // Only 'x' may follow the opening underscore; any other character, including a
                // second underscore, restarts. So "__x0020_" comes out as "__x0020_", because the
                // second underscore is written as plain text rather than opening a new token.
                case stateUnderScore1:
                    {
                        if (ch == 'x')
                        {
                            nameBuf.append(ch);
                            state = stateX;
                        }
                        else
                            restart = true;
                        break;
                    }
                case stateX:
                    {
                        if (((ch >= '0') && (ch <= '9')) ||
                            ((ch >= 'a') && (ch <= 'f')) ||
                            ((ch >= 'A') && (ch <= 'F')))
                        {
                            nameBuf.append(ch);
                            state = stateHex;
                        }
                        else
                            restart = true;
                        break;
                    }
                // Any number of hex digits is accepted once stateX has seen the first one, so
                // "_x41_" also completes; decodeXmlEscape then returns it unchanged, because only
                // the six listed tokens are mapped.
                case stateHex:
                    {
                        if (((ch >= '0') && (ch <= '9')) ||
                            ((ch >= 'a') && (ch <= 'f')) ||
                            ((ch >= 'A') && (ch <= 'F')))
                        {
                            nameBuf.append(ch);
                        }
                        else if (ch == '_')
                        {
                            nameBuf.append(ch);
                            state = stateUnderScore2;
                        }
                        else
                            restart = true;
                        break;
                    }
            }

            // A restart writes the pending characters and the current one as plain text, and the
            // current character is not examined again, so it cannot start a new token.
            if (restart)
            {
                target.append(nameBuf.getText());
                nameBuf.clear();
                target.append(ch);
                state = stateInit;
            }

            // Reaching stateUnderScore2 means the closing underscore was just consumed; the token
            // is decoded in the same pass, before the end-of-name check, so a token that ends the
            // name is decoded rather than written raw.
            if (state == stateUnderScore2)
            {
                TextBuffer decoded = new TextBuffer();
                decodeXmlEscape(nameBuf, decoded);
                nameBuf.clear();
                target.append(decoded.getText());
                state = stateInit;

            }

            // flush an incomplete escape sequence at the end of the name
            if (pos == source.length() -1 && state != stateInit)
            {
                // For "Name_x00" the loop ends in stateHex holding "_x00", which is appended here,
                // giving "Name_x00".
                target.append(nameBuf.getText());
                nameBuf.clear();
                state = stateInit;
            }

            pos++;
        }

        // The prefix is tested on the decoded text, and keepFrom(4) drops exactly its four
        // characters: "ows_Title" becomes "Title".
        if (target.startsWith("ows_"))
            target.keepFrom(4);
    }
    
    /**
     * Inverse of decodeXmlName for the same six characters, without adding any prefix: "Due Date"
     * becomes "Due_x0020_Date". Text that already looks like a token passes through unchanged, so
     * "a_x0020_b" encodes to itself and later decodes to "a b".
     */
    protected void encodeXmlName(TextBuffer source, TextBuffer target)
    {
        target.clear();
        for (int i = 0; i < source.length(); i++)
        {
            if (source.charAt(i) == ' ')
                target.append("_x0020_");
            else if (source.charAt(i) == '&')
                target.append("_x0026_");
            else if (source.charAt(i) == '\'')
                target.append("_x0027_");
            else if (source.charAt(i) == '-')
                target.append("_x002d_");
            else if (source.charAt(i) == '{')
                target.append("_x007b_");
            else if (source.charAt(i) == '}')
                target.append("_x007d_");
            else
                target.append(source.charAt(i));
        }
    }
        
    /**
     * Shorthand with an empty namespace; target receives the result XPath, not request text.
     */
    protected void buildSoapRequest(String method, TextBuffer target)
    {
        buildSoapRequest(method, "", target);
    }
    
    /**
     * Prepares the base client for one SharePoint method and writes into xpath where that method's
     * result element will sit. The namespace argument is appended to the fixed soap namespace for
     * both the method URI and the SOAP action, and the action also ends with the method name. For
     * method "GetList" and an empty namespace, xpath becomes
     * "/soap:Envelope/soap:Body/GetListResponse/GetListResult".
     */
    protected void buildSoapRequest(String method, String namespace, TextBuffer xpath)
    {
        TextBuffer nsUri = new TextBuffer();
        TextBuffer soapAction = new TextBuffer();
        String empty = "";
                
        // The method namespace prefix is set to empty before the method and its URI are set.
        config("MethodNamespacePrefix=");        
        setMethod(method);
        // The credentials are pushed into the base right below because setUser and setPassword
        // only store them locally; without that step the base would keep the values it last
        // received.
        nsUri.set("http://schemas.microsoft.com/sharepoint/soap/");
        nsUri.append(namespace);
        //Base client API calls;
        setBasePassword(getPassword());
        setBaseUserName(getUser());
        
        soapAction.set("http://schemas.microsoft.com/sharepoint/soap/"); 
        soapAction.append(namespace);
        soapAction.append(method);
                
        setMethodUri(nsUri.getText());
        setSoapAction(soapAction.getText());

        xpath.set("/soap:Envelope/soap:Body/");
        xpath.append(method);
        xpath.append("Response/");
        xpath.append(method);
        xpath.append("Result");
    }
	
        
    /**
     * Logs in only when online mode is on and no cookies are cached, so one login serves many
     * requests. A login that returns without cookies gives error 909, and loginSpOnline can fail
     * earlier with its own 913 errors. The cookies then reach the base through the HttpCookies
     * setting, which falls through to the base handleConfig.
     */
    protected void ensureSpOnlineCookies()
    {
        if (spOnlineAuthEnabled)
        {
            if (spOnlineCookies.length() == 0)
                loginSpOnline();

            if (spOnlineCookies.length() == 0)
                throw new ServiceException(909, "Failed to get security cookies of SPOnline.");

            handleConfig((new ConfigProperty("HttpCookies=" + spOnlineCookies.getText())));
         }
       }
       
    /**
     * Same pattern for form-based mode, plus the step below that sets the base scheme.
     */
    protected void ensureFormCookies()
    {
        if (formAuthEnabled)
        {
            if (formCookies.length() == 0)
                loginFormBased();

            if (formCookies.length() == 0)
                throw new ServiceException(909, "Failed to get Form-based cookies.");

            // The base scheme is set to 3 (none) so that no HTTP authentication is added next to the
            // form cookie.
            super.setAuthScheme(3);
            handleConfig((new ConfigProperty("HttpCookies=" + formCookies.getText())));
      }
    }
    
    
    
    /**
     * Sends a request with a caller-built body instead of a SOAP envelope and returns the response
     * body as text. A non-null requestBody becomes post data and action 2 is used, while a null
     * body uses action 1. Login cookies are set up first, as for SOAP calls, and a null
     * otherHeaders keeps the headers already set.
     */
    public String executeRequest(String url, String requestBody, String otherHeaders)
    {      
        super.resetRequest();
        // bufferEnabled is lowered so buildEnvelope writes nothing; the finally block restores it
        // even if a login or the send throws, so later SOAP calls still get their envelope.
        bufferEnabled = false;
        try
        {
            setRedirectPolicy(1);
            setBaseUserName(getUser());
            setBasePassword(getPassword());
            setTimeout(0);
 
            ensureFormCookies();
            ensureSpOnlineCookies();       

            if (otherHeaders != null)
                setOtherHeaders(otherHeaders);
        
            if (requestBody != null)
            {
                setPostData(TextUtil.toBytes(requestBody));
                setBaseSiteUrl(url);            
                doAction(2);
            }
            else
            {
                setBaseSiteUrl(url);
                doAction(1);
            }
        }
        finally
        {
            bufferEnabled = true;
        }
        // The body is read after the finally block, so a failing send throws before any parsing;
        // the raw text is returned whether or not it is also parsed.
        String response = TextUtil.toText(getResponseBody());
        
        // Parsing replaces whatever xmlDoc held, so the X settings then describe this response.
        if (parseCustomResponse)
        {
            TextBuffer responseBuffer = new TextBuffer();
            responseBuffer.set(response);
            xmlDoc.reset();
            xmlDoc.setBuildDom(true);
            xmlDoc.parse(responseBuffer.getText());
        }

        return response;
    }
    
    
    /**
     * Copies the stream into the attachment in blocks of up to 30,720 bytes until read returns 0
     * or less; the stream is left open.
     */
    protected void readStream(InputStream stream, AttachmentData attachment)
    {
        byte[] buffer = new byte[30 * 1024];
        try
        {
            int read = stream.read(buffer, 0, buffer.length);
            // Only the bytes actually read are extracted, so a short read of 1,000 bytes appends
            // 1,000 bytes; a new array each pass keeps the previous block's array from being
            // overwritten by the next read.
            while (read > 0)
            {
                attachment.append(CodecUtils.extract(buffer, 0, read));
                buffer = new byte[30 * 1024];
                read = stream.read(buffer, 0, buffer.length);
            }
        }        catch (IOException exception)
        {
            // Any IOException while reading becomes a 901 ServiceException with a fixed message,
            // and the original exception is not attached.
            throw new ServiceException(901, "Could not read data from upload stream.");
        }
        return;
    }
    
    /**
     * Reads the file in blocks sized from its length, so a 70,000-byte file is read as 30,720,
     * 30,720 and 8,560 bytes. An empty file appends nothing, and the stream is still closed.
     */
    protected void readFile(String path, AttachmentData attachment)
    {
        try
        {
            File file = new File(path);
            FileInputStream stream = new FileInputStream(file);
            long length = file.length();
            byte[] buffer = null;
            while (length > 0)
            {
                // The chunk is capped at 30,720 bytes before the cast, so the long length always
                // fits an int.
                int chunk = (int)((length > (30 * 1024)) ? (30 * 1024) : length);
                buffer = new byte[chunk];
                stream.read(buffer, 0, chunk);
                length -= chunk;
                attachment.append(CodecUtils.extract(buffer, 0, chunk));
            }
            stream.close();
        }        catch (FileNotFoundException e)
        {
            // FileNotFoundException must be caught before IOException because it is a subclass;
            // the reverse order would not compile. Each becomes a 901 error naming the path.
            throw new ServiceException(901, "The file " + path + " could not be found.");
        }        catch (IOException e)
        {
            throw new ServiceException(901, "The file " + path + " could not be opened.");
        }
        return;
    }
    
    /**
     * Runs the operation without loading the response into responseData; executeOperation with
     * retrieve true loads it.
     */
    protected void callOperation(String path)
    {
        executeOperation(path, false);
    }
    
    /**
     * Sends the prepared SOAP request to siteUrl, or to serverUrl plus path, after making sure any
     * login cookies exist, and loads the response into responseData when retrieve is true. Every
     * ServiceException from the steps in the try, including checkSiteUrl and the logins, passes
     * through the mapping in the catch block.
     */
    protected void executeOperation(String path, boolean retrieve)
    {
        TextBuffer urlBuf = new TextBuffer();
        TextBuffer errBuf = new TextBuffer();
        TextBuffer msgBuf = new TextBuffer();      
        
        try
        {
            checkSiteUrl();
            if (siteUrl.length() > 0)
                setBaseSiteUrl(siteUrl.getText());
            else
            {
                urlBuf.set(serverUrl.getText());
                // With serverUrl "host/sites/a/" and path "_vti_bin/Lists.asmx", the request goes
                // to "host/sites/a/_vti_bin/Lists.asmx".
                urlBuf.append(path);
                setBaseSiteUrl(urlBuf.getText());
            }
            // Form cookies are set up before online cookies, and ensureFormCookies also sets the
            // base scheme to 3 when form mode is on.
            ensureFormCookies();
            ensureSpOnlineCookies();
            setRequestType(1);
            sendSoapRequest();
            if (retrieve)
                loadResponse(responseData);
        }        catch (ServiceException ex)
        {
            // A response whose content type contains "xml" is treated as a SOAP fault, and its
            // parts build the message: the fault string, then " (detail)" when a detail exists.
            // Without a detail, the bad-GUID fault gets a hint about the list name, and an empty
            // fault string with both a code and an actor becomes "code (actor)". Every XML case
            // ends as error 909.
            errBuf.set(getResponseContentType());
            if (errBuf.indexOf("xml") > -1)
            {
                msgBuf.set(getFaultString());
                if (textLength(getFaultDetail()) > 0)
                {
                    msgBuf.append(" (");
                    msgBuf.append(getFaultDetail());
                    msgBuf.append(")");
                }
                else if (msgBuf.equalsText("Guid should contain 32 digits with 4 dashes (xxxxxxxx-xxxx-xxxx-xxxx-xxxxxxxxxxxx)."))
                {
                    msgBuf.append("  Please check the list name.");
                }
                else if (textLength(msgBuf.getText()) == 0 && textLength(getFaultCode()) > 0 && textLength(getFaultActor()) > 0)
                {
                    msgBuf.set(getFaultCode());
                    msgBuf.append(" (");
                    msgBuf.append(getFaultActor());
                    msgBuf.append(")");
                }
                throw new ServiceException(909, msgBuf.getText());
            }
            else if (getResponseBody().length > 0 && ex.getCode() == 201)
            {
                // A non-XML, non-empty body together with base error 201 is reported as 910; any
                // other case rethrows the original exception unchanged.
                throw new ServiceException(910, "The response did not contain valid XML.");
            }
            else
                throw ex;
        }
    }
    
    /**
     * Reads through the base client's XPath support on the SOAP response, not through xmlDoc.
     */
    protected String getXmlValue(String xpath)
    {
        return getXPathValue(xpath);
    }
    
    /**
     * Only "1" and "TRUE", compared with compareNoCase, give true; "", "0" and "yes" give false.
     */
    protected boolean getBoolValue(String xpath)
    {
        String value = getXmlValue(xpath);
        if (compareNoCase(value, "") == 0)
            return false;
        if (compareNoCase(value, "1") == 0)
            return true;
        
        if (compareNoCase(value, "TRUE") == 0)
            return true;

        return false;
    }
    
    /**
     * Turning the text into a number is left to toInt, including what an empty value becomes.
     */
    protected int getIntValue(String xpath)
    {
        return toInt(getXmlValue(xpath));
    }
    
    /**
     * Entities that are already escaped (&amp; &apos; &quot; &lt; &gt;) are kept as they are, so
     * "a&amp;b" stays "a&amp;b" while "a&b" becomes "a&amp;b"; the text is changed in place.
     */
    protected void escapeXml(TextBuffer text)
    {        
        // The result is built in a separate buffer because entities make it longer than the input,
        // and it is copied back once at the end.
        TextBuffer escaped = new TextBuffer();

        for (int i = 0; i < text.length(); i++)
        {
            // Any ampersand not followed by one of the five listed entities becomes "&amp;",
            // including numeric references: "&#39;" turns into "&amp;#39;" and "&nbsp;" into
            // "&amp;nbsp;". A lone '&' at the end of the text also becomes "&amp;", since every
            // bounds test fails there.
            if (text.charAt(i) == '&')
            {
                // The bounds test makes sure enough characters follow the ampersand for the entity
                // to fit before any of them is read; for "&amp;" that means i plus 4 must be a
                // valid index.
                if (i < text.length() - 4 && text.charAt(i + 1) == 'a' &&
                    text.charAt(i + 2) == 'm' &&
                    text.charAt(i + 3) == 'p' &&
                    text.charAt(i + 4) == ';')
                {
                    escaped.append("&amp;");
                    //string entity, no need to replace
                    i += 4;
                }
                else if (i < text.length() - 5 && text.charAt(i + 1) == 'a' &&
                    text.charAt(i + 2) == 'p' &&
                    text.charAt(i + 3) == 'o' &&
                    text.charAt(i + 4) == 's' &&
                    text.charAt(i + 5) == ';')
                {
                    escaped.append("&apos;");
                    //string entity, no need to replace
                    i += 5;
                }
                else if (i < text.length() - 5 && text.charAt(i + 1) == 'q' &&
                    text.charAt(i + 2) == 'u' &&
                    text.charAt(i + 3) == 'o' &&
                    text.charAt(i + 4) == 't' &&
                    text.charAt(i + 5) == ';')
                {
                    escaped.append("&quot;");
                    //string entity, no need to replace
                    i += 5;
                }
                else if (i < text.length() - 3 && text.charAt(i + 1) == 'l' &&
                    text.charAt(i + 2) == 't' &&
                    text.charAt(i + 3) == ';')
                {
                    escaped.append("&lt;");
                    //string entity, no need to replace
                    i += 3;
                }
                else if (i < text.length() - 3 && text.charAt(i + 1) == 'g' &&
                    text.charAt(i + 2) == 't' &&
                    text.charAt(i + 3) == ';')
                {
                    escaped.append("&gt;");
                    //string entity, no need to replace
                    i += 3;
                }
                else
                    escaped.append("&amp;");
            }
            else if (text.charAt(i) == '\'')
                escaped.append("&apos;");
            else if (text.charAt(i) == '"')
                escaped.append("&quot;");
            else if (text.charAt(i) == '<')
                escaped.append("&lt;");
            else if (text.charAt(i) == '>')
                escaped.append("&gt;");
            else
                escaped.append(text.charAt(i));
        }
        // copyFrom puts the escaped text into the caller's buffer, which is how
        // addEscapedParameter sees the change.
        text.copyFrom(escaped);
    }

    // escapes a credential value before it is placed into an XML body
    private String escapeXmlText(String value)
    {
        // A null value comes back as null; any other value has all five special characters
        // replaced.
        if (value == null)
            return value;
        StringBuilder escaped = new StringBuilder();
        for (int i = 0; i < value.length(); i++)
        {
            char ch = value.charAt(i);
            // Unlike escapeXml, every ampersand is escaped, even one that already starts an
            // entity, so a password such as "a&amp;b" is sent as "a&amp;amp;b" and an XML parser
            // reads back exactly "a&amp;b".
            if (ch == '&')
                escaped.append("&amp;");
            else if (ch == '<')
                escaped.append("&lt;");
            else if (ch == '>')
                escaped.append("&gt;");
            else if (ch == '"')
                escaped.append("&quot;");
            else if (ch == '\'')
                escaped.append("&apos;");
            else
                escaped.append(ch);
        }
        return escaped.toString();
    }
    
    /**
     * Escapes with escapeXml, so entities already in the value are kept rather than doubled;
     * addParameter passes its value to the base with no escaping.
     */
    protected void addEscapedParameter(String name, String value)
        throws ServiceException
    {
        TextBuffer escaped = new TextBuffer();
        escaped.set(value);
        escapeXml(escaped);
        super.addParam(name, escaped.getText());
    }
    
    /**
     * Passes the data and its length straight to the base binary parameter.
     */
    protected void sendBinary(String name, byte[] data, int length)
        throws ServiceException
    {
        super.addBinaryParam(name , data, length);
    }
    
    
    protected void addParameter(String name, String value)
           throws ServiceException
    {
        super.addParam(name, value) ;
    }

    /**
     * Fills the two timestamps for the username token with the same pattern: created comes from a
     * freshly made converter, and expires from add(10) on that converter.
     */
    private void formatTimestamps(TextBuffer created, TextBuffer expires) {
        DateConverter formatter = new DateConverter();
        String format = "yyyy-MM-dd'T'HH:mm:ss'Z'";

        created.set(formatter.format(format));
        expires.set(formatter.add(10).format(format));
    }
    
    /**
     * Gets the online security cookies and stores them in spOnlineCookies, replacing any earlier
     * ones. The direct path posts a username token to stsEndpoint. The SSO path asks the realm
     * service for the federated token service, posts the username token there, and posts the
     * returned SAML assertion to stsEndpoint. Both paths then need a BinarySecurityToken, send it
     * as a "BPOSIDCRL" authorization to the site's idcrl endpoint, and keep every cookie that
     * request returns; a missing element in a reply raises 913.
     */
    protected void loginSpOnline()
    {
       XmlDocument responseDoc = new XmlDocument(null, new Object());
        HttpRequest request = new HttpRequest(this, new Object());
        // The realm service sits beside the security token service (SPOnlineSTS).
        String realmUrl = stsEndpoint.getText().substring(0, stsEndpoint.lastIndexOf("/") + 1) + "GetUserRealm.srf";
        TextBuffer baseUrl = new TextBuffer();
        TextBuffer idcrlUrl = new TextBuffer();
        TextBuffer soapBody = new TextBuffer();        
        int i = 1;

        // Logging is turned on for this request only when logEnabled is true.
        if (getLogEnabled())
        request.setLogging(true);

        // The login request reuses this client's connection settings.
        request.setConnectionSettings(getConnectionSettings());

        // The server URL is set here so getUrlPath can report its path part; the URL is cleared
        // again before any request is sent.
        request.setUrl(serverUrl.getText());

        request.setRedirectPolicy(1);

        baseUrl.set(serverUrl.getText());

        responseDoc.setBuildDom(true);

   //get domain part of server url for idcrl basedUrl
        if (textLength(request.getUrlPath()) > 0 && compareText(request.getUrlPath(), "/") != 0)
        {
            // Cuts baseUrl where the URL path starts, so for a server URL ending in "/sites/a/"
            // the idcrl endpoint becomes the site root followed by "_vti_bin/idcrl.svc/". A path
            // of "/" or an empty path leaves serverUrl as it was.
            int pos = baseUrl.indexOf(request.getUrlPath());
         if (pos != -1)
            baseUrl.keepRange(0, pos);
      }

        // Adds the '/' when the cut left none.
        if (!baseUrl.endsWith("/"))
        baseUrl.append('/');

        //end point of idcrl
        idcrlUrl.set(baseUrl.getText());
        idcrlUrl.append("_vti_bin/idcrl.svc/");

        request.setUrl("");
        // The cache is emptied before any request, so a login that throws or finds no cookies
        // leaves it empty and the next ensureSpOnlineCookies tries again.
        spOnlineCookies.clear();

        // Direct path: one post of a username token to stsEndpoint; its reply is read after the
        // if/else.
        if (!spOnlineSsoEnabled)
        {
        TextBuffer createdTime = new TextBuffer();
        TextBuffer expiredTime = new TextBuffer();

            formatTimestamps(createdTime, expiredTime);                  

     soapBody.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
     soapBody.append("\r\n<S:Envelope xmlns:S=\"http://www.w3.org/2003/05/soap-envelope\" ");
     soapBody.append("\r\n    xmlns:wsse=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\" ");
     soapBody.append("\r\n    xmlns:wsp=\"http://schemas.xmlsoap.org/ws/2004/09/policy\" ");
     soapBody.append("\r\n    xmlns:wsu=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\" ");
     soapBody.append("\r\n    xmlns:wsa=\"http://www.w3.org/2005/08/addressing\" ");
     soapBody.append("\r\n    xmlns:wst=\"http://schemas.xmlsoap.org/ws/2005/02/trust\">");
     soapBody.append("\r\n  <S:Header>");
     soapBody.append("\r\n    <wsa:Action S:mustUnderstand=\"1\">http://schemas.xmlsoap.org/ws/2005/02/trust/RST/Issue</wsa:Action>");
     soapBody.append("\r\n    <wsa:To S:mustUnderstand=\"1\">PARAM_STSENDPOINT</wsa:To>");
     soapBody.append("\r\n    <ps:AuthInfo xmlns:ps=\"http://schemas.microsoft.com/LiveID/SoapServices/v1\" Id=\"PPAuthInfo\">");
     soapBody.append("\r\n      <ps:BinaryVersion>5</ps:BinaryVersion>");
     soapBody.append("\r\n      <ps:HostingApp>Managed IDCRL</ps:HostingApp>");
     soapBody.append("\r\n    </ps:AuthInfo>");
     soapBody.append("\r\n    <wsse:Security>");
     soapBody.append("\r\n      <wsse:UsernameToken wsu:Id=\"user\">");
     soapBody.append("\r\n         <wsse:Username>PARAM_USERNAME</wsse:Username>");
     soapBody.append("\r\n         <wsse:Password>PARAM_PASSWORD</wsse:Password>");
     soapBody.append("\r\n      </wsse:UsernameToken>");
     soapBody.append("\r\n      <wsu:Timestamp Id=\"Timestamp\">");
     soapBody.append("\r\n        <wsu:Created>PARAM_CREATEDTIME</wsu:Created>");
     soapBody.append("\r\n        <wsu:Expires>PARAM_EXPIREDTIME</wsu:Expires>");
     soapBody.append("\r\n      </wsu:Timestamp>");
     soapBody.append("\r\n    </wsse:Security>");
     soapBody.append("\r\n  </S:Header>");
     soapBody.append("\r\n  <S:Body>");
     soapBody.append("\r\n    <wst:RequestSecurityToken xmlns:wst=\"http://schemas.xmlsoap.org/ws/2005/02/trust\" Id=\"RST0\">");
     soapBody.append("\r\n      <wst:RequestType>http://schemas.xmlsoap.org/ws/2005/02/trust/Issue</wst:RequestType>");
     soapBody.append("\r\n      <wsp:AppliesTo>");
     soapBody.append("\r\n        <wsa:EndpointReference>");
     soapBody.append("\r\n          <wsa:Address>sharepoint.com</wsa:Address>");
     soapBody.append("\r\n        </wsa:EndpointReference>");
     soapBody.append("\r\n      </wsp:AppliesTo>");
     soapBody.append("\r\n      <wsp:PolicyReference URI=\"MBI\"></wsp:PolicyReference>");
     soapBody.append("\r\n    </wst:RequestSecurityToken>");
     soapBody.append("\r\n  </S:Body>");
     soapBody.append("\r\n</S:Envelope>");

            // The placeholders are filled after the template is built; user name and password go
            // through escapeXmlText because they become XML text, while the endpoint and
            // timestamps are inserted as they are.
            soapBody.replace("PARAM_STSENDPOINT", stsEndpoint.getText());
            soapBody.replace("PARAM_CREATEDTIME", createdTime.getText());
            soapBody.replace("PARAM_EXPIREDTIME", expiredTime.getText());
            soapBody.replace("PARAM_USERNAME", escapeXmlText(getUser()));
            soapBody.replace("PARAM_PASSWORD", escapeXmlText(getPassword()));

        request.setAuthScheme(0);
        request.setContentType("application/soap+xml; charset=utf-8");
        request.setPostData(TextUtil.toBytes(soapBody.getText()));
        request.setUrl(stsEndpoint.getText());
        // The request's own scheme is set to 0 and its URL to stsEndpoint before doAction(2) sends
        // the token post.
        request.doAction(2);
      }

      //Federation Authentication
      else
      {
    // SSO path. The realm lookup needs a login name: the configured user, or else whatever
    // hookNoopBuffer puts in the buffer; an empty result raises 913 before any request.
    TextBuffer loginName = new TextBuffer();
      if (textLength(getUser()) == 0)
      {
        TextBuffer username = new TextBuffer();
        hookNoopBuffer(username);

        if (username.length() == 0)
            throw new ServiceException(913, "Username is empty, please check your credentials.");

        loginName.copyFrom(username);
   }
    else
        loginName.set(getUser());

    // The realm service gets a form body "login=<name>&xml=1" with the name URL-encoded, and its
    // reply is parsed as XML.
    soapBody.clear();
    soapBody.append("login=");
    soapBody.appendUrlEncoded(loginName.getText());
    soapBody.append("&xml=1");

        request.setContentType("application/x-www-form-urlencoded");
        request.setPostData(TextUtil.toBytes(soapBody.getText()));    
        request.post(realmUrl);

        responseDoc.reset();
        responseDoc.parse(TextUtil.toText(request.getResponseBody()));

        // STSAuthURL names the federated token service that receives the username token next;
        // without it the login stops with 913.
        if (!responseDoc.hasPath("/RealmInfo/STSAuthURL/"))
            throw new ServiceException(913, "Unrecognized response when getting SharePoint online SSO authentication URL, please check your credentials.");

        responseDoc.setXPath("/RealmInfo/STSAuthURL/");    

    TextBuffer realmStsUrl = new TextBuffer();   
    realmStsUrl.set(responseDoc.getText());

   //hook to check credential
   if (textLength(getUser()) != 0 && textLength(getPassword()) == 0)
   {
        // This check runs only when a user name is set but the password is empty. The host of the
        // federated service goes through hookNoop, and only a non-empty result is compared with
        // the login name by checkCredentialMatch; a mismatch raises 913.
        TextBuffer rawValue = new TextBuffer();
        TextBuffer cleaned = new TextBuffer();
        boolean other = false;

        request.setUrl(realmStsUrl.getText());
        rawValue.set(request.getHost());
        hookNoop(rawValue.getText(), cleaned);

        if (cleaned.length() != 0)
        {
            boolean[] matched = new boolean[1];
            matched[0] = false;
            checkCredentialMatch(loginName.getText(), cleaned.getText(), matched);

            if (!matched[0])
                other = true;
       }

            if (other)
            throw new ServiceException(913, "Found another user in credential manager, please check your credentials.");
         }

            request.setContentType("application/soap+xml");
            // The request takes this client's authConfig and authContext before posting to the
            // federated service.
            request.authConfig = authConfig;
            request.authContext = authContext;

        // The second envelope carries the username token to the federated service named by
        // STSAuthURL; USERNAME, PASSWORD and TOURL are replaced after it is built, the first two
        // escaped with escapeXmlText.
        soapBody.clear();
        soapBody.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        soapBody.append("\r\n<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:a=\"http://www.w3.org/2005/08/addressing\" xmlns:u=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\">");
        soapBody.append("\r\n  <s:Header>");
        soapBody.append("\r\n    <a:Action s:mustUnderstand=\"1\">http://schemas.xmlsoap.org/ws/2005/02/trust/RST/Issue</a:Action>");
        soapBody.append("\r\n    <a:ReplyTo>");
        soapBody.append("\r\n      <a:Address>http://www.w3.org/2005/08/addressing/anonymous</a:Address>");
        soapBody.append("\r\n    </a:ReplyTo>");
        soapBody.append("\r\n    <a:To s:mustUnderstand=\"1\">TOURL</a:To>");
        soapBody.append("\r\n    <o:Security s:mustUnderstand=\"1\" xmlns:o=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\">");
        soapBody.append("\r\n      <o:UsernameToken>");
        soapBody.append("\r\n        <o:Username>USERNAME</o:Username>");
        soapBody.append("\r\n        <o:Password>PASSWORD</o:Password>");
        soapBody.append("\r\n      </o:UsernameToken>");
        soapBody.append("\r\n    </o:Security>");
        soapBody.append("\r\n  </s:Header>");
        soapBody.append("\r\n  <s:Body>");
        soapBody.append("\r\n    <t:RequestSecurityToken xmlns:t=\"http://schemas.xmlsoap.org/ws/2005/02/trust\">");
        soapBody.append("\r\n      <wsp:AppliesTo xmlns:wsp=\"http://schemas.xmlsoap.org/ws/2004/09/policy\">");
        soapBody.append("\r\n        <a:EndpointReference>");
        soapBody.append("\r\n          <a:Address>urn:federation:MicrosoftOnline</a:Address>");
        soapBody.append("\r\n        </a:EndpointReference>");
        soapBody.append("\r\n      </wsp:AppliesTo>");
        soapBody.append("\r\n      <t:KeyType>http://schemas.xmlsoap.org/ws/2005/05/identity/NoProofKey</t:KeyType>");
        soapBody.append("\r\n      <t:RequestType>http://schemas.xmlsoap.org/ws/2005/02/trust/Issue</t:RequestType>");
        soapBody.append("\r\n    </t:RequestSecurityToken>");
        soapBody.append("\r\n  </s:Body>");
        soapBody.append("\r\n</s:Envelope>");

        soapBody.replace("USERNAME", escapeXmlText(loginName.getText()));
        soapBody.replace("PASSWORD", escapeXmlText(getPassword()));
        soapBody.replace("TOURL", realmStsUrl.getText());

        request.setPostData(TextUtil.toBytes(soapBody.getText()));
        request.post(realmStsUrl.getText());

        responseDoc.reset();
        responseDoc.parse(TextUtil.toText(request.getResponseBody()));

        // The reply must hold a SAML assertion at this path; the next envelope carries its
        // subtree, not its text.
        if (!responseDoc.hasPath("/Envelope/Body/t:RequestSecurityTokenResponse/t:RequestedSecurityToken/saml:Assertion"))
            throw new ServiceException(913, "0 Unrecognized response when getting Federated Active Directory authentication, please check your credentials.");

        responseDoc.setXPath("/Envelope/Body/t:RequestSecurityTokenResponse/t:RequestedSecurityToken/saml:Assertion");

        soapBody.clear();
        soapBody.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        soapBody.append("\r\n<S:Envelope xmlns:S=\"http://www.w3.org/2003/05/soap-envelope\" ");
        soapBody.append("\r\n    xmlns:wsse=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\" ");
        soapBody.append("\r\n    xmlns:wsp=\"http://schemas.xmlsoap.org/ws/2004/09/policy\" ");
        soapBody.append("\r\n    xmlns:wsu=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\" ");
        soapBody.append("\r\n    xmlns:wsa=\"http://www.w3.org/2005/08/addressing\" ");
        soapBody.append("\r\n    xmlns:wst=\"http://schemas.xmlsoap.org/ws/2005/02/trust\">");
        soapBody.append("\r\n  <S:Header>");
        soapBody.append("\r\n    <wsa:Action S:mustUnderstand=\"1\">http://schemas.xmlsoap.org/ws/2005/02/trust/RST/Issue</wsa:Action>");
        soapBody.append("\r\n    <wsa:To S:mustUnderstand=\"1\">PARAM_STSENDPOINT</wsa:To>");
        soapBody.append("\r\n    <ps:AuthInfo xmlns:ps=\"http://schemas.microsoft.com/LiveID/SoapServices/v1\" Id=\"PPAuthInfo\">");
        soapBody.append("\r\n      <ps:BinaryVersion>5</ps:BinaryVersion>");
        soapBody.append("\r\n      <ps:HostingApp>Managed IDCRL</ps:HostingApp>");
        soapBody.append("\r\n    </ps:AuthInfo>");
        soapBody.append("\r\n    <wsse:Security>PARAM_ASSERTION</wsse:Security>");
        soapBody.append("\r\n  </S:Header>");
        soapBody.append("\r\n  <S:Body>");
        soapBody.append("\r\n    <wst:RequestSecurityToken xmlns:wst=\"http://schemas.xmlsoap.org/ws/2005/02/trust\" Id=\"RST0\">");
        soapBody.append("\r\n      <wst:RequestType>http://schemas.xmlsoap.org/ws/2005/02/trust/Issue</wst:RequestType>");
        soapBody.append("\r\n      <wsp:AppliesTo>");
        soapBody.append("\r\n        <wsa:EndpointReference>");
        soapBody.append("\r\n          <wsa:Address>sharepoint.com</wsa:Address>");
        soapBody.append("\r\n        </wsa:EndpointReference>");
        soapBody.append("\r\n      </wsp:AppliesTo>");
        soapBody.append("\r\n      <wsp:PolicyReference URI=\"MBI\"></wsp:PolicyReference>");
        soapBody.append("\r\n      <wst:KeyType>http://schemas.xmlsoap.org/ws/2005/05/identity/NoProofKey</wst:KeyType>\r\n");        
        soapBody.append("\r\n      <wst:TokenType>urn:oasis:names:tc:SAML:1.0:assertion</wst:TokenType>\r\n");
        soapBody.append("\r\n    </wst:RequestSecurityToken>");
        soapBody.append("\r\n  </S:Body>");
        soapBody.append("\r\n</S:Envelope>");

            soapBody.replace("PARAM_STSENDPOINT", stsEndpoint.getText());
            // The assertion is inserted as markup inside wsse:Security, unescaped, since it is an
            // XML element rather than text.
            soapBody.replace("PARAM_ASSERTION", responseDoc.getSubTree());

        // As on the direct path, the final token post goes to stsEndpoint with the request's
        // scheme set to 0.
        request.setAuthScheme(0);  
        request.setContentType("application/soap+xml; charset=utf-8");
        request.setPostData(TextUtil.toBytes(soapBody.getText()));
        request.setUrl(stsEndpoint.getText());
        request.doAction(2);
     }

     // Both paths share the rest: the reply of the last post to stsEndpoint must carry a
     // BinarySecurityToken.
     responseDoc.reset();
        responseDoc.parse(TextUtil.toText(request.getResponseBody()));

        if (!responseDoc.hasPath("/S:Envelope/S:Body/wst:RequestSecurityTokenResponse/wst:RequestedSecurityToken/wsse:BinarySecurityToken/"))
            throw new ServiceException(913, "Unrecognized response when getting SharePoint online security cookies, please check your credentials.");

        responseDoc.setXPath("/S:Envelope/S:Body/wst:RequestSecurityTokenResponse/wst:RequestedSecurityToken/wsse:BinarySecurityToken/");        

      TextBuffer cookieBuf = new TextBuffer();     
        // The token's inner text follows the "BPOSIDCRL " prefix, and the whole string becomes the
        // Authorization value of the idcrl request.
        cookieBuf.append("BPOSIDCRL ");
        cookieBuf.append(responseDoc.getInnerText());

        // Action 4 resets the request (body, content type, headers) before the idcrl GET, so it
        // stays ahead of setting the BPOSIDCRL authorization and the idcrl URL.
        request.doAction(4);
        request.setContentType("");
     request.setAuthorization(cookieBuf.getText());
        request.setUrl(idcrlUrl.getText());
    request.setRedirectPolicy(getRedirectPolicy());     

    // Exceptions from the idcrl request are ignored and the cookies are read whatever happened; if
    // none arrived, the cache stays empty and ensureSpOnlineCookies reports 909.
    try
    {
    request.doAction(1);
    }
        catch (Exception ignored) {}

       //prepare for later requests
       int count = request.getCookieCount();
      for (int index = 0; index < count; index++)
      {
        String cookieName = request.getCookie(index).getName();
        String cookieValue = request.getCookie(index).getValue();

    // A ';' goes between pairs but not before the first, so cookies a and b give "a=1;b=2".
    if (spOnlineCookies.length() > 0)
                spOnlineCookies.append(";");

    spOnlineCookies.append(cookieName);
    spOnlineCookies.append("=");
    spOnlineCookies.append(cookieValue);
       }
     }

       private void checkCredentialMatch(String name, String name2, boolean[] matched)
        {
        TextBuffer domain1 = new TextBuffer();
        TextBuffer name1 = new TextBuffer();
    TextBuffer domain2 = new TextBuffer();
    TextBuffer name3 = new TextBuffer();

        splitUser(name, name1, domain1);
        splitUser(name2, name3, domain2);

        if (compareText(name1.getText(), name3.getText()) != 0)
		{
            matched[0] = false;
            return;
      }

        domain1.normalize();
       domain2.normalize();

        if ((domain1.indexOf(domain2.getText())) == -1)
              {
        matched[0] = false;
        return;
         }

        matched[0] = true;
        }

       private void splitUser(String value, TextBuffer name, TextBuffer domain)
       {
         TextBuffer parts = new TextBuffer();
         parts.set(value);

      if (parts.indexOf("@") == -1 && parts.indexOf("\\") == -1)
      {
        name.copyFrom(parts);
        return;
      }

      if (parts.indexOf("@") != -1)
      {
        int pos = parts.indexOf("@");

        domain.copyFrom(parts);
        name.copyFrom(parts);
        name.keepRange(0, pos);
        domain.keepFrom(pos+1);
      }
     else
     {
       int pos = parts.indexOf("\\");

        domain.copyFrom(parts);
        name.copyFrom(parts);
        domain.keepRange(0, pos);
        name.keepFrom(pos+1);
        }
     }

     private void hookNoop(String name, TextBuffer buffer)
        {
      }

      private void hookNoopBuffer(TextBuffer buffer)
       {
      }

    /**
     * Calls the Login method of the authentication service at getUrl() and stores the one cookie
     * whose name the reply gives in CookieName. A reply containing "<CookieName>Auth</CookieName>"
     * makes the method look for a response cookie named Auth and append "Auth=value" to
     * formCookies. A reply without both tags raises 909; if the named cookie was not returned,
     * formCookies stays empty and ensureFormCookies reports 909.
     */
    protected void loginFormBased()
    {
        HttpRequest request = new HttpRequest(this, new Object());
        TextBuffer loginUrl = new TextBuffer();
        TextBuffer soapBody = new TextBuffer();
        TextBuffer responseBuf = new TextBuffer();

        request.setConnectionSettings(getConnectionSettings()); 
        loginUrl.append(getUrl());
        soapBody.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
       soapBody.append("<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">");
       soapBody.append("<soap:Body><Login xmlns=\"http://schemas.microsoft.com/sharepoint/soap/\">");
       soapBody.append("<username>");
       // User name and password are escaped with escapeXmlText because they become XML text inside
       // the Login element.
       soapBody.append(escapeXmlText(getUser()));
       soapBody.append("</username>");
       soapBody.append("<password>");
       soapBody.append(escapeXmlText(getPassword()));
       soapBody.append("</password>");
       soapBody.append("</Login></soap:Body></soap:Envelope>");
        // After setUrl the server URL already ends with '/'; this check covers one that does not.
        if (!loginUrl.endsWith("/"))
            loginUrl.append("/");
        loginUrl.append(authenticationService.getText());
        request.setUrl(loginUrl.getText());
        request.setContentType("text/xml; charset='UTF-8'");
        // The SOAPAction header names the Login method.
        request.setOtherHeaders("SOAPAction: \"http://schemas.microsoft.com/sharepoint/soap/Login\"");
        request.setPostData(soapBody.getBytes()) ;
        request.post(loginUrl.getText());
        responseBuf.set(TextUtil.toText(request.getResponseBody()));

        int start = responseBuf.indexOf("<CookieName>");
        if (start == -1)
            throw new ServiceException(909, "Failed to get Form-based cookies.");
        int end = responseBuf.indexOf("</CookieName>", start);
        if (end == -1)
            throw new ServiceException(909, "Failed to get Form-based cookies.");
        // keepRange keeps the text between the tags, from start plus the 12 characters of
        // "<CookieName>" up to end.
        responseBuf.keepRange(start + textLength("<CookieName>"), end);
        int count = request.getCookieCount();

        for (int index = 0; index < count; index++)
        {
            String name = request.getCookie(index).getName();
            // Names are compared with isSameText; only the first matching cookie is taken, and the
            // loop stops there.
            if (!responseBuf.isSameText(name))
                continue;
            String value = request.getCookie(index).getValue();
            formCookies.append(name);
            formCookies.append("=");
            formCookies.append(value);
            break;
        }
    }
    
    /**
     * Returns a value from the SOAP response at name, or "" when there is no response. The last
     * '@' splits name into an element path and a trailing part: "/a/b@Title" moves the cursor to
     * "/a/b" and returns getXmlValue("Title"), while a name without '@' returns the text at the
     * path.
     */
    public String getSoapResponseValue(String name)
    {
        TextBuffer soapResponse = new TextBuffer();
        TextBuffer host = new TextBuffer();
        TextBuffer pathBuf = new TextBuffer();
        String result = "";

        // An empty SoapResponse skips all XPath work and leaves the result "".
        soapResponse.set(config("SoapResponse"));
        if (soapResponse.length() > 0)
        {
            pathBuf.set(name);
            int atIndex = pathBuf.lastIndexOf("@");
            if (atIndex != -1)
            {
                host.set(pathBuf.getText());
                host.keepFrom(atIndex + 1);
                pathBuf.keepRange(0, atIndex);
            }

            setXPath(pathBuf.getText());
            if (!host.equalsText(""))
                result = getXmlValue(host.getText());
            else
                result = getXText();
        }

        return result;
    }
        
    /**
     * Dispatches a setting by name: each match returns a value on a get or stores it on a set, and
     * unknown names go to the base class. Read-only names ignore a set and return "". FullRequest,
     * FullResponse, SPOnlineSecurityCookies and FormBasedCookies match only on a get, so a set
     * with those names falls through to the base.
     */
    @Override
    protected String handleConfig(ConfigProperty query)
      throws ServiceException
    {
        if (query.matches("SoapResponse"))
        {
            if (query.isGet())
                return getResponseXml();
        }
        else if (query.matches("SoapRequest"))
        {
            if (query.isGet())
                return getRequestXml();
        }
        else if (query.matches("TransferredHeaders"))
        {
            if (query.isGet())
                return getTransferredHeaders();
        }
        else if (query.matches("SiteURL"))
        {
            if (query.isGet())
                return siteUrl.getText();
            else
                siteUrl.set(query.getString());
        }
        else if (query.matches("IncludedFields"))
        {
            if (query.isGet())
                return includedFields.getText();
            else
                includedFields.set(query.getString());
        }
        else if (query.matches("FullRequest") && query.isGet())
        {
            // FullRequest works only while transferred requests are on; the head and body are
            // joined as ASCII text.
            if (!isTransferredRequest())
                throw new ServiceException(909, "You must set TransferredRequest to On first.");
            return TextUtil.toAscii(requestHead) + TextUtil.toAscii(requestBody.getBytes());
        }
        else if (query.matches("FullResponse") && query.isGet())
        {
            // The response is rebuilt as status line, CRLF, headers, CRLF, body text.
            return super.getStatusLine() + "\r\n" + super.getTransferredHeaders() + "\r\n" +
                TextUtil.toText(super.getResponseBody());
        }
        else if(query.matches("SPOnlineSecurityCookies") && query.isGet())
        {
            // Each read runs a full online login and replaces the cache, whether or not
            // SPOnlineAuth is on.
            loginSpOnline();
            return spOnlineCookies.getText();
        }  
        else if(query.matches("OtherHeaders"))
        {
            if (query.isGet())
                return getOtherHeaders();
            else
                setOtherHeaders(query.getString());
        }         
        else if(query.matches("SPOnlineAuth"))
        {
            // A set goes through setSpOnlineAuth, so it also moves the base scheme and, when
            // turned off, clears the cookies.
            if (query.isGet())
                return  "" + spOnlineAuthEnabled;
            else
                setSpOnlineAuth(query.getBoolean());
        }       
        else if(query.matches("SPOnlineSSO"))
        {
            // Only the flag changes; cookies already cached are kept, so the new mode applies at
            // the next login.
            if (query.isGet())
                return  "" + spOnlineSsoEnabled;
            else
                spOnlineSsoEnabled = query.getBoolean();
        }
        else if(query.matches("SPOnlineADFSAuthScheme"))
        {
            if (query.isGet())
                return  "" + adfsAuthScheme;
            else
                adfsAuthScheme = query.getInt();
        }
        else if (query.matches("LogSPOnline"))
        {
            if(query.isGet())
                return "" + getLogEnabled();
            else
                setLogEnabled(query.getBoolean()); 
        }
        else if (query.matches("SPOnlineRequest"))
        {
            if(query.isGet())
                return getSpOnlineRequest();
        }
        else if (query.matches("SPOnlineResponse"))
        {
            if(query.isGet())
                return getSpOnlineResponse();
        }
        else if (query.matches("ParseCustomResponse"))
        {
            // Changes whether later executeRequest calls parse their response; xmlDoc keeps its
            // current content.
            if(query.isGet())
                return "" + parseCustomResponse;
            else
                parseCustomResponse = query.getBoolean();
        }
        else if (query.matches("XPath"))
        {
            // These X settings read xmlDoc, which executeRequest fills, not the SOAP response that
            // checkSoapError and getXmlValue read through the base.
            if (query.isGet())
                return xmlDoc.getCurrentPath();
            else
                xmlDoc.setXPath(query.getString());
        }
        else if (query.matches("XText"))
        {
            if (query.isGet())
                return xmlDoc.getText();
        }
        else if (query.matches("XElement"))
        {
            if (query.isGet())
                return xmlDoc.getElementName();
        }
        else if (query.matches("XNamespace"))
        {
            if (query.isGet())
                return xmlDoc.getNamespace();
        }
        else if (query.matches("XParent"))
        {
            if (query.isGet())
                return xmlDoc.getParentName();
        }
        else if (query.matches("XPrefix"))
        {
            if (query.isGet())
                return xmlDoc.getPrefix();
        }
        else if (query.matches("XSubTree"))
        {
            if (query.isGet())
                return xmlDoc.getSubTree();
        }
        else if (query.matches("XAttributesCount"))
        {
            if (query.isGet())
                return "" + xmlDoc.getAttributes().size();
        }
        else if (query.matches("XAttributesName"))
        {
            if (query.isGet())
            {
                // The index comes from the query, as in the other indexed X settings below;
                // attribute and child lists belong to the element at the current xmlDoc path.
                int index = query.getIndex();
                return xmlDoc.getAttributeName(index);
            }
        }
        else if (query.matches("XAttributesValue"))
        {
            if (query.isGet())
            {
                int index = query.getIndex();
                return xmlDoc.getAttributeValue(index);
            }
        }
        else if (query.matches("XAttributesNamespace"))
        {
            if (query.isGet())
            {
                int index = query.getIndex();
                return ((XmlAttribute)xmlDoc.getAttributes().get(index)).getNamespace();
            }
        }
        else if (query.matches("XAttributesPrefix"))
        {
            if (query.isGet())
            {
                int index = query.getIndex();
                return ((XmlAttribute)xmlDoc.getAttributes().get(index)).getPrefix();
            }
        }
        else if (query.matches("XChildrenCount"))
        {
            if (query.isGet())
                return "" + xmlDoc.getChildCount();
        }
        else if (query.matches("XChildrenName"))
        {
            if (query.isGet())
            {
                int index = query.getIndex();
                return ((XmlElement)xmlDoc.getChildren().get(index)).getName();
            }
        }
        else if (query.matches("XChildrenXText"))
        {
            if (query.isGet())
            {
                int index = query.getIndex();
                return ((XmlElement)xmlDoc.getChildren().get(index)).getText();
            }
        }
        else if (query.matches("XChildrenNamespace"))
        {
            if (query.isGet())
            {
                int index = query.getIndex();
                return ((XmlElement)xmlDoc.getChildren().get(index)).getUri();
            }
        }
        else if (query.matches("XChildrenPrefix"))
        {
            if (query.isGet())
            {
                int index = query.getIndex();
                return ((XmlElement)xmlDoc.getChildren().get(index)).getPrefix();
            }
        }
        else if (query.matches("SPOnlineSTS"))
        {
            // The new endpoint affects only later logins and the realm URL derived from it;
            // cookies already cached stay.
            if(query.isGet())
                return stsEndpoint.getText();
            else
                stsEndpoint.set(query.getRawString());
         }
        else if (query.matches("FormBasedAuth"))
        {
            // A set goes through setFormBasedAuth, so disabling also clears the form cookie and
            // returns the base scheme to 4.
            if(query.isGet())
                return "" + formAuthEnabled;
            else
                setFormBasedAuth(query.getBoolean());
        }
        else if (query.matches("FormBasedCookies") && query.isGet())
        {
            // Each read clears formCookies and runs the login again.
            formCookies.clear();
            loginFormBased();
            return formCookies.getText();
        }
        else
        {
            return super.handleConfig(query);
        }
        // Reached after each handled set, including a set of a read-only name; both return "".
        return "";
    }
}
