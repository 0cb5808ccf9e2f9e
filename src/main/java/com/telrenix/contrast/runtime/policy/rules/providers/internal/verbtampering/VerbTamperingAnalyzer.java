/*
 * Scans a web.xml string for a security-constraint block and reports a verb-tampering finding when
 * that block names specific HTTP methods. The resolution callback wraps the check so that any
 * failure is only logged. The check extracts the block and tests it for an http-method element.
 * The reporter then sends the extracted block as the finding's evidence.
 */
package com.telrenix.contrast.runtime.policy.rules.providers.internal.verbtampering;

import com.telrenix.contrast.org.apache.log4j.Logger;
import com.telrenix.contrast.runtime.agent.apps.Application;
import com.telrenix.contrast.runtime.policy.rules.providers.ApplicationAnalyzer;
import com.telrenix.contrast.runtime.policy.rules.providers.ProviderUtil;
import com.telrenix.contrast.runtime.util.SettingEntry;
import com.telrenix.contrast.runtime.util.TextBlockExtractor;

import java.io.IOException;
import java.util.zip.CRC32;

import org.xml.sax.SAXException;

class VerbTamperingAnalyzer extends ApplicationAnalyzer {
	
	private static final String RULE_NAME = "verb-tampering";

	@Override
	public void onApplicationResolution(Application app, String webXml) {

		LOG.debug("Starting WEB-INF analysis for verb tampering for " + app.getResolvedPath());

		try {

			// Any Throwable from extraction or reporting is logged as a warning and swallowed, so
			// application resolution carries on.
			checkSecurityConstraints(webXml);

		} catch (Throwable t) {
			LOG.warn("Unknown error searching web.xml looking for verb tampering vulnerabilities", t);
		}
	}

	private void checkSecurityConstraints(String webXml) throws IOException, SAXException {

		// In the returned entry, the key is what gets searched for http-method and the value is
		// the text that gets reported. The final 5 is passed straight through to the extractor.
		SettingEntry constraintBlock = TextBlockExtractor.extractBetween(webXml, "<security-constraint>",
				"</security-constraint>", 5);

		// make sure we extracted the block and if so check whether it
		// restricts specific http methods
		if (constraintBlock.isEnabled() && constraintBlock.getKey().contains("<http-method>")) {
			reportVerbTampering(constraintBlock.getValue());
		}
	}

	private void reportVerbTampering(String securityConstraintBlock) throws IOException {

		CRC32 crc = new CRC32();
		// The checksum comes from the rule name alone, so all verb-tampering findings share one
		// value.
		crc.update(RULE_NAME.getBytes());

		ProviderUtil.reportFinding(RULE_NAME, securityConstraintBlock, crc.getValue(), null, false);
	}

	private static final Logger LOG = Logger.getLogger(VerbTamperingAnalyzer.class);

}
