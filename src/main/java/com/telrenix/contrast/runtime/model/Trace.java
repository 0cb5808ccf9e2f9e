package com.telrenix.contrast.runtime.model;

import com.telrenix.contrast.org.apache.log4j.Logger;
import com.telrenix.contrast.runtime.Contrast;
import com.telrenix.contrast.runtime.agent.DontObfuscate;
import com.telrenix.contrast.runtime.agent.services.reporting.ConfidenceLevel;
import com.telrenix.contrast.runtime.config.ContrastConfig;
import com.telrenix.contrast.runtime.util.PerfUtil;
import com.telrenix.contrast.runtime.util.StringUtil;

import java.util.BitSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.CRC32;

/**
 * @see CodeEvent
 */
@DontObfuscate
public class Trace {
    
    private static final Logger logger = Logger.getLogger(Trace.class);

    /** Unique ID for this trace. */
    private long id;
    
    /** Parent trace ID. */
    private long parentId;

    /** Captured event data. */
    private List<CodeEvent> events;
    
    private String evidence;

    /**
     * Is the trace frozen?
     * Set once the event list has been truncated; no further events are added.
     */
    private boolean frozen;
    
    private int identitySourceHash;
    
    /**
     * Id of the rule that used this trace to report a vulnerability.
     */
    private String ruleId;

    public ConfidenceLevel level;
    
    /**
     * Id counter, incremented while holding the Trace class monitor. The first trace
     * created gets id 2.
     */
    private static Long lock = new Long(1);
    
    /**
     * Creates an empty trace with a new id.
     */
    public Trace() {
        synchronized (Trace.class) {
            id = ++lock;
        }
        // A copy-on-write list lets callers of getEvents iterate without
        // ConcurrentModificationException while events are added.
        this.events = new CopyOnWriteArrayList<CodeEvent>();
        this.frozen = false;
    }
 
    /**
     * Clone an existing trace.
     * 
     * @param parent
     */
    public Trace(Trace parent) {
        synchronized (Trace.class) {
            id = ++lock;
        }
        this.frozen = false;
        this.evidence = parent.getEvidence();
        this.identitySourceHash = parent.getIdentitySourceHash();
        this.parentId = parent.getParentId();
        this.ruleId = parent.getRuleId();
        this.events = new CopyOnWriteArrayList<CodeEvent>();
        // events must exist before this call, since copyEvents synchronizes on it. A copy over 100
        // events is cut to its first five and frozen.
        copyEvents(parent);
    }

    /**
     * Adds a trigger event at the end of the trace without checking for duplicates.
     * 
     * @param event
     */
    public void addTriggerEvent(MethodEvent event) {
    	if (frozen) {
    		return;
    	}
    	
        // Truncation runs before the add, so the event that causes it is still appended. 101
        // stored events become the first five plus this one, and later calls return at the frozen
        // check.
        if (events.size() > 100) {
        	truncateEvents();
        }

        long perfSync = System.currentTimeMillis();
        synchronized (events) {
            PerfUtil.timeSync("Trace.addEvent()", perfSync, System.currentTimeMillis());
            events.add(event);
        }
    }
    
    /**
     * Adds an event unless it is null, already present, or the trace is frozen.
     */
    public void addEvent(CodeEvent event) {
        
        if (event == null) {
            return;
        }
    	
    	if (frozen) {
    		return;
    	}
    	
        // Same limit as addTriggerEvent. Here the duplicate check follows, so an event equal to
        // one of the five kept is not appended.
        if (events.size() > 100) {
        	truncateEvents();
        }
        
        // Duplicates are found with the events' equals; addTriggerEvent skips this check.
        if (events.contains(event)) {
            return;
        }
        
        long perfSync = System.currentTimeMillis();
        synchronized (events) {
            PerfUtil.timeSync("Trace.addEvent()", perfSync, System.currentTimeMillis());
            this.events.add(event);
        }
    }

    /**
     * Freezes the trace and keeps only its first five events.
     */
    private void truncateEvents() {
        // Only called once more than 100 events are stored, so the first five always exist.
        this.frozen = true;
        CopyOnWriteArrayList al = new CopyOnWriteArrayList();

        for (int i=0; i < 5; i++) {
            al.add(events.get(i));
        }

        this.events = al;
    }

