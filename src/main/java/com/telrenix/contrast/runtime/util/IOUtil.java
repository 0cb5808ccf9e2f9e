/*
 * Static helpers for files and class bytes: truncating a file, saving a class's bytecode before
 * and after modification, opening jars and jar entries, loading a class's .class bytes, and
 * pulling source lines around a given line. Most failures are logged and become a null or empty
 * result. The two jar methods instead declare IOException. The logger and line separator are
 * static fields at the end of the class, set during class initialization before any method can
 * run.
 */
package com.telrenix.contrast.runtime.util;

import com.telrenix.contrast.org.apache.commons.io.IOUtils;
import com.telrenix.contrast.org.apache.log4j.Logger;
import com.telrenix.contrast.runtime.agent.DontObfuscate;
import com.telrenix.contrast.runtime.util.config.PrivilegedProperties;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

@DontObfuscate
public class IOUtil {

    /**
     * Opening a FileOutputStream without append mode creates the file or cuts it to zero length.
     * The stream is closed at once, and a failure to open it is ignored.
     */
    public static void truncateFile(File f) {
        try {
            FileOutputStream fos = new FileOutputStream(f);
            IOUtils.closeQuietly(fos);
        } catch (IOException e) {
            // don't care
        }
    }

    /**
     * Saves the bytecode of a class before and after modification into the given directory.
     */
    public static void writeBytesToFile(final String className,
            final byte[] originalBytecode, final byte[] modifiedBytecode, final String saveBytecodeToDir) {

        // The work runs as a PrivilegedAction through AccessController.doPrivileged, so under a
        // security manager the directory and file writes are checked against this code's own
        // permissions, not those of its callers on the stack.
        PrivilegedAction saveBytecode = new PrivilegedAction() {

            @Override
            public Object run() {
                return saveBytecode();
            }

            public String saveBytecode() {

                String packageName = packageOf(className);
                String simpleName = simpleName(className);

                // The package part keeps its dots. For example, a.b.C with save dir /tmp/out gives
                // folder /tmp/out/a.b holding C-BEFORE.class and C-AFTER.class, and a class with
                // no package lands directly in the save dir.
                File dir = new File(saveBytecodeToDir + File.separator + packageName);
                if (!dir.exists()) {
                    if (!dir.mkdirs()) {
                        LOG.error("Tried to save new bytecode for " + simpleName
                                + " but couldn't create save directory '" + saveBytecodeToDir + "'");
                        // Nothing is written when the directory can't be created. Every path
                        // returns null, and doPrivileged's result is ignored.
                        return null;
                    }
                }
                try {

                    // The BEFORE file is written first, so an IOException there skips the AFTER
                    // file and goes straight to the error log.
                    File originalFile = new File(dir, simpleName + "-BEFORE.class");
                    FileOutputStream originalFOS = new FileOutputStream(originalFile);
                    originalFOS.write(originalBytecode);
                    IOUtils.closeQuietly(originalFOS);

                    File modifiedFile = new File(dir, simpleName + "-AFTER.class");
                    FileOutputStream modifiedFOS = new FileOutputStream(modifiedFile);
                    modifiedFOS.write(modifiedBytecode);
                    IOUtils.closeQuietly(modifiedFOS);

                    LOG.debug("Success saving " + className + " bytecode changes to " + saveBytecodeToDir);
                } catch (IOException ioe) {
                    LOG.error("Tried to save new bytecode for " + simpleName
                            + " but couldn't create save bytecode file: '" + ioe.getMessage() + "'", ioe);
                }

                return null;
            }

            private String simpleName(String className) {
                int ix = className.lastIndexOf(".");
                if (ix == -1) {
                    return className;
                }
                return className.substring(ix + 1);
            }

            private String packageOf(String className) {
                int ix = className.lastIndexOf(".");
                if (ix == -1) {
                    return "";
                }
                return className.substring(0, ix);
            }
        };

        AccessController.doPrivileged(saveBytecode);

    }

    public static JarFile getJarFile(File file) throws IOException {
        // on Windows the path may be URL-encoded
        if (OperatingSystem.isWindows()) {
            // On Windows the path is URL-decoded before the jar is opened by name, so for example
            // %20 becomes a space.
            String filePath = URLDecoder.decode(file.getPath());
            return new JarFile(filePath);
        }
        return new JarFile(file);
    }

