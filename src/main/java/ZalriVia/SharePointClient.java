package ZalriVia;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * The SharePointClient class implements a SharePoint client that sends
 * FrontPage RPC requests to a document library and, where requested, uses
 * SOAP web service calls for checking files in and out, listing items and
 * retrieving versions.
 */
public class SharePointClient extends SharePointOnlineClient
{
	/**
	 * The event sink.
	 */
	private ProtocolEventSink eventSink = null;
	/**
	 * The document library.
	 */
	private TextBuffer library = new TextBuffer();
	/**
	 * The raw XML entry returned for a list or file.
	 */
	private TextBuffer rawEntry = new TextBuffer();
	/**
	 * The subfolder in the library in which to perform the query.
	 */
	private TextBuffer subfolder = new TextBuffer();
	/**
	 * The Paging Identifier.
	 */
	private TextBuffer pagingId = new TextBuffer();
	/**
	 * The scope of the search.
	 */
	private TextBuffer scope = new TextBuffer();
	/**
	 * The meta info associated with the document.
	 */
	private TextBuffer docMetaInfo = new TextBuffer();
	/**
	 * The comment associated with the document.
	 */
	private TextBuffer docComment = new TextBuffer();
	/**
	 * The limit of the number of rows returned.
	 */
	private TextBuffer rowLimit = new TextBuffer();
	/**
	 * The resolved path of the library name.
	 */
	private TextBuffer resolvedLibrary = new TextBuffer();
	/**
	 * The view ID.
	 */
	private TextBuffer viewId = new TextBuffer();
	/**
	 * The last modified date.
	 */
	private TextBuffer lastModified = new TextBuffer();
	/**
	 * The query used to filter the query results.
	 */
	private TextBuffer query = new TextBuffer();
	/**
	 * Flag to indicate whether the file should be checked out locally.
	 */
	private boolean checkOutToLocal;
	/**
	 * Flag to indicate whether a soap call should be made instead of a
	 * FrontPage RPC call when checking files in or out.
	 */
	private boolean useSoap;
	/**
	 * Flag to indicate the include the order by id attribute.
	 */
	private boolean includeOrderById;
	/**
	 * The check in type to use.
	 */
	private int checkInType;
	/**
	 * The list of versions for a document.
	 */
	private Vector versions = new Vector();
	/**
	 * The response buffer.
	 */
	private TextBuffer response = new TextBuffer();
	/**
	 * The request text.
	 */
	private TextBuffer requestText = new TextBuffer();
	/**
	 * The request builder.
	 */
	private TextBuffer requestBuilder = new TextBuffer();
	/**
	 * The document id.
	 */
	private TextBuffer documentId = new TextBuffer();
	/**
	 * The local file name.
	 */
	private TextBuffer fileName = new TextBuffer();
	/**
	 * The URL of the version to retrieve.
	 */
	private TextBuffer versionUrl = new TextBuffer();
	/**
	 * Flag to indicate a pending file upload.
	 */
	private boolean pendingUpload;
	/**
	 * Flag to indicate whether the library name should be resolved.
	 */
	private boolean resolveLibraryNames;
	/**
	 * Flag to indicate whether the document list should be saved after a
	 * GetListItems call.
	 */
	private boolean storeDocumentList;
	/**
	 * The file names of each document in the list.
	 */
	private StringList documentFileNames = new StringList();
	/**
	 * The file references of each document in the list.
	 */
	private StringList documentFileReferences = new StringList();
	/**
	 * The created date of each document in the list.
	 */
	private StringList documentCreated = new StringList();
	/**
	 * The modified date of each document in the list.
	 */
	private StringList documentModified = new StringList();
	/**
	 * The author of each document in the list.
	 */
	private StringList documentAuthor = new StringList();
	/**
	 * Checked out by of each document in the list.
	 */
	private StringList documentCheckedOutBy = new StringList();
	/**
	 * Source control version of each document in the list.
	 */
	private StringList documentSourceControlVersion = new StringList();
	/**
	 * Is folder of each document in the list.
	 */
	private StringList documentIsFolder = new StringList();
	/**
	 * Encryption type.
	 */
	private int encryptionType;
	/**
	 * Encryption key.
	 */
	private TextBuffer encryptionKey = new TextBuffer();
	/**
	 * Encryption iv.
	 */
	private TextBuffer encryptionIv = new TextBuffer();
	/**
	 * Encryption password.
	 */
	private TextBuffer encryptionPassword = new TextBuffer();
	/**
	 * The temp path for storing the binary files.
	 */
	private TextBuffer tempPath = new TextBuffer();
	/**
	 * RPC status code.
	 */
	private int rpcStatusCode;
	/**
	 * The FrontPage RPC URL (AuthorURL); empty for the site's
	 * _vti_bin/_vti_aut/author.dll.
	 */
	private TextBuffer authorUrl = new TextBuffer();
	/**
	 * A stream to upload instead of the local file.
	 */
	protected InputStream uploadStream = null;
	/**
	 * The file whose bytes follow the next FrontPage RPC request.
	 */
	private TextBuffer uploadFile = new TextBuffer();

	/**
	 * Constructs a client with a specified event sink and inbuffer.
	 * @param eventsink the event sink.
	 * @param inbuffer the inbuffer.
	 */
	public SharePointClient(Object eventsink, Object inbuffer)
	{
		super(eventsink, inbuffer);
		if (eventsink instanceof ProtocolEventSink)
			eventSink = (ProtocolEventSink)eventsink;
		try
		{
			setDefaults();
			resolveLibraryNames = false;
			useSoap = false;
			checkOutToLocal = false;
			checkInType = -1;
			storeDocumentList = false;
		}
		catch (ServiceException exception) {}
	}

	/**
	 * Retrieves the list of versions.  The list consists of Version objects.
	 * @return the list of versions.
	 */
	public Vector getVersions()
	{
		return versions;
	}

	/**
	 * Retrieves the local file name.
	 * @return the local file name.
	 */
	@Override
	public String getLocalFile()
	{
		return fileName.value();
	}

	/**
	 * Returns the library stored in this object.
	 * @return the library stored in this object.
	 */
	private String libraryName()
	{
		return library.value();
	}

	/**
	 * Retrieves the resolved library path.
	 * @return the resolved library path.
	 */
	private String libraryPath()
	{
		if (resolvedLibrary.length() == 0)
		{
			resolveLibraryPath(library.value(), resolvedLibrary);
			if (resolvedLibrary.length() == 0)
				resolvedLibrary.set(library.value());
		}
		return resolvedLibrary.value();
	}

	/**
	 * Sets the local file name.
	 * @param name the name of the file.
	 */
	@Override
	public void setLocalFile(String name)
	{
		fileName.set(name);
	}

	/**
	 * Retrieves the encryption type.
	 * @return the encryption type.
	 */
	public int getEncryptionType()
	{
		return encryptionType;
	}

	/**
	 * Gets the encryption key.
	 * @return the encryption key.
	 */
	public String getEncryptionKey()
	{
		return encryptionKey.value();
	}

	/**
	 * Sets the encryption key.
	 * @param value the encryption key.
	 */
	public void setEncryptionKey(String value)
	{
		encryptionKey.set(value);
	}

	/**
	 * Gets the encryption IV.
	 * @return the encryption IV.
	 */
	public String getEncryptionIv()
	{
		return encryptionIv.value();
	}

	/**
	 * Sets the encryption IV.
	 * @param value the encryption IV.
	 */
	public void setEncryptionIv(String value)
	{
		encryptionIv.set(value);
	}

	/**
	 * Gets the encryption password.
	 * @return the encryption password.
	 */
	public String getEncryptionPassword()
	{
		return encryptionPassword.value();
	}

