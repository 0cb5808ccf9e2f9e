package com.telrenix.contrast.runtime.test;

/**
 * Test helper: the class a hotpatch replaces (TransformerOptionsTest). Its package is one the agent's transformer
 * does not skip.
 */
public class Greeter {
	public static String greet() {
		return "original greeting";
	}
}
