/*
 * Reads each hotpatch child of the element into an AgentRecord that holds a class name, a
 * Base64-decoded bytecode payload and three more text fields. It then groups the records into sets
 * keyed by class name. The map is passed to setHotpatches in a finally block, so that setter is
 * called on every path, including when parsing stops partway.
 */
package com.telrenix.contrast.runtime.config.parsers;

import com.telrenix.contrast.nanoxml.XMLElement;
import com.telrenix.contrast.org.apache.commons.codec.binary.Base64;
import com.telrenix.contrast.runtime.agent.record.AgentRecord;
import com.telrenix.contrast.runtime.config.ContrastConfig;
import com.telrenix.contrast.runtime.util.XmlChildFinder;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class HotpatchParser extends ConfigElementParser {

    @Override
    public void parse(XMLElement element, ContrastConfig config) {
        // The loop fills this map in place, so the entries completed before an exception are still
        // handed to the config.
        Map<String, Set<AgentRecord>> hotpatches = new HashMap<String, Set<AgentRecord>>();
        try {
            Collection<XMLElement> bytecodeTags = XmlChildFinder.findChildren(element, "hotpatch");
            for (XMLElement bytecodeTag : bytecodeTags) {
                // All five children must be present; a failed lookup for any of them ends the
                // loop, which skips the current tag and every later one.
                String name = XmlChildFinder.findChild(bytecodeTag, "className").getContent();
                String timestamp = XmlChildFinder.findChild(bytecodeTag, "hash").getContent();
                String checksum = XmlChildFinder.findChild(bytecodeTag, "cve").getContent();
                String source = XmlChildFinder.findChild(bytecodeTag, "description").getContent();
                byte[] bytecode = Base64.decodeBase64(XmlChildFinder.findChild(bytecodeTag, "bytecode").getContent());

                AgentRecord hotpatch = new AgentRecord();
                hotpatch.setName(name);
                hotpatch.setChecksum(checksum);
                hotpatch.setSource(source);
                hotpatch.setPayload(bytecode);
                // The content of the hash child must be a decimal long; a value such as 12ab makes
                // Long.valueOf throw, which drops this record and all that follow.
                hotpatch.setTimestamp(Long.valueOf(timestamp).longValue());

                // Creates the set for a class name the first time that name is seen, so two tags
                // with the same className end up in one set.
                Set<AgentRecord> hotpatchesForClass = hotpatches.get(name);
                if (hotpatchesForClass == null) {
                    hotpatchesForClass = new HashSet<AgentRecord>();
                    hotpatches.put(name, hotpatchesForClass);
                }
                // One set per class name. Whether two patches merge depends on AgentRecord's equals
                // and hashCode.
                hotpatchesForClass.add(hotpatch);
            }
        } catch (Exception e) {
        } finally {
            config.setHotpatches(hotpatches);
        }
    }
}
