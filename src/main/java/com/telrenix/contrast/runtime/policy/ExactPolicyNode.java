package com.telrenix.contrast.runtime.policy;

import com.telrenix.contrast.org.apache.log4j.Logger;
import com.telrenix.contrast.runtime.agent.DontObfuscate;
import com.telrenix.contrast.runtime.model.ContrastMethod;
import com.telrenix.contrast.runtime.util.ObjectShare;

import java.util.Arrays;

/**
 * Node with exact methodname and parameters
 * 
 *
 */
@DontObfuscate
public class ExactPolicyNode extends PolicyNode {

	private static final Logger log = Logger.getLogger(ExactPolicyNode.class);

	/** The class name */
	protected String className;
	/** The method pattern
	 *  We still use the SimplePattern class because it contains unescaping code.
	 */
	protected SimplePattern methodName;

	/** The method parameters we are calling */
	protected String[] parameterTypes;
	
	/** The tags for this method */
	protected String[] tags;
	
	/** The projected tags if this method uses our projection logic */
	protected String[] projectedTags;
	
	/** A human-readable label of this model */
	protected String label;

	/**
	 * Ctor
	 */
	public ExactPolicyNode() {
	}
	
	/**
	 * Ctor
	 * @param className the object's class
	 * @param methodName the object's return type and name
	 * @param parameterTypes allowed parameter types
	 */
	public ExactPolicyNode(String className, SimplePattern methodName, String[] parameterTypes) {
		this.className = className;
		this.methodName = methodName;
		this.parameterTypes = parameterTypes;
		// Tags start as the shared empty array rather than null. The no-arg constructor leaves
		// tags, className, methodName and parameterTypes null, and match needs all of them set.
		this.tags = ObjectShare.EMPTY_STRING_ARRAY;
		this.projectedTags = ObjectShare.EMPTY_STRING_ARRAY;
	}

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public SimplePattern getMethodName() {
		return methodName;
	}

	public void setMethodName(SimplePattern methodName) {
		this.methodName = methodName;
	}

	public String[] getParameterTypes() {
		return parameterTypes;
	}

	public void setParameterTypes(String[] parameterTypes) {
		this.parameterTypes = parameterTypes;
	}

	public String[] getTags() {
		return tags;
	}

	public void setTags(String[] tags) {
		this.tags = tags;
	}
	
	public String[] getProjectedTags() {
		return projectedTags;
	}
	
	public void setProjectedTags(String[] projectedTags) {
		this.projectedTags = projectedTags;
	}


	/**
	 * Does the supplied method match this node?
	 * @param method the method to check match
	 * @return true if the method matches, false otherwise
	 */
	public boolean match(ContrastMethod method) {
		return this.match(method, false);
	}
	/**
	 * Does the supplied method match this node?
	 * @param method the method to check match
	 * @param trace if true spit out debug statements
	 * @return true if the method matches, false otherwise
	 */
	public boolean match(ContrastMethod method, boolean trace) {
		// Method class names may arrive in slash form and are turned into dotted form first, so
		// "java/lang/String" compares equal to a stored "java.lang.String".
		String clazz = method.getClassName().replace("/",".");
		if (!className.equals(clazz)) {
			if (trace)
				log.debug("Classes didn't match ["+className+","+method.getClassName()+"]");
			return false;
		}
		// Only the method name goes through the pattern; the class name must match exactly.
		if (!methodName.matches(method.getMethodName())) {
			if (trace)
				log.debug("Method pattern didn't match ["+methodName.getSimplePattern()+","+method.getMethodName()+"]");
			return false;
		}			
		String [] paramTypes = method.getParameterTypeNames();
		// The parameter count must be equal. A "*" entry here is compared as plain text and gets
		// no wildcard meaning, unlike in MethodPattern.
		if (paramTypes.length != parameterTypes.length) {
			if (trace)
				log.debug("Method type length didn't match ["+parameterTypes.length+","+paramTypes.length+"]");
			return false;
		}
		for (int cam=0;cam<parameterTypes.length;cam++){
			if (!parameterTypes[cam].equals(paramTypes[cam])){
				if (trace)
					log.debug("Parameter "+cam+" didn't match ["+parameterTypes[cam]+","+paramTypes[cam]+"]");
				return false;
			}
		}
		if (trace) {
			log.debug("Method matched ["+method.toString());
		}
		return true;
	}
	

	@Override
	public String toString() {
		return toString(true);
	}
	/**
	 * The output looks like "a.B.m(int,java.lang.String)". A trailing "*" is added only when the
	 * flag is true and the node is inheritable.
	 */
	public String toString(boolean withInheritCharacter) {
		StringBuilder builder = new StringBuilder();
		builder.append(className+"."+methodName+"(");
		if (parameterTypes!=null) {
			for (int i=0;i<parameterTypes.length;i++)
			{
				builder.append(parameterTypes[i]);
				if (i!=parameterTypes.length-1) {
					builder.append(",");
				}
			}
		}
		builder.append(")");
		if (withInheritCharacter&&isInheritable()) {
			builder.append("*");
		}
		return builder.toString();
	}

	
	/**
	 * Determine if this method node has wildcard matches in the method name
	 * or parameter types
	 * @return true if wildcarded.
	 */
	public boolean hasWildcards() {
		// Any "*" in the method name counts. A parameter counts only when it is exactly "*", so
		// "java.lang.*" is not a wildcard.
		if (methodName.getSimplePattern().contains("*")) {
			return true;
		}
		for (String param : parameterTypes) {
			if ("*".equals(param)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public int hashCode() {
		// The hash covers the class, the method pattern text and the parameter types. Tags,
		// projected tags and label are left out, the same as in equals.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((className == null) ? 0 : className.hashCode());
		// This dereferences methodName without a check, so hashCode needs methodName to be set.
		result = prime * result + ((methodName.getSimplePattern() == null) ? 0 : methodName.getSimplePattern().hashCode());
		if (parameterTypes != null) {
	        for (String parameterType : parameterTypes) {
					result = prime * result + parameterType.hashCode();
	        }
		}
		return result;
    }

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ExactPolicyNode other = (ExactPolicyNode) obj;
		if (className == null) {
			if (other.className != null)
				return false;
		} else if (!className.equals(other.className))
			return false;
		
		// Method names are compared by their pattern text, so two SimplePattern objects built from
		// the same string are equal here.
		if (methodName == null) {
			if (other.methodName != null)
				return false;
		} else if (!methodName.getSimplePattern().equals(other.methodName.getSimplePattern()))
			return false;
		if (!Arrays.equals(parameterTypes, other.parameterTypes))
			return false;
		return true;
	}

}
