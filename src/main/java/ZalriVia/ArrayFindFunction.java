/*
 * Finds the 1-based position of the first array element that exactly equals the search parameter,
 * returning it as text, or "-1" when nothing matches; getInfo supplies the descriptor markup that
 * documents this formatter's input and output.
 */
package ZalriVia;

public class ArrayFindFunction implements Describable, ArrayFormatter {

    public String getInfo() {
        return "<rsb:info title='[rss:attr | arrayfind(substring)]' desc='Returns the index at which the string is found in the attribute array. The index is 1 based.'><ns prefix=String         name=http://www.vendor.example/formatters/string /><input name='searchstring' desc='The string to search for in the original value.' required='true' /><output desc='The index at which the string is found.  If the string is not found, -1 is returned.'/></rsb:info>";
    }

    public String evaluate(String[] vals, String[] params) throws ODataException {
        // Only params[0] is read; any further parameters are ignored.
        if (params.length < 1) {
            throw new ODataException(StringUtils.nameOf(this), "You must set one parameter.");
        }

        for (int i = 0; i < vals.length; i++) {
            // Null elements are skipped and the match is case-sensitive; for vals {"a", null, "b"}
            // and search "b" the loop stops at i=2 and returns "3".
            if (vals[i] != null && vals[i].equals(params[0])) {
                return String.valueOf((i + 1));
            }
        }

        return String.valueOf(-1);
    }
}