    /*
     * Reads the whole entry into memory and returns an InputStream for the JarEntry in question.
     */
    public static InputStream getJarEntryInputStream(String path, String name) throws IOException {
        // The entry is read fully into memory so the ZipFile can be closed before returning. The
        // caller gets a byte-array stream that stays readable after the archive is closed.
        ZipFile jarFile = new ZipFile(path);
        ZipEntry entry = jarFile.getEntry(name);
        InputStream is = jarFile.getInputStream(entry);

        byte[] bytes = IOUtils.toByteArray(is);
        try {
            // A close failure is only logged, so the bytes already read are still returned.
            jarFile.close();
        } catch (Throwable t) {
            LOG.error("Couldn't close zip file", t);
        }
        InputStream input = new ByteArrayInputStream(bytes);
        return input;
    }

    public static byte[] getBytecodeFromSystem(String className) {
        // A binary name becomes a resource path, for example com.x.Foo becomes com/x/Foo.class,
        // looked up through the system class loader. A missing resource or a read error is logged
        // and gives null.
        String classResource = (className.replace('.', '/')) + ".class";
        URL url = ClassLoader.getSystemResource(classResource);
        if (url == null) {
            LOG.error("Couldn't find system resource under name '" + classResource + "'");
            return null;
        }
        InputStream is = null;
        try {
            is = url.openStream();
            return IOUtils.toByteArray(is);
        } catch (IOException ioe) {
            LOG.error("Problem reading bytes from disk for " + className, ioe);
        } finally {
            IOUtils.closeQuietly(is);
        }
        return null;
    }

    /**
     * Retrieves the actual bytecode for this class from the class path.
     */
    public static byte[] getBytecodeFromSystem(Class<?> clazz) {

        String className = clazz.getName();
        String classResource = (className.replace('.', '/')) + ".class";
        InputStream stream = null;
        byte[] result = null;
        try {
            // Bootstrap classes report a null class loader, so they are looked up by name through
            // the system resource path. Other classes use their own loader, and an IOException
            // leaves the result null.
            if (clazz.getClassLoader() == null) {
                return getBytecodeFromSystem(clazz.getName());
            }
            stream = clazz.getClassLoader().getResourceAsStream(classResource);
            result = IOUtils.toByteArray(stream);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            IOUtils.closeQuietly(stream);
        }
        return result;
    }

    /**
     * Number of lines taken on each side of the target line by getFileSnippet.
     */
    private static final int CONTEXT_LINES = 5;

    /**
     * Get a range of lines (context lines) around the target line and return as a connection info object.
     */
    public static ConnectionInfo getFileSnippet(String filename, int targetLine) {

        ConnectionInfo result = new ConnectionInfo();

        File file = new File(filename);

        // A missing, unreadable or non-regular file yields an empty ConnectionInfo with nothing
        // set.
        if (!file.exists() || !file.canRead() || !file.isFile()) {
            return result;
        }

        int start = Math.max(targetLine - CONTEXT_LINES, 0);
        int end = targetLine + CONTEXT_LINES;

        StringBuilder linesBefore = new StringBuilder();
        StringBuilder linesAfter = new StringBuilder();

        BufferedReader reader = null;

        try {
            reader = new BufferedReader(new FileReader(file));
            int lineNum = 0;
            String readLine;
            while( (readLine = reader.readLine()) != null && lineNum < end - 1 ){
                if( lineNum >= start && lineNum < targetLine - 1) {
                    linesBefore.append(readLine).append(LINE_SEPARATOR);
                } else if(lineNum > targetLine && lineNum < end - 1) {
                    linesAfter.append(readLine).append(LINE_SEPARATOR);
                }
                if (lineNum == targetLine - 1) {
                    result.setName(readLine);
                }
                lineNum++;
            }
            // The ConnectionInfo fields carry the snippet: name holds the target line, location
            // the lines before, and description the lines after, each followed by the line
            // separator. If the file ends before the target line, name stays unset.
            result.setLocation(linesBefore.toString());
            result.setDescription(linesAfter.toString());

        } catch (IOException e) {
            // A read error is logged, and location and description are then left unset.
            LOG.warn("Problem reading file content from " + filename, e);
        } finally {
            IOUtils.closeQuietly(reader);
        }

        return result;

    }
    
    /**
     * Read through PrivilegedProperties when the class initializes, and appended after every
     * snippet line.
     */
    private static final String LINE_SEPARATOR = PrivilegedProperties.getSystemProperty("line.separator");
    private static final Logger LOG = Logger.getLogger(IOUtil.class);

}
