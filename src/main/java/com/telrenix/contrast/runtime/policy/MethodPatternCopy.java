/*
 * Parses a method signature string into class name, method-name pattern and parameter types, then
 * matches runtime ContrastMethod objects against it. Matching checks the class, the dont-inherit
 * list, the method name and the parameters, in that order. A "*" in the parameter list matches
 * that position and any remaining parameters.
 */
package com.telrenix.contrast.runtime.policy;

import com.telrenix.contrast.org.apache.log4j.Logger;
import com.telrenix.contrast.runtime.model.ContrastMethod;
import com.telrenix.contrast.runtime.util.ObjectShare;

/**
 * A single method matcher, same as MethodPattern
 */
public class MethodPatternCopy extends ExactPolicyNode {

    /**
     * Uses MethodPattern's class for the logger, so trace output from this class appears under
     * that logger name.
     */
    private static final Logger log = Logger.getLogger(MethodPattern.class);
    
    /** The group ID */
    String groupId;
    
    /** Targets */
    String[] targets;

    boolean deep;
    
    /* The name of the method if specified */
    String name;
    
    /**
     * Ctor
     * @param methodSig the signature of the method
     */
    public MethodPatternCopy(String methodSig) {
        int pIndex = methodSig.indexOf("(");
        int pIndex2 = methodSig.indexOf(")");
        
        // The signature must contain "(", ")" and a "." before "(". Otherwise lastPeriod is -1 and
        // substring throws. Example: "java.lang.String.indexOf(java.lang.String, int)" gives class
        // "java.lang.String", name "indexOf" and parameters ["java.lang.String","int"] once
        // whitespace is stripped.
        int lastPeriod = methodSig.lastIndexOf(".",pIndex);
        
        this.className = methodSig.substring(0,lastPeriod);

        /* Do method name */
        String methodName = methodSig.substring(lastPeriod+1,pIndex);
        this.methodName = new com.telrenix.contrast.runtime.policy.SimplePattern(methodName);
        
        /* Do parameter types */
        String parameters = methodSig.substring(pIndex+1,pIndex2).replaceAll("\\s","");
        if (parameters.length()==0) {
            // Empty parentheses give a zero-length array rather than [""], which split would
            // produce.
            this.parameterTypes = ObjectShare.EMPTY_STRING_ARRAY;
        }
        else {
            this.parameterTypes = parameters.split(",");
        }
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }
    
    public String[] getTargets() {
        return targets;
    }

    public void setTargets(String[] targets) {
        this.targets = targets;
    }

    public boolean isDeep() {
        return deep;
    }

    public void setDeep(boolean deep) {
        this.deep = deep;
    }
    
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean matchesMethod(ContrastMethod other) {
        return this.matchesMethod(other, false);
    }

    public boolean matchesMethod(ContrastMethod other, boolean trace) {
        // Runtime class names may use slashes, e.g. "java/lang/String", so they are converted to
        // dotted form before comparing.
        String otherClassName = other.getClassName().replace("/",".");
        if (!className.equals(otherClassName))
        {
            if (trace)
                log.debug("Class name didnt match ["+className+","+otherClassName+"]");
            return false;
        }
        
        // Classes listed in dontInherit are refused even when the class name itself matched.
        if (dontInherit!=null&&dontInherit.contains(otherClassName)) {
            if (trace)
                log.debug("Ignoring <dont-inherit> class for "+otherClassName);
            return false;
        }
        
        if (!methodName.matches(other.getMethodName()))
        {
            if (trace)
                log.debug("Method name didnt match ["+methodName.getSimplePattern()+","+other.getMethodName()+"]");
            return false;
        }
        /* Check method parameters */
        String [] otherParameterTypes = other.getParameterTypeNames();
        // A pattern with no parameter types matches only methods that take no arguments.
        if (parameterTypes.length==0&&otherParameterTypes.length!=0)
        {
            if (trace)
                log.debug("Parameter count should be zero [was "+otherParameterTypes.length+"]");
            return false;
        }
        /* Special case to match any number of types */
        if (parameterTypes.length==1&&"*".equals(parameterTypes[0])) {
            if (trace)
                log.debug("Matched on wildcard!");
            return true;
        }
        
        // A "*" matches its own position and everything after it. Pattern ["int","*"] against
        // ["int"] matches at cam=1 because 1>=1. Pattern ["int","String"] against ["int"] fails at
        // cam=1 because the actual list has run out.
        for (int cam=0;cam<parameterTypes.length;cam++) {
            if ("*".equals(parameterTypes[cam])&&otherParameterTypes.length>=cam){
                if (trace)
                    log.debug("Matched on non-first wildcard!");
                return true;
            }
            if (otherParameterTypes.length==cam) {
                if (trace)
                    log.debug("Not enough parameters to match");
                return false;
            }
            if (!parameterTypes[cam].equals(otherParameterTypes[cam])){
                if (trace)
                    log.debug("Incorrect parameter type ["+parameterTypes[cam]+","+otherParameterTypes[cam]+"]");
                return false;
            }
        }
        // The loop has already rejected methods with too few parameters, so only extra parameters
        // are left to check here. Pattern ["int"] against ["int","long"] gets through the loop but
        // fails here because 2>1.
        if (otherParameterTypes.length>parameterTypes.length) {
            if (trace)
                log.debug("Too many parameters to match");
            return false;
        }
        if (trace)
            log.debug("Matched!");
        /* We made it now we match */
        return true;
    }
    
    
}
