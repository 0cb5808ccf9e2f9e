package com.telrenix.contrast.runtime.policy;

import com.telrenix.contrast.org.apache.log4j.Logger;
import com.telrenix.contrast.runtime.agent.DontObfuscate;
import com.telrenix.contrast.runtime.model.ContrastMethod;
import com.telrenix.contrast.runtime.util.ObjectShare;

/**
 * A method pattern is a single method matcher.
 * 
 *
 */
@DontObfuscate
public class MethodPattern extends ExactPolicyNode {

	private static final Logger log = Logger.getLogger(MethodPattern.class);
	
	/** The group ID */
	String groupId;
	
	/** Targets */
	String[] targets;

    /** Deep */
    boolean deep;
    
    /** Name associated with a method */
    String name;
	
	/**
	 * Ctor
	 * @param methodSig the signature of the method
	 */
	public MethodPattern(String methodSig) {
		// Parses a signature such as "java.lang.String.substring(int, int)" into class
		// "java.lang.String", method "substring" and parameter types ["int","int"].
		int pIndex = methodSig.indexOf("(");
		int pIndex2 = methodSig.indexOf(")");
		
		// Searching backward from the "(" means dots inside parameter types never count. If there
		// is no "(" or no dot before it, the substring call below throws.
		int lastPeriod = methodSig.lastIndexOf(".",pIndex);
		
		this.className = methodSig.substring(0,lastPeriod);

		/* Do method name */
		String methodName = methodSig.substring(lastPeriod+1,pIndex);
		this.methodName = new com.telrenix.contrast.runtime.policy.SimplePattern(methodName);
		
		/* Do parameter types */
		String parameters = methodSig.substring(pIndex+1,pIndex2).replaceAll("\\s","");
		// Empty parentheses give the shared empty array, because "".split(",") would return [""]
		// and count as one parameter.
		if (parameters.length()==0) {
			this.parameterTypes = ObjectShare.EMPTY_STRING_ARRAY;
		}
		else {
			this.parameterTypes = parameters.split(",");
		}
	}

	/**
	 * Get the group id
	 * @return the group id
	 */
	public String getGroupId() {
		return groupId;
	}

	/**
	 * Set the group id
	 * @param groupId the group id associated with this method
	 */
	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}
	
	/**
	 * Get targets
	 * @return targets
	 */
	public String[] getTargets() {
		return targets;
	}

	public void setTargets(String[] targets) {
		this.targets = targets;
	}

    /**
     * Get deep
     * @return deep boolean
     */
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

	/**
	 * Does this method match the supplied one?
     * @param other the other method
     * @return true if all info matches
     */
	public boolean matchesMethod(ContrastMethod other) {
	    return this.matchesMethod(other, false);
	}

	/**
	 * Does this method match the supplied one?
	 * @param other the other method
	 * @param trace indicate whether to spit out debugging
	 * @return true if all info matches
	 */
	public boolean matchesMethod(ContrastMethod other, boolean trace) {
		String otherClassName = other.getClassName().replace("/",".");
		if (!className.equals(otherClassName))
		{
			if (trace)
				log.debug("Class name didnt match ["+className+","+otherClassName+"]");
			return false;
		}
		
		// A class listed in dontInherit is rejected even when its class name matches exactly.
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
		// A pattern with no parameters matches only methods with no parameters.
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
		
		// A "*" at position cam accepts everything from that position on. For example, "(int,*)"
		// matches (int), (int,String) and (int,String,long).
		for (int cam=0;cam<parameterTypes.length;cam++) {
			if ("*".equals(parameterTypes[cam])&&otherParameterTypes.length>=cam){
				if (trace)
					log.debug("Matched on non-first wildcard!");
				return true;
			}
			// The other method ran out of parameters before the pattern did.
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
		if (otherParameterTypes.length!=parameterTypes.length) {
			if (trace)
				log.debug("Parameter count didnt match ["+parameterTypes.length+","+otherParameterTypes.length+"]");
			return false;
		}
		if (trace)
			log.debug("Matched!");
		/* We made it now we match */
		return true;
	}
	
	
}
