package ZalriVia;

import java.util.Vector;

public class RadiusClient extends RadiusBase {
   private Vector attributes = new Vector();
   private RadiusListener listener = null;
   private ByteBuilder requestAuthenticator;
   private ByteBuilder sharedSecret;
   private ByteBuilder userName;
   private int mode;
   private int state;
   private int packetId;
   private ByteBuilder requestBuffer;
   private ByteBuilder responseBuffer;
   private ByteBuilder password;
   private boolean signMessages;
   private boolean holdsReply;

   public RadiusClient(Object listenerObject, Object owner) {
      super(owner, owner);
      if (listenerObject instanceof RadiusListener) {
         this.listener = (RadiusListener)listenerObject;
      }

      this.mode = 0;
      this.packetId = 0;
      this.requestAuthenticator = new ByteBuilder();
      this.password = new ByteBuilder();
      this.sharedSecret = new ByteBuilder();
      this.userName = new ByteBuilder();
      this.requestBuffer = new ByteBuilder();
      this.responseBuffer = new ByteBuilder();
      this.signMessages = true;
      this.setTimeout(60);
      this.setPort(1812);
      this.reset();
   }

   public void setMode(int mode) {
      this.mode = mode;
   }

   public int getMode() {
      return this.mode;
   }

   public void setPassword(String value) {
      this.password.set(value);
   }

   public String getPassword() {
      return this.password.getString();
   }

   public void setSharedSecret(byte[] value) {
      this.sharedSecret.set(value);
   }

   public void setUserName(String value) {
      this.userName.set(value);
   }

   public String getUserName() {
      return this.userName.getString();
   }

   public byte[] getSharedSecret() {
      return this.sharedSecret.getBytes();
   }

   public Vector getAttributes() {
      return this.attributes;
   }

   public void authenticate() {
      if(this.state != 0) {
         throw new CertificateException(900, "Busy performing other action.");
      } else {
         this.requestAuthenticator.clear();
         this.requestBuffer.clear();
         this.responseBuffer.clear();
         if(this.holdsReply) {
            // the last response's attributes are not part of the next request
            this.attributes.clear();
            this.holdsReply = false;
         }
         this.sendPacket(1);

         try {
            this.setBusy(true);
            this.state = 1;
            this.sendMessage(this.requestBuffer.getBytes());
            this.transmit();

            while(this.state != 2) {
               this.processResponseLoop();
            }

            this.setBusy(false);
            int responseCode = this.responseBuffer.byteAt(0) & 255;

            if(responseCode != 2) {
               if(responseCode == 3) {
                  ByteBuilder message = new ByteBuilder();
                  message.set("Server rejected request");
                  this.appendErrorMessage(message);
                  message.append('.');
                  throw new CertificateException(902, message.getString());
               }

               if(responseCode == 11) {
                  throw new CertificateException(903, "Received server challenge response.");
               }

               throw new CertificateException(901, "Unexpected response type.");
            }
         } finally {
            this.state = 0;
            this.setBusy(false);
         }

      }
   }

   @Override
   public void close() {
      super.close();
   }

   public void resetSession() {
      this.reset();
   }

   @Override
   protected String handleConfig(ConfigProperty entry) throws CertificateException {
      if(!entry.matches("SendMessageAuthenticator")) {
         return super.handleConfig(entry);
      } else if(entry.isGet()) {
         return this.signMessages?"True":"False";
      } else {
         this.signMessages = entry.getBoolean();
         return "";
      }
   }

   private void reset() throws CertificateException {
      this.requestAuthenticator.clear();
      this.password.clear();
      this.sharedSecret.clear();
      this.userName.clear();
      this.requestBuffer.clear();
      this.responseBuffer.clear();
      this.state = 0;
      this.attributes.clear();
      this.holdsReply = false;
   }

   private void sendPacket(int type) {
      this.buildHeader(type);
      this.sendByMode();
      this.appendAttributes();
      this.appendAuthenticator();
   }

