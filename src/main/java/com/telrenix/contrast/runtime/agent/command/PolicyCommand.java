/*
 * Sends a startup request built from the current configuration to the Team Server through
 * HttpReportClient and prints the response body, the policy, to standard output. An IOException is
 * reported on standard error together with the configured server URL.
 */
package com.telrenix.contrast.runtime.agent.command;

import com.telrenix.contrast.runtime.Contrast;
import com.telrenix.contrast.runtime.config.ContrastConfig;
import com.telrenix.contrast.runtime.transport.HttpReportClient;
import com.telrenix.contrast.runtime.transport.StartupMessageBuilder;

import java.io.IOException;

/**
 * Outputs the raw Contrast policy to the console.
 */
public class PolicyCommand extends Command {
	
	@Override
	public void execute(String[] args) {
		ContrastConfig config = Contrast.currentConfig();

		try {
			HttpReportClient client = new HttpReportClient();
			// Only the response body is printed; the rest of the response is discarded.
			String policy = client.send(new StartupMessageBuilder().buildStartupRequest(config, true, "2.0", null)).getBody();
	        System.out.println(policy);
		} catch (IOException e) {
			System.err.println("Problem reaching out to Contrast TeamServer at " + config.getTeamServerUrl());
			e.printStackTrace();
		}
	}

	@Override
	public String getName() {
		return "policy";
	}

	@Override
	public String getDescription() {
		return "dumps the latest policy from the TeamServer to stdout";
	}

}
