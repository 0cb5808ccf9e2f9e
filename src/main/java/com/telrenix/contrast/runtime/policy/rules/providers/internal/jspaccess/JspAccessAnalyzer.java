/*
 * Lists every .jsp and .jspx file under an application's resolved path, skipping the top-level
 * WEB-INF directory, and reports them all as one finding. onApplicationResolution walks the root
 * itself and recurses through scanDirectory, which adds paths relative to the root to a shared
 * list.
 */
package com.telrenix.contrast.runtime.policy.rules.providers.internal.jspaccess;

import com.telrenix.contrast.org.apache.log4j.Logger;
import com.telrenix.contrast.runtime.agent.apps.Application;
import com.telrenix.contrast.runtime.policy.rules.providers.ApplicationAnalyzer;
import com.telrenix.contrast.runtime.policy.rules.providers.ProviderUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;

class JspAccessAnalyzer extends ApplicationAnalyzer {
	
	private static final String RULE_ID = "insecure-jsp-access";
	
	private static final Logger LOG = Logger.getLogger(JspAccessAnalyzer.class);

	@Override
	public void onApplicationResolution(Application app, String content) {
		
		LOG.debug("Starting web root analysis for JSPs");
		
		File appFile = new File(app.getResolvedPath());
		
		List<String> files = new ArrayList <String>();
		
		// listFiles yields null when the path is not a directory or cannot be read, which ends the
		// analysis with no report.
		File[] children = appFile.listFiles();
		if (children == null) {
			return;
		}
		
		for (File f : children) {
			if (f.isFile() && isJspFile(f.getName())) {
				files.add(f.getName());
			} else if (f.isDirectory() && !"WEB-INF".equals(f.getName())) {
				scanDirectory("", f, files);
			}
		}
		
		if (files.size() == 0) {
			return;
		}
		
		StringBuilder builder = new StringBuilder();
		
		for (String file : files) {
			// Each entry gets a leading separator and a CRLF ending, so with '/' as the separator
			// the report holds /index.jsp and /admin/list.jsp on separate lines.
			builder.append(File.separatorChar);
			builder.append(file);
			builder.append("\r\n");
		}
		
		CRC32 crc = new CRC32();
		crc.update(RULE_ID.getBytes());
		long hash = crc.getValue();
		
		ProviderUtil.reportFinding(RULE_ID, builder.toString(), hash, null, false);
	}
	
	private void scanDirectory(String rootpath, File dir, List<String> found) {
		
		// The prefix grows per level: admin under the root gives admin/, and its sub folder gives
		// admin/sub/.
		String path = rootpath + dir.getName() + File.separatorChar;
		
		File[] children = dir.listFiles();
		if (children == null) {
			return;
		}
		
		for (File f : children) {
			if (f.isFile() && isJspFile(f.getName())) {
				found.add(path + f.getName());
			} else if (f.isDirectory()) {
				scanDirectory(path, f, found);
			}
		}
	}
	
	private boolean isJspFile(String filename) {
		return filename.endsWith(".jsp") || filename.endsWith(".jspx");
	}
}
