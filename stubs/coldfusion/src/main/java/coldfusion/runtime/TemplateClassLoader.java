package coldfusion.runtime;

import javax.servlet.ServletContext;

import coldfusion.filter.FusionContext;

/**
 * Stand-in for ColdFusion's loader of compiled templates (not the real one). The agent hooks every newInstance with
 * four arguments that returns an object, and records argument 1 as the template's path; the other arguments here
 * are this stand-in's own.
 */
public class TemplateClassLoader {

	public static CfJspPage newInstance(ServletContext context, String path, ClassLoader parent, FusionContext fc) {
		return new CfJspPage(path, fc);
	}
}
