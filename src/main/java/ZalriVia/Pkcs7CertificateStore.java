/*
 * Loads certificates from a PKCS7 blob, given either as bytes or, for store type 11, as a file
 * path held in the byte array, and looks one up by subject or encoding. load reads the file when
 * needed and strips PEM armour when the data starts with the BEGIN PKCS7 line. It then passes the
 * binary form to parse, which adds one entry per certificate in the SignedData to the inherited
 * entries list. findCertificate searches those entries, fills a CertificateInfo and, on success,
 * also sets selectedSubject and certificateText.
 */
package ZalriVia;

import java.io.File;
import java.io.FileInputStream;

public class Pkcs7CertificateStore extends CertificateStoreBase implements CertificateSource {
   protected Pkcs7CertificateStore() {
   }

   @Override
   public void load(int storeType, byte[] store, String storePassword) {
      if (storeType == 11) {
         File file = new File(CodecUtils.bytesToString(store));
         if (!file.exists()) {
            throw new CertificateException(303, "Could not open file (" + file.getName() + ").");
         }

         ByteArrays data = new ByteArrays();
         // The file is read in 64 KiB chunks appended to data, stopping when read returns -1 at
         // end of file.
         byte[] buffer = new byte[65536];
         int read = 0;

         try {
            FileInputStream stream = new FileInputStream(file);

            while((read = stream.read(buffer)) > 0) {
               data.append(buffer, 0, read);
            }

            stream.close();
         } catch (Exception e) {
            // Any read failure, including failing to open the file, becomes error 305, with the
            // original exception as its cause.
            throw new CertificateException(e, 305, "Could not read file (" + file.getName() + ").");
         }

         store = data.toArray();
      }

      byte[] header = CodecUtils.stringToBytes("-----BEGIN PKCS7-----");
      byte[] footer = CodecUtils.stringToBytes("-----END PKCS7-----");
      // PEM armoured input: strip header, footer and surrounding line breaks, then decode the body
      if (ByteArrays.regionMatches(header, 0, store, 0, header.length)) {
         int start;
         // start skips every CR and LF right after the header, so the base64 body begins at its
         // first other byte.
         for(start = header.length; start < store.length && (store[start] == '\r' || store[start] == '\n'); ++start) {
         }

         // A missing footer throws with code 0.
         int end = ByteArrays.indexOf(store, footer);
         if (end < 0) {
            throw new CertificateException(0, "Cannot find \'-----END PKCS7-----\' in the P7B file.");
         }

         // end steps back from the footer over line breaks to the last body byte, and end - start
         // + 1 bytes are decoded. For example, with the 21-byte header, one CRLF after it, and the
         // footer found at index 100 with a CRLF before it, start is 23, end becomes 97 and 75
         // bytes are decoded.
         for(--end; end >= 0 && (store[end] == '\r' || store[end] == '\n'); --end) {
         }

         store = CodecUtils.decodeBase64(CodecUtils.extract(store, start, end - start + 1));
      }

      // Data that does not start with the header is taken as binary already and is parsed
      // unchanged.
      this.parse(store);
   }

   private void parse(byte[] bytes) {
      Pkcs7Parser parser = new Pkcs7Parser();
      parser.decode(bytes);
      // Only SignedData content is accepted; any other content fails with error 271. Each
      // certificate becomes an entry named by its subject and carrying its serial number.
      if (parser.contentInfo.content instanceof SignedData) {
         SignedData signedData = (SignedData)parser.contentInfo.content;

         for(int i = 0; i < signedData.certificates.count(); ++i) {
            CertificateEntry entry = new CertificateEntry();
            entry.certificate = (Certificate2)signedData.certificates.get(i);
            entry.name = getSubject(entry.certificate);
            entry.serialNumber = entry.certificate.getSerialNumber();
            this.entries.add(entry);
         }

      } else {
         throw new CertificateException(271, "Blob is not a correct PKCS7 structure.");
      }
   }

   @Override
   public CertificateInfo findCertificate(String identifier, byte[] certificateBytes) {
      CertificateEntry found = null;

      // Entries are checked in order, and later checks can override earlier picks. A subject that
      // matches the identifier replaces any earlier pick, so the last such entry wins. A
      // case-insensitive substring hit counts only while nothing has been found yet. An entry
      // whose encoding equals certificateBytes replaces the pick regardless of the identifier.
      for(int i = 0; i < this.entries.size(); ++i) {
         CertificateEntry entry = (CertificateEntry)this.entries.get(i);
         String subject = getSubject(entry.certificate);
         // "*" takes the first entry.
         if (identifier.equals("*")) {
            if (found == null) found = entry;
         } else if (CodecUtils.matches(subject, identifier)) {
            found = entry;
         } else if (found == null && subject.toLowerCase().indexOf(identifier.toLowerCase()) > -1) {
            found = entry;
         }

         if (CodecUtils.bytesEqual(certificateBytes, this.getEncoded(entry.certificate))) {
            found = entry;
         }
      }

      // selectedSubject and certificateText are instance state set only on success, so they
      // describe the last certificate found.
      CertificateInfo ret = new CertificateInfo();
      if (found != null) {
         this.selectedSubject = getSubject(found.certificate);
         byte[] encoded = this.getEncoded(found.certificate);
         ret.setEncoded(encoded);
         ret.setEffectiveDate(this.getEffectiveDate(found.certificate));
         ret.setExpirationDate(this.getExpirationDate(found.certificate));
         ret.setPublicKeyLength(this.getPublicKeyLength(found.certificate));
         ret.setPublicKey(this.getPublicKey(found.certificate));
         ret.setName(found.name);
         ret.setPublicKeyAlgorithm(this.getPublicKeyAlgorithm(found.certificate));
         ret.setVersion(this.getVersion(found.certificate));
         ret.setIssuer(this.getIssuer(found.certificate));
         ret.setSignatureAlgorithm(this.getSignatureAlgorithm(found.certificate));
         ret.setSubject(this.selectedSubject);
         ret.setThumbprintMD5(DigestUtils.digest("MD5", encoded));
         ret.setThumbprintSHA1(DigestUtils.digest("SHA1", encoded));
         ret.setThumbprintSHA256(DigestUtils.digest("SHA256", encoded));
         ret.setUsage(getUsage(found.certificate));
         ret.setSerialNumber(found.serialNumber);
         this.certificateText = ret.toText();
         return ret;
      } else {
         // When nothing matches, error 272 is thrown instead of an empty CertificateInfo being
         // returned.
         throw new CertificateException(272, "Cannot find specified certificate.");
      }
   }
}
