/*
 * Builds and sends a multipart/form-data POST from two lists, plain form variables and file
 * variables. On send, each entry is normalised and added to the helper's part list, the helper
 * writes the encoded body to a temporary file, and that file is attached as the request body
 * before the base request runs. The temporary file is deleted afterwards. actionState lets only
 * one send or reset run at a time, and request events are passed on to an optional FormListener.
 */
package ZalriVia;

import java.io.File;
import java.util.Vector;

public class MultipartFormPost extends BaseRequest
{
	// actionState
	private int actionState = 0;

	/**
	 * Created without an event handler, disabled and with a limit of -1; it is reconfigured on
	 * each send.
	 */
	protected FormHelper helper;

	private FormListener listener;

	/**
	 * May hold null slots after setFormVarCount grows the list; ensureFormVar replaces them with
	 * empty FormVar objects on first access.
	 */
	private Vector formVars = new Vector();

	private Vector fileVars = new Vector();

	// Constructor
	public MultipartFormPost(Object eventHandler, Object comp)
	{
		super(eventHandler, comp);

		if((eventHandler instanceof FormListener))
			listener = (FormListener)eventHandler;

		helper = new FormHelper(null, comp);
		helper.setEnabled(false);
		helper.setLimit(-1);
	}

	@Override
	public void dispose(boolean dispose) {
		if(helper != null)
			helper.dispose();
		super.dispose(dispose);
	}

	@Override
	protected String handleConfig(ConfigProperty ps) throws DerException {
		// The indexed settings go through getFormVar and getFileVar, so an out-of-range index
		// throws code 202 before anything is read or written.
		if(ps.matches("DontFoldHeaders"))
			return helper.config(ps);
		else if(ps.matches("FormVarContentType")) {
			int index = ps.getIndex();
			if(ps.isGet())
				return getFormVar(index).getContentType();
			else
				getFormVar(index).setContentType(ps.getString());
		}
		else if(ps.matches("FileVarContentTransferEncoding")) {
			int index = ps.getIndex();
			if(ps.isGet())
				return getFileVar(index).getContentTransferEncoding();
			else
				getFileVar(index).setContentTransferEncoding(ps.getString());
		}
		else
			return super.handleConfig(ps);

		return "";
	}

	public void addFileVar(String name, String fileName) throws DerException {
		// Content type and transfer encoding start as null here; send fills in a default content
		// type when it is empty.
		fileVars.add(new FileVar(name, fileName, null, null));
	}

	public void addFormVar(String name, String value) throws DerException {
		formVars.add(new FormVar(name, value));
	}

	@Override
	public void interrupt() throws DerException {
		// Action 0 aborts without checking or changing actionState, so it can interrupt a send
		// that is running.
		doAction(0);
	}

	public void reset() throws DerException {
		doAction(2);
	}

	public void send() throws DerException {
		doAction(1);
	}

	public void sendTo(String uri) throws DerException {
		setUrl(uri);
		doAction(1);
	}

	public FormVar getFormVar(int index) throws DerException {
		ensureFormVar(index);
		return (FormVar)formVars.elementAt(index);
	}

	void ensureFormVar(int index) throws DerException {
		// Only indexes inside the current size are valid; the list is never grown here.
		if((index >= 0) && (index < formVars.size())) {
			if(formVars.elementAt(index) == null)
				formVars.setElementAt(new FormVar(), index);
		}
		else
			throw new DerException(202, "Invalid FormVarIndex.");
	}

	public Vector getFormVars() {
		return formVars;
	}

	public int getFormVarCount() {
		return formVars.size();
	}

	/**
	 * setSize truncates or pads with nulls, for example from 2 to 4 leaves two null slots that are
	 * filled on access.
	 */
	private void setFormVarCount(int newCount) throws DerException {
		if(newCount < 0) {
			throw new DerException(202, "Invalid FormVarCount.");
		}
		else {
			formVars.setSize(newCount);
		}
	}

	public FileVar getFileVar(int index) throws DerException {
		ensureFileVar(index);
		return (FileVar)fileVars.elementAt(index);
	}

	void ensureFileVar(int index) throws DerException {
		if((index >= 0) && (index < fileVars.size())) {
			if(fileVars.elementAt(index) == null)
				fileVars.setElementAt(new FileVar(), index);
		}
		else
			throw new DerException(202, "Invalid FileVarIndex.");
	}

	public Vector getFileVars() {
		return fileVars;
	}

	public int getFileVarCount() {
		return fileVars.size();
	}

	/**
	 * Unlike the form list, growing adds real FileVar objects; shrinking truncates.
	 */
	private void setFileVarCount(int newCount) throws DerException {
		if(newCount < 0) {
			throw new DerException(202, "Invalid FileVarCount.");
		}
		else {
			if(newCount > fileVars.size()) {
				for(int i = fileVars.size(); i < newCount; i++)
					fileVars.add(new FileVar());
			}
			else
				fileVars.setSize(newCount);
		}
	}

	@Override
	public void doAction(int action) throws DerException {
		runAction(action);
	}

