package coldfusion;

import java.io.File;
import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import coldfusion.filter.FusionContext;
import coldfusion.runtime.Struct;
import coldfusion.runtime.TemplateClassLoader;

/**
 * Stand-in for ColdFusion's servlet for *.cfm (not the real one): runs the Application.cfm of the template's
 * directory (or the nearest one above it in the web root), then the requested template, each instantiated through
 * TemplateClassLoader.newInstance as ColdFusion loads its compiled templates.
 */
public class CfmServlet extends HttpServlet {

	/** The product version this stand-in claims (major, minor, service pack, build). */
	static final String PRODUCT_VERSION = "10,0,0,282462";

	private final Struct server = new Struct().put("COLDFUSION",
			new Struct().put("ROOTDIR", System.getProperty("coldfusion.rootDir")).put("PRODUCTVERSION", PRODUCT_VERSION));

	@Override
	protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		ServletContext sc = getServletContext();
		File root = new File(sc.getRealPath("/"));
		File template = new File(sc.getRealPath(req.getServletPath()));
		if (!template.isFile()) {
			resp.sendError(404);
			return;
		}
		File appDir = template.getParentFile();
		while (!new File(appDir, "Application.cfm").isFile() && !appDir.equals(root)) {
			appDir = appDir.getParentFile();
		}
		resp.setContentType("text/html");
		FusionContext fc = new FusionContext(sc, appDir.getPath(), new Struct().put("SERVER", server), resp.getWriter());
		ClassLoader loader = getClass().getClassLoader();
		File appCfm = new File(appDir, "Application.cfm");
		if (appCfm.isFile()) {
			TemplateClassLoader.newInstance(sc, appCfm.getPath(), loader, fc).runPage();
		}
		TemplateClassLoader.newInstance(sc, template.getPath(), loader, fc).runPage();
	}
}
