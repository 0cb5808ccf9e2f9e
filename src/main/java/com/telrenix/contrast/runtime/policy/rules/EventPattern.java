package com.telrenix.contrast.runtime.policy.rules;

import com.telrenix.contrast.runtime.agent.DontObfuscate;
import com.telrenix.contrast.runtime.policy.MethodPattern;

/**
 * Pairs a Positive or Negative type and a connector with an ordered array of events and an
 * optional scope.
 */
@DontObfuscate
/**
 * Policy class that embodies an EventPattern XML node
 */
public class EventPattern
{
    // @formatter:off
		
        @DontObfuscate
		public enum Type
        {
			Positive,
			Negative
		}

		@DontObfuscate
		public enum Connector
        {
			All,
			Sequence,
			Choice
		}
    // @formatter:on
    String scopeClass;
    /**
     * The scope and scopeClass are set independently and both stay null until their setters are
     * called.
     */
    MethodPattern scope;

    Type type;
    Connector connector;
    Event[] events;

    /**
     * Only the type and connector are set here. The events stay null until setEvents is called,
     * and Rule.matchPattern iterates them without a null check.
     */
    public EventPattern(Type type, Connector connector)
    {
        this.type = type;
        this.connector = connector;
    }

    /**
     * @return the scope
     */
    public MethodPattern getScope()
    {
        return scope;
    }

    /**
     * @param scope
     *            the scope to set
     */
    public void setScope(MethodPattern scope)
    {
        this.scope = scope;
    }

    /**
     * @return the events
     */
    public Event[] getEvents()
    {
        return events;
    }

    /**
     * @param events
     *            the events to set
     */
    public void setEvents(Event[] events)
    {
        this.events = events;
    }

    /**
     * @return the type
     */
    public Type getType()
    {
        return type;
    }

    /**
     * @param type
     *            the type to set
     */
    public void setType(Type type)
    {
        this.type = type;
    }

    /**
     * @return the connector
     */
    public Connector getConnector()
    {
        return connector;
    }

    /**
     * @param connector
     *            the connector to set
     */
    public void setConnector(Connector connector)
    {
        this.connector = connector;
    }

    public void setScopeClass(String className)
    {
        scopeClass = className;
    }

    public String getScopeClass()
    {
        return scopeClass;
    }

}
