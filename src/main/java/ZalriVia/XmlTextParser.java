package ZalriVia;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Vector;

/** <p>A text parser that accepts text, parses it through its content cache
 * and forwards the resulting events to a ResultListener2 parent.
 */
public class XmlTextParser extends BaseRequest implements ParserEvents
{
   private ContentCache cache;
   private ResultListener2 listener;
   /**
    * When true, dispatch throws DerException 10232 unless the current content type contains
    * "json".
    */
   private boolean requireJsonContentType = false;
   /**
    * When true, parseText adds text to what the cache already holds instead of resetting it first.
    */
   private boolean supportStreamingInput = false;
   private static final byte[] utf8Bom ={ (byte)0xef, (byte)0xbb, (byte)0xbf };
   /**
    * An empty string turns the check in commit off. It must not be null, because commit calls
    * terminator.length().
    */
   private String terminator;           // input that stops parsing with an error

   public XmlTextParser(Object parent, Object classReference)
   {
      super(parent, classReference);

      // forward events to the parent if it listens for them
      if(parent instanceof ResultListener2)
         listener =(ResultListener2)parent;

      // The cache must exist before initialize(), which parses into it and resets it.
      cache =new ContentCache(this, context);

      // A DerException from initialize is dropped, so construction never fails because of it.
      try{ initialize(); }catch(DerException se){}
   }

   @Override
   public void dispose(boolean bFinalized)
   {
      if(cache != null) cache.dispose();
      super.dispose(bFinalized);
   }

   /** Is a JSON content type required */
   public boolean getRequireJsonContentType()
   { return requireJsonContentType; }

   public void setRequireJsonContentType(boolean bOn)
   { requireJsonContentType =bOn; }

   /** Get or set a named configuration setting
    * @param pp ConfigProperty holding the get or set request
    * @exception DerException if pp has problems
    */
   @Override
   protected String handleConfig(ConfigProperty pp) throws DerException
   {
      if(pp.matches("CacheContent"))
      { if(pp.isGet())
           return ""+cache.isCacheContent();
        else cache.setCacheContent(pp.getBoolean());
      }
      else if(pp.matches("RequireJSONContentType"))
      { if(pp.isGet())
           return ""+getRequireJsonContentType();
        else setRequireJsonContentType(pp.getBoolean());
      }
      else if(pp.matches("ReturnRawString"))
      { if(pp.isGet())
           return ""+!cache.isDecodeStrings();
        else cache.setDecodeStrings(!pp.getBoolean());
      }
      else if(pp.matches("AttachedFile"))
      { if(pp.isGet())
           return getAttachedFile();
        else setAttachedFile(pp.getString());
      }
      else if(pp.matches("IgnoreExtraChars"))
      { if(pp.isGet())
           return ""+cache.isIgnoreExtraChars();
        else cache.setIgnoreExtraChars(pp.getBoolean());
      }
      else if(pp.matches("SupportStreamingInput"))
      { if(pp.isGet())
           return ""+supportStreamingInput;
        else supportStreamingInput =pp.getBoolean();
      }
      else if(pp.matches("FireEventsOnBrackets"))
      { if(pp.isGet())
           return ""+cache.isFireEventsOnBrackets();
        else cache.setFireEventsOnBrackets(pp.getBoolean());
      }
      else if(pp.matches("FireCharactersByXText"))
      { if(pp.isGet())
           return ""+cache.isFireCharactersByXText();
        else cache.setFireCharactersByXText(pp.getBoolean());
      }
      else if(pp.matches("XPathZeroBased"))
      { if(pp.isGet())
           return ""+cache.isXPathZeroBased();
        else cache.setXPathZeroBased(pp.getBoolean());
      }
      else return super.handleConfig(pp);

      // A set request falls through to here and returns an empty string.
      return "";
   }

   public void initialize() throws DerException
   {
      setContentLength(-1L);
      // This must be assigned before parseText runs, because commit reads terminator.
      terminator ="";              // no terminator
      parseText(defaultText);
      super.doAction(4);
      setContentType("text/xml");
      // This final reset runs after defaultText is parsed, so the cache ends up empty.
      cache.reset();
   }

   public void parseText(String xml) throws DerException
   { commit(xml, !supportStreamingInput);  // clear the cache unless streaming
   }

   public void parseFile(String pathname) throws DerException
   {
      FileInputStream is =null;
      PacketBuffer content =new PacketBuffer();

      try{
         int n;
         // Each read fills at most 16 KiB, and the loop ends when read returns -1 at end of file.
         byte[] block =new byte[0x4000];  // 16k

         is =new FileInputStream(pathname);

         while((n =is.read(block, 0, block.length)) > 0)
            content.appendRange(block, 0, n);
      }
      catch(IOException ioe)
      { throw new DerException(305,
           "Can't read file \""+pathname+"\".");
      }
      finally
      { if(is != null)
           try{ is.close(); }catch(IOException ioe){}
      }

      // see if we have a BOM
      byte[] buffer =content.toByteArray();

      // EF BB BF is the UTF-8 byte order mark. Only the bytes after it are decoded; a 10-byte file
      // decodes 7 bytes starting at offset 3.
      if(PacketBuffer.startsWith(buffer, utf8Bom))
      { // skip the UTF-8 byte order mark
        commit(TextUtil.decodeRange(
           buffer, utf8Bom.length, buffer.length-utf8Bom.length,
           getCharset()),
           true);  // request that we clear cache and parser
      }
      else commit(TextUtil.decode(buffer, getCharset()), true);
   }

