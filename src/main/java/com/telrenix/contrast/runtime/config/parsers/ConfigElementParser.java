/*
 * Base type whose parse method reads one XML element and writes the settings it holds into a
 * config.
 */
package com.telrenix.contrast.runtime.config.parsers;

import com.telrenix.contrast.nanoxml.XMLElement;
import com.telrenix.contrast.runtime.config.ContrastConfig;

public abstract class ConfigElementParser {
    public abstract void parse(XMLElement element, ContrastConfig config);
}
