package ZalriVia;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Accumulates little-endian encoded values in a byte buffer.
 */
class DataWriter {

    /** Accumulated output. */
    protected ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    
    /**
     * Constructor. 
     */
    public DataWriter() {
    }

    /**
     * Writes a variable length long.
     * 
     * @param  value The long value.
     * @throws IOException if the value is negative or cannot be written.
     */
    public void writeVarLong(long value) throws IOException {
        if (value < 0) {
            failNull();
        }
        if (value < 251) {
            writeByte((int) value);
        } else if (value < 0x10000) {
            writeByte(252);
            writeShort((int) value);
        } else if (value < 0x1000000) {
            writeByte(253);
            writeMedium((int) value);
        } else {
            writeByte(254);
            writeLong(value);
        }
    }

    /**
     * Writes the null marker.
     * 
     * @throws IOException if the marker cannot be written.
     */
    public void writeNullMarker() throws IOException {
        try {
            writeByte(0xfb);
        }
        catch(Exception e) {
            failWrite(e);
        }
    }
    
    /**
     * Writes a length-prefixed string.
     *
     * @param  value String to write.
     * @param  codePage Encoding
     */
    public void writeString(String value, int codePage) throws IOException {
        try {
            // Get a byte array for the string. 
            byte[] b = CodePages.getBytes(value, codePage);
            if (b == null) {
                // We do not know how to write the string.
                failNull();
            }
            // Prepend the string with the variable length long (lenenc).
            writeVarLong(b.length);
            // Write the array to the stream.
            write(b);
        }
        catch(Exception e) {
            failWrite(e);
        }
    }

    /**
     * Writes a length-prefixed string.
     *
     * @param  value String to write.
     * @param  cs Character set
     */
    public void writeStringWithCharset(String value, CharsetInfo cs) throws IOException {
        try {
            // Get a byte array for the string. 
            byte[] b = Encodings.getBytes(value, cs.getEncoding());
            if (b == null) {
                // We do not know how to write the string.
                failNull();
            }
            // Prepend the string with the variable length long (lenenc).
            writeVarLong(b.length);
            // Write the array to the stream.
            write(b);
        }
        catch(Exception e) {
            failWrite(e);
        }
    }
    
    /**
     * Writes a string followed by the terminator of its code page.
     *
     * @param  value String to write.
     * @param  codePage Encoding
     */
    public void writeStringWithTerminator(String value, int codePage) throws IOException {
        try {
            // Get a byte array for the string. 
            byte[] b = CodePages.getBytes(value, codePage);
            if (b == null) {
                // We do not know how to write the string.
                failNull();
            }
            write(b);
            // Append the terminator.
            write(CodePages.getTerminator(codePage));
        }
        catch(Exception e) {
            failWrite(e);
        }
    }
    
    /**
     * Writes a null terminated string.
     *
     * @param  value String to write.
     * @param  cs Character set
     */
    public void writeTerminatedString(String value, CharsetInfo cs) throws IOException {
        // Append the terminator and write the string.
        writeCStringWithCharset(value +  "\u0000", cs);
    }
    
    /**
     * Writes a string without length prefix or terminator.
     *
     * @param  value String to write.
     * @param  codePage Encoding
     */
    public void writeCString(String value, int codePage) throws IOException {
        try {
            // Get a byte array for the string. 
            byte[] b = CodePages.getBytes(value, codePage);
            if (b == null) {
                // We do not know how to write the string.
                failNull();
            }
            write(b);
        }
        catch(Exception e) {
            failWrite(e);
        }
    }
    
    /**
     * Writes a string without length prefix or terminator, using
     * ISO-8859-1 when no character set is given.
     *
     * @param  value String to write.
     * @param  cs Character set
     */
    public void writeCStringWithCharset(String value, CharsetInfo cs) throws IOException {
        String encoding = "iso-8859-1";

        if (cs != null)
        	encoding = cs.getEncoding();
            
        try {
            // Get a byte array for the string. 
            byte[] b = Encodings.getBytes(value, encoding);
            if (b == null) {
                // We do not know how to write the string.
                failNull();
            }
            write(b);
        }
        catch(Exception e) {
            failWrite(e);
        }
    }    
    
