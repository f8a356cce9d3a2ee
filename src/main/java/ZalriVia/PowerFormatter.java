package ZalriVia;

/**
 * Formatter that raises the numeric attribute value to a power.
 */
public class PowerFormatter extends AbstractFunction implements Function {

    /**
     * Returns the rsb:info markup that documents this formatter's name, its optional power input
     * and its output.
     */
    public String describe() {
        StringBuilder sb = new StringBuilder();
        sb.append("<rsb:info title='[rss:attr | ");
        sb.append(StringUtils.nameOf(this));
        sb.append("([value])]' ");
        sb.append("desc='Returns the numeric attribute value raised to the power specified by the parameter value.'>");

        sb.append("<ns prefix=Math ");
        sb.append("            name=http://www.rssbus.com/formatters/math ");
        sb.append("/>");

        // Example: <input name='value' desc='The optional power to raise the attribute value to. Default is 2.' default='2' />
        sb.append("<input ");
        sb.append("name='value' ");
        sb.append("desc='The optional power to raise the attribute value to. Default is 2.' ");
        sb.append("default='2' ");
        sb.append("/>");

        // Example: <output desc='Result of raising the attribute value to the specified power.' />
        sb.append("<output ");
        sb.append("desc='Result of raising the attribute value to the specified power.'");
        sb.append("/>");

        sb.append("</rsb:info>");

        return sb.toString();
    }

    @Override
    public String evaluate(String stringValue, String[] args) throws ODataException {
        double powerValue = 2.0d;
        if(args != null && args.length > 0) {
            powerValue = StringUtils.parseDouble(args[0], 2.0d);
        }

        return FunctionUtil.formatNumber(Math.pow(StringUtils.parseDouble(stringValue, 0.0d), powerValue));
    }
}
