package com.telrenix.contrast.runtime.policy.rules.providers.internal.sessiontimeout;

import com.telrenix.contrast.org.apache.log4j.Logger;
import com.telrenix.contrast.runtime.agent.apps.Application;
import com.telrenix.contrast.runtime.policy.rules.providers.ApplicationAnalyzer;
import com.telrenix.contrast.runtime.policy.rules.providers.ProviderUtil;
import com.telrenix.contrast.runtime.util.SettingEntry;
import com.telrenix.contrast.runtime.util.TextBlockExtractor;

import java.util.zip.CRC32;

class SessionTimeoutAnalyzer extends ApplicationAnalyzer {

	private static final String RULE_NAME = "session-timeout";

	@Override
	public void onApplicationResolution(Application app, String webXml) {

		LOG.debug("Starting WEB-INF analysis for session timeout for " + app.getDisplayName() + " at " + app.getResolvedPath());

		// Any failure is logged at debug level and swallowed, so a malformed descriptor never
		// breaks application resolution. This includes parseInt rejecting text such as "abc".
		try {
			checkSessionTimeout(webXml);
		} catch (Throwable t) {
			LOG.debug("Unknown error searching web.xml looking for long session timeout", t);
		}
	}

	private void checkSessionTimeout(String webXml) {

		// text block has a small surround, it's just the tag and the timeout
		// value
		SettingEntry timeoutEntry = TextBlockExtractor.extractBetween(webXml, "<session-timeout>", "</session-timeout>", 5);

		// The key holds the text between the tags. The value holds the block that gets reported.
		String timeoutText = timeoutEntry.getKey();

		if (timeoutText == null) {
			LOG.debug("WebXML has no <session-timeout> setting");
			return;
		}

		// The value is in minutes, as web.xml defines it. 30 passes and 31 is flagged. Zero and
		// negative values other than -1 pass.
		int timeoutValue = Integer.parseInt(timeoutText.trim());

		// if the timeout is longer than 30 mins or has been set
		// to -1 (which means unlimited) then flag it
		if (timeoutValue > 30 || timeoutValue == -1) {
			LOG.debug("Found vulnerable timeout value: " + timeoutValue);
			// The extracted block is reported, not the parsed number.
			reportSessionTimeout(timeoutEntry.getValue());
		} else {
			LOG.debug("Timeout value safe: " + timeoutValue);
		}
	}

	private void reportSessionTimeout(String timeoutBlock) {

		CRC32 crc = new CRC32();
		// The checksum comes from the rule name only, so all findings of this rule share it.
		crc.update(RULE_NAME.getBytes());

		ProviderUtil.reportFinding(RULE_NAME, timeoutBlock, crc.getValue(), null, false);
	}

	private static final Logger LOG = Logger.getLogger(SessionTimeoutAnalyzer.class);
}
