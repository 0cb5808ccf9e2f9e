/*
 * Detects which supported application server the working directory belongs to and hands
 * installation to that server's target. execute builds a fixed, ordered list of targets and asks
 * each whether it is installed in the current directory. The first one that matches runs its
 * install step, and the method returns; if none matches, every supported name is listed on
 * standard error. printProgress is a standalone console progress bar. findInstallDirs and its
 * helpers build lists of candidate Java installation directories chosen by operating system.
 */
package com.telrenix.contrast.runtime.agent.command;

import com.telrenix.contrast.runtime.container.GlassFish3Target;
import com.telrenix.contrast.runtime.container.ColdFusion9Target;
import com.telrenix.contrast.runtime.container.Tomcat8Container;
import com.telrenix.contrast.runtime.container.Tomcat7Target;
import com.telrenix.contrast.runtime.container.Tomcat6Target;
import com.telrenix.contrast.runtime.container.JBoss5Target;
import com.telrenix.contrast.runtime.container.JBoss6Target;
import com.telrenix.contrast.runtime.container.JBoss7Target;
import com.telrenix.contrast.runtime.container.JBoss71Target;
import com.telrenix.contrast.runtime.container.Jetty8Target;
import com.telrenix.contrast.runtime.container.WinstoneTarget;
import com.telrenix.contrast.runtime.container.ServerTarget;
import com.telrenix.contrast.runtime.container.WebSphere61Container;
import com.telrenix.contrast.runtime.container.WebSphere7Container;
import com.telrenix.contrast.runtime.container.WebSphere85Container;
import com.telrenix.contrast.runtime.container.WebLogic9Container;
import com.telrenix.contrast.runtime.container.WebLogic11Container;
import com.telrenix.contrast.runtime.container.WebLogic10Container;
import com.telrenix.contrast.runtime.container.WebLogic12Container;
import com.telrenix.contrast.runtime.util.StringUtil;
import com.telrenix.contrast.runtime.util.config.PrivilegedProperties;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A first run command--attempts to install Contrast into a container such as
 * Tomcat/JBoss/GlassFish.
 */
public class InstallCommand extends Command {

	/**
	 * Fixed directories scanned for Java installations; each child of the two Windows directories
	 * is taken as one candidate.
	 */
	private static String programFilesDir = "C:\\Program Files\\Java";
	private static String programFilesX86Dir = "C:\\Program Files (x86)\\Java";
	private static String macJvmDir = "/Library/Java/JavaVirtualMachines/";
	private static String linuxJvmDir = "/usr/lib/jvm";

	/**
	 * Operating system families that findInstallDirs chooses between; any name not recognised as
	 * Windows or Mac counts as UNIX.
	 */
	private enum OsType {
		UNIX, MAC, WINDOWS
	}

	@Override
	public void execute(String[] args) {
		// Order matters: detection stops at the first target whose isInstalledIn returns true, so
		// a target listed earlier wins when several match the same directory.
		List<ServerTarget> targets = new ArrayList<ServerTarget>();
		targets.add(new ColdFusion9Target());

		targets.add(new GlassFish3Target());

		targets.add(new Tomcat8Container());
		targets.add(new Tomcat7Target());
		targets.add(new Tomcat6Target());

		targets.add(new JBoss5Target());
		targets.add(new JBoss6Target());
		targets.add(new JBoss7Target());
		targets.add(new JBoss71Target());

		targets.add(new Jetty8Target());

		targets.add(new WinstoneTarget());

		targets.add(new WebSphere61Container());
		targets.add(new WebSphere7Container());

		targets.add(new WebSphere85Container());

		targets.add(new WebLogic9Container());
		targets.add(new WebLogic11Container());
		targets.add(new WebLogic10Container());
		targets.add(new WebLogic12Container());

		// Detection and installation both use the process's working directory, so the command has
		// to be run from the server's home directory.
		File cwd = new File(".");
		for (ServerTarget t : targets) {
			if (t.isInstalledIn(cwd)) {
				print("[+] Container " + t.getDisplayName() + " detected. Installing...");
				try {
					// A false result and an IOException each print a failure line; in every case
					// the method returns after the first detected container, so no later target is
					// tried.
					if (t.install(cwd)) {
						print("[+] Installed!");
					} else {
						print("[!] Exiting.");
					}
				} catch (IOException x) {
					print("[!] Problem installing.");
				}
				return;
			}
		}

		// Reached only when no target matched; every supported display name is listed on standard
		// error.
		printError("[!] Couldn't detect container type! Are you sure we're in the directory of one of these servers?");
		for (ServerTarget t : targets) {
			printError("  " + t.getDisplayName());
		}
		printError("[!] You can get more help installing Contrast at https://support.example/.");
		printError("[!] Exiting.");
	}