    /**
     * Copy the list of events.
     * 
     * @param source
     */
    public void copyEvents(Trace source) {
        if (source == null) {
            logger.error("ERROR: source is null in copyEvents");
            return;
        }
        
        long perfSync = System.currentTimeMillis();
        synchronized (events) {
            PerfUtil.timeSync("Trace.copyEvents()", perfSync, System.currentTimeMillis());
            if (!frozen) {
                // The frozen check and the size limit apply only after the whole source list is
                // added, so the copy is cut to five afterwards.
                events.addAll(source.getEvents());
                if (events.size() > 100) {
                    truncateEvents();
                }
            }
        }
    }
    
    /**
     * @return
     */
    public List<CodeEvent> getEvents() {
        return this.events;
    }
    
    @Override
    public String toString() {
        StringBuilder toString = new StringBuilder();
        
        toString.append("TRACE " + getId() + " (" + getParentId() + ")" + "\n");

        long perfSync = System.currentTimeMillis();
        
        // With evidence set, an abbreviated form of it (limit 20) is shown and the events are left
        // out.
        if (!StringUtil.isEmpty(evidence)) {
        	toString.append(StringUtil.abbreviate(evidence, 20));
        } else {        
	        synchronized (events) {
	            PerfUtil.timeSync("Trace.toString()", perfSync, System.currentTimeMillis());
	            for (CodeEvent event : events) {
	                toString.append("   : " + event + "\n");
	            }
	        }
		}
        
        return toString.toString();
    }

    /**
     * Search through the stack traces of two different method events and find the first matching element. Start from
     * the beginning of each stack trace. 
     * 
     * @param e1
     * @param e2
     * @return
     */
    protected StackTraceElement findCommonStackElement(CodeEvent e1, CodeEvent e2) {
        
        StackTraceElement[] stack1 = e1.getStack();
        StackTraceElement[] stack2 = e2.getStack();
        
        // Returns the first frame of e1's stack that appears anywhere in e2's stack, compared with
        // equals. Returns null when they share none.
        for (StackTraceElement se1 : stack1) {
            for (StackTraceElement se2 : stack2) {
            	if (se1.equals(se2)) {
            		return se1;
            	}
            }
        }
        return null;
    }
    
    public long computeHash() {
        ContrastConfig config = Contrast.currentConfig();
        
        // Requires at least one event; get(0) throws on an empty trace.
        int traceSize = this.getEvents().size();
        
        // Fetch the first trace event
        CodeEvent firstEvent = (CodeEvent) this.getEvents().get(0);
        
        CRC32 crc = new CRC32();
        
        // Find common stack element and compute the hash code for either one or two trace elements.
        if (traceSize == 1) {
            firstEvent.computeHash(crc, null, config);
        } else {
            // With no trigger, getLastTrigger returns 0, so the first event is hashed twice. The
            // CRC depends on the order of the two computeHash calls.
            CodeEvent triggerEvent = (CodeEvent) this.getEvents().get(getLastTrigger());

            StackTraceElement commonStackTraceElement = this.findCommonStackElement(firstEvent, triggerEvent);

            firstEvent.computeHash(crc, commonStackTraceElement, config);
            triggerEvent.computeHash(crc, commonStackTraceElement, config);
        }
        
        return crc.getValue();
    }
    
    /**
     * @return id
     */
    public long getId() {
        return id;
    }
    
    public long getParentId() {
        return parentId;
    }

    public void setParentId(long parentId) {
        this.parentId = parentId;
    }
        
    public void setEvidence(String aString) {
        evidence = aString;
    }

    public String getEvidence() {
        return evidence;
    }
    
    /** 
     * Finds whether the Trace contains any triggers with matching (full qualified) name.
     * 
     * @param triggerName
     * @return
     */
    @Deprecated
    public boolean containsTrigger(String triggerName) {
        for (CodeEvent event : getEvents()) {
            if (event instanceof MethodEvent) {
                MethodEvent methodEvent = (MethodEvent) event;
                if (methodEvent.getType() == MethodEvent.Type.Trigger) {
                    if (methodEvent.matchesMethodName(triggerName)) {
                        return true;
                    }
                }
            }
        }
        
        return false;
    }
    
