/*
 * Holds a web app's profiling results (class count, count of WEB-INF class URLs, class and library
 * entries) and drives the profiling itself. profile picks ReflectiveAppProfiler when a reflection
 * target was set and DirectoryAppProfiler otherwise, runs it, replays pending class loads and then
 * orphaned loads for this app's classloader, and finally drops the target. The chosen profiler is
 * kept so that getResourceAsStream reads through the same route; it stays null until profile has
 * run.
 */
package com.telrenix.contrast.runtime.agent.apps.webprofile;

import com.telrenix.contrast.org.slf4j.Logger;
import com.telrenix.contrast.org.slf4j.LoggerFactory;
import com.telrenix.contrast.runtime.ClassOrphanage;
import com.telrenix.contrast.runtime.Contrast;
import com.telrenix.contrast.runtime.agent.apps.ProfilingException;
import com.telrenix.contrast.runtime.agent.apps.WebApplicationProfiler;
import com.telrenix.contrast.runtime.agent.apps.profiling.ApplicationEntry;
import com.telrenix.contrast.runtime.agent.apps.profiling.PendingClassLoad;
import com.telrenix.contrast.runtime.agent.apps.profiling.ProfiledApplication;
import com.telrenix.contrast.runtime.agent.CodeSourceScanner;
import com.telrenix.contrast.runtime.policy.rules.providers.ApplicationAnalyzer;
import com.telrenix.contrast.runtime.policy.rules.providers.RuleProvider;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * A profiled web application.
 * 
 */
public class WebApp extends ProfiledApplication {

    private static final Logger LOG = LoggerFactory.getLogger(WebApp.class);

    /** The number of classes found under WEB-INF/classes */
    long classCount;

    /** Number of loaded classes whose URL lies under /WEB-INF */
    long webInfResourceCount = 0;

    /**
     * Copy-on-write sets ignore duplicate entries and iterate over a snapshot, so
     * handleAgentContext can loop while profilers add entries. The setters replace a set with the
     * caller's own.
     */
    protected Set<ApplicationEntry> classEntries = new CopyOnWriteArraySet<ApplicationEntry>();
    protected Set<ApplicationEntry> libEntries = new CopyOnWriteArraySet<ApplicationEntry>();

    protected Object reflectTarget;

    protected WebApplicationProfiler profiler;

    public long getClassCount() {
        return classCount;
    }

    public void setClassCount(long classCount) {
        this.classCount = classCount;
    }

    public long getWebInfResourceCount() {
        return webInfResourceCount;
    }

    public void setWebInfResourceCount(long webInfResourceCount) {
        this.webInfResourceCount = webInfResourceCount;
    }

    public Set<ApplicationEntry> getClassEntries() {
        return classEntries;
    }

    public void addClassEntry(ApplicationEntry classEntry) {
        this.classEntries.add(classEntry);
    }

    public void setClassEntries(Set<ApplicationEntry> classEntries) {
        this.classEntries = classEntries;
    }

    public Set<ApplicationEntry> getLibEntries() {
        return libEntries;
    }

    public void setLibEntries(Set<ApplicationEntry> libEntries) {
        this.libEntries = libEntries;
    }

    public void addLibEntry(ApplicationEntry libEntry) {
        this.libEntries.add(libEntry);
    }

    public void setReflectTarget(Object target) {
        this.reflectTarget = target;
    }

    /**
     * Tells the app to do its initial profiling, reflectively if a reflection
     * target was set and from the filesystem otherwise, then handles the
     * class loads that were waiting for this app.
     * 
     */
    @Override
    public void profile() {
        // A reflection target has to be set before profile is called for the reflective route to
        // be chosen.
        if (reflectTarget != null) {
            profiler = new ReflectiveAppProfiler(reflectTarget);
        } else {
            profiler = new DirectoryAppProfiler();
        }
        try {
            profiler.profile(this);
        } catch (ProfilingException e) {
            LOG.error("Problem profiling app {}", getDisplayName(), e);
        }
        markProfiled();

        // first, go through any pending classloads
        for (PendingClassLoad load : pendingClassLoads) {
            onNewClassLoad(load.getClassName(), load.getClassLoader(),
                    load.getProtectionDomain());
        }
        // then, go through anything in the orphanage that was
        // waiting for this app's classloader
        for (PendingClassLoad recommendation : ClassOrphanage.getInstance().removeOrphans(getClassloaderId())) {
            LOG.debug("Took {} from orphanage and passing to {}", 
                    recommendation.getClassName(), getDisplayName());
            onNewClassLoad(recommendation.getClassName(), recommendation.getClassLoader(),
                    recommendation.getProtectionDomain());
        }

        markDirty();

        // drop the reflection target once profiling is done
        reflectTarget = null;
        LOG.debug("Orphanage now has {} classes", ClassOrphanage.getInstance().orphanCount());

    }

    /**
     * Attach the code source to every class entry that has none yet and whose
     * name matches it.
     * 
     */
    @Override
    public void handleAgentContext(CodeSourceScanner scanner) {
        // An entry matches when its name equals the scanner's getSourceVersion(); entries that
        // already have an application are skipped, so the first matching scanner is kept.
        for (ApplicationEntry entry : classEntries) {
            // only check entries without an application
            if (entry.hasApplication()) {
                continue;
            }
            if (entry.getName().equals(
                    scanner.getSourceVersion())) {
                entry.setApplication(scanner);
            }
        }
    }

    /**
     * A fresh instance of each registered provider class is made on every call, and a class that
     * fails to instantiate is skipped. Only analyzers that support WebApp receive the web.xml
     * text, and an error in one analyzer does not stop the rest.
     */
    public void notifyRuleProviders(String webXml) {
        LOG.debug("Letting rule providers know about new app loaded");
        // notify rule providers of currently loaded app/root
        Collection<RuleProvider> faulty = new ArrayList<RuleProvider>();
        for (Class<? extends RuleProvider> providerClz : Contrast.getPolicy()
                .getRuleProviders()) {
            try {
                faulty.add(providerClz.newInstance());
            } catch (Throwable t) {
                LOG.error("Failed to load rule provider {}",
                        providerClz.getName(), t);
            }
        }

        for (RuleProvider ruleProvider : faulty) {
            ApplicationAnalyzer provider = ruleProvider.getApplicationAnalyzer();
            if (provider != null) {
                LOG.debug("Handing analysis of web root to {}", provider.getClass().getName());
                try {
                    if (provider.supports(WebApp.class)) {
                        provider.onApplicationResolution(this, webXml);
                    }
                } catch (Throwable t) {
                    LOG.error("Problem during onWebXmlLoaded() for {}", ruleProvider.getClass().getName(), t);
                }
            }
        }
    }

 
    @Override
    public void onRequestEnd() {
        // no-op.
    }

    @Override
    protected boolean matchClassUrl(String name, URL classUrl) {
        // Any URL whose text contains "/WEB-INF" matches and bumps the counter once per call, e.g.
        // "file:/srv/app/WEB-INF/classes/A.class".
        if (classUrl.toString().contains(WebAppConstants.WEB_INF_PATH)) {
            webInfResourceCount ++;
            return true;
        }
        return false;
    }

    @Override
    public InputStream getResourceAsStream(String resourceName)
            throws IOException {
        // profile must have run first, since profiler is null until then.
        return profiler.getResource(resourceName);
    }

}