	/**
	 * Gets the temp path for storing the files.
	 * @return the temp path for storing the files.
	 */
	public String getTempPath()
	{
		return tempPath.value();
	}

	/**
	 * Sets the temp path for storing the files.
	 * @param value the temp path for storing the files.
	 */
	public void setTempPath(String value)
	{
		tempPath.set(value);
	}

	/**
	 * Initializes this object.
	 */
	@Override
	public void setDefaults()
	{
		if (!initialized)
		{
			super.setDefaults();
			return;
		}

		fileName.set("");
		documentId.set("");
		library.set("");
		rawEntry.set("");
		subfolder.set("");
		pagingId.set("");
		scope.set("");
		versions.clear();
		response.set("");
		requestText.set("");
		requestBuilder.set("");
		viewId.set("");
		query.set("");
		encryptionKey.clear();
		encryptionIv.clear();
		encryptionPassword.clear();
		tempPath.clear();
		documentFileNames.clear();
		documentFileReferences.clear();
		documentCreated.clear();
		documentModified.clear();
		documentAuthor.clear();
		documentCheckedOutBy.clear();
		documentSourceControlVersion.clear();
		documentIsFolder.clear();
		pendingUpload = false;
		includeOrderById = true;
		rpcStatusCode = 0;
		encryptionType = 0;
		super.setDefaults();
	}

	/**
	 * Checks the raw response retrieved from the FrontPage RPC service.
	 *
	 * @param response the raw response.
	 */
	private void checkResponse(String response)
	{
		if (textLength(response) == 0)
			throw new ServiceException(909,
								  "Request error, empty http response.");
		String str1 = response.replaceAll("&#", "&");
		// Split up the response into two buffers
		TextBuffer buffer = new TextBuffer();
		TextBuffer buffer2 = new TextBuffer();
		buffer.setUnescaped(str1);
		buffer2.appendBuffer(buffer);

		// Extract the status value. Store this and default to zero if not found. 
		int n = buffer2.indexOf("<li>status=");
		if (n > 0)
		{
			buffer2.keepRange(n + 11, buffer2.indexOfChar('\n', n));
			rpcStatusCode = buffer2.toInt();
		}
		else
			rpcStatusCode = 0;

		n = buffer.indexOf("msg=");
		if (n > 0)
		{
			buffer.keepRange(n + 4, buffer.indexOfChar('\n', n));
			throw new ServiceException(909,
									   buffer.value());
		}
	}

	/**
	 * Sends the constructed request to the FrontPage RPC service.
	 *
	 * @param request the request text.
	 * @param response the response text.
	 */
	private void sendRequest(TextBuffer request, TextBuffer response)
	{
		// Reset needed protocol local variables. 
		super.reset();

		setContentType("application/x-vermeer-urlencoded");
		setOtherHeaders("X-Vermeer-Content-Type: application/x-vermeer-urlencoded");

		resetCookies();

		int i = 0;
		TextBuffer file = new TextBuffer();
		if (fileName.length() > 0 && uploadStream == null && pendingUpload == true)
		{
			if (encryptionPassword.length() > 0 || 
				(encryptionKey.length() > 0 && encryptionIv.length() > 0))
			{
				// Encrypt the local file into a temporary file and upload that
				i = 1;
				createTempFile(file);
				encryptOrDecrypt(file.value(), true);
				setUploadFile(file.value());
			}
			else
			{
				setUploadFile(getLocalFile());
			}
		}

		if (uploadStream != null && pendingUpload == true)
		{
			if (encryptionPassword.length() > 0 || (encryptionKey.length() > 0 && encryptionIv.length() > 0))
			{
				// Encrypt the upload stream into a temporary file and upload that
				i = 1;
				createTempFile(file);
				encryptOrDecryptStream(file.value(), true, uploadStream);
				setUploadStream((InputStream)null);
				setUploadFile(file.value());
			}
		}

		setPostData(withUpload(request.getBytes()));
		if (authorUrl.length() > 0)
		{
			setBaseSiteUrl(authorUrl.value());
			doAction(2);
		}
		else
		{
			TextBuffer tempUrl = new TextBuffer();
			tempUrl.set(serverUrl.value());	
			tempUrl.append("_vti_bin/_vti_aut/author.dll");
			setBaseSiteUrl(tempUrl.value());
			doAction(2);
		}

		if (i != 0)
			deleteTempFile(file.value());

		response.set(TextUtil.toText(getResponseBody()));
		pendingUpload = false;
	}

	/**
	 * Sets a stream to upload instead of the local file.
	 * @param stream the stream, or null to upload the local file.
	 */
	public void setUploadStream(InputStream stream)
	{
		uploadStream = stream;
	}

	/**
	 * Sets the file whose bytes follow the next FrontPage RPC request.
	 * @param name the file name.
	 */
	private void setUploadFile(String name)
	{
		uploadFile.set(name);
	}

	/**
	 * Appends the document to send to a FrontPage RPC request: the bytes
	 * of the upload file, which is then forgotten, or what is left in the
	 * upload stream.
	 *
	 * @param request the request.
	 * @return the request body.
	 */
	private byte[] withUpload(byte[] request)
	{
		java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
		body.write(request, 0, request.length);
		try
		{
			InputStream in = uploadFile.length() > 0 ? new java.io.FileInputStream(uploadFile.value()) : (pendingUpload ? uploadStream : null);
			if (in != null)
			{
				byte[] buffer = new byte[65536];
				for (int n; (n = in.read(buffer)) > 0;)
					body.write(buffer, 0, n);
				if (in != uploadStream)
					in.close();
			}
		}
		catch (java.io.IOException exception)
		{
			throw new ServiceException(901, "Could not read the data to upload: " + exception.getMessage());
		}
		uploadFile.clear();
		return body.toByteArray();
	}

	/**
	 * Converts a string to an escaped string using the escape character
	 * '\\' ahead of certain reserved characters, [, and ] primarily.
	 *
	 * @param originalValue the original value.
	 * @param escapedValue the escaped value.
	 */
	private void appendEscaped(String originalValue, TextBuffer escapedValue)
	{
		char previousChar;
		char currentChar;
		int length = textLength(originalValue);
		for (int i = 0; i < length; i++)
		{
			previousChar = i > 0 ? originalValue.charAt(i - 1) : '\0';
			currentChar = originalValue.charAt(i);
			if (currentChar == '[' || currentChar == ']')
				if (previousChar != '\\')
					escapedValue.appendChar('\\');
			escapedValue.appendChar(currentChar);
		}
	}

	/**
	 * Sends a file to the server for placement in the given library.
	 *
	 * @param name the name to give the file on the server.
	 */
	public void uploadFile(String name)
	{
		TextBuffer escapedName = new TextBuffer();
		escapedName.set(name);

		validate();
		validateNames(getLocalFile(), name);
		if (escapedName.length() == 0)
		{
			escapedName.set(getLocalFile());
			int i = escapedName.lastIndexOfChar('\\');
			int j = escapedName.lastIndexOfChar('/');
			if (i != -1 && i > j)
				escapedName.deleteTo(i + 1);
			else if (j != -1)
				escapedName.deleteTo(j + 1);
		}

		// Set uploading flag
		pendingUpload = true;

		// Ensure any reserved characters are escaped
		TextBuffer escapedBuffer = new TextBuffer();
		appendEscaped(escapedName.value(), escapedBuffer);

		// Construct put document request
		requestBuilder.set("method=put+document%3a5%2e0%2e2%2e6738&service_name=&document=[document_name=");
		requestBuilder.appendEncoded(libraryPath());
		requestBuilder.append("/");
		requestBuilder.appendEncoded(escapedBuffer.value());
		requestBuilder.append(";meta_info=[");
		requestBuilder.appendEncoded(docMetaInfo.value());
		requestBuilder.append("]]&put_option=overwrite&comment=");
		requestBuilder.appendEncoded(docComment.value());
		requestBuilder.append("&keep_checked_out=false\n");

		// Send the request and check for valid response
		requestText.set(requestBuilder.value());
		sendRequest(requestText, response);
		checkResponse(response.value());
	}