    /**       
     * Finds whether the Trace contains any trigger whose rule id matches the given name, ignoring case.
     * 
     * @param triggerName
     * @return true if a trigger with matching rule id is found, otherwise false
     */
    public boolean getTrigger(String triggerName) {
        for (CodeEvent event : getEvents()) {
            if (event instanceof MethodEvent) {
                MethodEvent methodEvent = (MethodEvent) event;
                if (methodEvent.getType() == MethodEvent.Type.Trigger) {
                    // Compares the trigger's rule id, not its method name as containsTrigger does.
                    if (methodEvent.getRule().getId().equalsIgnoreCase(triggerName)) {
                        return true;
                    }
                }
            }
        }
        
        return false;
    }
    
    /**
     * Find the last Trigger in the list of events.
     * 
     * NOTE: Finds last one by searching backwards, so will find the last trigger not just the first trigger.
     * 
     * @return
     */
    public int getLastTrigger() {
        // Search backwards
        for (int i = events.size() - 1; i >= 0; i--) {
            CodeEvent event = events.get(i);
            if (event instanceof MethodEvent) {
                if (((MethodEvent) event).getType().equals(MethodEvent.Type.Trigger) ) {
                    return i;
                }
            }
        }
        
        // 0 also means no trigger was found, so callers cannot tell it apart from a trigger at
        // index 0.
        return 0;
    }
    
    /**
     * Get the last event in the list of events.
     * @return
     */
    public CodeEvent getLastEvent() {
        if (events == null || events.size() == 0) {
            return null;
        }
        
        return events.get(events.size() - 1);
    }
    
    /**
     * Checks to see if the trace needs tracking by checking to see if the last event tracked any tags at all.
     * 
     */
    public boolean needsTracking() {
        CodeEvent event = this.getLastEvent();
        
        if (event == null) {
            return false;
        }
        
        // If there are no tags on this event, then it needs tagging
        return event.getTags().isEmpty();
    }
        
    /**
     * Gets the latest BitSet.
     * @return
     */
    public BitSet getBitSet() {
        CodeEvent event = this.getLastEvent();
        
        if (event == null) {
            return null;
        } else {
            return event.getBitSet();
        }
    }
    
    /**
     * Gets the set of tags from the latest tracked event.
     * @return
     */
    public Set<String> getTags() {
        CodeEvent event = this.getLastEvent();
        
        if (event == null) {
            return new HashSet<String>();
        } else {
            return event.getTags();
        }
    }
        
    public TagRanges getTagRanges() {
        CodeEvent event = this.getLastEvent();
        
        if (event == null) {
            return new TagRanges();
        } else {
            return event.getTagRanges();
        }
    }


    /**
     * Does this Trace tag this data with tagToFind?
     * A leading '?' matches any tag containing the rest of the text.
     * @param tagToFind
     * @return
     */
    public boolean hasTag(String tagToFind) {
        Set<String> tags = this.getTags();
        
        // tagToFind must be non-empty, since charAt(0) is read. With the prefix, "?trust" matches
        // a tag "untrusted".
        if (tagToFind.charAt(0) != '?') {
            return tags.contains(tagToFind);
        }
        
        for (String tag : tags) {
            if (tag.contains(tagToFind.substring(1))) {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Returns the number of events in the trace.
     * @return
     */
    public Object getLength() {
        // Boxed as an Integer.
        return events.size();
    }


    public boolean hasEvents() {
        return (events.size() > 0);
    }
    
    public void setRuleId(String ruleId) {
        this.ruleId = ruleId;
    }
    
    public String getRuleId() {
        return this.ruleId;
    }

    public int getIdentitySourceHash() {
        return identitySourceHash;
    }

    public void setIdentitySourceHash(int identitySourceHash) {
        this.identitySourceHash = identitySourceHash;
    }        
}
