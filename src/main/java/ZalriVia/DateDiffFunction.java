/*
 * Implements a formatter function that returns the difference between two dates in a chosen unit.
 * evaluate reads an interval name, an optional comparison date and an optional input format from
 * its parameters, parses the attribute value as a date, and returns the result of difference as a
 * string. describe supplies the matching metadata markup, and evaluate wraps any Exception in
 * ODataException.
 */
package ZalriVia;

/**
 * Date formatter that returns the difference (in days, hours, minutes, seconds, or milliseconds, as given by the first
 * parameter) between the attribute value and the date given by the second parameter, which defaults to now.
 */
public class DateDiffFunction extends AbstractFunction implements Describable {

	/**
	 * Returns a fixed markup string that documents the interval, value and inputformat inputs with
	 * their defaults; only the function name from StringUtils.nameOf varies.
	 */
	public String describe() {
		return "<rsb:info title='[rss:attr | " + StringUtils.nameOf(this)
				+ "([interval][, value][, inputformat])]' desc='Returns the difference (in units specified by the first parameter) between now and the date specified by the second parameter.'>"
				+ "<ns prefix='Date' "
				+ "          name=http://www.formatters.example/formatters/date />"
				+ "<input name='interval' desc='The optional interval you want the result in. Specify day, hour, minute, second, or millisecond.' default='Minute' values='Day,Hour,Minute,Second,Millisecond'/>"
				+ "<input name='value' desc='The optional string representation of the date to compare with attribute value. Default is now.'/>"
				+ "<input name='inputformat' desc='The optional input format specifier. Default is autodetected.'/>"
				+ "<output desc='The difference between the two dates.'/>"
				+ "</rsb:info>";
	}

	@Override
	public String evaluate(String pValue, String[] pParams)
			throws ODataException {
		try {

			String interval = "Minute";
			String inputformat = null;
			DateConverter dc = DateConverter.now();

			if (pParams != null) {
				if (pParams.length > 0) {
					interval = StringUtils.defaultIfEmpty(pParams[0], "Minute");
				}
				// inputformat is read before pParams[1] is parsed, so a third parameter controls
				// how the comparison date is read; with exactly two parameters it is parsed with a
				// null format.
				if (pParams.length > 2) {
					inputformat = pParams[2];
				}
				if (pParams.length > 1) {
					dc = DateConverter.parse(pParams[1], inputformat);
				}
			}
			
			// Lowercasing makes the match case-insensitive, so "HOUR" gives 1; any other name,
			// including a misspelling, leaves intinterval at -1 when it reaches difference.
			interval = interval.toLowerCase();
			int intinterval = -1;
			if (interval.equals("day")) {
				intinterval = 0;
			} else if (interval.equals("hour")) {
				intinterval = 1;
			} else if (interval.equals("minute")) {
				intinterval = 2;
			} else if (interval.equals("second")) {
				intinterval = 3;
			} else if (interval.equals("millisecond")) {
				intinterval = 4;
			}

			// the attribute value, falling back to now
			DateConverter oc = StringUtils.parseDate(pValue, DateConverter.now(), inputformat);

			return String.valueOf(oc.difference(dc, intinterval));

		} catch (Exception ex) {
			// Any Exception, parse failures included, is rethrown as ODataException carrying this
			// function's name and the original message text.
			throw new ODataException(StringUtils.nameOf(this),
					ExceptionUtil.messageOf(ex));
		}
	}
}
