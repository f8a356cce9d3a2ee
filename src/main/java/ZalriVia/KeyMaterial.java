package ZalriVia;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * A key pair held as JCE keys (the AbstractKey of the key decoders).
 */
abstract class KeyMaterial {

    protected PrivateKey privateKey = null;
    protected PublicKey publicKey = null;
    protected int keySize = 0;
    /** Key algorithm code, returned by getKeyType (2 = DSA). */
    protected int algorithmId = 0;
    /** Password the key data was protected with, if any. */
    protected String password = null;

    public PrivateKey getPrivateKey()
    {
        return this.privateKey;
    }

    public PublicKey getPublicKey()
    {
        return this.publicKey;
    }

    public int getKeySize()
    {
        return this.keySize;
    }

    public int getKeyType()
    {
        return this.algorithmId;
    }

    public void setPassword(String password)
    {
        this.password = password;
    }

    protected static KeyFactory getKeyFactory(String keyType, String provider) throws Exception
    {
        // A null or empty provider uses the default provider lookup. A named provider must be
        // installed, or getInstance throws.
        if(provider == null || provider.length() <= 0)
            return KeyFactory.getInstance(keyType);
        else
            return KeyFactory.getInstance(keyType, provider);
    }
}
