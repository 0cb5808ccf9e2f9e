/*
 * Describes one parameter of a policy event: an index string, a propagates flag, required and
 * disallowed tags, a label, and optional good and bad regular expressions for its contents. Only
 * the index and the flag come from the constructor. The tag arrays and patterns stay null until
 * their setters run, and the setters store the given references as they are.
 */
package com.telrenix.contrast.runtime.policy.rules;

import com.telrenix.contrast.runtime.agent.DontObfuscate;

import java.util.regex.Pattern;

@DontObfuscate
public class Parameter
{
    String index;
    boolean propagates;

    String[] requiredTags;
    String[] disallowedTags;

    String label;

    /** Pattern that contents should match; null if unused */
    Pattern goodRegexp; 
    /** Pattern that contents should not match; null if unused */
    Pattern badRegexp;

    @DontObfuscate
    static enum Type
    {
        And, Or
    }

    public Parameter(String index, boolean propagates)
    {
        this.index = index;
        this.propagates = propagates;
    }

    public Pattern getGoodRegexp()
    {
        return goodRegexp;
    }

    public void setGoodRegexp(Pattern goodRegexp)
    {
        this.goodRegexp = goodRegexp;
    }

    public Pattern getBadRegexp()
    {
        return badRegexp;
    }

    public void setBadRegexp(Pattern badRegexp)
    {
        this.badRegexp = badRegexp;
    }

    public String getIndex()
    {
        return index;
    }

    public void setIndex(String index)
    {
        this.index = index;
    }

    /**
     * Reports the propagates flag under this name, so setPropagates changes what this returns.
     */
    public boolean requiresTracking()
    {
        return propagates;
    }

    public void setPropagates(boolean propagates)
    {
        this.propagates = propagates;
    }

    public String[] getRequiredTags()
    {
        return requiredTags;
    }

    public void setRequiredTags(String[] requiredTags)
    {
        this.requiredTags = requiredTags;
    }

    public String[] getDisallowedTags()
    {
        return disallowedTags;
    }

    public void setDisallowedTags(String[] disallowedTags)
    {
        this.disallowedTags = disallowedTags;
    }

}
