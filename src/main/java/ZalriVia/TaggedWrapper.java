/*
 * Wraps one inner BER element in an outer tag, 160 unless another tag is given. encode writes the
 * inner element into a separate DerWriter, wraps those bytes in the tag and copies them to the
 * caller's writer. decode reads the outer header through the base class, then the inner element,
 * and returns the position after both.
 */
package ZalriVia;

class TaggedWrapper extends BerObject
{
	BerObject inner = null;

	public TaggedWrapper()
	{
		tag = 160;
	}

	public TaggedWrapper(int tag)
	{
		this.tag = tag;
	}

	/**
	 * inner must be set before encode is called, because it is used without a null check.
	 */
	@Override
	public void encode(DerWriter w) throws DerException
	{
		DerWriter target = new DerWriter();
		inner.encode(target);
		target.wrap(tag);
		w.write(target.toByteArray());
	}

	@Override
	public int decode(byte[] buffer, int currentPath) throws DerException
	{
		currentPath = super.decode(buffer, currentPath);
		if (inner == null)
			inner = new BerObject();
		currentPath = inner.decode(buffer, currentPath);
		// The inner element reads its own end-of-contents octets; a wrapper of indefinite length
		// is closed by its own, which are read here.
		if (!indefiniteLength)
			return currentPath;
		else
			return readEndOfContents(buffer, currentPath);
	}

	/**
	 * Works like decode but lets the caller choose the inner element's type; the supplied object
	 * is used only while inner is still null, otherwise the existing inner element decodes the
	 * content.
	 */
	public int decodeWith(byte[] buffer, int currentPath, BerObject inner) throws DerException
	{
		currentPath = super.decode(buffer, currentPath);
		if (this.inner == null)
			this.inner = inner;
		currentPath = this.inner.decode(buffer, currentPath);
		if (!indefiniteLength)
			return currentPath;
		else
			return readEndOfContents(buffer, currentPath);
	}

	/**
	 * Returns the position unchanged, so skipping this element consumes no bytes.
	 */
	@Override
	protected int skip(byte[] buffer, int currentPath)
	{
		return currentPath;
	}
}
