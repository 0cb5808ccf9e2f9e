/*
 * Profiles a web app by calling getResourceAsStream and getResourcePaths reflectively on a target
 * object, so the app is read through that object rather than from an unpacked directory. profile
 * must run first: it looks up both methods, then reads WEB-INF/web.xml for the display name and
 * rule-provider analysis, walks WEB-INF/classes to count and hash class files, walks the root
 * content to record views and technologies, and finally analyzes each new archive in WEB-INF/lib.
 * Every step writes into the shared WebApp, and getResource later reuses the cached stream method.
 */
package com.telrenix.contrast.runtime.agent.apps.webprofile;

import com.telrenix.contrast.org.apache.commons.codec.digest.DigestUtils;
import com.telrenix.contrast.org.apache.commons.io.IOUtils;
import com.telrenix.contrast.org.slf4j.Logger;
import com.telrenix.contrast.org.slf4j.LoggerFactory;
import com.telrenix.contrast.runtime.agent.apps.Application;
import com.telrenix.contrast.runtime.agent.apps.ProfilingException;
import com.telrenix.contrast.runtime.agent.apps.profiling.ApplicationEntry;
import com.telrenix.contrast.runtime.agent.apps.profiling.library.JarAnalyzer;
import com.telrenix.contrast.runtime.agent.apps.profiling.library.LibraryInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Scanner;
import java.util.Set;

/**
 * Profiles an app using reflection on an object that serves the app's
 * resources, so the app need not be unpacked on the filesystem.
 * 
 */
public class ReflectiveAppProfiler extends AbstractWebProfiler {

    /**
     * Parameter list of the two single-String lookup methods, used with both getDeclaredMethod and
     * getMethod.
     */
    private static final Class<?>[] STRING_ARG_TYPES = { String.class };

    private static final Logger LOG =
         LoggerFactory.getLogger(ReflectiveAppProfiler.class);

    /** The object we reflectively examine */
    private Object target;

    /** The app we're profiling */
    private WebApp app;

    /**
     * Resource lookup methods of the target, found reflectively when profiling
     * starts
     */
    private Method resourceStreamMethod;
    /**
     * Both fields stay null until profile finds them; every other method here, getResource
     * included, invokes them without a null check, so profile has to come first.
     */
    private Method resourcePathsMethod;

    /**
     * The target is kept for the profiler's whole life, because resource reads after profiling
     * still go through it.
     */
    public ReflectiveAppProfiler(Object target) {
        this.target = target;
    }

    @Override
    protected Application getApplication() {
        return app;
    }

    @Override
    public void profile(final Application application) throws ProfilingException {

        // getDeclaredMethod finds only methods declared on the target's own class, so an inherited
        // implementation makes it throw; the fallback getMethod also searches inherited public
        // methods, and both lookups are redone so the pair comes from the same search. If both
        // searches fail, the cause is wrapped in ProfilingException.
        final Class<?> clz = target.getClass();
        try {
            resourceStreamMethod = clz.getDeclaredMethod(
                    "getResourceAsStream", STRING_ARG_TYPES);
            resourcePathsMethod = clz.getDeclaredMethod("getResourcePaths",
                    STRING_ARG_TYPES);
        } catch (Throwable e) {
            try {
                resourceStreamMethod = clz.getMethod("getResourceAsStream",
                        STRING_ARG_TYPES);
                resourcePathsMethod = clz.getMethod("getResourcePaths",
                        STRING_ARG_TYPES);
            } catch (Throwable t2) {
                throw new ProfilingException(t2);
            }
        }

        // The app is assigned only after both methods were found, so a failed lookup leaves this
        // profiler without an app.
        app = (WebApp) application;

        try {
            // Resolves to "/WEB-INF" + "/" + "web.xml" = "/WEB-INF/web.xml".
            InputStream is = (InputStream) resourceStreamMethod.invoke(target,
                    WebAppConstants.WEB_INF_PATH + "/" + WebAppConstants.WEB_XML_NAME);
            processWebXml(is);
            // next up: scan WEB-INF/classes - classes directory & count
            Set<String> classesDir = (Set<String>) resourcePathsMethod.invoke(
                    target, WebAppConstants.WEB_INF_CLASSES_PATH);
            // Lists "/WEB-INF/classes/"; the result may be null, which scanClassPaths turns into a
            // class count of 0.
            scanClassPaths(classesDir);
            // get the root web content files
            Set<String> rootPaths = (Set<String>) resourcePathsMethod.invoke(
                    target, "/");
            scanRootEntries(rootPaths);
            // WEB_INF_LIB_PATH has no trailing slash, so one is added here to list
            // "/WEB-INF/lib/".
            Set<String> libDir = (Set<String>) resourcePathsMethod.invoke(
                    target, WebAppConstants.WEB_INF_LIB_PATH + "/");
            scanLibraries(libDir);
        } catch (Exception e) {
            LOG.error("Problem using reflection to scan packed app: {}",
                    application.getPath(), e);
            // A failure in any step, including a reflective invocation error or a result of the
            // wrong type, skips the remaining steps; whatever earlier steps stored on the app
            // stays there.
            throw new ProfilingException(e);
        }
    }

