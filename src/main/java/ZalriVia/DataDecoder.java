package ZalriVia;

/**
 * Encodes or decodes bytes in one of {@link CodecUtils#encode}'s formats: 8 hex digits (decoding
 * takes either case). The output is the result's
 * bytes one character each (ISO-8859-1), so binary keys survive as text.
 */
class DataDecoder {

    private boolean encode = true;

    private byte[] input = new byte[0];

    private int format;

    private String output = "";

    /**
     * The arguments are not used.
     */
    DataDecoder(Object owner, Object context) {
    }

    void setEncode(boolean value) {
        encode = value;
    }

    void setInput(byte[] value) {
        input = value;
    }

    void setFormat(int value) {
        format = value;
    }

    /**
     * @throws ServiceException 202 for a format it cannot decode, or input that is not pairs of hex digits.
     */
    void process() {
        // Cleared first, so a failed decode leaves the empty string.
        output = "";
        if (encode) {
            output = TextUtil.toAscii(CodecUtils.encode(format, input));
            return;
        }
        String digits = TextUtil.toAscii(input);
        // Only format 8 decodes. An odd number of digits is rejected, so "4a2" throws.
        if (format != 8 || digits.length() % 2 != 0) {
            throw new ServiceException(202, "Cannot decode the data in format " + format + ".");
        }
        StringBuffer bytes = new StringBuffer();
        try {
            for (int i = 0; i < digits.length(); i += 2) {
                // Each pair becomes one character, 0-255. For example "4A2f" gives the characters
                // 0x4A and 0x2F.
                bytes.append((char) Integer.parseInt(digits.substring(i, i + 2), 16));
            }
        } catch (NumberFormatException e) {
            // A pair that is not hex gets the same 202.
            throw new ServiceException(202, "Cannot decode the data in format " + format + ".");
        }
        output = bytes.toString();
    }

    String getOutput() {
        return output;
    }
}
