package stubs.coldfusion;

import java.io.File;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;

import coldfusion.CfmServlet;

/**
 * Stand-in for a ColdFusion 10 server (not the real one): embedded Tomcat at 127.0.0.1:&lt;port&gt; serving the
 * web root (second argument) at "/", with CfmServlet for *.cfm and ColdFusion's context parameter cf.class.path.
 */
public class ColdFusionServerStub {

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]);
		File webroot = new File(args[1]).getAbsoluteFile();
		Tomcat tomcat = new Tomcat();
		tomcat.setBaseDir(new File(System.getProperty("java.io.tmpdir"), "cf-stub." + port).getPath());
		tomcat.setPort(port);
		tomcat.getConnector().setProperty("address", "127.0.0.1");
		Context ctx = tomcat.addContext("", webroot.getPath());
		ctx.addParameter("cf.class.path", System.getProperty("coldfusion.classPath", ""));
		Tomcat.addServlet(ctx, "CfmServlet", new CfmServlet());
		ctx.addServletMappingDecoded("*.cfm", "CfmServlet");
		tomcat.start();
		tomcat.getServer().await();
	}
}