   private void buildHeader(int type) {
      this.requestBuffer.append((byte)(type & 255));
      this.requestBuffer.append((byte)(this.packetId++ & 255));
      this.requestBuffer.append((byte)(0 & 255));
      this.requestBuffer.append((byte)(0 & 255));
      this.requestAuthenticator.clear();
      DigestUtil.fillRandom(this.requestAuthenticator, 16);
      this.requestBuffer.append(this.requestAuthenticator.getBytes(), this.requestAuthenticator.length());
   }

   private void sendByMode() {
      switch(this.mode) {
      case 0:
         this.appendChapRequest();
         break;
      case 1:
         this.appendPapRequest();
         break;
      default:
         break;
      }

   }

   private void appendAttributes() {
      for(int i = 0; i < this.attributes.size(); ++i) {
         RadiusAttributeHandler attribute = (RadiusAttributeHandler)this.attributes.get(i);
         byte[] value = attribute.getValue();
         appendAttribute(attribute.getType(), value, value == null?0:value.length, this.requestBuffer);
      }

   }

   private void appendAuthenticator() {
      ByteBuilder authenticator = new ByteBuilder();
      if(this.signMessages) {
         try {
            ByteBuilder signedPacket = new ByteBuilder();
            signedPacket.copyFrom(this.requestBuffer);
            // placeholder Message-Authenticator of 16 zero bytes while computing the HMAC
            authenticator.appendFill(16, (byte)0);
            appendAttribute(80, authenticator.getBytes(), authenticator.length(), signedPacket);
            setLength(signedPacket);
            authenticator.clear();
            CryptoMac mac = CryptoFactory.getMac("hmacmd5");
            CryptoFactory.setKey(mac, this.sharedSecret.getBytes());
            DigestUtil.digest(mac, signedPacket.getBytes(), signedPacket.length(), true, authenticator);
         } catch (CryptoException ex) {
            throw new CertificateException(ex);
         }

         appendAttribute(80, authenticator.getBytes(), authenticator.length(), this.requestBuffer);
      }

      setLength(this.requestBuffer);
   }

   private void appendChapRequest() {
      ByteBuilder challenge = new ByteBuilder();
      ByteBuilder response = new ByteBuilder();
      DigestUtil.fillRandom(challenge, 16);

      try {
         this.computeChapHash(challenge, response);
      } catch (Exception ex) {
         throw new CertificateException(ex);
      }

      appendAttribute(1, this.userName.getBytes(), this.userName.length(), this.requestBuffer);
      appendVendorSpecific(47, new byte[]{0, 0, 0, 2}, 4, this.requestBuffer);
      appendVendorSpecific(11, challenge.getBytes(), challenge.length(), this.requestBuffer);
      appendVendorSpecific(25, response.getBytes(), response.length(), this.requestBuffer);
   }

   private void appendPapRequest() {
      appendAttribute(1, this.userName.getBytes(), this.userName.length(), this.requestBuffer);
      ByteBuilder encrypted = new ByteBuilder();
      ByteBuilder previous = new ByteBuilder();
      previous.copyFrom(this.requestAuthenticator);

      // each 16-byte block is XORed with MD5(secret + previous block)
      for(int offset = 0; offset < this.password.length(); offset += 16) {
         ByteBuilder block = new ByteBuilder();
         int remaining = this.password.length() - offset;
         block.set(this.password.substring(offset), remaining < 16?remaining:16);
         if(remaining < 16) {
            for(int j = 0; j < 16 - remaining; ++j) {
               block.append("\u0000");
            }
         }

         ByteBuilder hashInput = new ByteBuilder();
         hashInput.copyFrom(this.sharedSecret);
         hashInput.append(previous.getString());
         ByteBuilder hash = new ByteBuilder();

         try {
            this.md5Hash(hashInput, hash);
         } catch (Exception ex) {
            throw new CertificateException(ex);
         }

         this.xorBlocks(block, hash, previous);
         encrypted.append(previous.getString());
      }

      appendAttribute(2, encrypted.getBytes(), encrypted.length(), this.requestBuffer);
   }

