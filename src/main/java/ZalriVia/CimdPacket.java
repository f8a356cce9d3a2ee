package ZalriVia;

import java.util.Vector;

/**
 * A CIMD2 packet: STX, "OO:SSS" (operation code, packet number) and TAB, then parameters
 * "PPP:value" each ending with TAB, a checksum of two hexadecimal digits (the sum of the bytes
 * from STX up to the last TAB, modulo 256) and ETX. Built with addParam and prepare; read with
 * hasNextParam, nextParamName and the value getters, which read the parameter nextParamName gave.
 */
class CimdPacket {

    static final byte STX = 0x02;

    static final byte ETX = 0x03;

    static final byte TAB = 0x09;

    private final PacketBuffer frame = new PacketBuffer();

    private int operation;

    private int sequence;

    /** Whether the checksum and ETX are in place. */
    private boolean prepared = false;

    /** The parameters read from the frame, each {Integer code, byte[] value}; null when not read yet. */
    private Vector params = null;

    private int cursor = 0;

    /**
     * The parameter nextParamName moved to; the value getters throw while it is null.
     */
    private Object[] current = null;

    public CimdPacket(int operation, int sequence) {
        this.operation = operation;
        this.sequence = sequence;
        // The header goes first so that addParam appends after it.
        writeHeader();
    }

    /** Reads a received packet; anything before its STX is ignored. */
    public CimdPacket(byte[] raw) {
        // raw already carries its checksum and ETX.
        frame.append(raw);
        prepared = true;
        Vector fields = fields();
        if (fields.size() > 0) {
            String header = ByteUtil.bytesToString((byte[]) fields.elementAt(0));
            int colon = header.indexOf(':');
            // "03:005" gives operation 3 and sequence 5; without a colon the whole field is the
            // operation and the sequence is 0.
            operation = parseInt(colon < 0 ? header : header.substring(0, colon));
            sequence = colon < 0 ? 0 : parseInt(header.substring(colon + 1));
        }
    }

    public void addParam(int code, String value) {
        addParam(code, ByteUtil.stringToBytes(value));
    }

    public void addParam(int code, int value) {
        addParam(code, String.valueOf(value));
    }

    /** Adds the parameter with the bytes as its value. */
    public void addParam(int code, byte[] value) {
        // The code is padded to three digits (21 gives "021:"). A TAB inside the value would split
        // it into two fields when read back.
        frame.append(ByteUtil.stringToBytes(pad(code, 3) + ":"));
        frame.append(value);
        frame.append(TAB);
        // Drops the parsed list so that reads see the change; cursor keeps its index.
        params = null;
    }

    /** Replaces the parameters with the bytes given ("PPP:value" fields, each ending with TAB). */
    public void setBody(byte[] body) {
        // The header is rewritten from the current operation and sequence.
        frame.clear();
        writeHeader();
        frame.append(body);
        params = null;
    }

    /** Appends the bytes after the parameters, as they are. */
    public void appendRaw(byte[] b) {
        frame.append(b);
        params = null;
    }

    /** Ends the packet with its checksum and ETX; later calls change nothing. */
    public void prepare() {
        // Call after the last parameter: bytes appended later fall after ETX, and fields does not
        // read past ETX.
        if (prepared) {
            return;
        }
        int sum = 0;
        for (int i = 0; i < frame.length(); i++) {
            // Sums everything so far, STX through the last TAB; the byte cast keeps it modulo 256,
            // so 0x1A3 becomes 0xA3.
            sum += frame.byteAt(i) & 0xFF;
        }
        frame.append(ByteUtil.stringToBytes(TextUtil.toHex((byte) sum).toUpperCase()));
        frame.append(ETX);
        prepared = true;
    }

    public byte[] toByteArray() {
        return frame.toByteArray();
    }

    public int getOperation() {
        return operation;
    }

    public int getSequence() {
        return sequence;
    }