	/**
	 * Adds a folder to the given library.
	 *
	 * @param name the name to assign the folder in the library.
	 */
	public void createFolder(String name)
	{
		validate();
		if (textLength(name) <= 0)
			throw new ServiceException(903, "The folder name you provided was invalid.");

		// Ensure any reserved characters are escaped
		TextBuffer escapedBuffer = new TextBuffer();
		appendEscaped(name, escapedBuffer);

		// Construct create directory request
		requestBuilder.clear();
		requestBuilder.append("method=create+url-directories%3a5%2e0%2e2%2e6738&urldirs=[[url=");
		requestBuilder.appendEncoded(libraryPath());
		requestBuilder.append("/");
		requestBuilder.appendEncoded(escapedBuffer.value());
		requestBuilder.append(";meta_info=[vti_isbrowsable;BR|true;");
		requestBuilder.append("vti_isscriptable;BR|true]]]");

		// Send the request and check for valid response
		requestText.set(requestBuilder.value());
		sendRequest(requestText, response);
		checkResponse(response.value());
	}

	/**
	 * Uploads the local file to the document library, if one is set, and
	 * checks it in using the specified remote file name and comment.
	 *
	 * @param remoteFileName the file name to give the file on the server.
	 * @param comment the optional comment to associate with this check in.
	 */
	public void checkIn(String remoteFileName, String comment)
	{
		validate();
		if (remoteFileName == null || remoteFileName.length() == 0)
			throw new ServiceException(908,
									   "The remote filename you provided is invalid.");

		if (fileName.length() != 0)
			uploadFile(remoteFileName);

		if (useSoap == true)
		{
			checkInOnline(remoteFileName, comment, checkInType);
			return;
		}
		// Ensure any reserved characters are escaped
		TextBuffer escapedBuffer = new TextBuffer();
		appendEscaped(remoteFileName, escapedBuffer);

		// Construct checkin request
		requestBuilder.set("method=checkin+document%3a5%2e0%2e2%2e6738&document_name=");
		requestBuilder.appendEncoded(libraryPath());
		requestBuilder.append("/");
		requestBuilder.appendEncoded(escapedBuffer.value());
		requestBuilder.append("&comment=");
		requestBuilder.appendEncoded(comment);
		requestBuilder.append("&keep_checked_out=false\n");

		// Send the request and check for valid response
		sendRequest(requestBuilder, response);
		checkResponse(response.value());
	}

	/**
	 * Checks the input file into a document library on SharePoint.
	 *
	 * @param fileName the name of the file to check in.
	 * @param comment the optional comment to associate with this check in.
	 * @param checkInType a value indicating the type of check in.
	 */
	private void checkInOnline(String fileName, String comment, int checkInType)
	{
		// Define variables
		TextBuffer request = new TextBuffer();
		TextBuffer pageUrl = new TextBuffer();
		TextBuffer checkInTypeBuf = new TextBuffer();
		TextBuffer response = new TextBuffer();

		checkInTypeBuf.appendInt(checkInType);

		// Construct the page URL
		pageUrl.set(serverUrl.value());
		pageUrl.appendEncoded(libraryPath());
		pageUrl.append("/");
		pageUrl.appendEncoded(fileName);

		// Construct the check in request
		reset();
		buildSoapRequest("CheckInFile", request);
		addEscapedParameter("pageUrl", pageUrl.value());
		addEscapedParameter("comment", comment);
		if (checkInType != -1)
			addEscapedParameter("CheckinType", checkInTypeBuf.value());

		// Send the request
		callOperation(listsService.value());

		// Process the response
		setXPath(request.value()); 
		response.set(getXText());
		response.trim();
		if (!response.equalsText("true"))
			throw new ServiceException(909, "Check in file failed.");
	}

	/**
	 * Checks the input file out of the document library on SharePoint.
	 *
	 * @param fileName the name of the file to check out.
	 */
	public void checkOut(String fileName)
	{
		validate();

		if (useSoap)
		{
			checkOutOnline(fileName, checkOutToLocal, lastModified.value());
			return;
		}

		// Ensure any reserved characters are escaped
		TextBuffer escapedBuffer = new TextBuffer();
		appendEscaped(fileName, escapedBuffer);

		// Construct checkout request
		requestBuilder.set("method=checkout+document%3a5%2e0%2e2%2e6738&document_name=");
		requestBuilder.appendEncoded(libraryPath());
		requestBuilder.append("/");
		requestBuilder.appendEncoded(escapedBuffer.value());

		// Send the request and check for valid response
		sendRequest(requestBuilder, response);
		checkResponse(response.value());
	}

	/**
	 * Checks the input file out of the document library on SharePoint.
	 *
	 * @param fileName the name of the file to check out.
	 * @param checkOutToLocal flag to indicate whether or not the document
	 *                        should be checked out to the local machine.
	 * @param lastModified the optional last modified stamp for detecting file
	 *                     changes on the server.
	 */
	private void checkOutOnline(String fileName, boolean checkOutToLocal, String lastModified)
	{
		// Define variables
		TextBuffer request = new TextBuffer();
		TextBuffer pageUrl = new TextBuffer();
		TextBuffer response = new TextBuffer();

		// Construct the page URL
		pageUrl.set(serverUrl.value());
		pageUrl.appendEncoded(libraryPath());
		pageUrl.append("/");
		pageUrl.appendEncoded(fileName);

		// Construct the check out file request
		reset();
		buildSoapRequest("CheckOutFile", request);
		addEscapedParameter("pageUrl", pageUrl.value());
		addEscapedParameter("checkoutToLocal", checkOutToLocal ? "true" : "false");
		addEscapedParameter("lastmodified", lastModified);

		// Send the request
		callOperation(listsService.value());

		// Process the response
		setXPath(request.value());
		response.set(getXText());
		response.trim();
		if (!response.equalsText("true"))
			throw new ServiceException(909, "Check out file failed.");
	}

	/**
	 * Undoes the check out (lock) of the input file.
	 *
	 * @param fileName the name of the file to undo the check out for.
	 */
	public void undoCheckOut(String fileName)
	{
		validate();
		if (fileName.length() == 0)
			throw new ServiceException(908,
									   "The remote filename you provided is invalid.");

		// Ensure any reserved characters are escaped
		TextBuffer escapedBuffer = new TextBuffer();
		appendEscaped(fileName, escapedBuffer);

		// Construct uncheckout request
		requestBuilder.set("method=uncheckout+document%3a5%2e0%2e2%2e6738&rlsshortterm=false&document_name=");
		requestBuilder.appendEncoded(libraryPath());
		requestBuilder.append("/");
		requestBuilder.appendEncoded(escapedBuffer.value());

		// Send the request and check for valid response
		sendRequest(requestBuilder, response);
		checkResponse(response.value());
	}

	/**
	 * Removes the input file from the document library.
	 *
	 * @param fileName the name of the file to remove.
	 */
	public void deleteFile(String fileName)
	{
		validate();
		if (fileName.length() == 0)
			throw new ServiceException(908,
									   "The remote filename you provided is invalid.");

		// Ensure any reserved characters are escaped
		TextBuffer escapedBuffer = new TextBuffer();
		appendEscaped(fileName, escapedBuffer);

		// Construct remove request
		requestBuilder.set("method=remove+documents%3a5%2e0%2e2%2e6738&url_list=[");
		requestBuilder.appendEncoded(libraryPath());
		requestBuilder.append("/");
		requestBuilder.appendEncoded(escapedBuffer.value());
		requestBuilder.append("]");

		// Send the request and check for valid response
		sendRequest(requestBuilder, response);
		checkResponse(response.value());
	}

