/*
 * Builds contrast-bootstrap.jar in the working directory from a Java installation's runtime jar.
 * execute picks the Java directory, findRuntimeJar locates rt.jar or classes.jar,
 * buildBootstrapJar reads each class named in CHECKED_CLASSES and passes its bytes through
 * transformClass, and writeJar packs the rewritten classes together with a manifest. Progress goes
 * to standard out as numbered steps, with one dot per class written. The closing message tells the
 * user to prepend the jar to the boot class path.
 */
package com.telrenix.contrast.runtime.agent.command;

import com.telrenix.contrast.org.apache.commons.io.IOUtils;
import com.telrenix.contrast.org.objectweb.asm.ClassReader;
import com.telrenix.contrast.org.objectweb.asm.ClassWriter;
import com.telrenix.contrast.runtime.agent.ContrastEngine;
import com.telrenix.contrast.runtime.agent.tracking.TrackedClassData;
import com.telrenix.contrast.runtime.agent.tracking.TrackingClassVisitor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

/**
 * Command class that can create a contrast-bootstrap.jar holding instrumented versions
 * of some core classes, taken from the rt.jar or classes.jar of a given Java installation.
 */
public class BootstrapJarCommand extends Command {

    @Override
    public void execute(String[] args) {
        // Defaults to the running JVM's java.home. Only args[0] can override it, and any further
        // arguments are ignored.
        String javaDir = System.getProperty("java.home");

        if (args.length > 0) {
            javaDir = args[0];
        }

        System.out.println("Generating " + BOOTSTRAP_JAR_NAME + "...");
        System.out.println("[1] Analyzing classes in Java installation at: " + javaDir);

        // Three candidate paths are tried in a fixed order; null means none of them exists.
        File runtimeJar = findRuntimeJar(javaDir);
        if (runtimeJar == null) {
            System.out.println("Couldn't find rt.jar/classes.jar in given Java installation. Please " +
                    "point to a valid Java directory.");
            return;
        }

        if (!runtimeJar.canRead()) {
            System.out.println("Couldn't read file; exiting: " + runtimeJar.getPath());
            return;
        }

        // Uses print without a newline so that writeJar's progress dots continue this line. With
        // the six checked classes the line reads "[2] Generating bootstrap jar" followed by six
        // dots and then ". Done!".
        System.out.print("[2] Generating bootstrap jar");

        try {
            buildBootstrapJar(runtimeJar, javaDir);
        } catch (IOException ioe) {
            System.err.println("Couldn't generate " + BOOTSTRAP_JAR_NAME + ": " + ioe.getMessage());
            ioe.printStackTrace();
        }

        System.out.println("[3] Finished!");
        System.out.println();
        System.out.println("To gain speed powerups from this jar, add another flag to your JVM options: -Xbootclasspath/p:" + BOOTSTRAP_JAR_NAME);
    }

    /**
     * Looks up each class by its internal name plus ".class" (for example
     * "java/lang/String.class"), rewrites it, and collects the results in CHECKED_CLASSES order.
     * Nothing is written until every class has been read and transformed.
     */
    void buildBootstrapJar(File rt, String javaDir) throws IOException {
        JarFile rtFile = new JarFile(rt);
        List<TrackedClassData> classList = new ArrayList<TrackedClassData>();

        for (String cls : CHECKED_CLASSES) {
            ZipEntry entry = rtFile.getEntry(cls + ".class");
            InputStream classBin = rtFile.getInputStream(entry);
            TrackedClassData cd = transformClass(cls, IOUtils.toByteArray(classBin));
            classList.add(cd);
        }

        writeJar(classList, javaDir);
    }

