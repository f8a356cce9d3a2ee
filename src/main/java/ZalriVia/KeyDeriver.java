package ZalriVia;

/**
 * Derives key bytes from a seed by hashing it with a block counter.
 */
public class KeyDeriver extends DeriveBytes {
	
	private String algorithm = "SHA1";

	/**
	 * Sets the hashing algorithm to be used for derivation (defaulted to SHA1).
	 */
	public void setAlgorithm(String value) throws Exception {
		
		if (value == null)
			throw new ArgumentNullException("value");
		algorithm = value;
		
	}
	
	/**
	 * Derives a key using the configured algorithm (defaulted to SHA1).
	 * 
	 * rgbSeed The key bytes seed.
	 * cbReturn The number of bytes to return.
	 */
	public byte[] deriveBytes(byte[] rgbSeed, int cbReturn) throws CryptoException {
		if (rgbSeed == null)
			throw new ArgumentNullException("rgbSeed");
		// A request for zero bytes returns an empty array and never hashes.
		if (cbReturn < 0)
			throw new IndexOutOfBoundsException("Argument cannot be neagtive (cbReturn).");
		
	    byte[] rgbResult = new byte[cbReturn];
	    HashAlgorithm alg = HashAlgorithms.create(algorithm);
	    
	    // T_block is the counter hashed after the seed to derive more bytes than digest size.
	    int T_block = 0;
	    byte[] pad = new byte[4];
	    byte[] tempHash = null;

	    int hashsize = HashAlgorithms.getHashSize(alg) / 8;
	    
	    // keep producing hash until rgbResult is full
	    for (int i = 0; i < cbReturn; i += hashsize) {
	      pad[0] = (byte)(T_block >> 24);
	      pad[1] = (byte)(T_block >> 16);
	      pad[2] = (byte)(T_block >> 8);
	      pad[3] = (byte)T_block;    
	      
	      // hash the seed followed by the counter
	      tempHash = new byte[rgbSeed.length];
	      alg.transformBlock(rgbSeed, 0, rgbSeed.length, tempHash, 0);
	      alg.transformFinalBlock(pad, 0, pad.length);
	      tempHash = HashAlgorithms.getHash(alg);
	      
	      // The last block is cut short; for example, 50 bytes with a 20-byte hash copies 20, then
	      // 20, then 10.
	      if (hashsize <= (cbReturn - i))
	        System.arraycopy(tempHash, 0, rgbResult, i, hashsize);
	      else
	        System.arraycopy(tempHash, 0, rgbResult, i, (cbReturn - i));
	      
	      // The hash is reset so that each block hashes the seed again from a fresh state.
	      alg.reset();
	      T_block++;
	    }
	    
	    return rgbResult;
		
	}
	
	
}
