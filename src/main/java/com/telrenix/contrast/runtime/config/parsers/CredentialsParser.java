/*
 * Copies the text of an element's id and key children into the config's user id and user key,
 * clearing both when either cannot be read.
 */
package com.telrenix.contrast.runtime.config.parsers;

import com.telrenix.contrast.nanoxml.XMLElement;
import com.telrenix.contrast.runtime.config.ContrastConfig;
import com.telrenix.contrast.runtime.util.XmlChildFinder;

public class CredentialsParser extends ConfigElementParser {

    @Override
    public void parse(XMLElement element, ContrastConfig config) {
        // Both children are looked up before either setter runs, so an exception from either
        // lookup leaves both values null rather than one of them set.
        try {
            String id = XmlChildFinder.findChild(element, "id").getContent();
            String key = XmlChildFinder.findChild(element, "key").getContent();
            config.setUserId(id);
            config.setUserKey(key);
        } catch (Exception e) {
            config.setUserId(null);
            config.setUserKey(null);
        }
    }
}
