package com.telrenix.contrast.runtime.model;

import com.telrenix.contrast.runtime.agent.DontObfuscate;
import com.telrenix.contrast.runtime.policy.rules.Rule;
import com.telrenix.contrast.runtime.util.HtmlEscaper;
import com.telrenix.contrast.runtime.util.config.PrivilegedProperties;

/**
 * A method call matched by a Rule. The constructor never sets type, so it stays null until setType
 * is called.
 */
@DontObfuscate
public class MethodEvent extends CodeEvent {
    @DontObfuscate
    public enum Type {BeginScope, EndScope, Event, Trigger};

    Rule rule2;
    Type type;
    String scopeName;
    
    /**
     * @return Event type.
     */
    public Type getType() {
        return type;
    }
    
    /**
     * Allow setting the type of the event.
     * 
     * @param t The type of the event.
     */
    public void setType(Type t) {
        type = t;
    }

    /**
     * Create a method event.
     * 
     * @param rule The rule that was triggered by the event.
     * 
     * @param signature The signature of the called method.
     * 
     * @param object The object instance on which the method was called.
     * 
     * @param args Arguments passed to the method.
     * 
     * @param output The object returned by the called method.
     */
    public MethodEvent(Rule rule, UniqueMethod signature, Object object, Object[] args, Object output) {
        super(signature, object, args, output);
        // The rule is stored as given, and null is accepted.
        setRule(rule);
    }
    
    public void setRule(Rule rule) {
        rule2 = rule;
    }
    
    @Override
    public Rule getRule() {
        return rule2;
    }


    /**
     * @see com.telrenix.contrast.runtime.model.CodeEvent#toXML()
     * @return String of XML representation of this object
     */
    @Override
    public String toXML() {
        StringBuilder sb = new StringBuilder();
        String eol = PrivilegedProperties.getSystemProperty("line.separator");        
        // setType must be called before this. A null type makes type.toString() throw. threadDesc
        // is escaped, but timestamp is inserted as-is.
        sb.append("<method-event time=\""+timestamp+"\" thread=\""+HtmlEscaper.escape(threadDesc)+"\" type=\""+type.toString()+"\">"+eol);

        sb.append(getCommonXML());
        sb.append("</method-event>"+eol);

        return sb.toString();
    }

    public void setScopeName(String sn) {
        scopeName = sn;
    }
    
    public String getScopeName() {
    	return scopeName;
    }
}
