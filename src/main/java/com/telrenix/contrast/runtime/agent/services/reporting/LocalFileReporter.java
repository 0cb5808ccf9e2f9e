package com.telrenix.contrast.runtime.agent.services.reporting;

import com.telrenix.contrast.org.apache.commons.io.IOUtils;
import com.telrenix.contrast.org.apache.log4j.Logger;
import com.telrenix.contrast.runtime.Contrast;
import com.telrenix.contrast.runtime.agent.plugins.ContrastPlugin;
import com.telrenix.contrast.runtime.agent.plugins.security.XmlRule;
import com.telrenix.contrast.runtime.container.ServerDetector;
import com.telrenix.contrast.runtime.config.ContrastConfig;
import com.telrenix.contrast.runtime.transport.HttpResponseData;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/*
 * File saving behaviour is:
 * 
 * 1. an XML file with the finding's XML is saved to the file system
 * 
 * 2. all findings get written to the same directory with daisy chained
 * filenames made of the plugin prefix and a counter, ex:
 * 
 * prefix-0.xml
 * prefix-1.xml
 * etc
 * 
 * 3. the first counter value without an existing file is used for a new finding
 * 
 */
public class LocalFileReporter extends Reporter {

	/**
	 * Only an initial sizing hint for the loaded findings list, not a limit.
	 */
	private static final int DEFAULT_CAPACITY = 5;
	
	// initial capacity of the list of loaded findings
	private int findingCapacity = DEFAULT_CAPACITY;

	/**
	 * Saves a single report.
	 *
	 * @param report the report
	 * @param context the context
	 * @return always null
	 */
	@Override
	public HttpResponseData sendReport(Report report, ServerDetector context) {
		ContrastConfig config = Contrast.currentConfig();
		
		// The file name prefix comes from the plugin, so reports without a plugin are not saved.
		if (report.getPlugin() == null) {
			return null;
		}

		String resultsDir = config.getLocalResultsDir();
		File dir = new File(resultsDir);
		
		// figure out the currently available find file name
		int count = 0;
		boolean found = true;
		// Probes prefix-0.xml, prefix-1.xml, and so on, and takes the first name with no file. If
		// 0 and 1 exist, the report goes to prefix-2.xml.
		while (found) {
			String name = report.getPlugin().getPrefix() + "-" + count + ".xml";
			File start = new File(dir, name);
			if (start.exists()) {
				count += 1;
			} else {
				found = false;
			}
		}
		
		FileOutputStream out = null;
		try {
			File file = new File(dir, report.getPlugin().getPrefix() + "-" + count + ".xml");
			// The results directory is created on the first write.
			if (!file.getParentFile().exists()) {
			    file.getParentFile().mkdirs();
			}
			
			out = new FileOutputStream(file);
			// The XML is written in the platform default charset.
			out.write(report.getXML(false).getBytes());
			
		} catch (IOException e) {
			logger.error("Couldn't write findings file: " + e.getMessage());
			e.printStackTrace();
			return null;
		} finally {
			IOUtils.closeQuietly(out);
		}
		
		// Always null, whether or not the write succeeded.
		return null;
	}
	
	/**
	 * Loads saved findings.
	 *
	 * @param plugin the plugin
	 * @param uuid the uuid
	 * @return the list
	 */
	public List<XmlRule> loadFindings(ContrastPlugin plugin, String uuid) {
		List<XmlRule> issues = new ArrayList<XmlRule>(findingCapacity);
		File[] fileList = listFindingFiles(plugin, uuid);

		// read in all finding files
		for (File f : fileList) {
			try {
				// Files that fail to parse are skipped after their stack trace is printed.
				issues.add(new XmlRule(f));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return issues;
	}
	
	/**
	 * Count findings.
	 *
	 * @param plugin the plugin
	 * @param uuid the uuid
	 * @return the int
	 */
	public int countFindings(ContrastPlugin plugin, String uuid) {
		return listFindingFiles(plugin, uuid).length;
	}
	
	/**
	 * Gets the list of finding files for the given plugin.
	 *
	 * @param plugin the plugin
	 * @param uuid the uuid
	 * @return the array of finding files
	 */
	private File[] listFindingFiles(final ContrastPlugin plugin, String uuid) {
	    ContrastConfig config = Contrast.currentConfig();
		String resultsDir = config.getLocalResultsDir();
		
		File findingsDir = new File(resultsDir);
		File[] vulns = findingsDir.listFiles(new FileFilter() {
			public boolean accept(File f){
				String name = f.getName();
				// Matches any name that starts with the plugin prefix and a dash and ends in .xml.
				return name.startsWith(plugin.getPrefix() + "-") && name.endsWith(".xml");
			}
		});

		// the results directory may not exist yet
		return vulns != null ? vulns : new File[0];
	}

	private static final Logger logger = Logger.getLogger(LocalFileReporter.class);
}
