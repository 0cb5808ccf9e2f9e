/*
 * Carries host, port, name and vendor parsed from one database URL.
 */
package com.telrenix.contrast.runtime.agent.plugins.architecture.controller;

import com.telrenix.contrast.runtime.agent.DontObfuscate;

@DontObfuscate
public class DbInfoBlock {
	
	public String host;
	public String port;
	public String name;
	public String vendor;
}