	/**
	 * Downloads the remote file name to the local file name.
	 *
	 * @param remoteFileName the name of the remote file.
	 */
	public void downloadFile(String remoteFileName)
	{
		validate();

		// Determine whether the localFileName value is set
		if (fileName.length() == 0 && this.downloadStream == null)
			throw new ServiceException(908,
									   "The local filename you provided is invalid.");

		// Ensure the remote file name is always set
		if (remoteFileName.length() == 0)
			throw new ServiceException(908,
									   "The remote filename you provided is invalid.");

		super.reset();

		resetCookies();

		boolean encrypted = false;
		TextBuffer tempFile = new TextBuffer();
		if (this.downloadStream == null)
		{
			if (encryptionPassword.length() > 0 ||
				(encryptionKey.length() > 0 && encryptionIv.length() > 0))
			{
				// Download into a temporary file that is decrypted afterwards
				encrypted = true;
				createTempFile(tempFile);
				super.setLocalFile(tempFile.value());
			}
			else
			{
				super.setLocalFile(getLocalFile());
			}
		}
		else if (encryptionPassword.length() > 0 ||
			(encryptionKey.length() > 0 && encryptionIv.length() > 0))
		{
			// Initialize decryptor.
			CipherEngine decryptor = createDecryptor();
			OutputStream output = this.downloadStream;
			setDownloadStream(new DecryptingOutputStream(output, decryptor));
		}
		if (versionUrl.length() == 0)
		{
			requestBuilder.set(serverUrl.value());
			requestBuilder.appendEncoded(libraryPath());
			requestBuilder.append("/");
			requestBuilder.appendEncoded(remoteFileName);
		}
		else
		{
			requestBuilder.clear();
			requestBuilder.appendBuffer(versionUrl);
		}
		setBaseSiteUrl(requestBuilder.value());

		doAction(1);
		if (versionUrl.length() > 0)
			versionUrl.clear();

		if (encrypted)
		{
			encryptOrDecrypt(tempFile.value(), false);
			deleteTempFile(tempFile.value());
		}
	}

	/**
	 * Retrieves a list of all the files that belong to the library.
	 */
	public void getListItems()
	{
		// Define variables
		TextBuffer request = new TextBuffer();
		TextBuffer nodeName = new TextBuffer();
		TextBuffer queryOptions = new TextBuffer();

		// Construct the get list items request
		validate();

		reset();
		buildSoapRequest("GetListItems", request);
		addEscapedParameter("listName", libraryName());
		addEscapedParameter("viewName", viewId.value());
		addParameter("query", includeOrderById && query.length() == 0 ? "<Query><OrderBy><FieldRef Name=\"ID\" /></OrderBy></Query>" : query.value());
		TextBuffer viewFields = new TextBuffer();
		viewFields.set("<ViewFields><FieldRef Name=\"LinkFilename\" />");
		viewFields.append("<FieldRef Name=\"FileRef\" /><FieldRef Name=\"Created_x0020_Date\" />");
		viewFields.append("<FieldRef Name=\"Last_x0020_Modified\" /><FieldRef Name=\"Editor\" />");
		viewFields.append("<FieldRef Name=\"CheckoutUser\" /><FieldRef Name=\"owshiddenversion\" />");
		viewFields.append("<FieldRef Name=\"FSObjType\" /></ViewFields>");
		// A view uses its own view fields instead of the defaults above
		addParameter("viewFields", viewId.length() > 0 ? "" : viewFields.value());
		addEscapedParameter("rowLimit", rowLimit.value());
		queryOptions.set("<QueryOptions>");
		if (subfolder.length() > 0)
		{
			TextBuffer folderName = new TextBuffer();
			if ((subfolder.startsWith(libraryName()) == true) && resolveLibraryNames)
			{
				// The subfolder starts with the library name, so replace that
				// part with the resolved library path.
				TextBuffer tempFolderName = new TextBuffer();
				tempFolderName.append(subfolder.value());
				tempFolderName.keepFrom(textLength(libraryName()));
				folderName.append(libraryPath());
				folderName.append(tempFolderName.value());
			}
			else
				folderName.set(subfolder.value());
			queryOptions.append("<Folder>");
			queryOptions.append(folderName.value());
			queryOptions.append("</Folder>");
		}
		if (pagingId.length() > 0)
		{
			queryOptions.append("<Paging ListItemCollectionPositionNext=\"Paged=TRUE&amp;p_ID=");
			queryOptions.append(pagingId.value());
			queryOptions.append("\" />");
		}

		if (scope.length() > 0)
		{
			queryOptions.append("<ViewAttributes Scope=\"");
			queryOptions.append(scope.value());
			queryOptions.append("\" />");
		}

		queryOptions.append("</QueryOptions>");
		addParameter("queryOptions", queryOptions.value());
		addEscapedParameter("webID", "");
		callOperation(listsService.value());
		nodeName.set(request.value());
		nodeName.append("/listitems/rs:data/");
		setXPath(nodeName.value());

		// Check for paging data and store for any subsequent call in the
		// PagingId property
		TextBuffer tempPagingId = new TextBuffer();
		pagingId.clear();

		tempPagingId.set(getXPathValue("ListItemCollectionPositionNext"));
		if ( tempPagingId.indexOf("Paged=TRUE") > -1 )
		{
			int n = tempPagingId.indexOf("p_ID=") + 5;
			int q = tempPagingId.indexOfFrom("&", n);
			tempPagingId.keepRange(n, (q > 0) ? (q) : (tempPagingId.length()));
			pagingId.set(tempPagingId.value());
		}

		if (storeDocumentList)
		{
			documentFileNames.clear();
			documentFileReferences.clear();
			documentCreated.clear();
			documentModified.clear();
			documentAuthor.clear();
			documentCheckedOutBy.clear();
			documentSourceControlVersion.clear();
			documentIsFolder.clear();
		}

		int count = getXChildrenCount();
		for (int i = 0; i < count; i++)
		{
			new TextBuffer();
			nodeName.set(request.value());
			nodeName.append("/listitems/rs:data/[");
			nodeName.appendInt(i + 1);
			nodeName.append("]");
			setXPath(nodeName.value());
			rawEntry.set(getXSubTree());
			TextBuffer fileNameTb = new TextBuffer();
			TextBuffer fileRefTb = new TextBuffer();
			TextBuffer createdDateTb = new TextBuffer();
			TextBuffer modifiedTb = new TextBuffer();
			TextBuffer editorTb = new TextBuffer();
			TextBuffer checkoutUserTb = new TextBuffer();
			TextBuffer versionTb = new TextBuffer();
			TextBuffer isFolderNumberTb = new TextBuffer();
			getField("ows_LinkFilename", fileNameTb);
			if (fileNameTb.length() == 0)
				getField("ows_NameOrTitle", fileNameTb);
			getField("ows_FileRef", fileRefTb);
			getField("ows_Created_x0020_Date", createdDateTb);
			getField("ows_Last_x0020_Modified", modifiedTb);
			getField("ows_Editor", editorTb);
			getField("ows_CheckoutUser", checkoutUserTb);
			getField("ows_owshiddenversion", versionTb);
			getField("ows_FSObjType", isFolderNumberTb);
			fireListItem(fileNameTb.value(), fileRefTb.value(), createdDateTb.value(), modifiedTb.value(),
					  editorTb.value(), checkoutUserTb.value(), versionTb.value(),
					  compareNoCase(isFolderNumberTb.value(), "1") == 0);
			rawEntry.clear();

			if (storeDocumentList)
			{
				documentFileNames.add(fileNameTb.value());
				documentFileReferences.add(fileRefTb.value());
				documentCreated.add(createdDateTb.value());
				documentModified.add(modifiedTb.value());
				documentAuthor.add(editorTb.value());
				documentCheckedOutBy.add(checkoutUserTb.value());
				documentSourceControlVersion.add(versionTb.value());
				documentIsFolder.add(compareNoCase(isFolderNumberTb.value(), "1") == 0 ? "True" : "False");
			}
		}
	}

