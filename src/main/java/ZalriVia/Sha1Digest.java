package ZalriVia;

/**
 * SHA-1 digest that buffers input into 64-byte blocks and keeps a 64-bit bit count split across
 * two ints.
 */
public class Sha1Digest extends Digest
{
    //SHA-1 Constants
    //These are the round constants used for each set of 20 rounds of SHA-1
    //computation, as given in the Secure Hash Standard.
    private final static int[] ROUND_CONSTANTS = {
        1518500249, 1859775393, -1894007588, -899497514
    };

    //Instance Fields
    //  The instance fields represent internal state used during intermediate SHA-1
    //  computations.
    private int[] hashState = new int[20];  //hash state field, the first 5 words are used
    /**
     * Always below 64 between calls, since a full buffer is processed and the offset reset at
     * once.
     */
    private int bufferOffset = 0;           //data offset in byte buffer
    private byte[] buffer = new byte[64];   //byte buffer
    /**
     * High word of the 64-bit message length in bits; incremented when countLow wraps past its
     * sign.
     */
    private int countHigh = 0;              //high int of bits to hash, SHA-1 support 64 bits counts
    private int countLow = 0;               //low int of bits to hash, SHA-1 support 64 bits counts
    private boolean finished = false;       //hash computation finished
    /**
     * Rebuilt in full for each block, so keeping it between blocks carries no state.
     */
    private int[] schedule = new int[80];   //message schedule buffer    

    /**
     * The hash size is given in bits: 160 bits gives a 20-byte result.
     */
    public Sha1Digest() {
        super();
        hashSize = 160;
        try {
            reset();
        }
        catch(Exception e) {
            //won't happen
        }
    }   

    @Override
    public Object clone() throws CloneNotSupportedException {
        // A fresh digest is filled field by field, so the copy shares no arrays with this one.
        Sha1Digest d = new Sha1Digest();
        //copy the hash state   
        for (int i = 0; i < hashState.length; i++) {
            d.hashState[i] = this.hashState[i];
        }   
        //copy buffer and attributes
        d.bufferOffset = this.bufferOffset;
        for(int i = 0; i < this.buffer.length; i++) {
            d.buffer[i] = this.buffer[i];
        }    
        d.countHigh = this.countHigh;
        d.countLow = this.countLow;   
        // Copying the finished flag keeps a finished clone from padding a second time.
        d.finished = this.finished;  
        //copy the message schedule    
        for (int i = 0; i < schedule.length; i++) {
            d.schedule[i] = this.schedule[i];
        }   

        return d;
    } 

    @Override
    public void reset() throws DigestException {
        //reset the offset buffer
        countLow = countHigh = bufferOffset = 0;
        //reset the hash state by loading the initial values of
        //the Secure Hash Standard
        hashState[0] = 0x67452301;
        // These five words are the fixed SHA-1 initial values; the other fifteen words of
        // hashState are never read.
        hashState[1] = 0xEFCDAB89;
        hashState[2] = 0x98BADCFE;
        hashState[3] = 0x10325476;
        hashState[4] = 0xC3D2E1F0;
        // Clearing the flag lets the next digest call pad again after new data.
        finished = false;
    }

    //helper method to add padding bytes to compute the complete message digest
    @Override
    protected byte[] engineDigest() {           
        //if the message digest isn't finished, pad and process the 
        //last block to prepare the hash state.
        if (!finished) {
            // Padding appends the bit count and runs the final one or two blocks, so it must run
            // only once per message.
            padBuffer(); 
            //reset the buffer array
            for (int i=0; i<64; i++) {
                buffer[i] = 0;
            }            
            //reset the counts
            countLow = countHigh = 0;
            //indicate the completion of the hash state computation
            finished = true;
        }    

        //define a byte array of the same length as the message 
        //digest (20 bytes for SHA-1 = 160 bits)
        hashValue = new byte[20];
        //then write the 5 hash state ints, big-endian, into the output byte array
        for (int i=0; i<20; i++) {
            // Byte i comes from word i/4, taking the high byte first; i = 5 gives word 1, shifted
            // right by 16.
            hashValue[i] = (byte)(hashState[i >>> 2] >>> 8 * (3 - (i & 0x3)));
        }     

        //return the hash buffer
        return hashValue;        
    }

