/*
 * Applies a log element's console and level attributes, and its text as the log file path, to the
 * config.
 */
package com.telrenix.contrast.runtime.config.parsers;

import com.telrenix.contrast.nanoxml.XMLElement;
import com.telrenix.contrast.runtime.config.ContrastConfig;

public class LogParser extends ConfigElementParser {

	@Override
	public void parse(XMLElement element, ContrastConfig config) {
		String toConsole = element.getStringAttribute("console");
		// Console output is on only for true or yes, in any letter case; a missing or other value
		// turns it off.
		if (toConsole != null && ("true".equalsIgnoreCase(toConsole) || 
							  	"yes".equalsIgnoreCase(toConsole))) {
			config.setToConsole(true);
		} else {
			config.setToConsole(false);
		}

		String logLevel = element.getStringAttribute("level");
		// The level is set even when the attribute is missing, so a null level reaches the config.
		config.setLogLevel(logLevel);

		String logFile = element.getContent();
		// A null or empty content keeps whatever log file the config already had.
		if (logFile != null && logFile.length() > 0) {
			config.setLogFile(logFile);
		} 
	}

}