    /**
     * Writes a byte.
     *
     * @param  value Value.
     */
    public void writeByte(int value) throws IOException {
        byte[] buffer = { (byte)(0xff & value)};
        write(buffer);
    }

    /**
     * Writes a short.
     *
     * @param  value Value.
     */
    public void writeShort(int value) throws IOException {
        byte[] buffer = {
                (byte)(0xff & value),
                (byte)(0xff & (value >>> 8))
        };
        write(buffer);
    }
    
    /**
     * Writes a medium.
     *
     * @param  value Value.
     */
    public void writeMedium(int value) throws IOException {
        byte[] buffer = {
                (byte)(0xff & value),
                (byte)(0xff & (value >>> 8)),
                (byte)(0xff & (value >>> 16))
        };
        write(buffer);        
    }
    
    /**
     * Writes an int.
     *
     * @param  value Value.
     */
    public void writeInt(int value) throws IOException {
        byte[] buffer = {
                (byte)(0xff & value),
                (byte)(0xff & (value >>> 8)),
                (byte)(0xff & (value >>> 16)),
                (byte)(0xff & (value >>> 24))
        };
        write(buffer);        
    }

    /**
     * Writes a long.
     *
     * @param  value Value.
     */
    public void writeLong(long value) throws IOException {
        byte[] buffer = {
                (byte)(0xff & value),
                (byte)(0xff & (value >>> 8)),
                (byte)(0xff & (value >>> 16)),
                (byte)(0xff & (value >>> 24)),
                (byte)(0xff & (value >>> 32)),
                (byte)(0xff & (value >>> 40)),
                (byte)(0xff & (value >>> 48)),
                (byte)(0xff & (value >>> 56))
        };
        write(buffer);
    }
    
    /**
     * Writes a float.
     *
     * @param  value Value.
     */
    public void writeFloat(float value) throws IOException {
        ByteBuffer bb = ByteBuffer.allocate(4);
        bb.putFloat(value);
        byte[] buffer = reverseBytes(bb.array());
        write(buffer);        
    }
    
    /**
     * Writes a double.
     *
     * @param  value Value.
     */
    public void writeDouble(double value) throws IOException {
        ByteBuffer bb = ByteBuffer.allocate(8);
        bb.putDouble(value);
        byte[] buffer = reverseBytes(bb.array());
        write(buffer);
    }

    /**
     * Writes an array of bytes.
     *
     * @param  buffer The array of bytes
     */
    public void write(byte[] buffer) throws IOException {
        try {
            this.buffer.write(buffer);
        } catch (IOException e) {
            failWrite(e);
        }
    }

    /**
     * Flips a byte array.
     *
     * @param  bytes The byte array to flip.
     */
    public byte[] reverseBytes(byte[] bytes) {
        byte[] _bytes = new byte[bytes.length];
        
        for(int i=0; i<bytes.length; i++) {
            _bytes[i] = bytes[bytes.length-i-1];
        }
        return _bytes;
    }

    /**
     * Returns the accumulated bytes prefixed with a 4-byte header.
     *
     * @param  messageType Message type.
     * @return a byte array.
     */
    public byte[] toBytesWithHeader(byte messageType) {
        int length = buffer.size();

        // The header is 32 bits.
        byte[] header = {
            // Message length (24 bits).
            (byte)(0xff & length),
            (byte)(0xff & length >>> 8),
            (byte)(0xff & length >>> 16),
            // Message type.
            messageType
        };
        
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        try {
            stream.write(header);
            stream.write(buffer.toByteArray());
        } catch (IOException e) {

        }
        return stream.toByteArray();
    }
    
    public byte[] toByteArray() {
    	return buffer.toByteArray();
    }

    /**
     * Throws an exception for a failed write without inner exception.
     */
    private void failNull() throws IOException {
        failWrite(null);
    }
    
    /**
     * Throws an exception for a failed write.
     *
     * @param  e Inner exception.
     */
    private void failWrite(Exception e) throws IOException {
        if (e != null) {
            String details = e.getMessage();
            
            throw new IOException(details);
        } else {
            throw new IOException(Localizer.localize("Cannot write bytes to the stream."));
        }
    }
    
    
    
}
