/*
 * Gathers facts about a Play application from its directory on disk and stores them on the
 * PlayApplication. profile() runs four steps in a fixed order: library jars listed in the build's
 * compile export file, then web assets under public/ and app/assets/ scanned for technologies and
 * script, then line counts of app/views templates, then line counts of Java and Scala sources
 * under app/. A missing or unreadable directory is logged and leaves that step's counters at zero
 * instead of failing. Both counting steps use countLines.
 */
package com.telrenix.contrast.runtime.agent.apps.play;

import com.telrenix.contrast.org.apache.commons.io.FileUtils;
import com.telrenix.contrast.org.apache.commons.io.IOUtils;
import com.telrenix.contrast.org.slf4j.Logger;
import com.telrenix.contrast.org.slf4j.LoggerFactory;
import com.telrenix.contrast.runtime.agent.apps.Application;
import com.telrenix.contrast.runtime.agent.apps.ProfilingException;
import com.telrenix.contrast.runtime.agent.apps.WebApplicationProfiler;
import com.telrenix.contrast.runtime.agent.apps.profiling.library.JarAnalyzer;
import com.telrenix.contrast.runtime.agent.apps.profiling.library.LibraryInfo;
import com.telrenix.contrast.runtime.util.config.PrivilegedProperties;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class PlayProfiler extends WebApplicationProfiler {
	private PlayApplication app;

	public PlayProfiler(Application app) {
		// The cast means passing any Application that is not a PlayApplication throws
		// ClassCastException here.
		this.app = (PlayApplication) app;
	}

	@Override
	protected Application getApplication() {
		return this.app;
	}

	@Override
	public void profile(Application application) throws ProfilingException {
		logger.info("Starting profile of {} at {}", application.getDisplayName(), application.getResolvedPath());
		addClasspathLibraries();
		scanPublicAssets();
		countViewLines();
		countAppLines();
	}

	// actual source of the application, Java and Scala.
	private void countAppLines() {
		String appFullPath = app.getResolvedPath() + File.separatorChar + "app";
		// The count is reset first, so a missing app/ directory leaves 0 rather than an earlier
		// value.
		app.setCustomClassLineCount(0L);

		File appDir = new File(appFullPath);
		if (!appDir.exists() || !appDir.canRead() || !appDir.isDirectory()) {
			logger.warn("No readable app/ directory in app root - can't get acccurate SLOC");
		} else {
			long totalSloc = 0L;
			// The search is recursive and matches names ending in .java or .scala. For example,
			// index.scala.html ends in .html, so views are not counted again here.
			Iterator<File> it = FileUtils.iterateFiles(new File(appFullPath), new String[] {"java", "scala"}, true);
			while (it.hasNext()) {
				File f = it.next();
				totalSloc += countLines(f);
			}
			app.setCustomClassLineCount(totalSloc);
		}
	}

	// views are separate from the actual source of the application
	protected void countViewLines() {
		String viewActualFullPath = app.getResolvedPath() + File.separatorChar + "app" + File.separatorChar + "views";
		// Both view counters are reset before counting, so a rerun does not add to old totals.
		app.setTotalViews(0);
		app.setViewLineCount(0L);

		File viewsDir = new File(viewActualFullPath);
		if (!viewsDir.exists() || !viewsDir.canRead() || !viewsDir.isDirectory()) {
			logger.warn("No views/ directory in app/ - can't get acccurate view SLOC");
		} 
		else {
			/*
			 * we could split off HTML and other things, but for now just get
			 * anything that looks like a view.
			 */
			Iterator<File> files = FileUtils.iterateFiles(viewsDir, new String[] {"scala.html"}, true);
			while (files.hasNext()) {
				File file = files.next();
				// Entries that are not regular files are skipped and not counted as views.
				if (!file.isFile()) {
					continue;
				}
				app.setTotalViews(app.getTotalViews() + 1);
				app.setViewLineCount(app.getViewLineCount() + countLines(file));
			}
		}
	}

	/**
	 * Counts '\n' bytes read in 1024-byte chunks, so it works for any encoding that writes newline
	 * as that byte. For example, "a\nb\n" gives 2, "abc" with no newline gives 1, and an empty
	 * file gives 0. On an IOException it returns 0.
	 */
	public int countLines(File file) {
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);
			InputStream is = new BufferedInputStream(fis);
			byte[] c = new byte[1024];
			int count = 0;
			int readChars = 0;
			boolean empty = true;
			while ((readChars = is.read(c)) != -1) {
				empty = false;
				for (int i = 0; i < readChars; ++i) {
					if (c[i] == '\n') {
						++count;
					}
				}
			}
			// a non-empty file without any newline still has one line
			count = (count == 0 && !empty) ? 1 : count;
			return count;
		} catch (IOException e) {
			logger.trace("Couldn't count lines in file: {}", file.getName());
			return 0;
		}
		finally {
			// Closing the underlying FileInputStream releases the file; the BufferedInputStream
			// wrapper holds no other resource.
			IOUtils.closeQuietly(fis);
		}
	}
	
	/**
	 * Scans the public/ and app/assets/ directories and all files within.
	 */
	protected void scanPublicAssets() {
		String publicAssetPath = app.getResolvedPath() + File.separatorChar + "public";

		File publicDir = new File(publicAssetPath);
		// Only existence is checked here. When public/ is absent, app/assets/ is not scanned
		// either.
		if (!publicDir.exists()) {
			logger.warn("No public/ directory in app root - probably missing app stuff.");
		} 
		else {
			// A null extension array makes FileUtils return every file in the tree, recursively.
			Iterator<File> files = FileUtils.iterateFiles(publicDir, null, true);
			while (files.hasNext()) {
				scanResourceFile(files.next());
			}
			
			/*
			 * asset files may also be kept in app/assets/,
			 * so this needs to be checked also. 
			 */
			String assetPath = app.getResolvedPath() + File.separatorChar + "app" + File.separatorChar + "assets";
			File assets = new File(assetPath);
			if(assets.exists() && assets.canRead()) {
				Iterator<File> assetFiles = FileUtils.iterateFiles(assets, null, true);
				while (assetFiles.hasNext()) {
					scanResourceFile(assetFiles.next());
				}
			}
			else {
				logger.info("No app/assets/ directory");
			}
		}
	}

	private void scanResourceFile(File file) {
		/*
		 * Flash and Bootstrap are recorded as technologies, and HTML is
		 * scanned separately (since it can have embedded JS).
		 * Afterwards JavaScript files are scanned and class files mark
		 * applet technology.
		 */
		String name = file.getName();
		// The first chain records at most one of Flash, Bootstrap or an HTML scan. The second
		// chain is separate, so for example a .js file gets only the script scan.
		if(name.endsWith(".swf")) {
			logger.debug("Added Flash to technology list");
			app.addTechnology("Flash");
		} 
		else if (isBootstrapCss(name)) {
			app.addTechnology("Bootstrap");
		} 
		else if (isHtml(name)) {
			try {
				FileReader fr = new FileReader(file);
				scanHtml(fr);
			} catch (IOException e) {
				logger.error("Problem scanning html file {}", file, e);
			}
		}
		logger.debug("Scanning web resource {}", name);
		if (isJavaScript(name)) {
			scanScriptFile(file.getName(), file);
		} else if (isJavaClassFile(name)) {
			addAppletTechnology();
		}
	}

	@Override
	protected boolean isIgnoredResource(String name) {
		// Never filters anything by name.
		return false;
	}

	private void scanScriptFile(String name, File file) {
		try {
			scanJavaScript(name, new FileReader(file));
		} catch (IOException e) {
			logger.error("Problem scanning JavaScript file", e);
		}
	}

	/*
	 * Reads the jars listed in Play's compile export file and adds them to
	 * the app's libraries. Only jars under the Play home or the app root
	 * are kept.
	 */
	protected void addClasspathLibraries() {
		String playResPath = app.getResolvedPath();
		String exportFileRelPath = "target" + File.separatorChar + 
									"streams" + File.separatorChar + 
									"compile" + File.separatorChar + 
									"compile" + File.separatorChar + 
									"$global" + File.separatorChar + 
									"export";
		File exportFile = new File(playResPath + File.separatorChar + exportFileRelPath);
		
		if(!exportFile.exists() || !exportFile.canRead()) {
			logger.error("Compile export file doesn't exist or can't read: {}", exportFile);
			return;
		}
		
		Set<String> jarList = new HashSet<String>();
		// The Play home prefix is the parent directory of the play.home system property. The app
		// root serves as the local repository prefix.
		String playHomePath = new File(PrivilegedProperties.getSystemProperty("play.home")).getParentFile().toString();
		String localRepoPath = playResPath;		
				
		logger.debug("Analyzing export file: {}", exportFile);
		if (exportFile.exists() && exportFile.canRead()) {
			try {
				String exportLibs = FileUtils.readFileToString(exportFile);
				
				// it's a colon-separated list of file paths
				for (String lib : exportLibs.split(":")) {
					String cleanedLib = lib.trim();
					if (!new File(cleanedLib).exists()) {
						logger.debug("Couldn't read non-existent jar: {}", cleanedLib);
						continue;
					}
					
					// An entry is kept only if it is an existing .jar whose path contains either
					// prefix. For example, /opt/play/repo/x.jar is kept when play.home is
					// /opt/play/framework, because its parent /opt/play is a prefix of that path.
					// The HashSet drops duplicates.
					if (cleanedLib.endsWith(".jar") && (cleanedLib.contains(playHomePath) || cleanedLib.contains(localRepoPath))) {
						jarList.add(cleanedLib);
						logger.debug("Added classpath entry for app: {}", cleanedLib);
					}
				}
			} catch (IOException e) {
				logger.error("Couldn't process reading export file: {}", playResPath + File.separatorChar + exportFileRelPath, e);
			}
		} 
		else {
			logger.warn("Export file for doesn't exist or can't read.");
		}
			
		for (String path : jarList) {
			ConcurrentHashMap<String, LibraryInfo> libs = app.getLibraries();
			// Paths already present as keys are skipped before the jar is analyzed.
			if (libs.containsKey(path))
				continue;
			
			File jar = new File(path);
			LibraryInfo fact = JarAnalyzer.analyzeJar(jar.getName(), jar);
			if (fact != null) {
				try {
					// The entry is stored under the lower-cased file URL string. putIfAbsent keeps
					// any entry already stored under that key.
					String location = jar.toURL().toString().toLowerCase();
					fact.setLocation(jar.toURL());
					libs.putIfAbsent(location, fact);
				} catch (IOException e) {
					logger.error("Couldn't analyze library {} - classes used for this library may be messed up.", path);
				}
			} else {
				logger.error("Couldn't add library facts for {}", path);
			}
		}
	}
	
	@Override
	public InputStream getResource(String name) {
		FileInputStream fis = null;
		try {
			// The name is resolved against the app root. If the file can't be opened, the error is
			// logged and null is returned, so callers must check for null and close the stream.
			String mainFilename = app.getResolvedPath() + File.separatorChar + name;
			fis = new FileInputStream(mainFilename);

		} catch (IOException e) {
			logger.error("Problem reading resource: {}", name, e);
		}
		return fis;
	}

	private static final Logger logger = LoggerFactory.getLogger(PlayProfiler.class);
	
}
