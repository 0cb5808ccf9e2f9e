/*
 * A deprecated plugin whose only behaviour is identifying itself by the "sitemap" prefix.
 */
package com.telrenix.contrast.runtime.agent.plugins.sitemap;

import com.telrenix.contrast.runtime.agent.DontObfuscate;
import com.telrenix.contrast.runtime.agent.plugins.ContrastPlugin;

@Deprecated
@DontObfuscate
public class SitemapPlugin extends ContrastPlugin {

    static final String PREFIX = "sitemap";

    @Override
    public String getPrefix() {
        return PREFIX;
    }
}
