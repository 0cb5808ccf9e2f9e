/*
 * Decides whether bytecode changes are saved, and to which directory, from the saveChanges
 * attribute, the element's text and the contrast.savebytecode system property.
 */
package com.telrenix.contrast.runtime.config.parsers;

import com.telrenix.contrast.nanoxml.XMLElement;
import com.telrenix.contrast.runtime.config.ContrastConfig;
import com.telrenix.contrast.runtime.util.config.PrivilegedProperties;

public class SaveBytecodeParser extends ConfigElementParser {

    private static final String SAVE_BYTECODE_PROPERTY = "contrast.savebytecode";
    
    @Override
    public void parse(XMLElement xml, ContrastConfig config) {
        
        String attribVal = xml.getStringAttribute("saveChanges");

        // a set system property both enables saving and overrides the target directory
        String privProperty = PrivilegedProperties.getSystemProperty(SAVE_BYTECODE_PROPERTY);

        // Saving is on if the attribute is true in any letter case or the property has any
        // non-null value; an attribute of false does not stop a set property from turning saving
        // on.
        boolean willSave = "true".equalsIgnoreCase(attribVal) || (privProperty != null);
        config.setSaveBytecodeChanges(willSave);

        if (privProperty != null) {
            config.setSaveBytecodeDir(privProperty);
        } else {
            // Without the property, the element's text becomes the directory even when saving
            // stays off.
            config.setSaveBytecodeDir(xml.getContent());
        }
    }
}
