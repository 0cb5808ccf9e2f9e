/*
 * Picks how many stack traces to save, All, None or Some, from the contrast.savestacks system
 * property when it holds a known value, and otherwise from the element's text.
 */
package com.telrenix.contrast.runtime.config.parsers;

import com.telrenix.contrast.nanoxml.XMLElement;
import com.telrenix.contrast.runtime.config.ContrastConfig;
import com.telrenix.contrast.runtime.config.ContrastConfig.SaveStacktraces;
import com.telrenix.contrast.runtime.util.ConsoleLog;
import com.telrenix.contrast.runtime.util.StringUtil;
import com.telrenix.contrast.runtime.util.config.PrivilegedProperties;

public class SaveStacktracesParser extends ConfigElementParser {

	@Override
	public void parse(XMLElement element, ContrastConfig config) {

		// Some is the result both for unrecognised text and after an exception, because the setter
		// runs after the try block on every path.
		SaveStacktraces saveStacks = SaveStacktraces.Some;
		try {
			// check privilegedProperties
			String override = PrivilegedProperties.getSystemProperty("contrast.savestacks");
			// The property is honoured only if its lower-cased value is all, some or none; for
			// example, a property of everything is ignored, and the element's text decides
			// instead.
			if ((override != null) && (StringUtil.contains(new String[] {"all","some","none"}, override.toLowerCase()))) {
				ConsoleLog.logInfo("Detected stacktrace collection override setting: "+override);
			} else {
				override = element.getContent();
			}

			// The comparison ignores case, so text such as ALL gives All, while a null value gives
			// Some.
			if ("all".equalsIgnoreCase(override)) {
				saveStacks = SaveStacktraces.All;
			} else if ("none".equalsIgnoreCase(override)) {
				saveStacks = SaveStacktraces.None;
			} else {
				saveStacks = SaveStacktraces.Some;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		config.setSaveStacks(saveStacks);
	}
}
