/*
 * Turns the config XML into a ContrastConfig. The whole stream is first parsed into a nanoxml
 * tree. Each direct child of the root is then looked up by element name in a fixed table and
 * handed, with the shared config, to its ConfigElementParser, which writes its settings into the
 * config. Children are handled in document order, so a repeated element reaches its parser once
 * per occurrence; nested elements are left to the parsers.
 */
package com.telrenix.contrast.runtime.config;

import com.telrenix.contrast.nanoxml.XMLElement;
import com.telrenix.contrast.nanoxml.XMLParseException;
import com.telrenix.contrast.runtime.config.parsers.ConfigElementParser;
import com.telrenix.contrast.runtime.config.parsers.CredentialsParser;
import com.telrenix.contrast.runtime.config.parsers.GlobalKeyParser;
import com.telrenix.contrast.runtime.config.parsers.HotpatchParser;
import com.telrenix.contrast.runtime.config.parsers.JmxParser;
import com.telrenix.contrast.runtime.config.parsers.LocalPolicyParser;
import com.telrenix.contrast.runtime.config.parsers.LocalResultsParser;
import com.telrenix.contrast.runtime.config.parsers.LogParser;
import com.telrenix.contrast.runtime.config.parsers.PluginsParser;
import com.telrenix.contrast.runtime.config.parsers.SamplingParser;
import com.telrenix.contrast.runtime.config.parsers.SaveBytecodeParser;
import com.telrenix.contrast.runtime.config.parsers.SaveStacktracesParser;
import com.telrenix.contrast.runtime.config.parsers.TeamServerParser;
import com.telrenix.contrast.runtime.config.parsers.VmIdParser;
import com.telrenix.contrast.runtime.policy.PolicyException;
import com.telrenix.contrast.runtime.util.ConsoleLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads contrast.config: each child of the root element goes to the parser registered for its
 * name.
 */
public class ConfigParser {

	/**
	 * Filled once in the static block and only read afterwards; the keys are exact, case-sensitive
	 * element names, and the parser instances are shared by every parse call.
	 */
	private static final Map<String, ConfigElementParser> PARSERS = new HashMap<String, ConfigElementParser>();

	static {
		PARSERS.put("teamserver", new TeamServerParser());
		PARSERS.put("credentials", new CredentialsParser());
		PARSERS.put("global-key", new GlobalKeyParser());
		PARSERS.put("vmid", new VmIdParser());
		PARSERS.put("log", new LogParser());
		PARSERS.put("localpolicy", new LocalPolicyParser());
		PARSERS.put("localresults", new LocalResultsParser());
		PARSERS.put("stacktraces", new SaveStacktracesParser());
		PARSERS.put("bytecode", new SaveBytecodeParser());
		PARSERS.put("jmx", new JmxParser());
		PARSERS.put("sampling", new SamplingParser());
		PARSERS.put("hotpatches", new HotpatchParser());
		PARSERS.put("plugins", new PluginsParser());
	}

	/**
	 * Parses the config. A null stream gives a "not provided" config with the defaults. When
	 * interactive, skipped elements are reported on the console.
	 */
	public static ContrastConfig parse(InputStream in, boolean interactive) throws PolicyException {
		ContrastConfig config = new ContrastConfig();
		// A missing stream is not an error: the defaults stay in place, and notProvided lets
		// callers tell this case apart.
		if (in == null) {
			config.setNotProvided(true);
			return config;
		}
		XMLElement root = new XMLElement();
		try {
			// The stream is decoded as UTF-8 whatever the XML declaration says; read errors and
			// syntax errors both surface as PolicyException.
			root.parseFromReader(new InputStreamReader(in, "UTF-8"));
		} catch (IOException e) {
			throw new PolicyException(e);
		} catch (XMLParseException e) {
			throw new PolicyException(e);
		}
		Enumeration children = root.enumerateChildren();
		while (children.hasMoreElements()) {
			XMLElement child = (XMLElement) children.nextElement();
			// An unknown name finds no parser and its element is skipped; the root element's own
			// name is never checked.
			ConfigElementParser parser = PARSERS.get(child.getName());
			if (parser != null) {
				parser.parse(child, config);
			} else if (interactive) {
				ConsoleLog.logInfo("Ignoring unknown config element: " + child.getName());
			}
		}
		return config;
	}
}
