package ZalriVia;

/**
 * Holds a parameter's name, value and metadata.
 */
class ParamInfo {
	
	/**
	 * Parameter name.
	 */
    public String name;
	
	/**
	 * Parameter value.
	 */
    public String value;
			
	/**
	 * Parameter meta data.
	 */
	public ParameterMetadata info;
	
	}
