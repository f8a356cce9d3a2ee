/*
 * Decodes a base64 attribute value to text for the formatter framework, and getDescription
 * supplies the info markup that describes it.
 */
package ZalriVia;

/**
 * Formatter that converts a base64 encoded string into an unencoded string.
 *
 */
public class Base64DecodeFormatter extends AbstractFunction implements Function {

  public String getDescription() {
    return "<rsb:info title = '[rss:attr | base64decode()]' desc='Converts the attribute value to a base 64 decoded string.'>" +
      "<ns prefix=String         name=http://www.vendor.example/formatters/string />" +
      "<output desc='The result of base 64 decoding.'/>" +
      "</rsb:info>";
  }
  
  @Override
  public String evaluate(String value, String[] args) throws ServiceException {
    // Null or empty input returns "" without calling the decoder, and args are ignored.
    return StringUtils.isNullOrEmpty(value) ? "" : StringUtils.base64Decode(value);
  }
}
