package com.telrenix.contrast.runtime.container;

import com.telrenix.contrast.runtime.util.ColdFusionUtil;

import java.io.File;
import java.io.IOException;
import java.lang.management.RuntimeMXBean;

/**
 * Both the running and the installed checks depend only on ColdFusionUtil; the bean and the
 * directory are ignored. install always returns false.
 */
public class ColdFusion9Target extends ColdFusionBase {

	@Override
	public boolean isRunningIn(RuntimeMXBean runtimeMXBean) {
		return ColdFusionUtil.isColdFusionConfigured();
	}

	@Override
	public String getId() {
		return "coldfusion9";
	}

	@Override
	public String getDisplayName() {
		return "ColdFusion 9";
	}

	@Override
	public boolean isInstalledIn(File applicationDirectory) {
		return ColdFusionUtil.isColdFusionConfigured();
	}

	@Override
	public boolean install(File applicationDirectory) throws IOException {
		// no automatic installer for ColdFusion
		return false;
	}

}
