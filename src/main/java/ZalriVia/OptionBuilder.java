/*
 * Collects the settings of one command-line option through chained setters, then builds an Option
 * from them and resets its state so the same builder can describe the next option.
 */
package ZalriVia;

class OptionBuilder {
	private String longOpt;
	private String description;
	private String argName;
	private boolean required;
	/**
	 * -1 means no argument and 1 means one argument; hasArg, setHasArg and hasOptionalArg only
	 * ever store these two values.
	 */
	private int argCount = -1;
	private boolean optionalArg;

	/**
	 * Restores the defaults; it runs after each build that gets past the name check.
	 */
	private void reset() {
		description = null;
		argName = "arg";
		longOpt = null;
		required = false;
		argCount = -1;
		optionalArg = false;
	}
	
	public OptionBuilder longOpt(String lopt) {
		this.longOpt = lopt;

		return this;
	}

	public OptionBuilder hasArg() {
		argCount = 1;

		return this;
	}

    public OptionBuilder setHasArg(boolean b) {
		this.argCount = (b ? 1 : -1);

		return this;
	}

	public OptionBuilder argName(String name) {
		this.argName = name;

		return this;
	}

	public OptionBuilder setRequired() {
		this.required = true;

		return this;
	}

	public OptionBuilder hasOptionalArg() {
		this.argCount = 1;
		this.optionalArg = true;

		return this;
	}

	public OptionBuilder description(String desc) {
		this.description = desc;

		return this;
	}

	public Option build() throws ODataException {
		// This form requires a long name and then builds with no short name.
		if (longOpt == null) {
			throw new ODataException("OptionBuilder", ErrorMessages.LONG_OPT_MISSING);
		}

		return build(null);
	}

	public Option build(String opt) throws ODataException {
		Option option = null;

		// At least one name is needed: build("v") with no long name passes, but build(null) with
		// no long name throws before any state is cleared.
		if (StringUtils.isNullOrEmpty(opt) &&
			StringUtils.isNullOrEmpty(longOpt)) {
			throw new ODataException("OptionBuilder", ErrorMessages.OPTION_NAME_MISSING);
		}

		try {
			option = new Option(opt, description);
			option.setLongOpt(longOpt);
	        option.setRequired(required);
	        option.setOptionalArg(optionalArg);
	        option.setArgs(argCount);
	        option.setArgName(argName);
		} finally {
			reset();
		}

		return option;
	}
}