    /**
     * Used to update the SHA-1 byte data buffer.
     * @param data the incoming data buffer
     * @param offset the start position of the incoming data
     * @param length the number of bytes to update
     */
    @Override
    protected void engineUpdate(byte[] data, int offset, int length) {
        //validate the data parameter
        if(data == null) {
            // The check runs before any state changes, so a rejected call leaves the buffer and
            // counts as they were.
            throw new ArgumentNullException("data");      
        }    
        //This process can fill the buffer, compute the next intermediate 
        //hash value, and start filling the next buffer, and so on.
        while (length > 0) {
            //copy the number of bytes to the buffer remaining to fill it, from the input
            //data array, or the value of the length parameter, whichever is smaller.
            int count = Math.min(length, 64 - bufferOffset);
            //shift input byte data bytes to the buffer            
            ArrayUtil.copy(data, offset, buffer, bufferOffset, count);
            //set input array offset past the data already added
            offset += count; 
            //decrement the remaining input bytes to process            
            length -= count;
            //increment the buffer offset               
            bufferOffset += count;            
            //add the number of bits just added in, to the low count
            int newCountLow = countLow + count * 8;
            //detect the overflow and increment the high count
            if (countLow < 0 && newCountLow >= 0) {                
                //if there is an integer overflow on the low counts, add to high
                //and see if the zero point was exceeded moving to pos
                countHigh++;

                //if exceeds ceiling then the message is >= 2^64 bits, overflow
                if(countHigh == 0) {                    
                    // The high count has wrapped to zero, so the rest of this input is dropped
                    // without being hashed or counted.
                    return;
                }
            }            
            // The 32-bit count wraps silently, so the overflow check above must compare the old
            // and new values first.
            countLow = newCountLow;
            //if the input buffer is full, process it          
            if (bufferOffset == 64) {
                // The buffer offset returns to zero inside processBlock, which lets the loop keep
                // filling from the start.
                processBlock();
            }
        }
    }

    /**
     * Process the current message block
     */
    private void processBlock() {     
        //32-bit temporary variable used in the SHA-1 computation
        int temp;        

        //Now create the message schedule. First, create the first 16 starting words of the 
        //message schedule (W) by converting 64 input bytes into 16, 4-byte ints.        
        //iterate over the number of words in the message schedule
        for(int i=0; i<16; i++) {
            //assign the message schedule to the next 4, byte input block            
            schedule[i] = (buffer[i * 4] << 24) & 0xff000000;
            // Each byte is masked after the shift, because Java sign-extends bytes and a negative
            // byte would set the upper bits.
            schedule[i] |= (buffer[i * 4 + 1 ] << 16) & 0x00ff0000;
            schedule[i] |= (buffer[i * 4 + 2] << 8) & 0x0000ff00;
            schedule[i] |= buffer[i * 4 + 3] & 0xff;
        }      
        // then complete creating the 80 words message schedule, compute each
        //word from the exclusive-or of four earlier words
        for (int i = 16; i < 80; i++) {
            // The expansion reads words 3, 8, 14 and 16 back, so words 0 to 15 must be filled
            // before this loop.
            temp = schedule[i - 3] ^ schedule[i - 8];
            temp ^= (schedule[i -14] ^ schedule[i - 16]);            
            //then perform a 1-bit, circular left shift in temp and assign to the current word
            schedule[i] = (temp << 1) | (temp >>> 31);           
       
        }                 
       
        // Initialize the working state A, B, C, D, and E to the current hash state
        int a = hashState[0];
        // The working variables are copied so that the block result can be added to the old state
        // at the end.
        int b = hashState[1];
        int c = hashState[2];
        int d = hashState[3];
        int e = hashState[4];                       

        //SHA-1 consists of 80 rounds of transformations on these working 
        //variables. There are four sets of 20 rounds of calculations, each using 
        //a constant value and a unique mixing function.
        // First set, uses a constant value of round_constant[0] and the following mixing function:
        // (B AND C) OR ((NOT B) AND D)        
        for (int i = 0; i < 20; i++) {
            //T = (A leftshift 5) + f(B, C, D) + E + W(i) + K(i)        
            temp = ((a << 5) | (a >>> 27)) + 
                (((b & c) | (~b & d))) + e + schedule[i] + ROUND_CONSTANTS[0];
            e = d;
            d = c;
            // Rotating b left by 30 bits is the same as rotating it right by 2.
            c = (b << 30) | (b >>> 2);
            b = a;
            a = temp;                
        }

        // Second set, uses a constant value of round_constant[1] and the following mixing function:
        // B XOR C XOR D        
        for (int i = 20; i < 40; i++) {
            //use the algorithm above, note only the mixing function and round constant change
            temp = ((a << 5) | (a >>> 27)) + (b ^ c ^ d) + e + schedule[i] + ROUND_CONSTANTS[1];
            e = d;
            d = c;
            c = (b << 30) | (b >>> 2);
            b = a;
            a = temp;      
        }       

        // Third set, uses a constant value of round_constant[2] and the following mixing function:
        // (B AND C) OR (B AND D) OR (C AND D)        
        for (int i = 40; i < 60; i++) {            
            // This is the majority function: each bit follows at least two of b, c and d.
            temp = ((a << 5) | (a >>> 27)) + ((b & c) | (b & d) | (c & d)) + e + schedule[i] + 
                ROUND_CONSTANTS[2];
            e = d;
            d = c;
            c = (b << 30) | (b >>> 2);
            b = a;
            a = temp;      
        }        

        // Fourth and final set, uses a constant value of round_constant[3] and the following 
        //mixing function:
        // B XOR C XOR D        
        for (int i = 60; i < 80; i++) {
            //use the algorithm above, note only the mixing function and round constant change
            temp = ((a << 5) | (a >>> 27)) + (b ^ c ^ d) + e + schedule[i] + ROUND_CONSTANTS[3];
            e = d;
            d = c;
            c = (b << 30) | (b >>> 2);
            b = a;
            a = temp; 
        }       
                
        //Compute the next intermediate hash value by adding the working variables, a,b,c,d,e, 
        //to the intermediate hash value H(0) through H(4).
        hashState[0] += a; 
        // Each addition wraps modulo 2^32, as SHA-1 requires.
        hashState[1] += b; 
        hashState[2] += c; 
        hashState[3] += d; 
        hashState[4] += e; 
       
        //reset the offset buffer
        bufferOffset = 0;
    }