    public String getOperationName() {
        String name;
        // Responses 51 to 97 take the name of their request (53 gives "Submit message response");
        // 98 and 99 are matched as they stand.
        switch (operation > 50 && operation < 98 ? operation - 50 : operation) {
        case 1:
            name = "Login";
            break;
        case 2:
            name = "Logout";
            break;
        case 3:
            name = "Submit message";
            break;
        case 4:
            name = "Enquire message status";
            break;
        case 5:
            name = "Delivery request";
            break;
        case 6:
            name = "Cancel message";
            break;
        case 8:
            name = "Set";
            break;
        case 9:
            name = "Get";
            break;
        case 20:
            name = "Deliver message";
            break;
        case 23:
            name = "Deliver status report";
            break;
        case 40:
            name = "Alive";
            break;
        case 98:
            return "General error response";
        case 99:
            return "Nack";
        default:
            return "Unknown operation";
        }
        return operation > 50 ? name + " response" : name;
    }

    /** Whether the packet carries an error code (parameter 900). */
    public boolean hasError() {
        return find(900) != null;
    }

    /** The error code (parameter 900), 0 for none. */
    public int getErrorCode() {
        byte[] v = find(900);
        // An unreadable code also yields 0.
        return v == null ? 0 : parseInt(ByteUtil.bytesToString(v));
    }

    /** The error text (parameter 901), else the text of the error code; "" without an error. */
    public String getErrorText() {
        byte[] v = find(901);
        if (v != null) {
            return ByteUtil.bytesToString(v);
        }
        return hasError() ? describeError(getErrorCode()) : "";
    }

    public boolean hasNextParam() {
        return cursor < params().size();
    }

    /** Moves to the next parameter and returns its code; -1 past the last one. */
    public int nextParamName() {
        if (!hasNextParam()) {
            current = null;
            return -1;
        }
        // cursor is not reset when the parameters change, so it resumes at the same index in the
        // new list.
        current = (Object[]) params().elementAt(cursor++);
        return ((Integer) current[0]).intValue();
    }

    public String stringValue() {
        return ByteUtil.bytesToString((byte[]) current[1]);
    }

    public int intValue() {
        return parseInt(stringValue());
    }

    /** The value read as hexadecimal digits (user data header, binary user data). */
    public byte[] bytesValue() {
        return ByteUtil.decode(8, (byte[]) current[1]);
    }

    /** Leaves the current parameter unread. */
    public void skipValue() {
    }

    /** Whether the packet answers the request: its operation plus 50, the same packet number. */
    public boolean isResponse(CimdPacket response) {
        // Request 3 with packet number 5 is answered by 53 with packet number 5.
        return response.operation == operation + 50 && response.sequence == sequence;
    }

    /** An empty response to this packet. */
    public CimdPacket createResponse() {
        return new CimdPacket(operation + 50, sequence);
    }

