package ZalriVia;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;

abstract class KeyMaterial {

    protected PrivateKey privateKey = null;
    protected PublicKey publicKey = null;
    protected int keySize = 0;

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

    public abstract int getKeyType();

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
