/*
 * Declares ten callbacks that receive named integer values, column descriptors made of several
 * strings and integers, string pairs, integer-and-text notices and entries, named integers with a
 * flag, flagged binary data, and bare integer values and signals.
 */
package ZalriVia;

public interface ColumnHandler {

    void onNamedIntValue(String sVal, int iVal, String sVal2);

    void onColumnDescriptor(int iVal0, String sVal, String sVal2, String sVal3,
                            String sVal4, String sVal5, int iVal, int iVal2, String sVal6);

    void onStringPairValue(String sVal0, String sVal1);

    void onIntTextNotice(int iVal0, String sVal1);

    void onNamedIntsFlag(String sVal0, int iVal0, int iVal1, boolean bVal0);

    void onIntText(int iVal0, String sVal0);

    void onIntTextEntry(int iVal0, String sVal1);

    void onIntValue(int iVal0);

    void onBinaryFlag(int iVal0, long lVal0, int iVal1, byte[] bVal0, boolean bVal1);

    void onIntSignal(int iVal0);

}
