/*
 * Boots embedded Tomcat serving one web application under /example, bound to the loopback address
 * only, then blocks the main thread until the server is shut down.
 */
package example;

import java.io.File;

import org.apache.catalina.startup.Tomcat;

/**
 * Starts the example web application on embedded Tomcat 9 at http://127.0.0.1:&lt;port&gt;/example/.
 * Arguments: the port (default 8080) and the web root (default examples/target/webapp, relative to the
 * working directory, which is the repo root).
 */
public class ExampleApp {

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		// The path is made absolute so that getParentFile below finds the web root's parent even
		// for a relative path such as the default.
		File webroot = new File(args.length > 1 ? args[1] : "examples/target/webapp").getAbsoluteFile();

		Tomcat tomcat = new Tomcat();
		// Tomcat's work files go next to the web root, not into the working directory.
		tomcat.setBaseDir(new File(webroot.getParentFile(), "tomcat." + port).getPath());
		tomcat.setPort(port);
		tomcat.getConnector().setProperty("address", "127.0.0.1");
		tomcat.addWebapp("/example", webroot.getPath());
		tomcat.start();
		tomcat.getServer().await();
	}
}