    /**
     * The display name is set before rule providers are notified, so they already see it. An
     * IOException while reading is reported as a display-name failure; any other exception is only
     * logged and profiling goes on.
     */
    private void processWebXml(InputStream is) {
        try {
            String webXml = IOUtils.toString(is);
            String displayName = resolveDisplayName(app.getPath(), webXml);
            app.setDisplayName(displayName);
            // let rule providers know a web root has been resolved
            // so they can do app-level analysis
            app.notifyRuleProviders(webXml);
        } catch (IOException e) {
            reportDisplayNameFailure(e);
        } catch (Exception e) {
            LOG.warn("Couldn't process web.xml", e);
        }
    }

    /**
     * Scan the entries under WEB-INF/classes, recursing into directories,
     * counting and processing every .class file found. The count becomes the
     * app's class count.
     * 
     * @param set entries of the classes directory, may be null
     */
    private void scanClassPaths(Set<String> set) {
        // Entries ending in "/" are directories walked by countClassesInDir; other entries count
        // only when they end in ".class". Example: {"/WEB-INF/classes/a/",
        // "/WEB-INF/classes/B.class"} where a/ holds two class files gives 2 + 1 = 3.
        int count = 0;

        if (set != null) {
            for (String entry : set) {

                if (entry.endsWith("/")) {// directory
                    count += countClassesInDir(entry);
                } else if (entry.endsWith(".class")) {
                    count++;
                    try {
                        processClassFile(entry);
                    } catch (Exception e) {
                        LOG.error("Couldn't process InputStream for path {}",
                                entry, e);
                    }
                }
            }
        }
        app.setClassCount(count);
    }

    /**
     * Reads the whole class into memory, adds its line count to the app's running total and
     * records an entry keyed by the resource path with the MD5 hex of the bytes. Failures are only
     * logged, and the caller has already counted the class; the stream is closed in finally.
     */
    private void processClassFile(String entry) {
        InputStream classStream = null;
        try {
            classStream = (InputStream) resourceStreamMethod.invoke(target,
                    entry);
            byte[] classBytes = IOUtils.toByteArray(classStream);
            app.setCustomClassLineCount(JarAnalyzer.countClassLines(classBytes)
                    + app.getCustomClassLineCount());

            String md5 = DigestUtils.md5Hex(classBytes);
            app.addClassEntry(new ApplicationEntry(entry, md5, null));

        } catch (Exception e) {
            LOG.error("Couldnt add lines for file {}", entry, e);
        } finally {
            IOUtils.closeQuietly(classStream);
        }

    }

    /**
     * A failed listing or a null result is treated as an empty directory and contributes 0;
     * recursion depth follows the directory nesting.
     */
    private int countClassesInDir(String entry) {

        int count = 0;
        Set<String> dirEntries = null;
        try {
            dirEntries = (Set<String>) resourcePathsMethod.invoke(target,
                    entry);
        } catch (Exception e) {
            dirEntries = new HashSet<String>();
        }
        if (dirEntries == null) {
            dirEntries = new HashSet<String>();
        }
        for (String p : dirEntries) {
            if (p.endsWith("/")) {
                count += countClassesInDir(p);
            } else if (p.endsWith(".class")) {
                count++;
                try {
                    processClassFile(p);
                } catch (Exception e) {
                    LOG.error("Couldn't process InputStream for path {}", p, e);
                }

            }
        }

        return count;
    }

