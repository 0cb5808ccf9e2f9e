/*
 * Holds a named condition with an id, a message, an enabled flag and an AND or OR operator
 * alongside a list of clauses. It only stores data set through setters: enabled starts false, the
 * other fields start null, and nothing here evaluates the clauses.
 */
package com.telrenix.contrast.runtime.policy.rules.support;

import java.util.List;

/**
 * Conditional expression made of clauses
 */
public class Condition {

	private String name;
	private String id;
	private String message;
	private boolean enabled;
	private Operator operator;
	private List<Clause> clauses;
	
	public static enum Operator {
		AND, OR;
	}
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	public boolean isEnabled() {
		return enabled;
	}
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	public Operator getOperator() {
		return operator;
	}
	public void setOperator(Operator operator) {
		this.operator = operator;
	}
	public List<Clause> getClauses() {
		return clauses;
	}
	/**
	 * Stores the given list itself, so later changes to that list show through getClauses.
	 */
	public void setClauses(List<Clause> clauses) {
		this.clauses = clauses;
	}
}
