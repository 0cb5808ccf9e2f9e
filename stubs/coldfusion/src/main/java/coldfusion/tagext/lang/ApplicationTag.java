package coldfusion.tagext.lang;

import coldfusion.filter.FusionContext;

/**
 * Stand-in for the &lt;cfapplication&gt; tag (not the real one). The agent hooks doStartTag() and reads the fields
 * name and fContext at its exits.
 */
public class ApplicationTag {

	private String name;
	private FusionContext fContext;

	public ApplicationTag(String name, FusionContext fContext) {
		this.name = name;
		this.fContext = fContext;
	}

	/** SKIP_BODY: the tag has no body. */
	public int doStartTag() {
		return 0;
	}
}
