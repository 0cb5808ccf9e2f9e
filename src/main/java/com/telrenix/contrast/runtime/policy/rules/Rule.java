/*
 * Represents a policy rule: id, name, category, confidence level, an event pattern of scope and
 * events, an optional provider, and enabled and unique flags. eventsCompleteRule asks RuleMatcher
 * whether a trace completes the rule, but only while the rule is enabled, and disable and enable
 * switch that at run time. matchScope and matchPattern both read the event pattern, so it must be
 * set before either is called.
 */
package com.telrenix.contrast.runtime.policy.rules;

import com.telrenix.contrast.runtime.agent.DontObfuscate;
import com.telrenix.contrast.runtime.agent.plugins.security.controller.RuleMatcher;
import com.telrenix.contrast.runtime.agent.services.reporting.ConfidenceLevel;
import com.telrenix.contrast.runtime.model.ContrastMethod;
import com.telrenix.contrast.runtime.model.Trace;
import com.telrenix.contrast.runtime.policy.PolicyNode;

@DontObfuscate
public class Rule extends PolicyNode
{
    /**
     * Rules start enabled and not unique.
     */
    boolean enabled = true;
    boolean unique = false;

    String id;
    String name;
    String category;
    ConfidenceLevel level;

    EventPattern eventPattern;
    
    Provider provider;

    public boolean isEnabled()
    {
        return enabled;
    }

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public String getCategory()
    {
        return category;
    }

    public void setCategory(String category)
    {
        this.category = category;
    }

    public ConfidenceLevel getLevel()
    {
        return level;
    }

    public void setLevel(ConfidenceLevel level)
    {
        this.level = level;
    }

    public EventPattern getEventPattern()
    {
        return eventPattern;
    }

    public void setEventPattern(EventPattern eventPattern)
    {
        this.eventPattern = eventPattern;
    }

    /**
     * A disabled rule returns false without calling the matcher; otherwise the rule passes itself
     * and the trace to RuleMatcher.matches2.
     */
    public boolean eventsCompleteRule(Trace trace)
    {
        if (!enabled)
        {
            return false;
        }
        return RuleMatcher.matches2(this, trace);
    }

    public void disable()
    {
        enabled = false;
    }

    public void enable()
    {
        enabled = true;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public void setUnique(boolean unique)
    {
        this.unique = unique;
    }

    public boolean isUnique()
    {
        return unique;
    }

	public void setProvider(Provider p) {
		this.provider = p;
	}


	public Provider getProvider() {
		return provider;
	}

	/**
	 * A rule without a scope pattern matches no method here, so it returns false.
	 */
	public boolean matchScope(ContrastMethod method) {
		if(eventPattern.getScope() != null) {
			return eventPattern.getScope().matchesMethod(method);
		}
		
		return false;
	}
	/**
	 * True when name equals the runtime class name of the scope pattern or of any event object.
	 * The events array must not be null when this runs.
	 */
	public boolean matchPattern(String name) {
		if (eventPattern.getScope() != null) {
			if (
					eventPattern.getScope().getClass().
						getName().equals(name)) {
				return true;
			}
		}
		
		Event[] events = eventPattern.getEvents();
		for (Event event : events) {
			if (event.getClass().getName().equals(name)) {
				return true;
			}
		}
		return false;
	}
	
	
}