	/**
	 * Draws a console progress bar for the given percentage.
	 */
	public static void printProgress(int pct) {
		StringBuilder progress = new StringBuilder("[");
		// The bar is 50 cells, one per two percent: for pct 37, pct/2 is 18, so cells 0 to 17 are
		// '=', cell 18 is '>' and the rest are spaces; at 100 no '>' appears because pct/2 is 50.
		for (int i = 0; i < 50; i++) {
			if (i < (pct / 2)) {
				progress.append("=");
			} else if (i == (pct / 2)) {
				progress.append(">");
			} else {
				progress.append(" ");
			}
		}
		progress.append("]   " + pct + "%     ");
		// The leading carriage return redraws the same console line on each call, and the trailing
		// spaces cover characters left from a longer earlier line.
		System.out.print("\r" + progress.toString());
	}

	/**
	 * Normal and success messages go to standard output; printError sends failures to standard
	 * error.
	 */
	private static void print(String s) {
		System.out.println(s);
	}

	private static void printError(String s) {
		System.err.println(s);
	}

	@Override
	public String getName() {
		return "install";
	}

	@Override
	public String getDescription() {
		return "installs Contrast into a container's startup scripts";
	}

	/**
	 * Builds the list of candidate Java home directories for the detected OS, then adds
	 * AppServer/java when the working directory looks like a server that bundles its own Java.
	 */
	private List<File> findInstallDirs() {
		// figure out the os type
		String osName = PrivilegedProperties.getSystemProperty("os.name");
		OsType os = OsType.UNIX;
		// These are substring tests, so any os.name containing "Windows" selects WINDOWS; a name
		// with neither "Windows" nor "Apple" stays UNIX.
		if (osName.contains("Windows")) {
			os = OsType.WINDOWS;
		}
		else if (osName.contains("Apple")) {
			os = OsType.MAC;
		}

		// collect Java installation directories
		List<File> installDirs = new ArrayList<File>();
		switch (os) {
		case WINDOWS:
			installDirs.addAll(listWindowsJavaDirs());
			break;
		case MAC:
			// There is no break here, so the MAC case falls through and also adds the Unix
			// directories.
			installDirs.addAll(listMacJavaDirs());
		case UNIX:
		default:
			installDirs.addAll(listUnixJavaDirs());
			break;
		}

		// a server bundling its own Java under AppServer/java
		if (hasAppServerMarkers()) {
			installDirs.add(getAppServerJavaDir());
		}
		return installDirs;
	}

	private boolean hasAppServerMarkers() {
		// The bundled-Java check rests on all six of these entry names being present in the
		// working directory.
		return StringUtil.containsAll(new File(".").list(), new String[] {"derby", "deploytool", "etc", "lib", "features", "runtimes"});
	}

	private File getAppServerJavaDir() {
		// Relative path, resolved against the working directory: AppServer/java on Unix,
		// AppServer\java on Windows.
		return new File("AppServer" + File.separatorChar + "java");
	}

	private Collection<File> listWindowsJavaDirs() {
		List<File> files = new ArrayList<File>();

		// Every child of the directory is added without filtering; a path that is missing or is
		// not a directory adds nothing.
		File pfDir = new File(programFilesDir);
		if (pfDir.exists() && pfDir.isDirectory()) {
			File[] list = pfDir.listFiles();
			for (File f : list) {
				files.add(f);
			}
		}

		// The 32-bit Program Files location is scanned the same way, and its entries follow the
		// first directory's.
		File pfDirX86 = new File(programFilesX86Dir);
		if (pfDirX86.exists() && pfDirX86.isDirectory()) {
			File[] list = pfDirX86.listFiles();
			for (File f : list) {
				files.add(f);
			}
		}

		return files;
	}

	private Collection<File> listUnixJavaDirs() {
		List<File> files = new ArrayList<File>();

		//TODO: expand unix support

		return files;
	}

	private Collection<File> listMacJavaDirs() {
		List<File> files = new ArrayList<File>();

		// Every entry under the Mac JVM directory is added without filtering.
		File dir = new File(macJvmDir);
		File[] list = dir.listFiles();
		for (File f : list) {
			files.add(f);
		}

		return files;
	}

}
