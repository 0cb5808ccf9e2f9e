/*
 * Builds a snapshot of the host environment: detect() asks each ServerTarget in TARGETS whether
 * the current JVM runs inside it and keeps the first match, or UnknownContainer if none matches.
 * It then records a server name and the process working directory, and the getters expose those
 * three fields.
 */
package com.telrenix.contrast.runtime.container;

import com.telrenix.contrast.runtime.util.config.PrivilegedProperties;
import com.telrenix.contrast.runtime.util.StringUtil;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class ServerDetector {

	String serverName;
	ServerTarget target;
	String installDir;

	public static ServerDetector detect() {

		ServerDetector detector = new ServerDetector();
		detector.target = null;

		// detect runtime
		RuntimeMXBean runtimeMXBean = ManagementFactory.getRuntimeMXBean();
		
		for (int i = 0; i < TARGETS.length; i++) {
			ServerTarget target = TARGETS[i];
			
			if (target.isRunningIn(runtimeMXBean)) {
				detector.target = target;
				// Setting i past the end stops the loop, so earlier entries take priority over
				// later ones that would also match.
				i = TARGETS.length;
			}
		}

		if (detector.target == null) {
			detector.target = FALLBACK_TARGET;
		}

		// resolve servername from properties
		detector.serverName = PrivilegedProperties
				.getSystemProperty("contrast.server");

		// Add a fallback just in case
		if (StringUtil.isEmpty(detector.serverName))
			detector.serverName = localHostName();

		// Fetch current installation directory.
		detector.installDir = new File(".").getAbsolutePath();// get working
																// directory of
																// process
		// Strip trailing '.' from getAbsolutePath()
		detector.installDir = detector.installDir.substring(0,
				detector.installDir.length() - 1);

		// installDir keeps its trailing separator: a working directory of /opt/app gives
		// /opt/app/. from getAbsolutePath and /opt/app/ after the strip.
		return detector;
	}

	/**
	 * Returns an empty string when the local host name cannot be resolved; detect() uses this
	 * result as the fallback server name.
	 */
	static String localHostName() {
		String r;
		try {
			r = InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e1) {
			r = "";
		}
		return r;
	}

	/*
	 * Getters to be used as properties.
	 */

	public String getServerName() {
		return serverName;
	}

	public ServerTarget getTarget() {
		return target;
	}

	public String getInstallDir() {
		return installDir;
	}

	/**
	 * Order matters here: Tomcat7Target must come before Tomcat6Target, because Tomcat6Target
	 * needs only bootstrap.jar, which a Tomcat 7 class path also contains.
	 */
	private static ServerTarget[] TARGETS = {
		// checked in order, the first match wins
		new Tomcat8Container(), new Tomcat7Target(), new Tomcat6Target(),
		new GlassFish4Target(),
		new GlassFish3Target(), new JBoss5Target(), new JBoss6Target(),
		new JBoss7Target(), new JBoss71Target(), new Jetty8Target(), new WebSphere61Container(),
		new WebSphere7Container(), new WebSphere85Container(), new WebLogic9Container(),
		new WebLogic11Container(), new WebLogic10Container(), new WebLogic12Container(),
		new ColdFusion9Target(), new WinstoneTarget()
	};
	
	private static ServerTarget FALLBACK_TARGET = new UnknownContainer();

	private ServerDetector() {
		// restrict constructor
	}

}
