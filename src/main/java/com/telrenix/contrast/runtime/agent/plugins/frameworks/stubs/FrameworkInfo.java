/*
 * An immutable pair linking a generated class name to the template it came from; both values are
 * stored as given, nulls included.
 */
package com.telrenix.contrast.runtime.agent.plugins.frameworks.stubs;

/**
 * A class a framework generated from a user's template (a compiled JSP), and that template's path.
 */
public class FrameworkInfo {

	private final String className;
	private final String templateName;

	public FrameworkInfo(String className, String templateName) {
		this.className = className;
		this.templateName = templateName;
	}

	public String getClassName() {
		return className;
	}

	public String getTemplateName() {
		return templateName;
	}
}
