/*
 * Holds the fields of a packet with tag 4 and converts them to and from its body bytes. Each
 * getter calls ensureDecoded before returning a field. Each setter changes a field and calls
 * markModified only when the new value differs from the stored one. encodeBody writes version,
 * signature type, hash algorithm, public-key algorithm, key id and nested flag in that order, and
 * decodeBody reads them back in the same order, so the two methods must be changed together.
 */
package ZalriVia;

public class OnePassSignaturePacket extends Packet
{
	private int version;
	private int signatureType;
	private int hashAlgorithm;
	private int publicKeyAlgorithm;
	private ByteBuffer2 keyId = new ByteBuffer2();
	private boolean nested;

	/**
	 * Defaults for a new packet; version 3 is also the only version decodeBody accepts.
	 */
	public OnePassSignaturePacket()
	{
		setTag(4);
		this.version = 3;
		this.signatureType = 0;
		this.publicKeyAlgorithm = 1;
		this.hashAlgorithm = 2;
		this.nested = false;
	}

	// getters and setters
	public int getVersion()
	{
		ensureDecoded();
		return version;
	}

	public int getSignatureType()
	{
		ensureDecoded();
		return signatureType;
	}

	public void setSignatureType(int signatureType)
	{
		if (this.signatureType != signatureType)
		{
			this.signatureType = signatureType;
			markModified();
		}
	}

	public int getPublicKeyAlgorithm()
	{
		ensureDecoded();
		return publicKeyAlgorithm;
	}

	public void setPublicKeyAlgorithm(int publicKeyAlgorithm)
	{
		if (this.publicKeyAlgorithm != publicKeyAlgorithm)
		{
			this.publicKeyAlgorithm = publicKeyAlgorithm;
			markModified();
		}
	}

	public int getHashAlgorithm()
	{
		ensureDecoded();
		return hashAlgorithm;
	}

	public void setHashAlgorithm(int hashAlgorithm)
	{
		if (this.hashAlgorithm != hashAlgorithm)
		{
			this.hashAlgorithm = hashAlgorithm;
			markModified();
		}
	}

	public byte[] getKeyId()
	{
		ensureDecoded();
		return keyId.getBytes();
	}

	/**
	 * markModified is called only when equalsBytes reports that the bytes at keyIdOffset differ
	 * from the stored key id, so setting the same key id again leaves the packet unmodified.
	 */
	public void setKeyId(byte[] keyId, int keyIdOffset)
	{
		if (!this.keyId.equalsBytes(keyId, keyIdOffset))
		{
			this.keyId.setBytes(keyId, keyIdOffset);
			markModified();
		}
	}

	public boolean isNested()
	{
		ensureDecoded();
		return nested;
	}

	public void setNested(boolean nested)
	{
		if (this.nested != nested)
		{
			this.nested = nested;
			markModified();
		}
	}

	@Override
	protected void encodeBody(ByteBuffer2 target) throws PacketException
	{
		writeInt(target, version, 1);
		writeInt(target, signatureType, 1);
		writeInt(target, hashAlgorithm, 1);
		writeInt(target, publicKeyAlgorithm, 1);
		// A key id of length zero is an error (code 114) instead of being written as zero bytes.
		if (keyId.length() > 0)
			writeBytes(target, keyId.getBytes(), keyId.length());
		else
			throw new PacketException(114, PacketUtils.getErrorMessage(114));
		// The flag is inverted in the body: nested writes 0 and not nested writes 1, matching
		// decodeBody, which treats 0 as nested.
		writeInt(target, nested ? 0 : 1, 1);
	}

	@Override
	protected void decodeBody() throws PacketException
	{
		version = readInt(1);
		// Any other version throws error 108 after only the version byte is read, leaving the
		// remaining fields as they were.
		if (version == 3)
		{
			signatureType = readInt(1);
			hashAlgorithm = readInt(1);
			publicKeyAlgorithm = readInt(1);
			// Cleared before readBytes so that an earlier key id does not carry over into the
			// decoded one.
			keyId.clear();
			readBytes(keyId);
			nested = readInt(1) == 0;
		}
		else
		{
			throw new PacketException(108, "Unsupport version of One-Pass Signature Packet.");
		}
	}

	@Override
	public String toString()
	{
		// super.toString is called only for its effect on description, which the lines below
		// extend; its return value is not used.
		super.toString();
		this.description.append("\r\n\tVersion: ");
		this.description.append(this.getVersion());
		this.description.append("\r\n\tSignature Type: ");
		this.description.append(this.getSignatureType());
		this.description.append(", ");
		this.description.append(PacketUtils.getSignatureTypeName(this.getSignatureType()));
		this.description.append("\r\n\tHash Algorithm: ");
		this.description.append(PacketUtils.getHashAlgorithmName(this.getHashAlgorithm()));
		this.description.append("\r\n\tPublic-key Algorithm: ");
		this.description.append(PacketUtils.getPublicKeyAlgorithmName(this.getPublicKeyAlgorithm()));
		this.description.append("\r\n\tKeyId: ");
		PacketUtils.appendHex(this.getKeyId(), 8, this.description);
		this.description.append("\r\n\tNested: ");
		this.description.append(this.isNested() ? "True" : "False");
		return this.description.getText();
	}
}
