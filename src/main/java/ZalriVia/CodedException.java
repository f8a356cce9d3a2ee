package ZalriVia;

/**
 * Exception that carries a numeric error code.
 *
 */
class CodedException extends Exception {

    public static final int CODE_0 = 0;
    public static final int CODE_1 = 1;
    public static final int CODE_2 = 2;
    public static final int CODE_3 = 3;
    public static final int CODE_4 = 4;
    public static final int CODE_10 = 10;
    public static final int CODE_11 = 11;
    public static final int CODE_13 = 13;
    public static final int CODE_14 = 14;
    public static final int CODE_15 = 15;
    public static final int CODE_16 = 16;
    public static final int CODE_17 = 17;
    public static final int CODE_19 = 19;
    public static final int CODE_20 = 20;

    private int code;

    /**
     * Constructor for specifying a message/code.
     *
     * @param code The error code to construct.
     * @param message The message
     */
    public CodedException(int code, String message) {
        super(message);
        this.code = code;
    }

    /**
     * Returns the code for this exception.
     */
    public int getCode() {
        return this.code;
    }

    /**
     * Maps 0 to CODE_20, 1 or 2 to CODE_16 and 3 to CODE_14. Any other input, including negatives,
     * yields CODE_20.
     */
    public static byte mapSizeCode(int n) {
         byte sC = CodedException.CODE_20;
         switch ( n )
         {
         case 0:
             sC = CodedException.CODE_20;
             break;
         case 1: case 2:
             sC = CodedException.CODE_16;
             break;
         case 3:
              sC = CodedException.CODE_14;
              break;
         }
         return sC;
    }
}
