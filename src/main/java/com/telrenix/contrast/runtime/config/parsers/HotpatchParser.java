package com.telrenix.contrast.runtime.config.parsers;

import com.telrenix.contrast.nanoxml.XMLElement;
import com.telrenix.contrast.org.apache.commons.codec.binary.Base64;
import com.telrenix.contrast.runtime.agent.hotpatch.Hotpatch;
import com.telrenix.contrast.runtime.config.ContrastConfig;
import com.telrenix.contrast.runtime.util.XmlUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class HotpatchParser extends ConfigElementParser {

    @Override
    public void parse(XMLElement element, ContrastConfig config) {
        // Patches are grouped by class name. The finally block hands the map to the config even
        // when a tag fails, so the patches parsed before the failure are kept.
        Map<String, Set<Hotpatch>> hotpatches = new HashMap<String, Set<Hotpatch>>();
        try {
            Collection<XMLElement> bytecodeTags = XmlUtil.getChildren(element, "hotpatch");
            for (XMLElement bytecodeTag : bytecodeTags) {
                String name = XmlUtil.getChild(bytecodeTag, "className").getContent();
                String timestamp = XmlUtil.getChild(bytecodeTag, "hash").getContent();
                String checksum = XmlUtil.getChild(bytecodeTag, "cve").getContent();
                String source = XmlUtil.getChild(bytecodeTag, "description").getContent();
                byte[] bytecode = Base64.decodeBase64(XmlUtil.getChild(bytecodeTag, "bytecode").getContent());

                Hotpatch hotpatch = new Hotpatch();
                hotpatch.setName(name);
                hotpatch.setChecksum(checksum);
                hotpatch.setSource(source);
                hotpatch.setPayload(bytecode);
                // The hash text must be a decimal long. Otherwise this tag and every later tag are
                // skipped.
                hotpatch.setTimestamp(Long.valueOf(timestamp).longValue());

                Set<Hotpatch> hotpatchesForClass = hotpatches.get(name);
                if (hotpatchesForClass == null) {
                    hotpatchesForClass = new HashSet<Hotpatch>();
                    hotpatches.put(name, hotpatchesForClass);
                }
                // One set per class name. Whether two patches merge depends on Hotpatch's equals
                // and hashCode.
                hotpatchesForClass.add(hotpatch);
            }
        } catch (Exception e) {
        } finally {
            config.setHotpatches(hotpatches);
        }
    }
}