   private void md5Hash(ByteBuilder input, ByteBuilder output) throws CryptoException {
      DigestUtil.digest(CryptoFactory.getDigest("MD5"), input.getBytes(), input.length(), true, output);
   }

   private void xorBlocks(ByteBuilder left, ByteBuilder right, ByteBuilder result) {
      int count = left.length() < right.length()?left.length():right.length();
      result.clear();
      byte[] bytes = left.getBytes();

      for(int i = 0; i < count; ++i) {
         bytes[i] = (byte)((left.byteAt(i) ^ right.byteAt(i)) & 255);
      }

      result.set(bytes, count);
   }

   private void computeChapHash(ByteBuilder authChallenge, ByteBuilder response) throws Exception {
      ByteBuilder peerChallenge = new ByteBuilder();
      ByteBuilder keyMaterial = new ByteBuilder();
      DigestUtil.fillRandom(peerChallenge, 16);
      ByteBuilder challengeHash = new ByteBuilder();
      MessageDigest sha1 = CryptoFactory.getDigest("SHA1");
      DigestUtil.digest(sha1, peerChallenge.getBytes(), peerChallenge.length(), false, challengeHash);
      DigestUtil.digest(sha1, authChallenge.getBytes(), authChallenge.length(), false, challengeHash);
      DigestUtil.digest(sha1, this.userName.getBytes(), this.userName.length(), true, challengeHash);
      challengeHash.truncate(8);
      ByteBuilder hashBuffer = new ByteBuilder();
      MessageDigest md4 = CryptoFactory.getDigest("MD4");
      UnicodeEncoder.encode(this.password.getString(), keyMaterial);
      DigestUtil.digest(md4, keyMaterial.getBytes(), keyMaterial.length(), true, hashBuffer);
      hashBuffer.appendFill(5, (byte)0);
      keyMaterial.copyFrom(hashBuffer);
      hashBuffer.clear();

      // split the padded hash into 7-bit groups, each expanded to a DES key byte with parity
      for(int bit = 0; bit < keyMaterial.length() * 8; bit += 7) {
         int index = bit / 8;
         int shift = bit % 8;
         int keyByte;
         int current;
         if(shift == 0) {
            current = keyMaterial.byteAt(index);
            keyByte = current & 254;
            keyByte |= 1;
         } else {
            current = keyMaterial.byteAt(index) & 255;
            current <<= shift;
            current &= 255;
            keyByte = keyMaterial.byteAt(index + 1) & 255;
            keyByte >>= 8 - shift;
            keyByte &= 254;
            current |= keyByte;
            keyByte = current | 1;
         }

         for(int j = 1; j < 8; ++j) {
            int parityBit = (keyByte >> j) & 1;
            keyByte ^= parityBit;
         }

         keyByte &= 255;
         hashBuffer.append((byte)keyByte);
      }

      response.clear();
      response.append((byte)(this.packetId & 255));
      response.append((byte)(0 & 255));
      response.append(peerChallenge.getBytes(), peerChallenge.length());
      response.appendFill(8, (byte)0);
      BlockCipher cipher = new CipherImpl();
      CryptoFactory.init(cipher, 2);
      CryptoFactory.configure(cipher, 1);

      for(int block = 0; block < 3; ++block) {
         response.append(cipher.createEncryptor(CodecUtils.extract(hashBuffer.getBytes(), block * 8, 8), null).doFinal(challengeHash.getBytes(), 0, challengeHash.length()));
      }

   }

