/*
 * Profiles an application whose libraries are the jars on the JVM class path. profile walks
 * java.class.path once and keeps only existing, openable jars outside java.home. It analyzes each
 * kept jar with JarAnalyzer and stores the result in the inherited libraries map under a
 * normalized URL key. Then it sets profiled, after which onNewClassLoad stops deferring loads and
 * matchLibrary can credit classes to these jars.
 */
package com.telrenix.contrast.runtime.agent.apps.profiling;

import com.telrenix.contrast.org.apache.commons.lang.StringUtils;
import com.telrenix.contrast.org.slf4j.Logger;
import com.telrenix.contrast.org.slf4j.LoggerFactory;
import com.telrenix.contrast.runtime.agent.CodeSourceScanner;
import com.telrenix.contrast.runtime.agent.apps.profiling.library.JarAnalyzer;
import com.telrenix.contrast.runtime.agent.apps.profiling.library.LibraryInfo;
import com.telrenix.contrast.runtime.util.config.PrivilegedProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.jar.JarFile;

public class ClasspathApplication extends ProfiledApplication {

    private static final Logger LOG = LoggerFactory.getLogger(ClasspathApplication.class);

    public ClasspathApplication(String name) {
        this.displayName = name;
    }

    /**
     * In this case profiling the app simply involves walking the classpath and analyzing each jar.
     */
    @Override
    public void profile() {
        // The split follows File.pathSeparator, so it matches the platform's separator; an entry
        // such as a class directory fails the .jar test below and is skipped.
        String cp = PrivilegedProperties.getSystemProperty("java.class.path");
        String[] parts = cp.split(File.pathSeparator);
        for (String entryPath : parts) {

            LOG.debug("Analyzing classpath entry {}", entryPath);

            // The tests short-circuit in order, so isValidJar, the only one that touches the file
            // system, runs only for .jar names outside java.home.
            if (!entryPath.endsWith(".jar") || isInJavaHome(entryPath) || !isValidJar(entryPath)) {
                LOG.debug("Ignoring jar {}", entryPath);
                continue;
            }

            LOG.debug("Adding jar entry {}", entryPath);

            File jarFile = new File(entryPath);
            LibraryInfo info = JarAnalyzer.analyzeJar(jarFile.getName(), jarFile);
            try {
                // This is the same toLibraryKey normalization that matchLibrary applies to a
                // class's code source URL; file:/opt/app/lib/foo.jar lowercases to itself and has
                // no /web-inf/ segment or trailing slash to trim.
                String uriKey = toLibraryKey(jarFile.toURL());
                libraries.put(uriKey, info);
            } catch (MalformedURLException e) {
                LOG.error("Problem getting URL or jar file {}", entryPath);
            }

        }

        // Until this flag is set, onNewClassLoad defers every load that has a class loader instead
        // of matching it.
        profiled = true;

    }

    private boolean isValidJar(String entryPath) {
        File file = new File(entryPath);
        if (file.exists()) {
            try {
                new JarFile(file);
                return true;
            } catch (IOException e) {
                return false;
            }
        }
        return false;
    }

    private boolean isInJavaHome(String entryPath) {
        String javaHome = PrivilegedProperties.getSystemProperty("java.home");
        if (!StringUtils.isEmpty(javaHome)) {
            // This is a plain substring test: a path containing the java.home value anywhere is
            // excluded, and an empty or missing java.home excludes nothing.
            return entryPath.contains(javaHome);
        }
        return false;
    }

    @Override
    protected boolean matchClassUrl(String className, URL codeSourceLocationURL) {
        return false; // library matching is done by matchLibrary(String, URL)
    }

    @Override
    public InputStream getResourceAsStream(String path) throws IOException {
        File file = new File(path);
        return new FileInputStream(file);
    }

    @Override
    public void handleAgentContext(CodeSourceScanner context) {
        /* intentionally empty */
    }
}
