/*
 * Walks a ColdFusion application's web root, sending each file to view, HTML, JavaScript, Flash,
 * applet or CFML handling, and registering .cfm/.cfc templates with the app. profile() stores the
 * application in a field that every later step reads, so it must run before the other methods.
 * After the walk it lists hotfix jar names under the ColdFusion root path and stores them on the
 * app.
 */
package com.telrenix.contrast.runtime.agent.apps.coldfusion;

import com.telrenix.contrast.org.jsoup.helper.StringUtil;
import com.telrenix.contrast.org.slf4j.Logger;
import com.telrenix.contrast.org.slf4j.LoggerFactory;
import com.telrenix.contrast.runtime.agent.apps.Application;
import com.telrenix.contrast.runtime.agent.apps.ProfilingException;
import com.telrenix.contrast.runtime.agent.apps.WebApplicationProfiler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

public class ColdFusionProfiler extends WebApplicationProfiler {

	private ColdFusionApplication app;

	@Override
	protected Application getApplication() {
		return app;
	}

	@Override
	public void profile(Application app) throws ProfilingException {
		// The assert only fires with assertions enabled; otherwise a wrong type fails at the cast
		// with ClassCastException.
		assert (app instanceof ColdFusionApplication);
		this.app = (ColdFusionApplication) app;

		File root = new File(app.getResolvedPath());
		// The directory walk uses the resolved web root, while scanHotfixes below uses the
		// separate ColdFusion root path set on the app.
		scanDirectory(root, true);

		scanHotfixes();
	}

	void scanHotfixes() {
		String rootPath = app.getRootPath();
		String version = app.getMajorVersion();

		// version 9 keeps hotfixes in lib/updates, other versions in hf-updates
		String hotfixPath = rootPath + File.separatorChar + (version.equals("9") ? "lib" + File.separatorChar + "updates" : "hf-updates");

		// For example root "/opt/cf" with major version "10", or the unknown "?", gives
		// "/opt/cf/hf-updates"; "9" gives "/opt/cf/lib/updates".
		File hotfixes = new File(hotfixPath);
		if (!hotfixes.exists()) {
			LOG.warn("Hotfix directory didn't exist. Weird!");
			return;
		}

		List<String> names = new ArrayList<String>();
		// Stores bare file names of .jar files only, in listFiles order; subdirectories are not
		// searched.
		for (File f : hotfixes.listFiles()) {
			if (f.isFile() && f.getName().endsWith(".jar")) {
				names.add(f.getName());
			}
		}
		app.setUpdates(names);
	}

	private void scanDirectory(File dir, boolean isRoot) {
		for (File f : dir.listFiles()) {
			String name = f.getName();
			// The CFIDE, META-INF and WEB-INF exclusion applies only at the top level; same-named
			// folders deeper down are scanned.
			if (f.isDirectory() && (!isRoot || !(isExcludedDirectory(name)))) {
				scanDirectory(f, false);
			} else if (f.isFile()) {
				scanFile(f);
			}
		}
	}

	private boolean isExcludedDirectory(String name) {
		return StringUtil.in(name, "CFIDE", "META-INF", "WEB-INF");
	}

	private void scanFile(File file) {
		String name = file.getName();
		// A .cfm or .cfc file passes this test and also reaches the last branch below, so it is
		// both recorded as a view and added as a template.
		if (isIgnoredResource(name)) {
			String appRootPath = new File(app.getResolvedPath()).getAbsolutePath();
			String filePath = file.getAbsolutePath();
			// For example root "/www/app" and file "/www/app/sub/a.cfm" give view path
			// "/sub/a.cfm"; backslashes become forward slashes.
			String viewPath = filePath.substring(appRootPath.length()).replace('\\', '/');
			LOG.debug("Adding view for file " + filePath);
			scanView(viewPath, file);
		}

		if (name.endsWith(".swf")) {
			LOG.debug("Added Flash to technology list");
			app.addTechnology("Flash");
		} else if (isHtml(name)) {
			scanHtml(file);
		} else if (isJavaScript(name)) {
			scanJavaScript(file.getName(), file);
		} else if (isJavaClassFile(name)) {
			addAppletTechnology();
		} else if (name.endsWith(".cfc") || name.endsWith(".cfm")) {
			// in a ColdFusion app
			app.addTechnology("CFML");
			app.addFile(file);
		}
	}

	protected void scanView(String viewName, File viewFile) {
		Scanner sc;
		try {
			sc = new Scanner(viewFile);
		} catch (FileNotFoundException ex) {
			LOG.error("Couldn't scan entry for path {}, file {}", new Object[]{viewName, viewFile, ex});
			return;
		}

		// the view is recorded even if no technology is found in it
		recordView(viewName, sc, true);
	}

	protected void scanJavaScript(String filename, File jsFile) {
		try {
			scanJavaScript(filename, new FileReader(jsFile));
		} catch (IOException ex) {
			LOG.error("Problem scanning JavaScript file", ex);
		}
	}

	protected void scanHtml(File htmlFile) {
		try {
			scanHtml(new FileReader(htmlFile));
		} catch (FileNotFoundException ex) {
			LOG.error("Problem processing HTML file " + htmlFile.getName());
		}
	}

	@Override
	protected boolean isIgnoredResource(String name) {
		// Uses the same extension test as scanFile's CFML branch, which routes these files to
		// scanView.
		return name.endsWith(".cfc") || name.endsWith(".cfm");
	}

	@Override
	public InputStream getResource(String name) {
		// Returns null when the file cannot be opened, after logging the error.
		FileInputStream in = null;
		try {
			in = new FileInputStream(app.getResolvedPath() + File.separatorChar + name);
		} catch (IOException ex) {
			LOG.error("Problem reading resource: {}", name, ex);
		}
		return in;
	}

	private static final Logger LOG = LoggerFactory.getLogger(ColdFusionProfiler.class);

}
