package com.telrenix.contrast.runtime.agent.apps;

import com.telrenix.contrast.org.apache.commons.io.IOUtils;
import com.telrenix.contrast.org.slf4j.Logger;
import com.telrenix.contrast.org.slf4j.LoggerFactory;
import com.telrenix.contrast.runtime.agent.DontObfuscate;
import com.telrenix.contrast.runtime.util.StringUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.Scanner;

/**
 * Scans web application resources
 */
@DontObfuscate
public abstract class WebApplicationProfiler {

    protected static final Logger LOG = LoggerFactory.getLogger(WebApplicationProfiler.class);

    /**
     * Get the WebApplication that stores the data about the web
     * resources being scanned/observed/etc.
     */
    protected abstract Application getApplication();

    /**
     * Profile application for various artifacts, such as technologies, views,
     * etc. Different web application types provide custom implementations.
     */
    public abstract void profile(Application app) throws ProfilingException;

    /**
     * Record that a view has been seen, increments the total view count
     * and, if accessible, the accessible page count.
     *
     * @param path full name of view
     * @param scanner Scanner over the view's content, used to count lines
     * @param accessible whether the view is accessible or not
     */
    protected void recordView(String path, Scanner scanner, boolean accessible) {
        // Every call counts one view, accessible or not, and only accessible views raise
        // accessibleViews. An empty view still counts but adds no lines.
        Application app = getApplication();
        // Increment total number of views seen
        app.setTotalViews(app.getTotalViews() + 1);

        if (accessible) {
            // now record the accessible page
            app.setAccessibleViews(app.getAccessibleViews() + 1);
            // The path only feeds the debug log and is not stored.
            if (!StringUtil.isEmpty(path)) {
				LOG.debug ("Adding app endpoint " + path );
			}
        }

        long lines = 0;

        // Reads the scanner to its end without closing it. Three lines, the last without a
        // newline, add 3 to viewLineCount.
        while (scanner.hasNextLine()) {
            scanner.nextLine();
            lines++;
        }

        app.setViewLineCount(app.getViewLineCount() + lines);
    }

    /**
     * Returns true, if the specified file name is an archive, for
     * example, a Jar file.
     *
     * @return true, if archive
     */
    protected boolean isArchive(String fileName) {
        // Suffix check is case-sensitive, so "LIB.JAR" is not treated as an archive.
        if (fileName.endsWith(".jar")) {
            return true;
        } else if (fileName.endsWith(".zip")) {
            return true;
        } else if (fileName.endsWith(".war")) {
            return true;
        } else if (fileName.endsWith(".ear")) {
            return true;
        }

        return false;
    }

    /**
     * Returns true, if the specified file name is a Bootstrap CSS
     * file.  The match is a close approximation.
     *
     * @return true, if this is a Bootstrap CSS file
     */
    protected boolean isBootstrapCss(String fileName) {
        // Matches "bootstrap.css" and "bootstrap.min.css". It expects a bare file name, since a
        // leading path makes startsWith fail.
        return fileName.startsWith("bootstrap.") && fileName.endsWith(".css");
    }

    protected boolean isHtml(String fileName) {
        return (fileName.endsWith(".html") || fileName.endsWith(".htm"));
    }

    protected abstract boolean isIgnoredResource(String fileName);

    protected boolean isJsp(String fileName) {
        return (fileName.endsWith(".jsp") ||
            fileName.endsWith(".jspx"));
    }

    protected boolean isJavaClassFile(String fileName) {
        // ".jar" counts here as Java class content and also as an archive in isArchive().
        return (fileName.endsWith(".class") || fileName.endsWith(".jar"));
    }

    protected boolean isJavaScript(String fileName) {
        return fileName.endsWith(".js");
    }

    protected void addAppletTechnology() {
        Application app = getApplication();
        LOG.debug("Added Applet to technology list");
        app.addTechnology(TechnologyConstants.APPLET);
    }

    protected void scanJavaScript(String fileName, Reader reader) throws IOException {
        Application app = getApplication();
        // Only the library-name check ignores case, so "JQuery.min.js" still matches.
        String lowercaseFileName = fileName.toLowerCase();

        LOG.debug("Scanning JavaScript file " + fileName);

        // The first matching prefix wins, so at most one library is added per file.
        if (lowercaseFileName.startsWith("jquery")) {
            LOG.debug("Added jQuery to technology list");
            app.addTechnology(TechnologyConstants.JQUERY);
        } else if (lowercaseFileName.startsWith("backbone")) {
            LOG.debug("Added backbone to technology list");
            app.addTechnology(TechnologyConstants.BACKBONE);
        } else if (lowercaseFileName.startsWith("dojo")) {
            LOG.debug("Added Dojo to technology list");
            app.addTechnology(TechnologyConstants.DOJO);
        } else if (lowercaseFileName.startsWith("yui")) {
            LOG.debug("Added YUI to technology list");
            app.addTechnology(TechnologyConstants.YUI);
        }

        // The reader is closed in finally on normal end and on an IOException, which still reaches
        // the caller.
        BufferedReader bufReader = new BufferedReader(reader);

        try {
            String read;

            // Each matching line adds HTML5 again, and the technology set keeps it once.
            while ((read = bufReader.readLine()) != null) {
                boolean found =
                    StringUtil.containsAny(read, TechnologyConstants.HTML5JavaScriptAPIs);

                if (found) {
                    LOG.debug("Added HTML5 to technology list");
                    app.addTechnology(TechnologyConstants.HTML5);
                }
            }
        } finally {
            IOUtils.closeQuietly(bufReader);
        }
    }

    /**
     * Unlike scanJavaScript(), read errors are logged and swallowed, so technologies found before
     * the error are kept.
     */
    protected void scanHtml(Reader reader) {
        Application app = getApplication();
        BufferedReader bufReader = null;

        try {
            bufReader = new BufferedReader(reader);

            String read;

            while ((read = bufReader.readLine()) != null) {
                // A line counts if it holds either an HTML5 API name or an HTML5 tag.
                boolean found =
                    StringUtil.containsAny(
                            read,
                            TechnologyConstants.HTML5JavaScriptAPIs) ||
                    StringUtil.containsAny(
                            read,
                            TechnologyConstants.HTML5Tags);

                if (found) {
                    LOG.debug("Added HTML5 to technology list");
                    app.addTechnology(TechnologyConstants.HTML5);
                }
            }
        } catch (IOException ioe) {
            LOG.warn("Problem scanning web resource HTML file", ioe);
        } finally {
            IOUtils.closeQuietly(bufReader);
        }
    }

    /**
     * Strips everything up to the last '/' and then up to the last '\', so Zip and Windows paths
     * both reduce to a bare name. "WEB-INF/lib\a.jar" gives "a.jar", and a name with neither
     * separator is returned unchanged.
     */
    protected String getFileName(String name) {
        // First, we remove any slashes used for a Unix file path, now a
        // leading-less Zip file path.
        String fileName = name.substring(name.lastIndexOf('/') + 1);

        /* now, we must remove any backslashes used for a Windows file path */
        return fileName.substring(fileName.lastIndexOf('\\') + 1);
    }

    public abstract InputStream getResource(String resourceName);

}
