package java.security;

public abstract class MessageDigestSpi {
	public MessageDigestSpi()
	{
	}

	public Object clone()
	throws CloneNotSupportedException {
		return super.clone();
	}

	protected abstract byte[] engineDigest();

	protected int engineDigest(byte[] buf, int offset, int len)
	throws DigestException {
		byte[] digest = engineDigest();
		int dLen = digest.length;
		// engineDigest has already run when this throws. The length is taken from the computed
		// digest itself.
		if(dLen > len)
			throw new DigestException();
		System.arraycopy(digest, 0, buf, offset, dLen);
		return(dLen);
	}

	protected int engineGetDigestLength() {
		return(0);
	}

	protected abstract void engineReset();

	protected abstract void engineUpdate(byte[] input, int offset, int len);

	protected abstract void engineUpdate(byte input);
}
