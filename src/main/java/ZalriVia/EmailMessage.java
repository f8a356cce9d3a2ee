package ZalriVia;

import java.io.File;
import java.util.Vector;

/** <p>A message with attachments that is encoded as MIME (or as plain
 * text) before it is sent.
 */
public class EmailMessage extends MessageBase
{
   private MessageHandler listener;
   /**
    * 0 means idle and 1 means a prepare is running. It is read and written under the context lock.
    */
   private int actionState =0;         // currently doing a send and waiting...
   private FormHelper mimeBuilder;
   private String bodyText ="";        // encoded body text
   /**
    * While true, addFile, setBodyText and encode throw 166. It is cleared in performAction's
    * finally block.
    */
   private boolean busy =false;        // set once the message is encoded
   private File tempFile =null;
   private Vector attachments;
   /**
    * The transfer encoding for part 0, ignored for ISO-2022-JP, which always uses 0.
    */
   private int transferEncoding =1;
   private boolean overrideFilename =false;  /* override attachment names */

   public EmailMessage(Object parent, Object classReference)
   {
      super(parent, classReference);

      attachments =new Vector();

      // forward events to the parent if it handles them
      if(parent instanceof MessageHandler)
         listener =(MessageHandler)parent;

      mimeBuilder =new FormHelper(null, classReference);
      mimeBuilder.setBufferSize(1000);

      // Part 0 is the body part; setBodyText and getEncodedBody address it by index 0. A failure
      // to add it is ignored.
      try{ mimeBuilder.getParts().add(new MimePartHeader()); }
      catch(DerException ignore){}
   }

   @Override
   public void disconnectAndClose(boolean bFinalized)
   {
      if(mimeBuilder != null) mimeBuilder.dispose();
      super.disconnectAndClose(bFinalized);
   }

   /** Get or set a named configuration setting
    * @param pp ConfigProperty holding the get or set request
    * @exception DerException if pp has problems
    */
   @Override
   protected String handleConfig(ConfigProperty pp) throws DerException
   {
      if(pp.matches("MessageTextEncoding"))
      { if(pp.isGet())
           return ""+transferEncoding;
        else transferEncoding =pp.getInt();
      }
      else if(pp.matches("OverrideFilename"))
      { if(pp.isGet())
           return ""+getOverrideFilename();
        else setOverrideFilename(pp.getBoolean());
      }
      else if(pp.matches("AttachmentType"))
      { int i =pp.getIndex();
        // The index is not checked here; an out-of-range index makes Vector.get throw
        // ArrayIndexOutOfBoundsException.
        if(pp.isGet())
           return ((Attachment)attachments.get(i)).getContentType();
        else ((Attachment)attachments.get(i)).setContentType(pp.getString());
      }
      else if(pp.matches("AttachmentEncoding"))
      { int i =pp.getIndex();
        if(pp.isGet())
           return ""+((Attachment)attachments.get(i)).getEncoding();
        else ((Attachment)attachments.get(i)).setEncoding(pp.getInt());
      }
      else return super.handleConfig(pp);

      return "";
   }

   public void addFile(String filename) throws DerException
   { if(busy)
        throw (new DerException(166,
           "Busy performing current action."));
     addAttachment(new Attachment(filename, "", null, ""));
   }

   @Override
   public void prepare() throws DerException
   { performAction(1); }

   @Override
   public void cancel() throws DerException
   { performAction(0); }

   @Override
   public boolean isIdle()
   { return (actionState == 0); }

   /** Clear all our attachment objects */
   @Override
   protected void clearAttachments()
   { if(attachments != null) attachments.clear();
     super.clearAttachments();
   }

   /** Determine whether the attachments are encoded as MIME. */
   protected boolean useMime()
   {
      return true;
   }

   protected void encodeIfReady() throws DerException
   {
      if(!busy)
         encode(useMime());
   }

