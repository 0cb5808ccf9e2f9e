package com.telrenix.contrast.runtime.agent.apps.webprofile;

import com.telrenix.contrast.org.apache.commons.io.FileUtils;
import com.telrenix.contrast.org.apache.commons.io.IOUtils;
import com.telrenix.contrast.org.slf4j.Logger;
import com.telrenix.contrast.org.slf4j.LoggerFactory;
import com.telrenix.contrast.runtime.agent.apps.Application;
import com.telrenix.contrast.runtime.agent.apps.profiling.ApplicationEntry;
import com.telrenix.contrast.runtime.agent.apps.profiling.library.JarAnalyzer;
import com.telrenix.contrast.runtime.agent.apps.profiling.library.LibraryInfo;
import com.telrenix.contrast.runtime.util.Digests;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Profiles an app on a filesystem.
 * 
 */
public class DirectoryAppProfiler extends AbstractWebProfiler {

    private static final Logger LOG = LoggerFactory.getLogger(DirectoryAppProfiler.class);
    private WebApp app;

    /**
     * web.xml is loaded first so the display name is set before later log messages use it. For a
     * resolved path "/opt/app", classes are read from "/opt/app/WEB-INF/classes/" and libraries
     * from "/opt/app/WEB-INF/lib".
     */
    @Override
    public void profile(Application application) {
        app = (WebApp) application;
        String path = application.getResolvedPath();
        String webInfPath = path + WebAppConstants.WEB_INF_PATH;

        String classesPath = webInfPath + WebAppConstants.CLASSES_PATH;
        String libPath = webInfPath + WebAppConstants.LIB_PATH;
        String webXmlPath = webInfPath + File.separator + WebAppConstants.WEB_XML_NAME;

        loadWebXml(webXmlPath);
        countClasses(classesPath);
        scanLibDir(libPath);
        scanResourceDir(path);
    }

    @Override
    protected Application getApplication() {
        return app;
    }

    /**
     * A missing web.xml leaves the display name unset.
     */
    protected void loadWebXml(String webXmlPath) {
        File webXml = new File(webXmlPath);
        if (!webXml.exists()) {
            LOG.debug("Application /WEB-INF/web.xml does not exist. App results might be screwy.");
            return;
        }
        try {
            String xml = IOUtils.toString(new FileInputStream(webXml));
            LOG.debug("Processing web.xml [file size={} bytes, str len={} bytes]",
                    webXml.length(), xml.getBytes().length);
            String displayName = resolveDisplayName(app.getPath(), xml);
            app.setDisplayName(displayName);
        } catch (IOException e) {
            reportDisplayNameFailure(e);
        }
    }

    /**
     * Scan the files and folders in the root folder of the web app.
     * 
     * @param warRootPath Root folder of the web app exploded on the filesystem
     */
    protected void scanResourceDir(String warRootPath) {
        // A missing root means nothing is scanned. Only a top-level directory named exactly
        // "WEB-INF" is flagged inWebRoot; its subtree inherits the flag.
        File directory = new File(warRootPath);
        if (!directory.exists()) {
            return;
        }
        for (File file : directory.listFiles()) {
            String name = file.getName(); // shortname
            if (file.isDirectory()) {
                scanDirectory(file, "WEB-INF".equals(name));
            } else {
                scanFile(file, false);
            }
        }
    }

