package com.telrenix.contrast.runtime.test;

/** Test helper: a plain application (no web container) that prints what Greeter says. */
public class GreeterApp {
	public static void main(String[] args) {
		System.out.println("greeter says: " + Greeter.greet());
	}
}