   /**
    * Action codes passed to dispatch: 1 GET for text, 2 POST for tag, 5 PUT for data, to the URL s.
    */
   @Override
   public void emitText(String s) throws DerException
   { dispatch(1, s); }

   @Override
   public void emitTag(String s) throws DerException
   { dispatch(2, s); }

   @Override
   public void emitData(String s) throws DerException
   { dispatch(5, s); }

   public boolean containsCached(String s) { return cache.contains(s); }

   /**
    * The URL is set and the request made before the content-type check, so they remain set even
    * when that check throws.
    */
   private void dispatch(int rt, String s)
   { setUrl(s);

     doAction(rt);

     // if a JSON response is required, make sure it is one
     if(getRequireJsonContentType() == true)
     { if(getResponseContentType().indexOf("json") < 0)
       { String s1 ="Server returned unexpected content type \""+
                               getResponseContentType()+"\".";

         throw (new DerException(10232, s1));
       }
     }

     // The incoming s is replaced by the response body, decoded with the charset, and that is what
     // gets parsed.
     s =charset.decode(getResponseBody());

     commit(s, true);  // request that we clear cache and parser
   }

   /** Parse text through the cache's parser.
    * A full document resets the cache first; otherwise the text is added
    * to what was already parsed. <p>
    * If a terminator is set and found in the cache, parsing stops with
    * an error carrying the cache's last error message.
    */
   private void commit(String s, boolean bFullDoc)
   { if(bFullDoc) cache.reset();

     // The terminator is tested only after the whole string is parsed. On a match the terminator
     // is also added to the cache before the code-0 error is thrown.
     cache.parse(s);

     // now check termination issues
     if(terminator.length() > 0)
     { if(cache.contains(terminator))
       { cache.add(terminator);

         throw (new DerException(0, cache.getLastError()));
       }
     }
   }

   public boolean hasCachedContent()
   { return cache.hasContent(); }

   public void setCacheEnabled(boolean bOn)
   { cache.setEnabled(bOn); }

   public Vector getCachedItems()
   { return cache.getItems(); }

   public String getCachedText()
   { return cache.getText(); }

   public String getCachedValue()
   { return cache.getValue(); }

   public String getCachedResult()
   { return cache.getResult(); }

   public void addToCache(String xml)
      throws DerException
   { cache.add(xml); }

   public String getCacheKey()
   { return cache.getKey(); }

   public String getErrorMessage()
   { return cache.getLastError(); }

   /** Get the termination string that stops parsing */
   public String getTerminator()
   { return terminator; }

   /** Set the termination string that stops parsing. */
   public void setTerminator(String term)
   { terminator =term; }

   /* ResultListener2 events */
   @Override
   public void onError(int errCode, String text)
   { if(listener != null) listener.fireError(errCode, text); }

   /**
    * The name argument is not forwarded.
    */
   @Override
   public void onConnectionStatus(String type, int bitmask, String id, String name)
   { if(listener != null) listener.fireStatus(type, bitmask, id); }

   @Override
   public void onConnected(int errCode, String text)
   { if(listener != null) listener.fireWarning(errCode, text); }

   @Override
   public void onDisconnected(int errCode, String text)
   { if(listener != null) listener.fireMessage(errCode, text); }

   /**
    * Header events, like cookie events below, reach the listener only while delegate is
    * null.
    */
   @Override
   public void onHeader(String name, String value)
   { if(listener != null && delegate == null)
        listener.fireAttribute(name, value); }

   @Override
   public void onRedirect(String name, boolean[] flag)
   { if(listener != null) listener.fireFlags(name, flag); }

   @Override
   public void onSetCookie(String attr, String name, String prefix, String name2, String prefix2, boolean value)
   { if(listener != null && delegate == null)
        listener.fireNamespace(attr, name, prefix, name2, prefix2, value); }

   @Override
   public void onStatus(String type, int bitmask, String id)
   { if(listener != null) listener.fireInstruction(type, bitmask, id); }

   public void onBinary(byte[] bytes)
   { if(listener != null) listener.fireBinary(bytes); }

   public void onComment(String comment)
   { if(listener != null) listener.fireComment(comment); }

   public void onCdata(String cdata)
   { if(listener != null) listener.fireCdata(cdata); }

   public void onText(String text)
   { if(listener != null) listener.fireText(text); }
}
