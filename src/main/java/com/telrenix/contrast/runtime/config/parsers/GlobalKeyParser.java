/*
 * Stores the element's text content, as returned by getContent, as the config's global key.
 */
package com.telrenix.contrast.runtime.config.parsers;

import com.telrenix.contrast.nanoxml.XMLElement;
import com.telrenix.contrast.runtime.config.ContrastConfig;

public class GlobalKeyParser extends ConfigElementParser {

	@Override
	public void parse(XMLElement element, ContrastConfig config) {
		config.setGlobalKey(element.getContent());
	}
}
