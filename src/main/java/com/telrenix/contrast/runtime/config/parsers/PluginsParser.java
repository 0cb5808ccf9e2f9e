/*
 * Collects the text of every plugin child, in document order, into a string array on the config.
 */
package com.telrenix.contrast.runtime.config.parsers;

import com.telrenix.contrast.nanoxml.XMLElement;
import com.telrenix.contrast.runtime.config.ContrastConfig;
import com.telrenix.contrast.runtime.util.ObjectShare;
import com.telrenix.contrast.runtime.util.XmlChildFinder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class PluginsParser extends ConfigElementParser {

	@Override
	public void parse(XMLElement element, ContrastConfig config) {
		try {
			
			List<String> plugins = new ArrayList<String>();
			Collection<XMLElement> pluginChildren = XmlChildFinder.findChildren(element, "plugin");
			for(XMLElement pluginElement: pluginChildren){
				plugins.add(pluginElement.getContent());
			}

			// When given an empty array, toArray allocates one of the right size, so an element
			// with no plugin children gives a zero-length array; if anything throws before this
			// line, setPlugins is not called at all.
			config.setPlugins(plugins.toArray(ObjectShare.EMPTY_STRING_ARRAY));
		} catch (Throwable t) {

		}
	}
}