	private void runAction(int action) throws DerException {
		if(action == 0) {
			abort();
		}
		else {
			File file = null;
			synchronized(lock) {
				// The busy check and the claim of actionState happen together under the lock, so a
				// concurrent second send or reset fails with code 532.
				if(actionState != 0) {
					throw new DerException(532, "Busy performing current action.");
				}
				else {
					prepare();
					actionState = action;
				}
			}
			try {
				// Select the correct action (SEND,etc.)
				switch(action) {
					case 2: { // reset
						setFormVarCount(0);
						setFileVarCount(0);

						// Both lists are cleared before the base action runs.
						super.doAction(4);
						break;
					}

					case 1: { // send
						// Mode 5 is set before collecting the parts; mode 3 is set only after the
						// output file is chosen.
						helper.setMode(5);
						int formVarCount = getFormVarCount();
						int fileVarCount = getFileVarCount();
						Vector v = helper.getParts();
						int i;
						FormVar fv;
						FileVar fileVar;

						// First, add all input values.
						for(i = 0; i < formVarCount; i++) {
							fv = getFormVar(i);
							// Null values become empty strings, and any file name is cleared so
							// that the entry is sent as a plain field.
							fv.setValue(TextUtil.nullToEmpty(fv.getValue()));
							if(fv.hasFileName())
								fv.setFileName("");

							fv.setEncoding(0);
							fv.setTransferEncoding("");
							v.add(fv);
						}

						// Next, add all upload file's info.
						for(i = 0; i < fileVarCount; i ++) {
							fileVar = getFileVar(i);
							if(fileVar.getContentType().length() == 0) {
								fileVar.setContentType("application/octet-stream");
							}

							// Without a transfer encoding the part uses encoding 4 and an empty
							// header value; otherwise the caller's value is copied as the transfer
							// encoding.
							if(fileVar.getContentTransferEncoding().length() == 0) {
								fileVar.setEncoding(4);
								fileVar.setTransferEncoding("");
							}
							else {
								fileVar.setTransferEncoding(fileVar.getContentTransferEncoding());
							}

							v.add(fileVar);
						}

						// Set the boundary tag and content type.
						if((formVarCount + fileVarCount) > 0) {
							file = tempFiles.createTempFile();

							helper.setOutput(TextUtil.nullToEmpty(file.toString()));
							helper.setMode(3);
							// The boundary is quoted in the header and must match the one the
							// helper writes into the file.
							setContentType("multipart/form-data; boundary=\"" + helper.getBoundary() + "\"");
							setAttachedFile(file.toString());
						}

						super.doAction(2);
						break;
					}
				}
			}
			finally {
				// Runs whether the request succeeded or threw; an exception from delete is
				// reported as code 304 instead of being propagated.
				if(file != null) {
					try {
						file.delete();
					}
					catch(Exception ex) {
						reportException(new DerException(304, "Could not delete temporary file \"" + file.getName() + "\"."));
					}
				}

				synchronized(lock) {
					try {
						if(delegate != null) {
							// When a delegate exists and reports status 201, one more process pass
							// runs with its errors ignored; the connection is then released.
							if(delegate.getStatusCode() == 201) {
								try {
									process(false, false);
								} catch(DerException ex) {
									// Ignore
								}
							}

							releaseConnection();
						}
					}
					finally {
						// Reset in an inner finally so that a failure while releasing still frees
						// the object for the next action.
						actionState = 0;
						actionFinished();
					}
				}
			}
		}
	}

	@Override
	public void onConnected(int percent, String response) {
		if(listener != null)
			listener.connected(percent, response);
	}

	@Override
	public void onUploadStatus(String localFilePath, int bytesSent, String serverResponse, String serverFilePath) {
		// The server file path is dropped; the listener gets only the other three values.
		if(listener != null)
			listener.uploadStatus(localFilePath, bytesSent, serverResponse);
	}

	@Override
	public void onRedirect(String localFilePath, boolean[] cancel) {
		if(listener != null)
			listener.redirect(localFilePath, cancel);
	}

	@Override
	public void onDisconnected(int code, String status) {
		super.onDisconnected(code, status);

		if(listener != null)
			listener.disconnected(code, status);
	}

	@Override
	public void onError(int code, String description) {
		if(listener != null)
			listener.error(code, description);
	}

	@Override
	public void onHeader(String hostAddress, String hostService) {
		// Header and cookie events are forwarded only while no delegate is set.
		if((listener != null) && (delegate == null))
			listener.header(hostAddress, hostService);
	}

	@Override
	public void onSetCookie(String text, String series, String activeKey, String nextKey, String method, boolean cancel) {
		if((listener != null) && (delegate == null))
			listener.cookie(text, series, activeKey, nextKey, method, cancel);
	}

	@Override
	public void onStartTransfer(int msgId) {
		// Id 0 is reported as overall progress: 0 at start, a percentage during the transfer and
		// 100 at the end; other ids go to the per-transfer callbacks.
		if(listener != null) {
			if(msgId == 0)
				listener.progress(0);
			else
				listener.startTransfer(msgId);
		}
	}

	@Override
	public void onTransfer(int msgId, long position, byte[] text) {
		if(listener != null) {
			// The percentage comes from the transfer record for this id and the current position.
			int percent = transfers[msgId].percentOf(position);
			if(msgId == 0)
				listener.progress(percent);
			else
				listener.transfer(msgId, position, percent, text);
		}
	}

	@Override
	public void onEndTransfer(int msgId) {
		if(listener != null) {
			if(msgId == 0)
				listener.progress(100);
			else
				listener.endTransfer(msgId);
		}
	}
}
