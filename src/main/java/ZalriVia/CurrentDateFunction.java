/*
 * Implements the CURRENT_DATE function. describe returns an XML info block with its title, a
 * formatter namespace, one optional format input and a datetime output. evaluate formats through
 * DateUtil's shared instance, using the caller's specifier or G.
 */
package ZalriVia;

/**
 * Returns the current datetime value.
 *
 */
public class CurrentDateFunction extends FunctionBase implements Function {

    /**
     * Builds the function metadata as one concatenated string. The text must stay consistent with
     * what evaluate accepts.
     */
    public String describe() {
        StringBuilder sb = new StringBuilder();

        // Function description and signature.
        sb.append("<rsb:info ");
        sb.append("title='CURRENT_DATE([outputformat])' ");
        sb.append("desc='Returns the current datetime value.'>");

        sb.append("<ns prefix=SqlDate ");
        sb.append("        name=http://www.rssbus.com/formatters/string ");
        sb.append("/>");

        sb.append("<input ");
        sb.append("name='outputformat' ");
        sb.append("desc='The optional format specifier. Valid specifiers: d (short date pattern), D (long date pattern), f (long date/short time pattern), F (long date/time pattern), g (general short date/time pattern), ");
        sb.append("G (general short date/long time pattern), r or R (RFC1123 pattern), s (sortable date/time pattern), t (short time pattern), T (long time pattern), ");
        sb.append("file (Windows file time), MM/dd/yy, etc.' ");
        sb.append("/>");

        // Example: <output desc='Returns the current system time stamp.' xs:type='datetime' />
        sb.append("<output ");
        sb.append("desc='Returns the current system time stamp.' ");
        sb.append("xs:type='datetime'");
        sb.append("/>");

        sb.append("</rsb:info>");

        return sb.toString();
    }

    @Override
    public String evaluate(String[] args) throws ODataException {
        // A null or empty argument array is allowed, but two or more arguments raise an error.
        if (args != null && args.length > 1) {
            throw FunctionErrors.create("current_date", "You must set one parameter.", new Object[0]);
        }

        // With args {"d"} the specifier is d. With null or {} it falls back to G, the general
        // short date/long time pattern.
        return DateUtil.getInstance().format(args != null && args.length > 0 ? args[0] : "G");
    }
}
