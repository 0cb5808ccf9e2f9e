/*
 * Sets the local results directory from the element's content, and the save mode from its mode
 * attribute or from the contrast.saveresults system property, which overrides it.
 */
package com.telrenix.contrast.runtime.config.parsers;

import com.telrenix.contrast.nanoxml.XMLElement;
import com.telrenix.contrast.runtime.config.ContrastConfig;
import com.telrenix.contrast.runtime.config.ContrastConfig.SaveReportMode;
import com.telrenix.contrast.runtime.util.config.PrivilegedProperties;

public class LocalResultsParser extends ConfigElementParser {

    @Override
    public void parse(XMLElement element, ContrastConfig config) {
        try {
            config.setLocalResultsDir(element.getContent());
            String mode = element.getStringAttribute("mode");

            // check privilegedProperties
            String override = PrivilegedProperties.getSystemProperty("contrast.saveresults");
            // Any non-null property value wins, even one that matches no mode; for example, a
            // property of yes replaces an attribute of always and yields Never.
            if (override != null) {
                mode = override;
            }
            // Matching is case-sensitive and anything else falls to Never, so a mode of Always and
            // a missing attribute both give Never.
            if ("always".equals(mode)) {
                config.setLocalResultsMode(SaveReportMode.Always);
            } else if ("onerror".equals(mode)) {
                config.setLocalResultsMode(SaveReportMode.OnError);
            } else {
                config.setLocalResultsMode(SaveReportMode.Never);
            }
        } catch (Exception e) {
        }
    }
}
