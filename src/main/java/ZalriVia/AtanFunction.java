/*
 * Implements a one-argument ATAN formula function. evaluate checks the argument count, parses the
 * text as a number and returns its arc tangent as text. getInfo returns markup that describes the
 * input and the output.
 */
package ZalriVia;

public class AtanFunction
    extends FunctionBase
    implements Describable
{
  public AtanFunction()
  {
  }

  public String getInfo()
  {
    return
        "<rsb:info title='ATAN ( float_expression )' desc='Returns the arc tangent, the angle in radians whose tangent is the specified float expression.'>" +
        "<ns prefix=SqlMath        name=http://www.formatters.example/formatters/string />" +
        "<input name='float_expression' desc='The float expression that specifies the tangent of the angle to be returned.' required='true' />" +
        "<output desc='The angle in radians.' xs:type='double'/>" +
        "</rsb:info>";
  }

  @Override
  public String evaluate(String[] params) throws ODataException
  {
    // An empty array is rejected here, as is any count other than one, before anything is parsed.
    if (params.length != 1)
    {
      throw FunctionErrors.create("ATAN",
                                  "You must set one parameter.");
    }

    double[] number = new double[1];
    // The one-slot array is an out parameter that tryParse fills. On failure the raw text goes to
    // reportInvalid.
    if (!NumberParser.tryParse(params[0], number))
      NumberParser.reportInvalid("ATAN", params[0]);

    // Concatenating with "" gives Java's default double text, so an argument of "1" returns
    // "0.7853981633974483".
    return "" + Math.atan(number[0]);
  }

}
