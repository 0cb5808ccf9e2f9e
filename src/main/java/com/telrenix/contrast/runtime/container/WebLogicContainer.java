/*
 * Shared WebLogic logic: detecting a domain and installing the agent by editing its startWebLogic
 * script. Runtime detection calls isInstalledIn on ".", which dispatches to the subclass override,
 * so the result depends on the JVM's working directory. Installation runs install, then
 * insertAgentLines, then rewriteScript, then buildScriptSnippet. A script for which hasAgentMarker
 * returns true is left alone and a read-only one is refused. Otherwise the script is copied to a
 * .bak file and written back with a block between begin and end marker lines, which adds a
 * -javaagent option for contrast.jar near the top.
 */
package com.telrenix.contrast.runtime.container;

import com.telrenix.contrast.org.apache.commons.io.FileUtils;
import com.telrenix.contrast.org.apache.commons.io.IOUtils;
import com.telrenix.contrast.org.apache.log4j.Logger;
import com.telrenix.contrast.runtime.util.OperatingSystem;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringWriter;
import java.lang.management.RuntimeMXBean;

/**
 * Base instructions for WebLogic 9.x and later
 */
public abstract class WebLogicContainer extends ServerTarget {
    private static final Logger log = Logger.getLogger(WebLogicContainer.class);

    protected static String weblogicVersion = "";
    protected static final String scriptPrefix = "startWebLogic.";

    @Override
    public boolean isRunningIn(RuntimeMXBean runtimeMXBean) {
        return isInstalledIn(new File("."));
    }


    @Override
    public boolean isInstalledIn(File installDir) {
        System.err.println("Weblogic version: " + weblogicVersion);
        String ext = OperatingSystem.isWindows() ? "cmd" : "sh";

        if (new File("bin" + File.separatorChar + scriptPrefix + ext).exists()) {
            File domainInitDir = new File("init-info" + File.separatorChar + "domain-info.xml");
            try {
                String content = new String(FileUtils.readFileToByteArray(domainInitDir));
                // Only the text from the first version=" onward is compared with weblogicVersion.
                // The contains test keeps indexOf from returning -1, which would make substring
                // throw.
                return content.contains("version=\"") &&
                        content.substring(content.indexOf("version=\"")).startsWith(weblogicVersion);
            } catch (IOException ex) {
                log.error("Problem reading domain-info.xml in init-info directory.", ex);
            }
            return false;
        }

        return false;
    }

    /**
     * Returns the begin marker, one line that sets JAVA_OPTIONS, and the end marker, each ending
     * in lineSeparator. Example on Unix with the jar at /opt/agent/contrast.jar: the middle line
     * is   export JAVA_OPTIONS="${JAVA_OPTIONS} -javaagent:/opt/agent/contrast.jar". On Windows it
     * is set JAVA_OPTIONS=-javaagent:C:\agent\contrast.jar %JAVA_OPTIONS%, so the agent comes
     * before the existing options there and after them on Unix.
     */
    protected CharSequence buildScriptSnippet() {
        StringBuilder result = new StringBuilder();

        if (OperatingSystem.isWindows()) {
            result.append(batchBeginMarker).append(lineSeparator);
            result.append("set JAVA_OPTIONS=");
        } else {
            result.append(shellBeginMarker).append(lineSeparator);
            result.append("  export JAVA_OPTIONS=\"${JAVA_OPTIONS} ");
        }

        result.append("-javaagent:");
        String path = new File("contrast.jar").getAbsolutePath();
        boolean needQuotes = path.contains(" ");
        // A path with spaces gets backslash-escaped quotes on Unix, so it stays literal inside the
        // shell's double-quoted value; a batch set takes plain quotes.
        String quote = OperatingSystem.isWindows() ? "\"" : "\\\"";
        if (needQuotes) {
            result.append(quote);
        }
        result.append(path);
        if (needQuotes) {
            result.append(quote);
        }

        if (OperatingSystem.isWindows()) {
            result.append(" %JAVA_OPTIONS%").append(lineSeparator).append(batchEndMarker);
        } else {
            result.append("\"").append(lineSeparator).append(shellEndMarker);
        }

        result.append(lineSeparator);

        return result.toString();
    }


    /**
     * Reads the whole script and returns its new text. Every line is re-emitted with
     * lineSeparator, so the original line endings become the platform's. Example: lines
     * "#!/bin/sh" and "echo a" give "#!/bin/sh", the snippet, then "echo a"; an empty file gives
     * just the snippet.
     */
    protected String rewriteScript(File original) throws IOException {
        StringWriter result = new StringWriter();
        BufferedReader reader = new BufferedReader(new FileReader(original));

        String first = reader.readLine();
        // a leading "#!" line stays the script's first line, before the snippet
        if (first != null && first.startsWith("#!")) {
            result.append(first).append(lineSeparator);
            first = null;
        }
        result.append(buildScriptSnippet());
        if (first != null) {
            result.append(first).append(lineSeparator);
        }

        String line;
        while ((line = reader.readLine()) != null) {
            result.append(line).append(lineSeparator);
        }

        IOUtils.closeQuietly(reader);

        return result.toString();
    }

    /**
     * Returns true when hasAgentMarker returns true or the rewrite succeeds. Returns false when
     * the script is read-only or the backup or write fails. The backup, named after the script
     * plus .bak, overwrites any earlier one and is taken before the rewrite, so a failed write
     * still leaves the old text in the .bak file.
     */
    @Override
    protected boolean insertAgentLines(
            File unused, String platform, String unused2
    ) throws IOException {
        // On Windows the extension is the platform argument, which install passes as cmd;
        // elsewhere it is always sh. The script path is rebuilt here from the working directory.
        String ext = OperatingSystem.isWindows() ? platform : "sh";
        File startWebLogicScript = new File("bin" + File.separatorChar + scriptPrefix + ext);

        // is agent already installed?
        System.out.println("[+] Looking for Contrast installation in startWebLogic script file...");
        if (hasAgentMarker(startWebLogicScript)) {
            System.out.println("[+] Already detected agent installed in " + scriptPrefix + ext + " file!");
            return true;
        }

        if (!startWebLogicScript.canWrite()) {
            System.err.println("[!] Can't write to startWebLogic script file");
            return false;
        }

        // backup
        try {
            File backup = new File(startWebLogicScript.getParent(), startWebLogicScript.getName() + ".bak");
            FileUtils.copyFile(startWebLogicScript, backup);

            System.out.println("[+] Made backup of startWebLogic script file to " + backup.getPath());
        } catch (IOException ex) {
            System.err.println("[!] Error backing up startWebLogic script");
            ex.printStackTrace();
            return false;
        }

        // write RT info to the file
        System.out.println("[+] Rewriting startWebLogic script file to add Contrast JVM arguments...");
        try {
            // The new text must be fully built before the FileOutputStream below opens the file,
            // because opening it truncates the script.
            String newContent = rewriteScript(startWebLogicScript);
            FileOutputStream output = new FileOutputStream(startWebLogicScript);
            output.write(newContent.getBytes());
            IOUtils.closeQuietly(output);
        } catch (IOException ex) {
            System.err.println("[!] Problem writing overwriting startup script");
            ex.printStackTrace();
            return false;
        }

        return true;
    }

    @Override
    public boolean install(File installDir) throws IOException {
        String ext = OperatingSystem.isWindows() ? "cmd" : "sh";
        return insertAgentLines(new File("bin" + File.separatorChar + scriptPrefix + ext), "cmd",null);
    }
}
