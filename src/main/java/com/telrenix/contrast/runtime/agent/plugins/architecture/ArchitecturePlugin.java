/*
 * Connects the architecture feature to the agent: it identifies itself by the prefix architecture,
 * returns a new ArchitectureClassListener on each call, and renders an application's stored
 * components as an XML fragment.
 */
package com.telrenix.contrast.runtime.agent.plugins.architecture;

import com.telrenix.contrast.runtime.agent.DontObfuscate;
import com.telrenix.contrast.runtime.agent.apps.Application;
import com.telrenix.contrast.runtime.agent.plugins.ContrastPlugin;
import com.telrenix.contrast.runtime.agent.plugins.NewClassEventListener;
import com.telrenix.contrast.runtime.agent.plugins.architecture.components.ArchitectureComponent;

import java.util.Set;

@DontObfuscate
public class ArchitecturePlugin extends ContrastPlugin {
    /**
     * Also the key under which an application's component set is looked up.
     */
    public final static String pluginPrefix = "architecture";

    @Override
    public String getPrefix() {
        return pluginPrefix;
    }

    @Override
    public NewClassEventListener getNewClassEventListener() {
        return new ArchitectureClassListener();
    }

    @Override
    public String getAppInfoXML(Application theApp) {
        StringBuilder sb = new StringBuilder();

        @SuppressWarnings("unchecked")
        Set<ArchitectureComponent> components = (Set<ArchitectureComponent>) theApp.getPluginData(pluginPrefix);

        sb.append("<components>");

        if (components != null) {
            // Iteration holds the set's monitor, so code that locks the same set while adding
            // cannot change it mid-loop; with no stored data the result is just
            // <components></components>.
            synchronized (components) {
                for (ArchitectureComponent component : components) {
                    sb.append(component.toXml());
                }
            }
        }

        sb.append("</components>");

        return sb.toString();
    }

}
