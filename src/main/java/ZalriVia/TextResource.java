/*
 * A FileBase subtype whose constructors pass the name, content or stream straight to the base.
 */
package ZalriVia;

public class TextResource extends FileBase
{
	public TextResource()
	{
		super();
	}

	public TextResource(String fileName)
	{
		super(fileName);
	}
	
	public TextResource(String fileName, String fileContent)
	{
		super(fileName,fileContent);
	}

	public TextResource(String fileName, java.io.InputStream is)
	{
		super(fileName, is);
	}
}
