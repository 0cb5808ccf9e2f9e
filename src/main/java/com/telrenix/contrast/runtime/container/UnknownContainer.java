package com.telrenix.contrast.runtime.container;

import java.io.File;
import java.lang.management.RuntimeMXBean;

/**
 * Fallback container type: it matches any runtime, but is never detected in a directory
 * and cannot be installed into.
 */
public class UnknownContainer extends ServerTarget {
    @Override
    public boolean isRunningIn(RuntimeMXBean runtimeMXBean) {
        // This is always true, so any search that reaches this type stops here. It only suits the
        // last slot.
        return true;
    }

    @Override
    public String getId() {
        return "unknown";
    }

    @Override
    public String getDisplayName() {
        return "Unknown";
    }

    @Override
    public boolean isInstalledIn(File installDir) {
        return false;
    }

    @Override
    public boolean install(File installDir) {
        // Installation is refused, and the refusal is reported on stdout.
        System.out.println("[!] Can't install() on unknown container type");
        return false;
    }
}