    /**
     * Pads the byte array to prepare the data buffer to fill 
     */
    private void padBuffer() {
        //if there's less than 9 free to copy the count longs, then
        //pad the rest of the block with zeroes, 
        //process the buffer and start a new one.
        if (bufferOffset > 55) {             
            //add the single byte, 10000000, signalling the 
            //beginning of the pad bits.
            buffer[bufferOffset++] = (byte)0x80;
            //pad the rest of the buffer to the end
            while (bufferOffset < 64) {
                // Fewer than 8 bytes are left for the length, so this block gets the pad byte and
                // zeros only, and the length goes into one more block.
                buffer[bufferOffset++] = 0x00;
            }  
            // This call resets bufferOffset to 0, so the loop below zero-fills the next block from
            // its start.
            processBlock(); 
            //pad the the buffer up until the last block to copy the counts
            while (bufferOffset < 56) {
                buffer[bufferOffset++] = 0x00;
            } 
        }
        //otherwise, if there is room left for the counts, pad out the rest of the buffer
        else {
            //add the single byte, 10000000, signalling the 
            //beginning of the pad bits.
            buffer[bufferOffset++] = (byte)0x80;
            //pad the the buffer up until the last block to copy the counts
            while (bufferOffset < 56) {
                buffer[bufferOffset++] = 0x00;
            } 
        }     
        //shift the high count, byte by byte, into the buffer
        buffer[56] = (byte)(countHigh >>> 24);
        // The 64-bit bit count is stored big-endian in the last 8 bytes of the block.
        buffer[57] = (byte)(countHigh >>> 16);
        buffer[58] = (byte)(countHigh >>> 8);
        buffer[59] = (byte)countHigh;
        //shift the low count, byte by byte, into the buffer
        buffer[60] = (byte)(countLow >>> 24);
        buffer[61] = (byte)(countLow >>> 16);
        buffer[62] = (byte)(countLow >>> 8);
        buffer[63] = (byte)countLow;

        //process the last block
        processBlock();
    }
}
