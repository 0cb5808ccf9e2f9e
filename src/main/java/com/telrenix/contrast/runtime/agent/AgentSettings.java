/*
 * Holds the serializable settings an agent is given: rule names, a byte payload, an API key, an
 * agent name and class names, each with a plain getter and setter. hasPayload is true only when
 * the payload array is non-null and holds at least one byte.
 */
package com.telrenix.contrast.runtime.agent;

import java.io.Serializable;
import java.util.List;

public class AgentSettings implements Serializable {

	private static final long serialVersionUID = 5020093927834892215L;

	private List<String> ruleNames;
	private byte[] payload;
	private String apiKey;
	private String agentName;
	private String[] classNames;

	public List<String> getRuleNames() {
		return ruleNames;
	}

	public void setRuleNames(List<String> ruleNames) {
		this.ruleNames = ruleNames;
	}

	/**
	 * Returns the stored array itself, so a caller that writes into it changes these settings.
	 */
	public byte[] getPayload() {
		return payload;
	}

	public void setPayload(byte[] payload) {
		this.payload = payload;
	}

	public String getApiKey() {
		return apiKey;
	}

	public void setApiKey(String apiKey) {
		this.apiKey = apiKey;
	}

	public boolean hasPayload() {
		return payload != null && payload.length > 0;
	}

	public String getAgentName() {
		return agentName;
	}

	public void setAgentName(String agentName) {
		this.agentName = agentName;
	}

	public String[] getClassNames() {
		return classNames;
	}

	public void setClassNames(String[] classNames) {
		this.classNames = classNames;
	}

}