    void writeJar(List<TrackedClassData> classes, String javaDir) throws IOException {
        Manifest mf = new Manifest();
        // The two X- attributes record the Java directory and the engine version that the jar was
        // built from.
        mf.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        mf.getMainAttributes().putValue("X-Contrast-Java-Directory", javaDir);
        mf.getMainAttributes().putValue("X-Contrast-Build-Version", ContrastEngine.getVersion());

        // The relative name resolves against the current working directory, and FileOutputStream
        // truncates any jar already there.
        JarOutputStream jo = new JarOutputStream(new FileOutputStream(BOOTSTRAP_JAR_NAME), mf);

        // create java/lang and java/io dirs and necessary classes
        JarEntry dirEntry = new JarEntry("java/io/");
        // Directory entries for java/io/ and java/lang/ go in first; these two packages cover
        // every name in CHECKED_CLASSES.
        dirEntry.setTime(System.currentTimeMillis());
        jo.putNextEntry(dirEntry);
        jo.closeEntry();
        dirEntry = new JarEntry("java/lang/");
        dirEntry.setTime(System.currentTimeMillis());
        jo.putNextEntry(dirEntry);
        jo.closeEntry();

        for (TrackedClassData td : classes) {
            System.out.print("."); // one for each class...
            // Each entry name is the class's internal name plus ".class", so the path inside the
            // jar mirrors the package. A class loader reading the jar looks classes up by that
            // path.
            JarEntry entry = new JarEntry(td.getName() + ".class");
            entry.setTime(System.currentTimeMillis());
            jo.putNextEntry(entry);
            jo.write(td.getInstrumentedBytes());
            jo.closeEntry();
        }

        // Closing the stream writes the jar's central directory. Without it the file cannot be
        // opened as a jar.
        jo.close();
        System.out.println(". Done!");
    }

    TrackedClassData transformClass(String cls, byte[] originalBytes) {
        ClassReader classReader = new ClassReader(originalBytes);
        // COMPUTE_FRAMES and COMPUTE_MAXS make ASM recompute stack map frames and the max stack
        // and locals. This keeps them consistent with whatever bytecode the visitor emits.
        ClassWriter classWriter = new ClassWriter(ClassWriter.COMPUTE_FRAMES | ClassWriter.COMPUTE_MAXS);
        TrackingClassVisitor trackingClassVisitor = new TrackingClassVisitor(classWriter);

        int flags = 0;
        // EXPAND_FRAMES makes the reader hand stack map frames to the visitor chain in
        // uncompressed form.
        flags |= ClassReader.EXPAND_FRAMES;
        classReader.accept(trackingClassVisitor, flags);

        // Keeps the untouched input bytes next to the rewritten ones, under the slash-separated
        // internal name.
        TrackedClassData data = new TrackedClassData();
        data.setInstrumentedBytes(classWriter.toByteArray());
        data.setOriginalBytes(originalBytes);
        data.setName(cls);

        return data;
    }

    private File findRuntimeJar(String javaDir) {
        // With java.home set to /opt/jdk/jre, the first path /opt/jdk/jre/jre/lib/rt.jar is
        // missing and the second path /opt/jdk/jre/lib/rt.jar is found. The third path looks for
        // classes.jar in a Classes directory beside javaDir.
        String javaurl = javaDir + "/jre/lib/rt.jar";
        String macurl = javaDir + "/lib/rt.jar";
        String maccurl = javaDir + "/../Classes/classes.jar";

        File javaFile = new File(javaurl);
        if (!javaFile.exists()) {
            javaFile = new File(macurl);

            if (!javaFile.exists()) {
                javaFile = new File(maccurl);
                if (!javaFile.exists()) {
                    return null;
                }
            }
        }

        return javaFile;
    }

    @Override
    public String getName() {
        // This action string is the one matched on the command line and printed by help.
        return "bootstrap";
    }

    @Override
    public String getDescription() {
        return "[Java directory] - creates a " + BOOTSTRAP_JAR_NAME + " from the given JVM to use for much better "
                + "performance; if no argument is provided, the default JAVA_HOME is used";
    }

    /** Name of actual file */
    private static final String BOOTSTRAP_JAR_NAME = "contrast-bootstrap.jar";

    /** these are the classes written to the bootstrap jar in instrumented form */
    private static final String[] CHECKED_CLASSES = {
    "java/io/PrintWriter",
            "java/io/File",
            "java/io/BufferedReader",
            "java/lang/String",
            "java/lang/StringBuilder",
            "java/lang/StringBuffer",
    };
}
