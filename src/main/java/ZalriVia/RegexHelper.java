package ZalriVia;

import java.util.regex.Pattern;

/**
 * Wraps a compiled regular expression with option flags.
 */
class RegexHelper {

	/**
	 * No options.
	 */
	public static final int OPTION_NONE = 0x0000;

	/**
	 * Lets "." match line terminators.
	 */
	public static final int OPTION_SINGLELINE = 0x0001;

	/**
	 * Lets the "^" and "$" symbols match at line breaks in the middle of the string.
	 */
	public static final int OPTION_MULTILINE = 0x0002;

	/**
	 * Ignores case when applying the pattern.
	 */
	public static final int OPTION_IGNORE_CASE = 0x0004;

	/**
	 * The flags passed to <code>Pattern.compile</code>.
	 */
	private int flags;

	/**
	 * The compiled pattern.
	 */
    private Pattern pattern;

	/**
	 * Constructs a new <code>RegexHelper</code> from the specified pattern
	 * without options.
	 * @param pattern the pattern from which to construct the regular expression.
	 */
	public RegexHelper( String pattern )
	{
		this(pattern, OPTION_NONE);
	}

	/**
	 * Constructs a new <code>RegexHelper</code> from the specified pattern and options.
	 * @param pattern the pattern from which to construct the regular expression.
	 * @param options the options for the <code>RegexHelper</code>.
	 */
	public RegexHelper( String pattern, int options )
	{
		flags = 0;

		if( (options & OPTION_SINGLELINE) == OPTION_SINGLELINE )
		{
			flags |= Pattern.DOTALL;
		}
		else
		if( (options & OPTION_MULTILINE) == OPTION_MULTILINE )
		{
			flags |= Pattern.MULTILINE;
		}
		
		if( (options & OPTION_IGNORE_CASE) == OPTION_IGNORE_CASE )
		{
			flags |= Pattern.CASE_INSENSITIVE;
		}
		
		this.pattern = Pattern.compile( pattern, flags );
	}
	
	/**
	 * Returns the pattern string used to generate the expression.
	 * @return the pattern string used to generate the expression.
	 */
	public String getPatternString()
	{
		return pattern.pattern();
	}

	/**
	 * Attempts to match a pattern against a string.
	 * @param input the input string to match against.
	 * @return <code>true</code> if the string matches the expression; 
	 * <code>false</code> otherwise.
	 */
	public boolean matches( String input )
	{
		return pattern.matcher( input ).matches();
	}

	/**
	 * Returns a new <code>RegexMatcher</code> for matching this pattern against 
	 * a given input string.
	 * @param input the input string to match.
	 * @return the new <code>RegexMatcher</code> for matching this pattern against 
	 * a given input string.
	 */
	public RegexMatcher matcher( String input ) {
    	return new RegexMatcher( input, pattern.matcher( input ) );
	}
	
	/**
	 * Replaces matches of a pattern in a string.
	 * @param input the input string from which to match.
	 * @param pattern the pattern to match within the input string.
	 * @param replacement the replacement string for the matched pattern.
	 * @return the new string containing the replacement text, or the input if nothing matched.
	 */
	public static String replace( String input, String pattern, String replacement )
	{
		RegexHelper regex = new RegexHelper( pattern );

		RegexMatcher matcher = regex.matcher( input );

		if (!matcher.find())
		{
			return input;
		}
		

		return matcher.replace(replacement);
	}
}