    /**
     * A leading "//" is cut to one slash, e.g. "//index.jsp" becomes "/index.jsp". Only the exact
     * entry "/WEB-INF/" starts a walk flagged inWebRoot, and scanPath passes that flag to every
     * descendant.
     */
    private void scanRootEntries(Set<String> set) {
        if (set == null) {
            return;
        }
        for (String p : set) {
            String path = p;
            if (p.startsWith("//")) {
                path = p.substring(1);
            }
            if (path.endsWith("/")) {
                scanPath(path, "/WEB-INF/".equals(path));
            } else {
                checkResource(path, false);
            }
        }
    }

    /**
     * A listing failure ends the walk of this subtree only; sibling directories are still scanned
     * by the caller's loop.
     */
    private void scanPath(String path, boolean inWebRoot) {
        Set<String> set = null;
        try {
            set = (Set<String>) resourcePathsMethod.invoke(target, path);
        } catch (Exception e) {
            LOG.error("Problem scanning path {} for app {}", path,
                    app.getDisplayName());
            e.printStackTrace();
            return;
        }
        if (set == null) {
            return;
        }
        for (String entry : set) {
            if (entry.endsWith("/")) {
                scanPath(entry, inWebRoot);
            } else {
                checkResource(entry, inWebRoot);
            }
        }
    }

    /**
     * Read a view resource of the app and record it as a view.
     * 
     * @param path Path of the resource within the app
     * @param inWebRoot Whether the resource was found under WEB-INF
     */
    @SuppressWarnings("resource")
    protected void scanViewResource(String path, boolean inWebRoot) {

        // recordView receives the negation of inWebRoot, so views found outside WEB-INF are passed
        // true.
        boolean fromWebXml = !inWebRoot;

        Scanner scanner;

        InputStream stream = null;
        try {
            stream = (InputStream) resourceStreamMethod.invoke(target, path);
            // A null stream means the target has no such resource; the view is not recorded.
            if (stream == null) {
                LOG.error("Couldn't get InputStream for path {}", path);
                return;
            }

        } catch (Exception e) {
            LOG.error("Problem scanning app at path {} for app {}", path,
                    app.getDisplayName());
            return;
        }
        scanner = new Scanner(stream);
        recordView(path, scanner, fromWebXml);

    }

    /**
     * The view check and the technology checks are independent, so a .jsp resource is recorded as
     * a view, scanned as HTML and tagged JSP. Views under "/WEB-INF/classes/webapp" are skipped.
     */
    private void checkResource(String path, boolean inWebRoot) {

        // check whether this _is_ a view file
        if (isIgnoredResource(path) && !path.contains(WebAppConstants.WEB_INF_CLASSES_PATH+"webapp")) {
            LOG.debug("Adding view for resource {}", path);
            scanViewResource(path, inWebRoot);
        }

        String filename = path;

        int idx = path.lastIndexOf('/');
        if (idx != -1) {
            // Only the Bootstrap check uses this short name, e.g. "/css/site.css" gives
            // "site.css"; the other checks test the full path.
            filename = path.substring(idx + 1);
        }

        if (path.endsWith(".swf")) {
            LOG.debug("Added Flash to technology list");
            app.addTechnology("Flash");
        } else if (isBootstrapCss(filename)) {
            app.addTechnology("Bootstrap");
        } else if (isHtml(path)) {
            scanHtmlFile(path);
        } else if (isJsp(path)) {
            scanHtmlFile(path);
            app.addTechnology("JSP");
        } else if (inWebRoot && path.endsWith("/" + FACES_CONFIG_FILE)) {
            app.addTechnology("JSF");
        }

        // JavaScript and class files are examined only outside WEB-INF; a class file there marks
        // applet technology.
        if (!inWebRoot) {
            if (isJavaScript(path)) {
                scanJavaScriptFile(path);
            } else if (isJavaClassFile(path)) {
                addAppletTechnology();
            }
        }
    }

    /**
     * A missing resource makes invoke return null, and the InputStreamReader constructor then
     * throws; that is logged like any other failure.
     */
    private void scanHtmlFile(String path) {
        InputStream in = null;
        try {
            in = (InputStream) resourceStreamMethod.invoke(target, path);
            scanHtml(new InputStreamReader(in));
        } catch (Exception e) {
            LOG.error("Problem context scanning HTML file at {} for app {}",
                    path, app.getDisplayName());
        } finally {
            IOUtils.closeQuietly(in);
        }
    }