    /** The text of a CIMD2 error code. */
    public static String describeError(int code) {
        switch (code) {
        case 0:
            return "No error";
        case 1:
            return "Unexpected operation";
        case 2:
            return "Syntax error";
        case 3:
            return "Unsupported parameter error";
        case 4:
            return "Connection to SMSC lost";
        case 5:
            return "No response from SMSC";
        case 6:
            return "General system error";
        case 7:
            return "Cannot find information";
        case 8:
            return "Parameter formatting error";
        case 9:
            return "Requested operation failed";
        case 10:
            return "Temporary congestion error";
        case 100:
            return "Invalid login";
        case 101:
            return "Incorrect access type";
        case 102:
            return "Too many users with this login ID";
        case 103:
            return "Login refused by SMSC";
        case 104:
            return "Invalid window size";
        case 105:
            return "Windowing disabled";
        case 106:
            return "Virtual SMS Center-based barring";
        case 107:
            return "Invalid subaddr";
        case 108:
            return "Alias account, login refused";
        case 300:
            return "Incorrect destination address";
        case 301:
            return "Incorrect number of destination addresses";
        case 302:
            return "Syntax error in user data parameter";
        case 303:
            return "Incorrect bin/head/normal user data parameter combination";
        case 304:
            return "Incorrect dcs parameter usage";
        case 305:
            return "Incorrect validity period parameters usage";
        case 306:
            return "Incorrect originator address usage";
        case 307:
            return "Incorrect PID parameter usage";
        case 308:
            return "Incorrect first delivery parameter usage";
        case 309:
            return "Incorrect reply path usage";
        case 310:
            return "Incorrect status report request parameter usage";
        case 311:
            return "Incorrect cancel enabled parameter usage";
        case 312:
            return "Incorrect priority parameter usage";
        case 313:
            return "Incorrect tariff class parameter usage";
        case 314:
            return "Incorrect service description parameter usage";
        case 315:
            return "Incorrect transport type parameter usage";
        case 316:
            return "Incorrect message type parameter usage";
        case 318:
            return "Incorrect MMS parameter usage";
        case 319:
            return "Incorrect operation timer parameter usage";
        case 400:
            return "Incorrect address parameter usage";
        case 401:
            return "Incorrect scts parameter usage";
        case 500:
        case 600:
            return "Incorrect scts parameter usage";
        case 501:
        case 602:
            return "Incorrect mode parameter usage";
        case 502:
        case 603:
            return "Incorrect parameter combination";
        case 601:
            return "Incorrect address parameter usage";
        case 800:
            return "Changing password failed";
        case 801:
            return "Changing password not allowed";
        case 900:
            return "Unsupported item requested";
        default:
            return "Unknown error";
        }
    }

    private void writeHeader() {
        frame.append(STX);
        // Operation in two digits and sequence in three: 3 and 5 give "03:005". Wider values are
        // written in full.
        frame.append(ByteUtil.stringToBytes(pad(operation, 2) + ":" + pad(sequence, 3)));
        frame.append(TAB);
    }

    /** The value of the first parameter with the code, or null. */
    private byte[] find(int code) {
        Vector all = params();
        for (int i = 0; i < all.size(); i++) {
            Object[] p = (Object[]) all.elementAt(i);
            if (((Integer) p[0]).intValue() == code) {
                return (byte[]) p[1];
            }
        }
        return null;
    }

    private Vector params() {
        if (params == null) {
            params = new Vector();
            Vector fields = fields();
            // Starts at 1 to skip the header field.
            for (int i = 1; i < fields.size(); i++) {
                byte[] f = (byte[]) fields.elementAt(i);
                int colon = 0;
                // Splits at the first colon only, so later colons stay in the value.
                while (colon < f.length && f[colon] != ':') {
                    colon++;
                }
                // A field without a colon is dropped.
                if (colon < f.length) {
                    byte[] value = new byte[f.length - colon - 1];
                    System.arraycopy(f, colon + 1, value, 0, value.length);
                    // A code that is not a number is stored as 0.
                    params.addElement(new Object[] {Integer.valueOf(parseInt(ByteUtil.rangeToString(f, 0, colon))), value});
                }
            }
        }
        return params;
    }

    /** The TAB-ended fields after STX: the header, then the parameters (the checksum is left out). */
    private Vector fields() {
        byte[] b = frame.toByteArray();
        int i = 0;
        // With no STX, i ends past the array and no field is read.
        while (i < b.length && b[i] != STX) {
            i++;
        }
        Vector fields = new Vector();
        int start = ++i;
        // Stops at ETX. The checksum has no TAB after it, so it never becomes a field. Before
        // prepare there is no ETX, and the whole buffer is read.
        for (; i < b.length && b[i] != ETX; i++) {
            if (b[i] == TAB) {
                byte[] f = new byte[i - start];
                System.arraycopy(b, start, f, 0, f.length);
                fields.addElement(f);
                start = i + 1;
            }
        }
        return fields;
    }

    private static String pad(int v, int width) {
        String s = String.valueOf(v);
        while (s.length() < width) {
            s = "0" + s;
        }
        return s;
    }

    private static int parseInt(String s) {
        try {
            // Surrounding spaces are allowed; anything unreadable gives 0, the same as a real 0.
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