	/**
	 * Renames a file within the document library.
	 *
	 * @param oldName the original name of the file.
	 * @param newName the new name to give the file.
	 */
	public void renameFile(String oldName, String newName)
	{
		validate();

		TextBuffer originalName = new TextBuffer();
		TextBuffer renamedFileName = new TextBuffer();

		// Ensure any reserved characters are escaped
		appendEscaped(oldName, originalName);
		appendEscaped(newName, renamedFileName);

		// Construct move document request
		requestBuilder.clear();
		requestBuilder.append("method=move+document%3a5%2e0%2e2%2e6738&service_name=/&oldUrl=");
		requestBuilder.appendEncoded(libraryPath());
		requestBuilder.append("/");
		requestBuilder.appendEncoded(originalName.value());
		requestBuilder.append("&newUrl=");
		requestBuilder.appendEncoded(libraryPath());
		requestBuilder.append("/");
		requestBuilder.appendEncoded(renamedFileName.value());
		requestBuilder.append("&url_list=[]&rename_option=findbacklinks&put_option=edit");

		// Send the request and check for valid response
		requestText.set(requestBuilder.value());
		sendRequest(requestText, response);
		checkResponse(response.value());
	}

	/**
	 * Gets the field whose name is specified as the column parameter from
	 * the current row, dropping any lookup prefix ending in ";#".
	 *
	 * @param column the name of the column to find.
	 * @param value the column's value.
	 */
	private void getField(String column, TextBuffer value)
	{
		String separator = ";#";
		value.set(getXPathValue(column));

		int n = value.indexOf(separator);
		if ( n >= 0 )
		{
			if ( n + separator.length() == value.length() )
				value.clear();
			else
				value.keepFrom(n + separator.length());
		}
	}

	/**
	 * Validates to make sure the local file name and remote file name
	 * parameters are set properly.
	 *
	 * @param localFileName the name of the local file.
	 * @param remoteFileName the name of the remote file.
	 */
	private void validateNames(String localFileName, String remoteFileName)
	{
		// Ensure the local file or upload stream is set
		if (localFileName.length() == 0 && uploadStream == null)
			throw new ServiceException(908,
								  "The local filename you provided is invalid.");

		// Ensure the remote file name is always set
		if (remoteFileName.length() == 0)
			throw new ServiceException(908,
									   "The remote filename you provided is invalid.");
	}

	/**
	 * Validates the data to ensure it is specified properly before issuing
	 * commands to the FrontPage RPC service.
	 */
	private void validate()
	{
		// Ensure the url property is always set
		checkSiteUrl();

		// Ensure the library name has been specified
		if (library.length() == 0)
			throw new ServiceException(904,
									   "No Library has been specified.");

		// Ensure the resolved library path is valid
		if (resolvedLibrary.length() == 0)
		{
			resolveLibraryPath(library.value(), resolvedLibrary);
			if (resolvedLibrary.length() == 0)
				resolvedLibrary.set(library.value());
		}
	}

	/**
	 * Retrieves the library name.
	 *
	 * @return the library name.
	 */
	public String getLibrary()
	{
		return library.value();
	}

	/**
	 * Sets the library name.  If the library name is not the same as the
	 * current library name, then any resolved library is cleared.
	 *
	 * @param newLibraryName the new library name.
	 */
	public void setLibrary(String newLibraryName)
	{
		if (compareText(newLibraryName, library.value()) != 0)
		{
			resolvedLibrary.clear();
			library.set(newLibraryName);
		}
	}

	/**
	 * Copies a document to the given library under a new name.
	 *
	 * @param documentName the name of the document to copy.
	 * @param destinationLibrary the destination library, or empty for the
	 *                           current library.
	 * @param newName the name to give the copy.
	 */
	public void copyFile(String documentName, String destinationLibrary, String newName)
	{
		moveOrCopyFile(documentName, destinationLibrary, newName, true);
	}

