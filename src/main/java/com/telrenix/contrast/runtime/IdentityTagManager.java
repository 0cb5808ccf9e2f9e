/*
 * Keeps two maps for each thread: one from identity hashes to tag sets, one from identities to the
 * traces recorded for them. Newly applied tags are pushed onto the last event of each of those
 * traces. One instance, built in the static initializer, is shared, but ThreadLocals give each
 * thread its own maps, created empty on first access. A trace receives tags only if addTrace ran
 * before applyTags for that identity. clear empties both maps for the current thread, and the
 * getter and setter pairs read or replace them.
 */
package com.telrenix.contrast.runtime;

import com.telrenix.contrast.runtime.agent.DontObfuscate;
import com.telrenix.contrast.runtime.model.InvalidTagRangeException;
import com.telrenix.contrast.runtime.model.Trace;
import com.telrenix.contrast.runtime.util.config.PrivilegedProperties;
import com.telrenix.contrast.runtime.util.ListParser;
import com.telrenix.contrast.runtime.util.StringUtil;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;

@DontObfuscate
public class IdentityTagManager {

    /**
     * @return the instance
     */
    public static IdentityTagManager get() {
        // Never null, because the static initializer sets it when the class loads.
        return instance;
    }

    /**
     * @return the tags recorded for the identity on this thread
     */
    public Set<String> getTags(Integer identityTagHash) {
        // Null when no tags were recorded for this identity on the calling thread.
        return identityMap.get().get(identityTagHash);
    }

    /**
     * @param identityTagHash
     *            the identity to tag
     * @param tags
     *            the tags to add
     */
    public void addTags(Integer identityTagHash, String... tags) {
      Map<Integer, Set<String>> identityTags = identityMap.get();
      // TODO: catch null pointer exceptions (from either param)
      Set<String> tagSet = identityTags.get(identityTagHash);
      // The first tag for an identity creates a synchronized set; repeated tags collapse into one
      // entry.
      if (tagSet == null) {
        tagSet = Collections.synchronizedSet(new HashSet<String>());
        identityTags.put(identityTagHash, tagSet);
      }
      for (String tag : tags) {
        tagSet.add(tag);
      }
    }

    private static IdentityTagManager instance;
    static {
        instance  = new IdentityTagManager();
    }

    /**
     * A fresh ConcurrentHashMap per thread, so a null identity key makes lookups and puts throw.
     */
    private ThreadLocal<Map<Integer, Set<String>>> identityMap = new ThreadLocal<Map<Integer, Set<String>>>() {
        protected Map<Integer, Set<String>> defaultIdentityMap() {
            return new ConcurrentHashMap<Integer, Set<String>>();
        }

        @Override
        protected Map<Integer, Set<String>> initialValue() {
            return defaultIdentityMap();
        }
    };

    private ThreadLocal<Map<Integer, List<Trace>>> traceMap = new ThreadLocal<Map<Integer, List<Trace>>>() {
        protected Map<Integer, List<Trace>> defaultTraceMap() {
            return new ConcurrentHashMap<Integer, List<Trace>>();
        }

        @Override
        protected Map<Integer, List<Trace>> initialValue() {
            return defaultTraceMap();
        }
    };

    public void clear() {
        Map<Integer, Set<String>> tagMap = identityMap.get();
        synchronized (tagMap) {
            tagMap.clear();
        }
        Map<Integer, List<Trace>> mapCopy = traceMap.get();
        synchronized (mapCopy) {
            mapCopy.clear();
        }
    }

    public Map<Integer, Set<String>> currentIdentityMap() {
        return this.identityMap.get();
    }

    public void currentIdentityMap(Map<Integer, Set<String>> map) {
        this.identityMap.set(map);
    }

    public Map<Integer, List<Trace>> currentTraceMap() {
        return this.traceMap.get();
    }

    public void currentTraceMap(Map<Integer, List<Trace>> map) {
        this.traceMap.set(map);
    }
    
    /**
     * @param identity
     * @param tagString
     * @param appTaggedLength
     * @throws InvalidTagRangeException
     */
    public void applyTags(int identity, String tagString, int appTaggedLength) throws InvalidTagRangeException {
        // The string is split with ListParser.splitList and then handled exactly like the array
        // form.
        applyTags(identity, ListParser.splitList(tagString), appTaggedLength);    	
    }
    
    /**
     * @param identity
     * @param tags
     * @param appTaggedLength
     * @throws InvalidTagRangeException
     */
    public void applyTags(int identity, String[] tags, int appTaggedLength) throws InvalidTagRangeException {
        Map<Integer, Set<String>> bookkeeping = identityMap.get();
        // TODO: catch null pointer exceptions (from either param)
        Set<String> tagSet = bookkeeping.get(identity);
        if (tagSet == null) {
            tagSet = Collections.synchronizedSet(new HashSet<String>());
            bookkeeping.put(identity, tagSet);
        }
        synchronized (tagSet) {
            for (String tag : tags) {
                tagSet.add(tag);
            }
        }

        // Only traces added for this identity before this call receive the tags, on their last
        // event. addTrace never applies earlier tags to a trace added later.
        List<Trace> traces = traceMap.get().get(identity);
        if (traces != null && !traces.isEmpty()) {
            for (int i = 0; i < traces.size(); i++) {
                Trace trace = traces.get(i);
                // appTaggedLength is passed through unchanged; an InvalidTagRangeException from
                // any trace ends the loop, and the tags already stored in the set stay there.
                trace.getLastEvent().addTags(tags, appTaggedLength);
            }
        }
    }
    
    public void addTrace(Integer identity, Trace trace) {
        Map<Integer, List<Trace>> traceMap = this.traceMap.get();
        List<Trace> traces = traceMap.get(identity);
        if (traces == null) {
            traces = Collections.synchronizedList(new ArrayList<Trace>());
            traceMap.put(identity, traces);
        }
        traces.add(trace);    	
    }
    
    /**
     * @param identityTagHash
     * @param code
     * @return CRC32 of both values
     * @throws NullPointerException
     */
    public int getIdentity(int identityTagHash, int code) throws NullPointerException {
        // All four bytes of each value are fed to the CRC, so the result depends on every bit.
        CRC32 crc = new CRC32();
        // Both ints are written big-endian into eight bytes; identityTagHash 1 and code 2 give
        // bytes 00 00 00 01 00 00 00 02. The unsigned 32-bit CRC is narrowed to int, so the result
        // can be negative.
        crc.update(ByteBuffer.allocate(8).putInt(identityTagHash).putInt(code).array());
        return (int) crc.getValue();
    }
    
    private IdentityTagManager() {
    }

    static final String IDENTITY_TAGS_PROPERTY = "contrast.identitytags";
    static Boolean identityTaggingEnabled = null;

    public static boolean isIdentityTaggingEnabled() {
      // Read from contrast.identitytags on first call and cached; later changes to the property
      // have no effect.
      if (identityTaggingEnabled == null) {
        identityTaggingEnabled = StringUtil.isTrue(PrivilegedProperties.getSystemProperty(IDENTITY_TAGS_PROPERTY));
      }
      return identityTaggingEnabled;
   }
}