    /**
     * Scans a file and determines whether it is a web 'view' file. In the
     * case of a file having extension .jsp .ftl etc, record that it's a view
     * (AKA web page). Also records the technologies the file indicates.
     *
     * @param file File to check
     * @param inWebRoot Whether the file lies under WEB-INF
     */
    private void scanFile(File file, boolean inWebRoot) {
        String filename = file.getName();

        if (isIgnoredResource(filename)) {
            // exclude files under WEB-INF/classes/webapp
            String abspath = file.getAbsolutePath();
            // Separators are normalized before the exclusion check so it also works on Windows.
            // For example, "C:\app\WEB-INF\classes\webapp\x.jsp" contains
            // "/WEB-INF/classes/webapp".
            String slashPath = abspath.replace('\\', '/');
            if (!slashPath.contains(WebAppConstants.WEB_INF_CLASSES_PATH+"webapp")) {
                LOG.debug("Adding view for file {}", file.getAbsolutePath());

                // Strips the app root to give a root-relative path, e.g. root "/opt/app" and file
                // "/opt/app/views/a.jsp" give "/views/a.jsp". This relies on the file lying under
                // the resolved root.
                abspath = abspath.substring(new File(
                        app.getResolvedPath()).getAbsolutePath().length());

                // normalize Windows separators
                abspath = abspath.replace('\\', '/');

                scanViewFile(abspath, file, inWebRoot);
                // fall through to check for other effects of this file
            }
        }

        // Only the first matching branch applies. A JSP is both scanned as HTML and recorded as
        // JSP.
        if (filename.endsWith(".swf")) {
            LOG.debug("Added Flash to technology list");
            app.addTechnology("Flash");
        } else if (isBootstrapCss(filename)) {
            app.addTechnology("Bootstrap");
        } else if (isHtml(filename)) {
            scanHtmlFile(file);
        } else if (isJsp(filename)) {
            scanHtmlFile(file);
            app.addTechnology("JSP");
        } else if (inWebRoot && FACES_CONFIG_FILE.equals(file.getName())) {
            app.addTechnology("JSF");
        }

        // JavaScript and class files count only outside WEB-INF, as in the reflective profiler.
        if (!inWebRoot) {
            LOG.debug("Scanning web resource {}", filename);
            if (isJavaScript(filename)) {
                scanJavaScriptFile(file.getName(), file);
            } else if (isJavaClassFile(filename)) {
                addAppletTechnology();
            }
        }
    }

    private void scanJavaScriptFile(String filename, File file) {

        try {
            scanJavaScript(filename, new FileReader(file));
        } catch (IOException e) {
            LOG.error("Problem scanning JavaScript file", e);
        }
    }

    private void scanDirectory(File dir, boolean inWebRoot) {
        for (File file : dir.listFiles()) {
            if (file.isDirectory()) {
                scanDirectory(file, inWebRoot);
            } else {
                scanFile(file, inWebRoot);
            }
        }
    }

    /**
     * Read a view file of the app and record it as a view.
     * 
     * @param discoveredAt Path of the file relative to the app root
     * @param file The file
     * @param inWebRoot Whether the file lies under WEB-INF
     */
    protected void scanViewFile(String discoveredAt, File file, boolean inWebRoot) {
        // Files outside WEB-INF are recorded with fromWebXml true.
        boolean fromWebXml = !inWebRoot;
        Scanner scanner;
        try {
            scanner = new Scanner(file);
        } catch (FileNotFoundException e) {
            LOG.error("Couldn't scan entry for path {}, file {}", discoveredAt, file, e);
            return;
        }
        recordView(discoveredAt, scanner, fromWebXml);
    }

    /**
     * Profile the jars in the given lib directory that the app doesn't know
     * yet, recording them as libraries and lib entries.
     * 
     * @param libDirPath Path of the lib directory
     */
    protected void scanLibDir(String libDirPath) {

        for (URL jarURL : findJarUrls(libDirPath)) {
            // The URL's file part keeps URL escaping, e.g. "/opt/app/WEB-INF/lib/a%23b.jar". The
            // escaped name labels the library, while the unescaped path is the one opened.
            String libName = jarURL.getFile();
            // Same value as WEBLOGIC_GEN_JAR.
            if (isArchive(libName) && !libName.contains("_wl_cls_gen.jar")) {
                LOG.debug("Processing /WEB-INF/lib file: {}", libName);
                ConcurrentHashMap<String, LibraryInfo> libraries = app.getLibraries();
                String key = app.toLibraryKey(jarURL);
                if (!libraries.containsKey(key)) {
                    File file = new File(libName);
                    String file2 = new File(URI.create(jarURL.toString())).getPath();
                    LibraryInfo linfo = JarAnalyzer.analyzeJar(file.getName(),
                            new File(file2));
                    if (linfo != null) {
                        linfo.setLocation(jarURL);
                        LOG.debug(
                                "Adding lib {} to app {} under key {} ({})",
                                libName, app.getDisplayName(), key,
                                key.hashCode());
                        libraries.putIfAbsent(key, linfo);
                    }
                    String md5 = null;
                    try {
                        // If hashing fails, md5 stays null but the lib entry is still added.
                        md5 = Digests.fileMd5(file2);
                    } catch (IOException e) {
                        LOG.error("Couldn't analyze library {} - code sources/coverage for this library may be messed up.",
                                jarURL.getPath());
                    }
                    // Entry names take the form "/WEB-INF/lib/<name>", matching the keys the
                    // reflective profiler uses for lib entries.
                    app.addLibEntry(new ApplicationEntry(WebAppConstants.WEB_INF_LIB_PATH + '/'
                            + getFileName(libName), md5, null));
                }
            }

        }
    }

