/*
 * Holds one event of a policy rule: the method pattern it watches, its parameter list, its type
 * and index, and the object tag and stack blacklist filters, with a back reference to the owning
 * Rule. Apart from what the constructors take, every field is filled through setters, so the
 * others stay null, zero or false until set. isBlacklisted tests a captured stack against the
 * blacklist, while isInheritable and toString defer to the method pattern.
 */
package com.telrenix.contrast.runtime.policy.rules;

import com.telrenix.contrast.runtime.agent.DontObfuscate;
import com.telrenix.contrast.runtime.policy.MethodPattern;
import com.telrenix.contrast.runtime.policy.PolicyNode;

/**
 * Policy class that embodies an Event XML node
 * 
 */
@DontObfuscate
public class Event extends PolicyNode
{
    @DontObfuscate
    public enum Type
    {
        Normal, Trigger
    }

    Type type;
    MethodPattern method;
    ParameterList parameterList;
    boolean objectRequiresTracking;

    Rule rule;

    /**
     * Position of this event, which stays 0 until setIndex is called because neither constructor
     * assigns it.
     */
    int index;
    String[] requiredObjectTags;
    String[] disallowedObjectTags;
    String[] blacklist;

    /**
     * This constructor leaves type null and objectRequiresTracking false, so setType must run
     * before getType or toString give a real type.
     */
    public Event(Rule rule)
    {
        this.rule = rule;
    }

    public Event(Rule rule, Type type)
    {
        this.rule = rule;
        this.type = type;
        this.objectRequiresTracking = false;
    }

    public Rule getRule()
    {
        return rule;
    }

    public boolean objectRequiresTracking()
    {
        return objectRequiresTracking;
    }

    public void setObjectRequiresTracking(boolean objectRequiresTracking)
    {
        this.objectRequiresTracking = objectRequiresTracking;
    }

    public Event.Type getType()
    {
        return type;
    }

    public void setType(Event.Type type)
    {
        this.type = type;
    }

    public MethodPattern getMethod()
    {
        return method;
    }

    public void setMethod(MethodPattern method)
    {
        this.method = method;
    }

    public ParameterList getParameterList()
    {
        return parameterList;
    }

    public void setParameterList(ParameterList parameterList)
    {
        this.parameterList = parameterList;
    }

    public void setIndex(int index)
    {
        this.index = index;
    }

    public int getIndex()
    {
        return index;
    }

    public String[] getRequiredObjectTags()
    {
        return requiredObjectTags;
    }

    public void setRequiredObjectTags(String[] requiredObjectTags)
    {
        this.requiredObjectTags = requiredObjectTags;
    }

    public String[] getDisallowedObjectTags()
    {
        return disallowedObjectTags;
    }

    public void setDisallowedObjectTags(String[] disallowedObjectTags)
    {
        this.disallowedObjectTags = disallowedObjectTags;
    }

    public String[] getBlacklist()
    {
        return blacklist;
    }

    public void setBlacklist(String[] blacklist)
    {
        this.blacklist = blacklist;
    }

    /**
     * Returns true as soon as the string form of any frame contains any blacklist entry as a
     * substring. For example, an entry com.foo matches the frame com.foo.Bar.run(Bar.java:10). A
     * null or empty blacklist returns false without reading the trace; otherwise the trace must
     * not be null.
     */
    public boolean isBlacklisted(StackTraceElement[] trace)
    {
        if (blacklist == null || blacklist.length == 0)
        {
            return false;
        }
        for (StackTraceElement element : trace)
        {
            for (String blacklistedClass : blacklist)
            {
                if (element.toString().contains(blacklistedClass))
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * An event without a method pattern is never inheritable; otherwise the pattern alone decides.
     */
    @Override
    public boolean isInheritable()
    {
        if (method != null)
        {
            return method.isInheritable();
        }
        else
        {
            return false;
        }
    }

    @Override
    public String toString()
    {

        // Reads rule.id directly, so the owning rule must not be null. Inheritable events get a
        // trailing asterisk, so a Trigger event appears as Trigger, then the rule id and method,
        // then the asterisk.
        return type + " " + rule.id + ":" + method + (isInheritable() ? "*" : "");
    }
}