   private void processResponse() {
      ByteBuilder authenticator = new ByteBuilder();

      if(this.responseBuffer.length() < 20) {
         throw new CertificateException(901, "Invalid response.");
      }

      try {
         computeMessageAuthenticator(this.responseBuffer, this.requestAuthenticator, this.sharedSecret, authenticator);
      } catch (Exception ex) {
         throw new CertificateException(901, "Can not calculate Authenticator.");
      }

      if(!authenticator.isPrefixOf(this.responseBuffer.bytesFrom(4), authenticator.length())) {
         throw new CertificateException(901, "Invalid response.");
      } else {
         this.attributes.clear();
         this.holdsReply = true;

         int length;
         for(int offset = 20; offset < this.responseBuffer.length(); offset += length) {
            if(offset + 2 > this.responseBuffer.length()) {
               throw new CertificateException(901, "Invalid response.");
            }

            int type = this.responseBuffer.byteAt(offset++) & 255;
            length = (this.responseBuffer.byteAt(offset++) & 255) - 2;
            if(length < 0 || offset + length > this.responseBuffer.length()) {
               throw new CertificateException(901, "Invalid response.");
            }

            this.addAttribute(type, this.responseBuffer.bytesFrom(offset), length);
         }

      }
   }

   private void appendErrorMessage(ByteBuilder message) {
      for(int i = 0; i < this.attributes.size(); ++i) {
         ByteBuilder value = new ByteBuilder();
         RadiusAttributeHandler attribute = (RadiusAttributeHandler)this.attributes.get(i);
         if(attribute.getType() == 26) {
            value.set(attribute.getValue());
            int vendorType = -1;
            ByteBuilder vendorValue = new ByteBuilder();
            vendorType = parseVendorSpecific(value, vendorValue);
            if(vendorType == 2) {
               message.append(": ");
               int start = vendorValue.indexOf("E=");
               int end = vendorValue.indexOf(" ", start);
               if(start >= 0 && end > start) {
                  vendorValue.crop(start + 2, end);
                  message.append(errorMessage(vendorValue.getString()));
               }

               message.append(" (");
               message.append(vendorValue.getBytes(), vendorValue.length());
               message.append(')');
               break;
            }
         }
      }

   }

   private void addAttribute(int type, byte[] data, int length) {
      RadiusAttributeHandler attribute = new RadiusAttributeHandler(type);
      attribute.setValue(data, 0, length);
      this.attributes.add(attribute);
      this.notifyListener(type, attributeName(type), attribute.getValue());
   }

   @Override
   public void onDataReceived(byte[] data, String text, int count) {
      if(this.state == 1) {
         int length = data.length;

         try {
            this.responseBuffer.append(data, length);
            int packetLength = getLength(this.responseBuffer);
            if(this.responseBuffer.length() >= packetLength) {
               this.processResponse();
               this.state = 2;
            }
         } catch (CertificateException ex) {
            this.handleError(ex);
         }

      }
   }

   @Override
   public void fireError(int code, String description) {
      if(this.listener != null) {
         this.listener.onError(code, description);
      }

   }

   public void notifyListener(int type, String name, byte[] value) {
      if(this.listener != null) {
         this.listener.onAttribute(type, name, value);
      }

   }

   public static String attributeName(int type) {
      switch(type) {
      case 0:
         return "UNKNOWN";
      case 1:
         return "User-Name";
      case 2:
         return "User-Password";
      case 3:
         return "CHAP-Password";
      case 4:
         return "NAS-IP-Address";
      case 5:
         return "NAS-Port";
      case 6:
         return "Service-Type";
      case 7:
         return "Framed-Protocol";
      case 8:
         return "Framed-IP-Address";
      case 9:
         return "Framed-IP-Netmask";
      case 10:
         return "Framed-Routing";
      case 11:
         return "Filter-ID";
      case 12:
         return "Framed-MTU";
      case 13:
         return "Framed-Compression";
      case 14:
         return "Login-IP-Host";
      case 15:
         return "Login-Service";
      case 16:
         return "Login-TCP-Port";
      case 18:
         return "Reply-Message";
      case 19:
         return "Callback-Number";
      case 20:
         return "Callback-ID";
      case 22:
         return "Framed-Route";
      case 23:
         return "Framed-IPX-Network";
      case 24:
         return "State";
      case 25:
         return "Class";
      case 26:
         return "Vendor-Specific";
      case 27:
         return "Session-Timeout";
      case 28:
         return "Idle-Timeout";
      case 29:
         return "Termination-Action";
      case 30:
         return "Called-Station-ID";
      case 31:
         return "Calling-Station-ID";
      case 32:
         return "NAS-Identifier";
      case 33:
         return "Proxy-State";
      case 34:
         return "Login-LAT-Service";
      case 35:
         return "Login-LAT-Node";
      case 36:
         return "Login-LAT-Group";
      case 37:
         return "Framed-AppleTalk-Link";
      case 38:
         return "Framed-AppleTalk-Network";
      case 39:
         return "Framed-AppleTalk-Zone";
      case 44:
         return "Acct-Session-Id";
      case 60:
         return "CHAP-Challenge";
      case 61:
         return "NAS-Port-Type";
      case 62:
         return "Port-Limit";
      case 63:
         return "Login-LAT-Port";
      case 64:
         return "Tunnel-Type";
      case 65:
         return "Tunnel-Medium-Type";
      case 66:
         return "Tunnel-Clint-Endpoint";
      case 67:
         return "Tunnel-Server-Point";
      case 80:
         return "Message-Authenticator";
      default:
         return "UNKNOWN";
      }
   }

