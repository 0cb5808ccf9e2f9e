/*
 * Stores the element's text content as the local policy file setting and ignores any exception
 * raised while doing so.
 */
package com.telrenix.contrast.runtime.config.parsers;

import com.telrenix.contrast.nanoxml.XMLElement;
import com.telrenix.contrast.runtime.config.ContrastConfig;

public class LocalPolicyParser extends ConfigElementParser {

    @Override
    public void parse(XMLElement element, ContrastConfig config) {
        try {
            config.setLocalPolicyFile(element.getContent());
        } catch (Exception e) {
        }
    }
}