	/**
	 * Retrieves the document ID of the given file.
	 *
	 * @param fileName the name of the file.
	 * @return the document ID.
	 */
	public String getDocumentId(String fileName)
	{
		TextBuffer buffer = new TextBuffer();
		TextBuffer query = new TextBuffer();
		TextBuffer result = new TextBuffer();
		TextBuffer line = new TextBuffer();
		String retVal = "";

		documentId.set("");
		query.set("<Query><Where><Eq><FieldRef Name='LinkFilename'/><Value Type='Text'>");
		// Escape the file name so it cannot alter the query
		query.append(fileName == null ? fileName
				: fileName.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
		query.append("</Value></Eq></Where></Query>");
		reset();
		buildSoapRequest("GetListItems", buffer);
		addEscapedParameter("listName", libraryName());
		addParameter("query", query.value());
		callOperation(listsService.value());
		buffer.append("/listitems/rs:data");
		setXPath(buffer.value());
		boolean found = false;
		if (compareText(getXPathValue("ItemCount"), "0") != 0)
		{
			buffer.append("/z:row");
			setXPath(buffer.value());
			result.set(getXPathValue("ows_MetaInfo"));
			if (result.length() > 0)
			{
				TextTokenizer tok = new TextTokenizer();
				tok.setText(result.value(), "\r\n");
				while (tok.hasMoreTokens() && found == false)
				{
					line.set(tok.nextToken());
					if (line.startsWith("_dlc_DocId"))
					{
						line.keepFrom(14);
						documentId.appendBuffer(line);
						found = true;
					}
				}
			}
		}

		if (documentId.length() == 0)
			throw new ServiceException(909, "Cannot retrieve the Document ID. Please make sure the Document ID Service has been properly configured.");
		else
		{
			retVal = documentId.value();
		}
		return retVal;
	}

	/**
	 * Retrieves the versions associated to the document.
	 *
	 * @param fileName the name of the document to check.
	 */
	public void loadVersions(String fileName)
	{
		// Define variables
		TextBuffer request = new TextBuffer();
		TextBuffer page = new TextBuffer();
		TextBuffer nodeName = new TextBuffer();

		// Construct the get versions request
		validate();
		versions.clear();
		reset();
		buildSoapRequest("GetVersions", request);
		page.set(libraryPath());
		if (page.endsWith("/") == false)
			page.append("/");
		page.appendEncoded(fileName);
		addEscapedParameter("fileName", page.value());
		callOperation(versionsService.value());
		request.append("/results");
		setXPath(request.value());
		int count = getXChildrenCount() - 3;
		for (int i = 0; i < count; i++)
		{
			Version version = new Version();
			nodeName.set(request.value());
			nodeName.append("/result[");
			nodeName.appendInt(i + 1);
			nodeName.append("]");
			setXPath(nodeName.value());
			version.setVersion(getXPathValue("version"));
			version.setUrl(getXPathValue("url"));
			version.setCreatedBy(getXPathValue("createdBy"));
			version.setComments(getXPathValue("comments"));
			version.setCreated(getXPathValue("created"));
			version.setSize(CodecUtils.parseLong(getXPathValue("size")));
			versions.add(version);
			fireVersion(version.getComments(), version.getCreatedBy(), version.getCreated(),
					  version.getSize(), version.getUrl(), version.getVersion());
		}
	}

	/**
	 * Moves a document to the given library under a new name.
	 *
	 * @param documentName the name of the document to move.
	 * @param destinationLibrary the destination library, or empty for the
	 *                           current library.
	 * @param newName the new name to give the file.
	 */
	public void moveFile(String documentName, String destinationLibrary, String newName)
	{
		moveOrCopyFile(documentName, destinationLibrary, newName, false);
	}

	/**
	 * Moves or copies a document to the given library under a new name.
	 *
	 * @param oldName the original name of the file.
	 * @param siteName the destination library, or empty for the current
	 *                 library.
	 * @param newName the new name to give the file.
	 * @param doCopy	If true the transaction will copy the file.
	 */
	private void moveOrCopyFile(String oldName, String siteName,
								 String newName, boolean doCopy)
	{
		validate();

		TextBuffer originalPathname = new TextBuffer();
		TextBuffer renamedPathname = new TextBuffer();
		TextBuffer originalName = new TextBuffer();
		TextBuffer renamedFileName = new TextBuffer();

		if (textLength(oldName) == 0)
			throw new ServiceException(908, "The document name you provided is invalid.");
		if (textLength(newName) == 0)
			throw new ServiceException(908, "The new document name you provided is invalid.");

		// Ensure any reserved characters are escaped
		appendEscaped(oldName, originalName);

		originalPathname.set(libraryPath());
		originalPathname.append("/");
		originalPathname.appendEncoded(originalName.value());

		if (siteName != null && siteName.length() != 0)
		{
			if (resolveLibraryNames == false)
			{
				renamedPathname.set(siteName);
			}
			else
			{
				TextBuffer buffer = new TextBuffer();
				resolveLibraryPath(siteName, buffer);
				renamedPathname.set(buffer.value());
			}
		}
		else
			renamedPathname.set(libraryPath());

		appendEscaped(newName, renamedFileName);

		renamedPathname.append("/");
		renamedPathname.appendEncoded(renamedFileName.value());

		// Construct move document request
		requestBuilder.set("method=move+document%3a5%2e0%2e2%2e6738&service_name=&oldUrl=");
		requestBuilder.append(originalPathname.value());
		requestBuilder.append("&newUrl=");
		requestBuilder.append(renamedPathname.value());
		requestBuilder.append("&url_list=[]&rename_option=findbacklinks&docopy=");
		requestBuilder.append(doCopy ? "true" : "false");
		requestBuilder.append("\n");

		// Send the request and check for valid response
		requestText.set(requestBuilder.value());
		sendRequest(requestText, response);
		checkResponse(response.value());
	}

	/**
	 * Resolves the path to the specified library.
	 *
	 * @param libraryName the name of the library.
	 * @param response the resolved library.
	 */
	private void resolveLibraryPath(String libraryName, TextBuffer response)
	{
		if (resolveLibraryNames)
		{
			// Resolve the library path
			TextBuffer request = new TextBuffer();
			TextBuffer route = new TextBuffer();
			TextBuffer name = new TextBuffer();
			TextBuffer url = new TextBuffer();
			TextBuffer baseName = new TextBuffer();
			TextBuffer routeRemainder = new TextBuffer();

			// Split off any path below the library so it can be appended to
			// the resolved library.
			baseName.set(libraryName);
			int n = baseName.indexOf("/");
			if (n != -1)
			{
				routeRemainder.set(libraryName);
				baseName.keepRange(0, n);
				routeRemainder.keepFrom(n);
			}

			// Get all the libraries
			reset();
			buildSoapRequest("GetListCollection", request);
			callOperation(listsService.value());
			route.set(request.value());
			route.append("/Lists");
			setXPath(route.value());
			int count = getXChildrenCount();
			for (int i = 0; i < count; i++)
			{
				route.set(request.value());
				route.append("/Lists/[");
				route.appendInt(i + 1);
				route.append("]");
				setXPath(route.value());
				url.set(getXPathValue("DefaultViewUrl"));
				name.set(getXPathValue("Title"));
				n = url.indexOf("/Forms/");
				if (n > 0)
				{
					url.keepRange(0, url.lastIndexOf("/Forms/"));
					url.keepFrom(url.lastIndexOf("/") + 1);
				}
				else
					url.clear();
				if (url.length() > 0 &&
					(name.equalsText(baseName.value()) || url.equalsText(baseName.value())))
				{
					response.set(url.value());
					break;
				}
			}

			if (routeRemainder.length() > 0)
				response.append(routeRemainder.value());
		}
		else
		{
			// Keep only the characters from 1 to 0x80 of the library name
			TextBuffer temp = new TextBuffer();
			char tempChar;
			response.clear();
			temp.set(libraryName);
			for (int i = 0; i < temp.length(); i++)
			{
				tempChar = temp.charAt(i);
				if (tempChar > '\0' && tempChar <= '\u0080')
					response.appendChar(tempChar);
			}
		}
	}

	/**
	 * Encrypts the local file into the given file, or decrypts the given
	 * file into the local file.
	 *
	 * @param fileName the name of the encrypted file.
	 * @param encrypt true to encrypt, false to decrypt.
	 */
	private void encryptOrDecrypt(String fileName, boolean encrypt)
	{
		encryptOrDecryptStream(fileName, encrypt, (InputStream)null);
	}

	/**
	 * Encrypts the local file or the given stream into the given file, or
	 * decrypts the given file into the local file.
	 *
	 * @param fileName the name of the encrypted file.
	 * @param encrypt true to encrypt, false to decrypt.
	 * @param inputStream the optional stream to encrypt.
	 */
	private void encryptOrDecryptStream(String fileName, boolean encrypt, InputStream inputStream)
	{
		FileEncryptor encryptionManager = new FileEncryptor(null, eventSink);

		if (encrypt)
		{
			if (inputStream != null)
			{
				encryptionManager.setInputStream(inputStream);
				encryptionManager.setOutputFile(fileName);
			}
			else
			{
				encryptionManager.setInputFile(getLocalFile());
				encryptionManager.setOutputFile(fileName);
			}
		}
		else
		{
			encryptionManager.setOverwrite(true);
			encryptionManager.setInputFile(fileName);
			encryptionManager.setOutputFile(getLocalFile());
		}
		encryptionManager.setAlgorithm(getEncryptionType());
		if (encryptionPassword.length() > 0)
			encryptionManager.setKeyPassword(getEncryptionPassword());
		else
		{
			TextBuffer iv = new TextBuffer();
			TextBuffer key = new TextBuffer();
			decryptToBuffer(encryptionIv.getBytes(), iv);
			decryptToBuffer(encryptionKey.getBytes(), key);
			encryptionManager.setIv(iv.getRawBytes());
			encryptionManager.setKey(key.getRawBytes());
		}
		if (encrypt)
			encryptionManager.encrypt();
		else
			encryptionManager.decrypt();
		encryptionManager.setOverwrite(false);
	}

	/**
	 * Remove the temp file from disk.
	 *
	 * @param fileName the name of the file to delete.
	 */
	public void deleteTempFile(String fileName)
	{
		if (fileName == null || fileName.length() == 0)
			return;
		try
		{
			File file = new File(fileName);
			file.delete();
		}
		catch (Exception exception) {}
	}

	/**
	 * Decodes the given value into the buffer.
	 *
	 * @param input the value to decode.
	 * @param data the buffer receiving the decoded value.
	 * @return always 0.
	 */
	private int decryptToBuffer(byte[] input, TextBuffer data)
	{
		DataDecoder decoder = new DataDecoder(null, new Object());
		decoder.setEncode(false);
		decoder.setInput(input);
		decoder.setFormat(8);
		try
		{
			decoder.process();
		}
		catch (ServiceException exception)
		{
			data.set(defaultText);
		}

		// Store the decoded value into the buffer.
		data.set(decoder.getOutput());
		return 0;
	}

	/**
	 * Gets or sets the property named in the query; unknown properties are
	 * handed to the parent class.
	 *
	 * @param query the property query information.
	 * @return the property's value.
	 */
	@Override
	protected String handleConfig(ConfigProperty query)
		throws ServiceException
	{
		if (query.matches("RowLimit"))
		{
			if (query.isGet())
				return rowLimit.value();
			rowLimit.set(query.getString());
		}
		else if (query.matches("RawEntry"))
		{
			if (query.isGet())
				return rawEntry.value();
			rawEntry.set(query.getString());
		}
		else if (query.matches("Subfolder"))
		{
			if (query.isGet())
				return subfolder.value();
			subfolder.set(query.getString());
		}
		else if (query.matches("DocMetaInfo"))
		{
			if (query.isGet())
				return docMetaInfo.value();
			docMetaInfo.set(query.getString());
		}
		else if (query.matches("DocComment"))
		{
			if (query.isGet())
				return docComment.value();
			docComment.set(query.getString());
		}
		else if (query.matches("PagingId"))
		{
			if (query.isGet())
				return pagingId.value();
			pagingId.set(query.getString());
		}
		else if (query.matches("Scope"))
		{
			if (query.isGet())
				return scope.value();
			scope.set(query.getString());
		}
		else if (query.matches("VersionURL"))
		{
			if (query.isGet())
				return versionUrl.value();
			versionUrl.set(query.getRawString());
		}
		else if (query.matches("ResolveLibraryNames"))
		{
			if (query.isGet())
				return "" + resolveLibraryNames;
			resolveLibraryNames = query.getBoolean();
		}
		else if (query.matches("LibraryName"))
		{
			if (query.isGet())
			{
				validate();
				return resolvedLibrary.value();
			}
			resolvedLibrary.set(query.getRawString());
		}
		else if (query.matches("ViewId"))
		{
			if (query.isGet())
				return viewId.value();
			viewId.set(query.getString());
		}
		else if (query.matches("UseSOAP"))
		{
			if (query.isGet())
				return "" + useSoap;
			useSoap = query.getBoolean();
		}
		else if (query.matches("CheckInType"))
		{
			if (query.isGet())
				return "" + checkInType;
			checkInType = query.getInt();
		}
		else if (query.matches("CheckOutToLocal"))
		{
			if (query.isGet())
				return "" + checkOutToLocal;
			checkOutToLocal = query.getBoolean();
		}
		else if (query.matches("LastModified"))
		{
			if (query.isGet())
				return "" + lastModified.value();
			lastModified.set(query.getRawString());
		}
		else if (query.matches("StoreDocumentList"))
		{
			if (query.isGet())
				return "" + storeDocumentList;
			storeDocumentList = query.getBoolean();
		}
		else if (query.matches("DocumentCount"))
		{
			if (query.isGet())
				return "" + documentFileNames.size();
		}
		else if (query.matches("DocumentFileName"))
		{
			if (query.isGet())
			{
				int index = query.getIndex();
				if (index >= 0 && index < documentFileNames.size())
					return documentFileNames.get(index);
				return "";
			}
		}
		else if (query.matches("DocumentFileReference"))
		{
			if (query.isGet())
			{
				int index = query.getIndex();
				if (index >= 0 && index < documentFileReferences.size())
					return documentFileReferences.get(index);
				return "";
			}
		}
		else if (query.matches("DocumentCreated"))
		{
			if (query.isGet())
			{
				int index = query.getIndex();
				if (index >= 0 && index < documentCreated.size())
					return documentCreated.get(index);
				return "";
			}
		}
		else if (query.matches("DocumentModified"))
		{
			if (query.isGet())
			{
				int index = query.getIndex();
				if (index >= 0 && index < documentModified.size())
					return documentModified.get(index);
				return "";
			}
		}
		else if (query.matches("DocumentAuthor"))
		{
			if (query.isGet())
			{
				int index = query.getIndex();
				if (index >= 0 && index < documentAuthor.size())
					return documentAuthor.get(index);
				return "";
			}
		}
		else if (query.matches("DocumentCheckedOutBy"))
		{
			if (query.isGet())
			{
				int index = query.getIndex();
				if (index >= 0 && index < documentCheckedOutBy.size())
					return documentCheckedOutBy.get(index);
				return "";
			}
		}
		else if (query.matches("DocumentSourceControlVersion"))
		{
			if (query.isGet())
			{
				int index = query.getIndex();
				if (index >= 0 && index < documentSourceControlVersion.size())
					return documentSourceControlVersion.get(index);
				return "";
			}
		}
		else if (query.matches("DocumentIsFolder"))
		{
			if (query.isGet())
			{
				int index = query.getIndex();
				if (index >= 0 && index < documentIsFolder.size())
					return documentIsFolder.get(index);
				return "";
			}
		}
		else if (query.matches("IncludeOrderById"))
		{
			if (query.isGet())
				return "" + includeOrderById;
			includeOrderById = query.getBoolean();
		}
		else if (query.matches("Query"))
		{
			if (query.isGet())
				return this.query.value();
			this.query.set(query.getRawString());
		}
		// Decryption properties used if the downloaded data is encrypted
		else if (query.matches("EncryptionKey"))
		{
			if (query.isGet())
				return getEncryptionKey();
			setEncryptionKey(query.getRawString());
		}
		else if (query.matches("EncryptionIV"))
		{
			if (query.isGet())
				return getEncryptionIv();
			setEncryptionIv(query.getRawString());
		}
		else if (query.matches("TempPath"))
		{
			if (query.isGet())
				return getTempPath();
			setTempPath(query.getRawString());
		}
		else if (query.matches("AuthorURL"))
		{
			if (query.isGet())
				return authorUrl.value();
			authorUrl.set(query.getRawString());
		}
		else if (query.matches("RPCStatusCode"))
		{
			if (query.isGet())
				return "" + rpcStatusCode;
		}
		else
			// All else hand to the parent
			return super.handleConfig(query);

		return "";
	}

	/**
	 * Passes the event to the parent class and then to the event sink.
	 *
	 * @param code the status code.
	 * @param description the description.
	 */
	@Override
	public void onConnected(int code, String description)
	{
		super.onConnected(code, description);
		if (eventSink != null)
			eventSink.onConnected(code, description);
	}

	/**
	 * Passes the event to the parent class and then to the event sink.
	 *
	 * @param code the status code.
	 * @param description the description.
	 */
	@Override
	public void onDisconnected(int code, String description)
	{
		super.onDisconnected(code, description);
		if (eventSink != null)
			eventSink.onDisconnected(code, description);
	}

	/**
	 * Passes a listed item to the event sink.
	 *
	 * @param name the file name.
	 * @param fileRef the file reference.
	 * @param created the created date.
	 * @param modified the modified date.
	 * @param author the editor.
	 * @param checkedOutBy the user who checked the file out.
	 * @param version the source control version.
	 * @param isFolder whether the item is a folder.
	 */
	public void fireListItem(String name, String fileRef, String created, String modified,
							 String author, String checkedOutBy, String version, boolean isFolder)
	{
		if (eventSink != null)
			eventSink.onListItem(name, fileRef, created, modified, author, checkedOutBy, version, isFolder);
	}

	/**
	 * Passes the event to the parent class and then to the event sink.
	 *
	 * @param direction the transfer direction.
	 */
	@Override
	public void onStartTransfer(int direction)
	{
		super.onStartTransfer(direction);
		if (eventSink != null)
			eventSink.onStartTransfer(direction);
	}

	/**
	 * Passes the event to the parent class and then to the event sink.
	 *
	 * @param errorCode the error code.
	 * @param errorDescription the description of the error.
	 */
	@Override
	public void fireError(int errorCode, String errorDescription)
	{
		super.fireError(errorCode, errorDescription);
		if (eventSink != null)
			eventSink.onError(errorCode, errorDescription);
	}

	/**
	 * Passes the event to the parent class and then to the event sink.
	 *
	 * @param direction the transfer direction.
	 */
	@Override
	public void onEndTransfer(int direction)
	{
		super.onEndTransfer(direction);
		if (eventSink != null)
			eventSink.onEndTransfer(direction);
	}

	/**
	 * Fires the transfer event with the percentage computed for the
	 * given direction.
	 *
	 * @param direction the transfer direction.
	 * @param bytesTransferred the number of bytes transferred.
	 * @param data the data.
	 */
	@Override
	public void onTransfer(int direction, long bytesTransferred, byte[] data)
	{
		fireTransferProgress(direction, bytesTransferred, transfers[direction].percentOf(
			bytesTransferred), data);
	}

	/**
	 * Passes the event to the event sink.
	 *
	 * @param direction the transfer direction.
	 * @param bytesTransferred the number of bytes transferred.
	 * @param percentDone the percentage done.
	 * @param data the data.
	 */
	public void fireTransferProgress(int direction, long bytesTransferred,
								int percentDone, byte[] data)
	{
		if (eventSink != null)
			eventSink.onTransfer(direction, bytesTransferred, percentDone, data);
	}

	/**
	 * Passes the event to the event sink.
	 *
	 * @param message the message.
	 */
	public void fireStatus(String message)
	{
		if (eventSink != null)
			eventSink.onStatus(message);
	}

	/**
	 * Passes the event to the parent class and then to the event sink.
	 *
	 * @param certificate the certificate data.
	 * @param subject the first text value.
	 * @param issuer the second text value.
	 * @param status the third text value.
	 * @param accept the accept flag, which the handlers may change.
	 */
	@Override
	public void fireServerAuthentication(byte[] certificate, String subject, String issuer,
				  String status, boolean[] accept)
	{
		super.fireServerAuthentication(certificate, subject, issuer, status, accept);
		if (eventSink != null)
		{
			eventSink.onServerAuthentication(certificate, subject, issuer, status, accept);
		}
	}

	/**
	 * Passes a document version to the event sink.
	 *
	 * @param comments the version comments.
	 * @param createdBy the user who created the version.
	 * @param created the created date.
	 * @param size the size of the version.
	 * @param url the URL of the version.
	 * @param version the version label.
	 */
	public void fireVersion(String comments, String createdBy, String created, long size,
							String url, String version)
	{
		if (eventSink != null)
		{
			eventSink.onVersion(comments, createdBy, created, size, url, version);
		}
	}

	/**
	 * Stores a new temporary file name in the temp path into the buffer.
	 *
	 * @param outputFileName the buffer receiving the file name.
	 */
	public void createTempFile(TextBuffer outputFileName)
	{
		File file = SharePointClient.TempFiles.create(tempPath.value());
		String tempFileName = file.getAbsolutePath();
		file.delete();
		outputFileName.set(tempFileName);
	}

	/**
	 * Gets the key and iv, either from the encryption key and IV properties
	 * or derived from the encryption password.
	 */
	private void initEncryption(TextBuffer key, TextBuffer iv)
	{
		PasswordKeyDeriver keyGeneratorMgr = new PasswordKeyDeriver();
		byte[] keyByte = null;
		byte[] ivByte = null;

		if (encryptionKey.length() > 0 &&
			encryptionIv.length() > 0)
		{
			decryptToBuffer(encryptionKey.getBytes(), key);
			decryptToBuffer(encryptionIv.getBytes(), iv);
		}
		else
		{
			// Initialize keys.
			keyGeneratorMgr.setPassword(encryptionPassword.value());
			if (encryptionType == 0)
			{
				keyByte = new byte[32];
				ivByte = new byte[16];
			}
			else if(encryptionType == 1)
			{
				keyByte = new byte[56];
				ivByte = new byte[8];
			}
			else if(encryptionType == 2)
			{
				keyByte = new byte[16];
				ivByte = new byte[8];
			}
			else if(encryptionType == 3)
			{
				keyByte = new byte[8];
				ivByte = new byte[8];
			}
			else if(encryptionType == 4)
			{
				keyByte = new byte[16];
				ivByte = new byte[8];
			}
			else if(encryptionType == 5)
			{
				keyByte = new byte[16];
				ivByte = new byte[8];
			}
			else if(encryptionType == 6)
			{
				keyByte = new byte[128];
				ivByte = new byte[]{};
			}
			else if(encryptionType == 7)
			{
				keyByte = new byte[16];
				ivByte = new byte[8];
			}
			else if(encryptionType == 8)
			{
				keyByte = new byte[24];
				ivByte = new byte[8];
			}
			else if(encryptionType == 9)
			{
				keyByte = new byte[32];
				ivByte = new byte[16];
			}

			try
			{
				keyGeneratorMgr.deriveKey(10, keyByte, ivByte, false);
				key.setRawBytes(keyByte);
				iv.setRawBytes(ivByte);
			}
			catch(Exception ex)
			{
				throw new ServiceException(2801, "Error when get key and iv.");
			}
		}
	}

	private CipherEngine createDecryptor()
	{
		TextBuffer key = new TextBuffer();
		TextBuffer iv = new TextBuffer();
		initEncryption(key, iv);
		if (encryptionType == 0)
		{
			return FileEncryptor.jceTransform("AES", key.getRawBytes(), iv.getRawBytes(), false);
		}
		else if(encryptionType == 1)
		{
			return FileEncryptor.jceTransform("Blowfish", key.getRawBytes(), iv.getRawBytes(), false);
		}
		else if(encryptionType == 2)
		{
			return FileEncryptor.jceTransform("CAST5", key.getRawBytes(), iv.getRawBytes(), false);
		}
		else if(encryptionType == 3)
		{
			return FileEncryptor.jceTransform("DES", key.getRawBytes(), iv.getRawBytes(), false);
		}
		else if(encryptionType == 4)
		{
			return FileEncryptor.jceTransform("IDEA", key.getRawBytes(), iv.getRawBytes(), false);
		}
		else if(encryptionType == 5)
		{
			return new Rc2Decryptor(key.getRawBytes(), iv.getRawBytes(), 1, 2);
		}
		else if(encryptionType == 6)
		{
			return FileEncryptor.jceTransform("ARCFOUR", key.getRawBytes(), iv.getRawBytes(), false);
		}
		else if(encryptionType == 7)
		{
			return new CbcDecryptor(key.getRawBytes(), iv.getRawBytes(), 1, 2, 64);
		}
		else if(encryptionType == 8)
		{
			return FileEncryptor.jceTransform("DESede", key.getRawBytes(), iv.getRawBytes(), false);
		}
		else if(encryptionType == 9)
		{
			return FileEncryptor.jceTransform("Twofish", key.getRawBytes(), iv.getRawBytes(), false);
		}
		else
		{
			throw new ServiceException(2801, "Error when get decryptor.");
		}
	}

	/**
	 * Temporary files of the encrypting upload and decrypting download.
	 */
	static class TempFiles
	{
		/**
		 * Makes a new empty temporary file in the folder, or in the system's
		 * temporary folder when none is given.
		 */
		static File create(String folder)
		{
			try
			{
				return File.createTempFile("sharepoint", ".tmp", folder == null || folder.length() == 0 ? null : new File(folder));
			}
			catch (java.io.IOException exception)
			{
				throw new ServiceException(901, "Could not create a temporary file: " + exception.getMessage());
			}
		}
	}
}
