package coldfusion.filter;

import java.io.PrintWriter;

import javax.servlet.ServletContext;

import coldfusion.runtime.Struct;

/**
 * Stand-in for ColdFusion's per-request context (not the real one). The agent reads, on this class itself:
 * getApplicationPath() (the directory of the application's Application.cfm), the field application (the servlet
 * context) and the public field hiddenScope (SERVER.COLDFUSION.ROOTDIR and PRODUCTVERSION).
 */
public class FusionContext {

	private final ServletContext application;
	public final Struct hiddenScope;
	private final String applicationPath;
	private final PrintWriter out;

	public FusionContext(ServletContext application, String applicationPath, Struct hiddenScope, PrintWriter out) {
		this.application = application;
		this.applicationPath = applicationPath;
		this.hiddenScope = hiddenScope;
		this.out = out;
	}

	public String getApplicationPath() {
		return applicationPath;
	}

	public PrintWriter getOut() {
		return out;
	}
}
