/*
 * Tracks one ColdFusion web application: profile() hands it to ColdFusionProfiler, which calls
 * back addFile for every .cfm/.cfc file and setUpdates for hotfix jars, while addTemplate records
 * covered lines into the same FileTemplate map. Templates are keyed by path string, so coverage
 * and file metadata merge only when both callers use the same path text. getUpdateXML reports
 * ColdFusion libraries (in non-full mode) plus platform version fields, which stay at "?" until
 * their setters are called.
 */
package com.telrenix.contrast.runtime.agent.apps.coldfusion;

import com.telrenix.contrast.org.apache.commons.io.IOUtils;
import com.telrenix.contrast.org.slf4j.Logger;
import com.telrenix.contrast.org.slf4j.LoggerFactory;
import com.telrenix.contrast.runtime.agent.CodeSourceScanner;
import com.telrenix.contrast.runtime.agent.apps.ProfilingException;
import com.telrenix.contrast.runtime.agent.apps.profiling.ClassLoadResult;
import com.telrenix.contrast.runtime.agent.apps.profiling.ProfiledApplication;
import com.telrenix.contrast.runtime.agent.apps.profiling.library.LibraryInfo;
import com.telrenix.contrast.runtime.util.ColdFusionUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.ProtectionDomain;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ColdFusionApplication extends ProfiledApplication {

	/**
	 * Keyed by the absolute path from addFile or by the raw path given to addTemplate; an entry
	 * made by either is reused by the other when the strings match exactly.
	 */
	private Map<String, FileTemplate> templates = new ConcurrentHashMap<String, FileTemplate>();

	private String majorVersion;
	private String minorVersion;
	private String servicePack;
	private String build;
	private List<String> updates;

	private String rootPath;

	/**
	 * The "?" values are placeholders that isVersionKnown tests against; build and updates stay
	 * null until set.
	 */
	public ColdFusionApplication() {
		this.majorVersion = "?";
		this.minorVersion = "?";
		this.servicePack = "?";
	}

	/**
	 * Records one covered line. The template and the app are marked dirty only for a new template
	 * or a line not already covered, so repeated hits on a line add nothing.
	 */
	public void addTemplate(String path, int lineNumber) {
		FileTemplate template = templates.get(path);
		if (template == null) {
			LOG.warn("Couldn't find template '{}' under app {}. Adding template.", path, displayName);

			template = new FileTemplate();
			template.setPath(path);
			template.markCovered(lineNumber);
			templates.put(path, template);
			template.markDirty();
			this.markDirty();
		} else {
			// markCovered returns false for a line already in the set, so a repeat hit leaves the
			// dirty flags unchanged.
			if(template.markCovered(lineNumber)) {
				template.markDirty();
				this.markDirty();
			}
		}
	}

	@Override
	public void profile() {
		// The result only drives a warning; profiling goes ahead whether or not Application.cfm is
		// present.
		File appCfm = findApplicationCfm(new File(this.resolvedPath));
		if (appCfm == null) {
			LOG.warn("Couldn't find Application.cfm in web root!");
		}

		try {
			(new ColdFusionProfiler()).profile(this);
		} catch (ProfilingException ex) {
			LOG.error("Problem profiling app", ex);
		}
		// Runs after the catch as well, so a ProfilingException still leaves the app marked
		// profiled.
		markProfiled();
	}

	private File findApplicationCfm(File dir) {
		// Looks only at direct children of the web root, matching the name case-insensitively and
		// returning the first hit.
		for (File f : dir.listFiles()) {
			if (f.isFile() && f.getName().equalsIgnoreCase("application.cfm")) {
				return f;
			}
		}
		return null;
	}

	protected void addFile(File f) {
		String ap = f.getAbsolutePath();
		FileTemplate t = templates.get(ap);
		// An existing template, for example one created by addTemplate, is kept so its covered
		// lines survive; only its relative path and line count are refreshed.
		if (t == null) {
			t = new FileTemplate();
			t.setPath(ap);
		}
		// Cuts the resolved path prefix by length, e.g. resolvedPath "/www/app" and file
		// "/www/app/sub/a.cfm" give "/sub/a.cfm".
		t.setRelativePath(ap.substring(resolvedPath.length()));
		t.setLineCount(countLines(f));
		templates.put(ap, t);
	}

	/**
	 * Counts readLine results, so an empty file gives 0; on an IOException the count reached so
	 * far is returned.
	 */
	int countLines(File f) {
		int linecount = 0;
		try {
			BufferedReader r = new BufferedReader(new FileReader(f));
			while (r.readLine() != null) {
				linecount++;
			}
			IOUtils.closeQuietly(r);
		} catch (IOException ex) {
			LOG.warn("Problem reading line count from {}", f.getPath());
		}
		return linecount;
	}

	@Override
	public ClassLoadResult onNewClassLoad(String className, ClassLoader loader, ProtectionDomain pd) {
		ClassLoadResult res = new ClassLoadResult();
		res.status = ClassLoadResult.MatchStatus.NOTMATCH;
		res.technologyFound = false;
		return res;
	}

	@Override
	protected boolean matchClassUrl(String className, URL url) {
		return false;  //N/A
	}

	@Override
	public void handleAgentContext(CodeSourceScanner scanner) {
		//nothing to do here
	}

	@Override
	public String getUpdateXML(boolean fullMode) {

		StringBuilder sb = new StringBuilder();
		sb.append("<libraries>");

		if(!fullMode) {
			for (LibraryInfo lib : ColdFusionUtil.getColdFusionLibraries()) {
				sb.append(lib.toXml());
			}
		}

		sb.append("</libraries>");

		sb.append("<platform>");
		appendPlatform(sb);
		sb.append("</platform>");
		return sb.toString();
	}

	private void appendPlatform(StringBuilder sb) {
		sb.append("<major>").append(majorVersion).append("</major>");
		sb.append("<minor>").append(minorVersion).append("</minor>");
		sb.append("<service-pack>").append(servicePack).append("</service-pack>");
		sb.append("<build>").append(build).append("</build>");

		sb.append("<updates>");
		// Null updates, as before scanHotfixes has run, still yield an empty updates element.
		if (updates != null) {
			for (String u : updates) {
				sb.append("<update>").append(u).append("</update>");
			}
		}
		sb.append("</updates>");
	}

	//----------------------------- Getters and Setters ----------------------------//

	public Collection<FileTemplate> getTemplates() {
		return templates.values();
	}

	public boolean isVersionKnown() {
		return !"?".equals(majorVersion);
	}

	public void setMajorVersion(String majorVersion) {
		this.majorVersion = majorVersion;
	}

	public void setMinorVersion(String minorVersion) {
		this.minorVersion = minorVersion;
	}

	public void setServicePack(String servicePack) {
		this.servicePack = servicePack;
	}

	public void setBuild(String build) {
		this.build = build;
	}

	public void setRootPath(String webRootPath) {
		this.rootPath = webRootPath;
	}

	public String getRootPath() {
		return rootPath;
	}

	public void setUpdates(List<String> updates) {
		this.updates = updates;
	}

	public List<String> getUpdates() {
		return updates;
	}

	public String getMajorVersion() {
		return majorVersion;
	}

	public String getMinorVersion() {
		return minorVersion;
	}

    @Override
    public InputStream getResourceAsStream(String path) throws IOException {
        // Resolves the path against the web root with the platform separator, e.g. "/www/app" and
        // "a.cfm" become "/www/app/a.cfm".
        String fullPath = this.resolvedPath + File.separatorChar + path;
        return new FileInputStream(fullPath);
    }

    private static final Logger LOG = LoggerFactory.getLogger(ColdFusionApplication.class);


}