   /** Build the message body from the attachments, either into a
    * temporary MIME file or as text in memory.
    */
   private void encode(boolean bMIME)
      throws DerException
   {
      if(busy)
         throw (new DerException(166,
            "Busy performing current action."));

      // Attachments are appended after part 0 on each encode.
      mimeBuilder.begin(1);
      Vector vf =mimeBuilder.getParts();

      // stuff all our attachments into the builder
      for(int i=0; i<getAttachmentCount(); i++)
      { Attachment a =(Attachment)attachments.get(i);
        // This changes the Attachment itself, so the generated name remains after sending.
        if(overrideFilename) a.setFileName(a.getGeneratedName());
        vf.add(a);
      }

      // evaluate mime headers and send out
      if(getAttachmentCount() > 0)
      {
         // The MIME output goes to a temporary file that is sent as the attached file. The body
         // becomes only the fixed preamble.
         if(bMIME)
         {
            tempFile =tempFiles.createTempFile();

            // save the mime structure to a temp file
            mimeBuilder.setOutput(ByteUtil.toFileSpec(tempFile.getAbsolutePath()));

            mimeBuilder.buildToOutput(3);
            bodyText =mimeBuilder.getText();
            super.setBodyText("\r\nThis is a message encoded in MIME format.\r\n\r\n");
            setAttachedFile(tempFile.getAbsolutePath());
         }
         else
         {  // build the message in memory
            mimeBuilder.buildInMemory();
            bodyText =mimeBuilder.getText();
            super.setBodyText("\r\nThis is a message encoded in MIME format.\r\n\r\n"+
               ByteUtil.decodeCharset(mimeBuilder.getBytes(), charset.getName()));
         }
      }
      else
      { bodyText ="";
        super.setBodyText(getEncodedBody());
        super.setAttachedFile("");
      }

      busy =true;
   }

   private void performAction(int ruleType) throws DerException
   {
      if(ruleType == 0)
      { abort();
      }
      else if(ruleType == 1)
      {
         // Only the check and the setting of actionState are locked. Encoding and submitting run
         // outside the lock.
         synchronized(lock)
         { if(actionState != 0)
              throw (new DerException(166,
                 "Busy performing current action."));

           checkReady();

           actionState =ruleType;
         }

         try{
            encodeIfReady();

            super.submit(3);
         } finally
         {
            busy =false;
            if(tempFile != null)
            { try{ tempFile.delete(); }
              catch(Exception ignore){ reportError(new DerException(
                 304,
                 "Could not delete temporary file \""+
                 tempFile.getName()+"\".")); }

              tempFile =null;
            }

            synchronized (lock)
            { actionState =0;
            }
         }
      }
   }

   /** Get the body followed by the encoded body text */
   @Override
   public String getBody()
   {
      // The encoded body text is appended to the base class body.
      return super.getBody()+bodyText;
   }

   /** Get the attachment vector */
   public Vector getAttachments()
   { return attachments; }

   public int getAttachmentCount()
   { return (attachments.size()); }

   public boolean getOverrideFilename()
   { return overrideFilename; }

   /** If set, each attachment's file name is replaced by its generated
    * name when the message is encoded.
    */
   public void setOverrideFilename(boolean on)
   { overrideFilename =on; }

   public void addAttachment(Attachment a)
   { attachments.add(a); }

   /** Get the decoded text of the first part */
   @Override
   public String getEncodedBody()
   {
      try{ return ByteUtil.decodeCharset(
         mimeBuilder.getPartData(0), charset.getName()); }
      catch(DerException se){
         return "";
      }
   }

   /** Set the text of the first part as text/plain */
   @Override
   public void setBodyText(String s)
      throws DerException
   { if(busy)
        throw (new DerException(166,
           "Busy performing current action."));

     // For ISO-2022-JP, encoding 0 is forced. In the other branch the charset parameter is set
     // only when a charset name exists.
     if("ISO-2022-JP".equalsIgnoreCase(charset.getName()))
     { mimeBuilder.setPartEncoding(0,
         0);
       mimeBuilder.setPartParameters(0,
         "charset=\""+charset.getName()+"\"");
     }
     else
     { if(charset.getName().length() > 0)
          mimeBuilder.setPartParameters(0,
           "charset=\""+charset.getName()+"\"");

       mimeBuilder.setPartEncoding(0,
          transferEncoding);
     }

     mimeBuilder.setPartContentType(0,
       "text/plain");
     // A null body sets empty content.
     mimeBuilder.setPartContent(0,
       (s == null) ? emptyBytes : charset.toBytes(s));
   }

   // MessageHandler events
   @Override
   public void onStatus(String path, int i, String name, String subject)
   { if(listener != null) listener.fireStatus(path, i, name); }

   @Override
   public void onAttachmentText(int i, String text)
   { if(listener != null) listener.fireAttachmentText(i, text); }

   @Override
   public void onAttachmentEnd(int i)
   { if(listener != null) listener.fireAttachmentEnd(i); }

   @Override
   public void onBinaryData(int i, long index, byte[] data)
   { if(listener != null) listener.fireBinaryData(i, index, buffers[i].percentOf(index)); }

   @Override
   public void onAttachmentBegin(int i)
   { if(listener != null) listener.fireAttachmentBegin(i); }

   @Override
   public void onMessage(int i, String name)
   { if(listener != null) listener.fireMessage(i, name); }
}
