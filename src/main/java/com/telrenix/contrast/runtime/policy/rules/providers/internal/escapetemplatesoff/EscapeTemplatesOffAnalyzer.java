/*
 * Scans the text of a Play application's conf file for a line beginning with
 * future.escapeInTemplates and reports a finding when the value after the first '=' reads as
 * false. onApplicationResolution splits the text into lines, trims each line and stops at the
 * first match. It passes the whole file and that line's zero-based index to reportEscapeTemplates,
 * which attaches both as properties.
 */
package com.telrenix.contrast.runtime.policy.rules.providers.internal.escapetemplatesoff;

import com.telrenix.contrast.org.apache.commons.io.IOUtils;
import com.telrenix.contrast.org.apache.log4j.Logger;
import com.telrenix.contrast.runtime.agent.apps.Application;
import com.telrenix.contrast.runtime.agent.apps.play.PlayApplication;
import com.telrenix.contrast.runtime.policy.rules.providers.ApplicationAnalyzer;
import com.telrenix.contrast.runtime.policy.rules.providers.ProviderUtil;
import com.telrenix.contrast.runtime.util.StringUtil;

import java.io.StringReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

/**
 * Analyzes a conf file to check for possible disabled HTML escape within templates.
 * Searches for possible "future.escapeInTemplates" disabled values within the file.
 */
public class EscapeTemplatesOffAnalyzer extends ApplicationAnalyzer {

	private static final String RULE_ID = "escape-templates-off";

	@Override
	public void onApplicationResolution(Application app, String confFileContent) {
		if (StringUtil.isEmpty(confFileContent)) {
			LOG.info("Can't scan " + app.getDisplayName() + " for " + RULE_ID + " (empty conf file)");
			return;
		}
		try {
			List<String> confLines = IOUtils.readLines(new StringReader(confFileContent));
			for (int i = 0; i < confLines.size(); i++) {
				String line = confLines.get(i).trim();
				if (!line.startsWith("future.escapeInTemplates")) {
					continue;
				}
				// For "future.escapeInTemplates = false" the split gives two parts, and the second
				// trims to "false". A matching line with no '=' has no index 1, so the exception
				// is handled by the catch below.
				String val = line.split("=")[1].trim();
				if (StringUtil.isFalse(val)) {
					reportEscapeTemplates(confFileContent, i);
				}
				// Only the first matching line counts, whatever its value.
				break;
			}
		} catch (Exception e) {
			LOG.error("Problem analyzing application.conf for escape", e);
		}
	}

	private void reportEscapeTemplates(String confFileContent, int lineNum) {
		CRC32 crc = new CRC32();
		// The hash covers only the rule ID, so every report from this analyzer carries the same
		// value.
		crc.update(RULE_ID.getBytes());
		long hash = crc.getValue();
		Map<String,String> properties = new HashMap<String,String>();
		properties.put("conf", confFileContent);
		properties.put("line", String.valueOf(lineNum));
		ProviderUtil.reportFinding(RULE_ID, properties, hash);
	}

	@Override
	public boolean supports(Class<? extends Application> clazz) {
		return PlayApplication.class.isAssignableFrom(clazz);
	}
	
	private static final Logger LOG = Logger.getLogger(EscapeTemplatesOffAnalyzer.class);

}
