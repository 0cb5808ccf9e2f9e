/*
 * Reads the enabled, baseline, request-frequency, window and response-frequency children, then
 * stores the sampling flag and four integer settings, turning sampling off on any failure.
 */
package com.telrenix.contrast.runtime.config.parsers;

import com.telrenix.contrast.nanoxml.XMLElement;
import com.telrenix.contrast.runtime.config.ContrastConfig;
import com.telrenix.contrast.runtime.util.XmlChildFinder;

public class SamplingParser extends ConfigElementParser {

	@Override
	public void parse(XMLElement element, ContrastConfig config) {

		try {
			// All five lookups run before any setter, so a missing child changes nothing except
			// turning sampling off.
			String enabled = XmlChildFinder.findChild(element, "enabled").getContent();
			String baseline = XmlChildFinder.findChild(element, "baseline").getContent();
			String reqFreq = XmlChildFinder.findChild(element, "request-frequency").getContent();
			String window = XmlChildFinder.findChild(element, "window").getContent();
			String respFreq = XmlChildFinder.findChild(element, "response-frequency").getContent();
			
			config.setSampling("true".equalsIgnoreCase(enabled));
			// The setters run in order, so a bad number stops them partway; with a window of 5s,
			// the enabled flag, baseline and request frequency are already stored when parseInt
			// throws, and sampling is then turned off.
			config.setSampleBaseline(Integer.parseInt(baseline));
			config.setSampleRequestFrequency(Integer.parseInt(reqFreq));
			config.setSampleWindow(Integer.parseInt(window));
			config.setSampleResponseFrequency(Integer.parseInt(respFreq));
		} catch (Exception e) {
			config.setSampling(false);
		}
	}

}
