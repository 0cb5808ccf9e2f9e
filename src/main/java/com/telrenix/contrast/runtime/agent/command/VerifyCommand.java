/*
 * Passes the directory named by the first argument to AsmTypes.countClassesIn, and reports an
 * IOException on standard error. With no argument it prints a usage message to standard error
 * instead.
 */
package com.telrenix.contrast.runtime.agent.command;

import com.telrenix.contrast.runtime.util.AsmTypes;

import java.io.IOException;

/**
 * Verifies the bytecode weaved by Contrast in the classes of a given directory.
 */
public class VerifyCommand extends Command {

	@Override
	public void execute(String[] args) {
		// Only the first argument is used; any further arguments are ignored.
		if (args.length != 0) {
			String dir = args[0];

			try {
				AsmTypes.countClassesIn(dir);
			} catch (IOException e) {
				System.err.println("[!] Problem verifying weaved classes");
				e.printStackTrace();
			}
		} else {
			System.err.println("[!] Missing argument.");
			System.err.println("[!] Usage: java -jar contrast.jar verify <dir_to_scan>");
		}
	}

	@Override
	public String getName() {
		return "verify";
	}

	@Override
	public String getDescription() {
		return "verifies legality of bytecode weaved by Contrast (advanced)";
	}

}