   private static void appendAttribute(int type, byte[] data, int length, ByteBuilder buffer) {
      buffer.append((byte)(type & 255));
      buffer.append((byte)(length + 2 & 255));
      buffer.append(data, length);
   }

   private static void setLength(ByteBuilder buffer) {
      int length = buffer.length();
      buffer.setByte(2, (byte)(length / 256));
      buffer.setByte(3, (byte)(length % 256));
   }

   private static int getLength(ByteBuilder buffer) {
      if(buffer.length() >= 4) {
         int length = buffer.byteAt(2) & 255;
         length <<= 8;
         length &= '\uff00';
         length |= buffer.byteAt(3) & 255;
         return length;
      } else {
         return -1;
      }
   }

   private static void computeMessageAuthenticator(ByteBuilder response, ByteBuilder requestAuthenticator, ByteBuilder secret, ByteBuilder output) throws Exception {
      MessageDigest md5 = CryptoFactory.getDigest("MD5");
      DigestUtil.digest(md5, response.getBytes(), 4, false, output);
      DigestUtil.digest(md5, requestAuthenticator.getBytes(), requestAuthenticator.length(), false, output);
      DigestUtil.digest(md5, response.bytesFrom(requestAuthenticator.length() + 4), response.length() - requestAuthenticator.length() - 4, false, output);
      DigestUtil.digest(md5, secret.getBytes(), secret.length(), true, output);
   }

   private static void appendVendorSpecific(int type, byte[] data, int length, ByteBuilder buffer) {
      buffer.append((byte)(26 & 255));
      buffer.append((byte)(length + 8 & 255));
      buffer.append((byte)(0 & 255));
      buffer.append((byte)(0 & 255));
      buffer.append((byte)(1 & 255));
      buffer.append((byte)(55 & 255));
      buffer.append((byte)(type & 255));
      buffer.append((byte)(length + 2 & 255));
      buffer.append(data, length);
   }

   private static int parseVendorSpecific(ByteBuilder source, ByteBuilder target) {
      int vendorType = -1;
      if(source.length() > 4 && source.byteAt(0) == 0 && source.byteAt(1) == 0 && source.byteAt(2) == 1 && source.byteAt(3) == 55) {
         vendorType = source.byteAt(4);
         target.append(source.bytesFrom(5), source.length() - 5);
      }

      return vendorType;
   }

   private static String errorMessage(String code) {
      int value = (int)CodecUtils.parseLong(code);
      if(value == 646) {
         return "Restricted logon hours";
      } else if(value == 647) {
         return "Acct Disabled";
      } else if(value == 648) {
         return "Password Expired";
      } else if(value == 649) {
         return "No Dial in Permission";
      } else if(value == 691) {
         return "Authentication Failure";
      } else {
         return value == 709?"Changing Password":"";
      }
   }
}
