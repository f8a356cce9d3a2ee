/*
 * Keeps one process-wide CryptoProvider in a static field, starting as a DefaultProvider, which
 * callers can replace by instance or by name. Subclasses list the cipher, digest and MAC names
 * they offer and build the matching algorithm objects, and the isSupported checks search those
 * lists.
 */
package ZalriVia;

import java.util.List;

abstract class CryptoProvider {
   /**
    * The default provider's name: DefaultProvider.getName returns it.
    */
   static final String DEFAULT_NAME = "/n software Default Crypto Provider";

   private static CryptoProvider provider = new DefaultProvider();

   /**
    * Calls the class's no-argument constructor by reflection, and anything it throws reaches the
    * caller.
    */
   public static Object newInstance(Class type) throws Exception {
      return type.newInstance();
   }

   public static void setDefaultProvider(boolean flag) {
      // createProvider returns a new DefaultProvider whatever the flag, so this always goes back
      // to the default provider.
      setProvider(createProvider(flag));
   }

   /**
    * Values of any other type, null included, leave the current provider unchanged.
    */
   public static void setProvider(Object value) {
      if(value instanceof CryptoProvider) {
         provider = (CryptoProvider)value;
      } else if(value instanceof String) {
         String name = (String)value;
         // A non-empty name that does not match DEFAULT_NAME selects a JceProvider of that name,
         // while an empty name or the default name gives a new DefaultProvider.
         if(name != null && name.length() != 0 && !CodecUtils.matches(name, DEFAULT_NAME)) {
            try {
               provider = new JceProvider(name);
            } catch (Exception ex) {
               // A failure to build the provider becomes a CertificateException with code 202 that
               // keeps the cause.
               throw new CertificateException(ex, 202, "Could not set default crypto provider: " + CertificateException.describe(ex));
            }
         } else {
            provider = new DefaultProvider();
         }
      }

   }

   public static CryptoProvider getProvider() {
      return provider;
   }

   public static CryptoProvider createProvider(boolean flag) {
      return new DefaultProvider();
   }

   /**
    * Linear search with CryptoFactory.matches that stops at the first hit, so an empty list gives
    * false.
    */
   private boolean containsValue(List values, String name) {
      for(int i = 0; i < values.size(); ++i) {
         if(CryptoFactory.matches(name, (String)values.get(i))) {
            return true;
         }
      }

      return false;
   }

   /**
    * Any exception while listing counts as unsupported rather than being thrown.
    */
   public boolean isSupportedCipher(String name) {
      try {
         return this.containsValue(this.getCiphers(), name);
      } catch (Exception ex) {
         return false;
      }
   }

   public boolean isSupportedDigest(String name) {
      try {
         return this.containsValue(this.getDigests(), name);
      } catch (Exception ex) {
         return false;
      }
   }

   public boolean isSupportedMac(String name) {
      try {
         return this.containsValue(this.getMacs(), name);
      } catch (Exception ex) {
         return false;
      }
   }

   public abstract String getName();

   public abstract List getCiphers() throws CryptoException;

   public abstract List getDigests() throws CryptoException;

   public abstract List getMacs() throws CryptoException;

   public abstract KeyPairGeneratorSpec getKeyPairGenerator(String algorithm) throws CryptoException;

   public abstract MessageDigest getDigest(String algorithm) throws CryptoException;

   public abstract CryptoMac getMac(String algorithm) throws CryptoException;

   public abstract SecureRandomSpec getSecureRandom(String algorithm) throws CryptoException;

   public abstract BlockCipher getCipher(String algorithm) throws CryptoException;
}
