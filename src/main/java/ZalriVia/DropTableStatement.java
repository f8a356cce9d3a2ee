/*
 * Parses what follows the DROP keyword: the constructor requires TABLE, then parseTail reads an
 * optional IF EXISTS and the table name, and toSql writes the statement back out.
 */
package ZalriVia;

public class DropTableStatement extends SqlStatement
{
	public boolean ifExists = false;
	
	public DropTableStatement()
	{
		super();
	}

	public DropTableStatement( SqlParser source ) throws Exception
	{
		super();
		
		source.expect( "TABLE" );
		
		parseTail( source );
	}
	
	private void parseTail( SqlParser source ) throws Exception
	{
		Operand temp = source.nextOperand();
		
		// For "IF EXISTS orders", IF sets ifExists, EXISTS is required next, and the following
		// operand "orders" becomes the table name.
		if( temp.isKeyword( "IF" ) )
		{
			source.expect( "EXISTS" );
			
			ifExists = true;
			
			temp = source.nextOperand();
		}
		
		// Input that ends early, such as "TABLE IF EXISTS", leaves no name and raises an error.
		if( temp.isEnd() )
		{
			throw source.error( FunctionErrors.localize( "Expected table name but statement ended prematurely." ) );
		}
		else
		{
			tableName = temp.value;
			tableOperand = temp;
		}
	}
	
	@Override
	protected SqlStatement copyStatement()
	{
		DropTableStatement copy = new DropTableStatement();
		copy.ifExists = ifExists;
		copy.tableName = tableName;
		copy.tableOperand = tableOperand;
		
		return copy;
	}
	
	@Override
	public String toSql( SqlFormatter formatter )
	{
		StringBuilder builder = new StringBuilder();
		
		builder.append( "DROP TABLE " );
		
		if( ifExists )
		{
			builder.append( "IF EXISTS " );
		}
		
		builder.append( formatter.formatName( tableName ) );
		
		return builder.toString();
	}
}