    private void scanJavaScriptFile(String path) {
        InputStream in = null;
        try {
            in = (InputStream) resourceStreamMethod.invoke(target,
                    path);
            scanJavaScript(getFileName(path), new InputStreamReader(in));
        } catch (Exception e) {
            LOG.error(
                    "Problem context scanning JavaScript file at {} for app {}",
                    path, app.getDisplayName());
        } finally {
            IOUtils.closeQuietly(in);
        }
    }

    /**
     * Libraries are keyed by their resource path, e.g. "/WEB-INF/lib/foo.jar"; keys already
     * present and archives whose name contains WEBLOGIC_GEN_JAR are skipped. Each library's errors
     * are logged so the rest are still profiled.
     */
    private void scanLibraries(Set<String> libDir) {
        if (libDir == null) {
            LOG.debug("No libs in /WEB-INF/lib detected.");
            return;
        }
        for (String element : libDir) {
            if (isArchive(element)
                    && !element.contains(WEBLOGIC_GEN_JAR)) {
                LOG.debug("Processing /WEB-INF/lib file: " + element);
                if (!app.getLibraries().containsKey(element)) {
                    try {
                        profileLibrary(element);
                    } catch (IOException e) {
                        LOG.error("Problem with I/O reading library for profiling for path {}",
                                element, e);
                    } catch (Exception e) {
                        LOG.error(
                                "Unexpected error reading library for profiling for path {}",
                                element, e);
                    }
                }
            }
        }
    }

    /**
     * JarAnalyzer takes a File, so the archive is first copied to a temp file. The resource is
     * opened a second time for the MD5 because the first stream was consumed and closed. A lib
     * entry is added even when analysis returns null or hashing fails, in which case its md5 is
     * null.
     */
    private void profileLibrary(String entry) throws IOException, Exception {
        InputStream libStream = (InputStream) resourceStreamMethod.invoke(
                target, entry);
        File tmpFile;
        try {
            tmpFile = copyToTempFile(libStream);
        } finally {
            IOUtils.closeQuietly(libStream);
        }
        // For "/WEB-INF/lib/foo.jar" this gives "foo.jar"; with no slash, lastIndexOf returns -1
        // and the whole entry is kept.
        String libName = entry.substring(entry.lastIndexOf('/') + 1);
        LibraryInfo info = JarAnalyzer.analyzeJar(libName, tmpFile);
        tmpFile.delete();
        if (info != null) {
            LOG.debug("Adding library {} to app {} under key {} ({})",
                    libName, app.getDisplayName(), entry, entry.hashCode());
            // putIfAbsent keeps an entry stored under the same key in the meantime.
            app.getLibraries().putIfAbsent(entry, info);
        }
        String md5 = null;
        InputStream md5Stream = null;
        try {
            md5Stream = (InputStream) resourceStreamMethod.invoke(
                    target, entry);
            md5 = DigestUtils.md5Hex(md5Stream);
        } catch (IOException e) {
            LOG.error("Couldn't analyze library {} - code sources/coverage for this library may be messed up.",
                    entry);
        } finally {
            IOUtils.closeQuietly(md5Stream);
        }
        app.addLibEntry(new ApplicationEntry(entry, md5, null));

    }

    private File copyToTempFile(InputStream is) throws IOException {
        // Created in the default temp directory; profileLibrary deletes it after analysis.
        File tmp = File.createTempFile("contrast-lib", ".libtmp");
        FileOutputStream fos = new FileOutputStream(tmp);
        // If the copy throws, the IOException reaches scanLibraries, which logs it for this
        // library.
        IOUtils.copy(is, fos);
        IOUtils.closeQuietly(fos);
        return tmp;
    }

    @Override
    public InputStream getResource(String resourceName) {
        // Returns null when the invocation fails, so callers must handle a null stream.
        InputStream stream = null;
        try {
            stream = (InputStream) resourceStreamMethod.invoke(target,
                    resourceName);
        } catch (Exception e) {
            LOG.error("Problem reading resource: {}", resourceName, e);
        }
        return stream;
    }

}
