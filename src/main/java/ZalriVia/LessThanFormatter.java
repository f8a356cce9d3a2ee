package ZalriVia;

/**
 * Returns true (or ifless) if the attribute value is less than the parameter value, false (or ifnotless) otherwise.
 */
public class LessThanFormatter extends AbstractFunction implements Describable {
	
	
  	/**
	 * This method returns a string that describes the function in RSB-Info format.
	 * 
	 * @return the RSB info string that describes the function.
	 */
	public String describe()
	{
		
		StringBuilder ret = new StringBuilder();
		// Builds the descriptor text returned to callers.
		ret.append("<rsb:info title='[rss:attr | ").append(StringUtils.nameOf(this)).append("(value[, ifless][, ifnotless])]' ");
		ret.append("desc='Returns true (or ifless) if the attribute value is less than the parameter value, false (or ifnotless) otherwise.'>");
		ret.append("<ns prefix=Math             name=http://www.formatters.example/formatters/math />");
		ret.append("<input name='value' desc='The numeric value to compare with the attribute value.' required='true' />");
		ret.append("<input name='ifless'    desc='The optional value returned if the attribute value is less than the parameter value.' default='true'  />");
		ret.append("<input name='ifnotless' desc='The optional value returned if the attribute value is not less than the parameter value.' default='false' />");
		ret.append("<output desc='The string true/false or ifless/ifnotless as described.'/>");
		ret.append("</rsb:info>");
		return ret.toString();
	}	
	
	
    @Override
    public String evaluate(String targetValue, String[] params) throws ODataException {
    // The check reads params.length, so a null params array fails here before the later null
    // checks are reached.
    if (params.length < 1) {
    	throw new ODataException(StringUtils.nameOf(this), "You must set one parameter.");
    }

    // A value that cannot be parsed counts as 0, so text compares as zero rather than failing.
    double targetDouble = StringUtils.parseDouble(targetValue, 0d);
    double paramDouble = StringUtils.parseDouble(params[0], 0d);
    
    // The second and third parameters are optional and default to the strings true and false.
    String ifLess = (params != null && params.length > 1) ? params[1] : "true";
    String ifNotLess = (params != null && params.length > 2) ? params[2] : "false";
    
    // A NaN on either side makes the comparison false, so the ifnotless value is returned.
    return (targetDouble < paramDouble)? ifLess : ifNotLess;
	    
	    
  }	
	
	
}
