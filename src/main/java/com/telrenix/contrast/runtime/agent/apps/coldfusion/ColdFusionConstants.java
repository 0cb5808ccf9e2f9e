/*
 * Declares the technology name constant "CFML" for ColdFusion applications.
 */
package com.telrenix.contrast.runtime.agent.apps.coldfusion;

public interface ColdFusionConstants {

	String TECHNOLOGY_NAME = "CFML";
	
}
