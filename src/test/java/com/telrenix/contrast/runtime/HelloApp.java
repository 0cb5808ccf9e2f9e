/*
 * Prints one fixed line and exits, so a test can see the application ran.
 */
package com.telrenix.contrast.runtime;

/** Test helper: the smallest application, run under the agent to see that it still runs. */
public class HelloApp {
	public static void main(String[] args) {
		System.out.println("hello from the application");
	}
}
