/*
 * Builds a ListenerAdapter for an EventSource. It first tries an anonymous subclass of
 * PreferredListenerAdapter, then one of FallbackListenerAdapter. Both variants forward data, text
 * and error callbacks straight to the source. If neither constructor succeeds, the result is null.
 */
package ZalriVia;

/**
 * Creates listener adapters for an event source, using whichever
 * adapter can be instantiated.
 * */
class ListenerFactory {
  /**
   * Tries the preferred adapter first and falls back to the other one.
   * 
   * @param source
   *          source of events
   * @return adapter, or null if none could be created
   * */
  public static ListenerAdapter create(EventSource source, Object o) {
    ListenerAdapter c = createPreferred(source, o);
    
    // The fallback is tried only when the preferred adapter could not be built, because
    // createPreferred returns null only from its catch block.
    if (c == null)
      c = createFallback(source, o);
    
    return c;
  }
  
  private static ListenerAdapter createFallback(EventSource source, Object o) {
    try {
      return new FallbackListenerAdapter(source, o) {
        @Override
        public void onDataReceived(byte[] payload, String result, String hint, String detail, boolean[] roles) {
          // Received and sent data both go to fireData with the same arguments, so the source
          // cannot tell the two directions apart.
          source.fireData(payload, result, hint, detail, roles);
        }
        
        @Override
        public void onDataSent(byte[] payload, String result, String hint, String detail, boolean[] roles) {
          source.fireData(payload, result, hint, detail, roles);
        }
        
        @Override
        public void onText(String text) {
          source.fireText(text);
        }

        @Override
        public void onError(CertificateException ce, Object x, Object y) {
          source.fireError(ce, x, y);
        }
      };
    } catch (Throwable t) {
      return null;
    }
  }
  
  private static ListenerAdapter createPreferred(EventSource source, Object o) {
    try {
      return new PreferredListenerAdapter(source, o) {
        @Override
        public void onDataReceived(byte[] payload, String result, String hint, String detail, boolean[] roles) {
          source.fireData(payload, result, hint, detail, roles);
        }
        
        @Override
        public void onDataSent(byte[] payload, String result, String hint, String detail, boolean[] roles) {
          source.fireData(payload, result, hint, detail, roles);
        }
        
        @Override
        public void onText(String text) {
          source.fireText(text);
        }
        
        @Override
        public void onError(CertificateException ce, Object x, Object y) {
          source.fireError(ce, x, y);
        }
      };
    } catch (Throwable t) {
      return null;
    }
  }
}
