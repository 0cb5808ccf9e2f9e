package com.telrenix.contrast.runtime.policy;

import com.telrenix.contrast.runtime.agent.DontObfuscate;

import java.util.List;

/**
 * Base class for all policy nodes.
 * 
 *
 */
@DontObfuscate
public abstract class PolicyNode {

	/** The parent policy of this node */
	ContrastPolicy policy;
	
	/**
	 * Get the policy parent
	 * @return the policy parent
	 */
	public ContrastPolicy getPolicy() {
        return policy;
    }

	/**
	 * Set the parent
	 * @param policy the policy this node comes from
	 */
	public void setPolicy(ContrastPolicy policy) {
        this.policy = policy;
    }

	/**
	 * Nodes are inheritable unless told otherwise, and ExactPolicyNode.toString marks them with
	 * "*".
	 */
	public boolean isInheritable() {
    	return inheritable;
    }

	public void setInheritable(boolean inheritable) {
    	this.inheritable = inheritable;
    }

	/** Should this node apply to subclasses? */
	private boolean inheritable=true;
	
	/** List of classes that should not inherit this method, even though their implementing classes/interface does inherit this */
    protected List<String> dontInherit;

    /**
     * This may be null. The matchers check for null before calling contains, so null behaves like
     * an empty list.
     */
    public List<String> getDontInherit() {
        return dontInherit;
    }

    public void setDontInherit(List<String> dontInherit) {
        this.dontInherit = dontInherit;
    }
}
