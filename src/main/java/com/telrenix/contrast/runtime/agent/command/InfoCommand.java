/*
 * Prints the current engine configuration to standard output as a heading, then one labelled line
 * per setting, all read from the configuration returned by Contrast.currentConfig(). The log file
 * line shows the path, or "[false]" when no file is set. Proxy lines appear only when the
 * configuration reports that a proxy is used.
 */
package com.telrenix.contrast.runtime.agent.command;

import com.telrenix.contrast.runtime.Contrast;
import com.telrenix.contrast.runtime.config.ContrastConfig;
import com.telrenix.contrast.runtime.util.StringUtil;

/**
 * Prints basic info about this Contrast engine.
 */

public class InfoCommand extends Command {


	@Override
	public void execute(String[] args) {
		ContrastConfig config = Contrast.currentConfig();



		System.out.println("Engine Configuration");
		System.out.println("====================");

		System.out.println("Reporting to: " + config.getTeamServerUrl());
		System.out.println("User ID: " + config.getUserId());
		System.out.println("User Service Key: " + config.getUserKey());
		System.out.println("API-Key: " + config.getGlobalKey());
		System.out.println("Engine Log Level: " + config.getLogLevelStr());

		System.out.print("Log to File: ");
		if (!StringUtil.isEmpty(config.getLogFile())) {
			System.out.println(config.getLogFile());
		} else {
			System.out.println("[false]");
		}

		System.out.println("Log to Console: " + (config.isToConsole() ? "yes" : "no"));

		if (config.shouldProxy()) {
			System.out.println("HTTP Proxy Host: " + config.getProxyHost());
			System.out.println("HTTP Proxy Port: " + config.getProxyPort());
			if (!StringUtil.isEmpty(config.getProxyUser())) {
				// A fixed mask is printed after the proxy user name in place of any password.
				System.out.println("HTTP Proxy User: " + config.getProxyUser() + ":*******");
			}
		}
	}

	@Override
	public String getName() {
		return "info";
	}

	@Override
	public String getDescription() {
		return "get basic info about this Contrast engine";
	}

}