    /**
     * Determine jars in a given path.
     * 
     * @param libPath Library path
     * @return URLs of the jars found
     */
    private List<URL> findJarUrls(String libPath) {
        // A missing directory gives an empty list. Only regular files ending in ".jar" are
        // returned, and files whose URL cannot be built are skipped.
        File dir = new File(libPath);
        List<URL> jars = new ArrayList<URL>();
        if (!dir.exists()) {
            return jars;
        }

        for (File file : dir.listFiles()) {
            if (file.isFile() && file.getName().endsWith(".jar")) {
                try {
                    jars.add(file.toURI().toURL());
                } catch (MalformedURLException e) {
                    // skip this file
                }
            }
        }

        return jars;
    }

    /**
     * Recursively count classes present in the app's WEB-INF/classes
     * directory.

     * @param classesPath Full path to the classes directory.
     */
    protected void countClasses(String classesPath) {
        File dirClasses = new File(classesPath);
        // A missing classes directory gives a class count of 0.
        if (dirClasses.exists()) {
            long count = countClassFiles(dirClasses);
            app.setClassCount(count);
        } else {
            app.setClassCount(0);
        }
    }

    private void scanHtmlFile(File file) {
        try {
            scanHtml(new FileReader(file));
        } catch (FileNotFoundException e) {
            LOG.error("Problem processing HTML file {}", file.getName());
        }

    }

    /**
     * Recursively count all of the Java class files within the specified
     * directory.
     * 
     * @param dirWithClasses Directory to search
     * @return Number of class files found
     */
    private long countClassFiles(File dirWithClasses) {
        File[] files = dirWithClasses.listFiles();
        long count = 0;
        if (files == null) {
            return count;
        }
        for (File file : files) {
            if (file.isFile() && file.getName().endsWith(".class")) {
                // Every .class file counts, even if reading it fails. Lines are added before the
                // MD5, so an MD5 failure keeps them.
                count++;
                try {
                    byte[] bytes = FileUtils.readFileToByteArray(file);
                    int lines = JarAnalyzer.countClassLines(bytes);
                    app.setCustomClassLineCount(app.getCustomClassLineCount() + lines);

                    String md5 = Digests.fileMd5(file.getPath());
                    String classesRoot = new File(app.getResolvedPath() + WebAppConstants.WEB_INF_PATH
                            + WebAppConstants.CLASSES_PATH).getAbsolutePath();
                    String relPath = file.getAbsolutePath().substring(classesRoot.length() + 1)
                            .replace('\\', '/');
                    app.addClassEntry(new ApplicationEntry(WebAppConstants.WEB_INF_CLASSES_PATH
                            + relPath, md5, null));

                } catch (IOException e) {
                    LOG.error("Couldnt add lines for file {}", file.getPath(), e);
                }
            } else if (file.isDirectory()) {
                count += countClassFiles(file);
            }
        }
        return count;
    }

    /**
     * Returns null if the file cannot be opened. The name is resolved against the app root plus a
     * platform separator.
     */
    @Override
    public InputStream getResource(String resourceName) {
        FileInputStream stream = null;
        try {
            stream = new FileInputStream(
                    app.getResolvedPath() + File.separatorChar + resourceName);
        } catch (IOException e) {
            LOG.error("Problem reading resource: {}", resourceName, e);
        }
        return stream;
    }
}
