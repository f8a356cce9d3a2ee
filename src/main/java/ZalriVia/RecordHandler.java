/*
 * Declares eleven callbacks that receive integer-and-string values, entries and notices, string
 * pairs, a named boolean array, six-field metadata, integer values and signals, and binary data
 * passed with ref, id and length parameters.
 */
package ZalriVia;

public interface RecordHandler {

    void onIntStringValue(int iVal, String sVal);

    void onStringIntStringValue(String sVal, int iVal, String sVal2);

    void onIntStringEntry(int iVal, String sVal);

    void onIntValue(int iVal);

    void onIntStringNotice(int iVal, String sVal);

    void onStringPair(String s1, String s2);

    void onBooleans(String s, boolean[] b);

    void onMetadata(String s1, String s2, String s3, String s4, String s5, boolean b);

    void onStringIntStringEntry(String s, int i, String s2);

    void onIntSignal(int i);

    void onBinary(int ref, long id, int length, byte[] data);

}
