/*
 * Installs the agent into WebSphere by editing server.xml files. install collects every file named
 * server.xml under each directory of installDir/profiles and keeps those whose absolute path
 * contains nodes, cells and servers. For each one whose text does not match agentPattern, it adds
 * a -javaagent argument for contrast.jar to genericJvmArguments, or creates that attribute on the
 * first <jvmEntries tag. Each changed file is first copied to server.xml.bak beside it.
 */
package com.telrenix.contrast.runtime.container;

import com.telrenix.contrast.org.apache.commons.io.FileUtils;
import com.telrenix.contrast.org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

abstract class WebSphereContainer extends ServerTarget {
    private static final String jvmEntriesTag = "<jvmEntries ";
    private static final String jvmArgsAttribute = "genericJvmArguments=\"";

    /**
     * Throws IllegalArgumentException when runtimePath has no profiles directory. install does not
     * catch it, so it reaches install's caller.
     */
    public List<File> findServerXmlFiles(File runtimePath) {
        File profilesDir = new File(runtimePath, "profiles");
        if (!profilesDir.exists() || !profilesDir.isDirectory()) {
            throw new IllegalArgumentException("[!] Couldn't find 'profiles' directory");
        }

        return scanProfiles(profilesDir);
    }

    private List<File> scanProfiles(File profilesDir) {
        List<File> result = new ArrayList<File>();

        for (File profile : profilesDir.listFiles()) {
            if (profile.isDirectory()) {
                System.out.println("[+] Looking for server.xml files in " + profile.getName() + " profile.");
                result.addAll(scanProfile(profile));
            }
        }

        return result;
    }

    /**
     * Every entry of a profile goes to collectServerXml, so a server.xml lying directly in the
     * profile directory is collected too.
     */
    private Collection<File> scanProfile(File profile) {
        List<File> result = new ArrayList<File>();

        for (File subDir : profile.listFiles()) {
            result.addAll(collectServerXml(subDir));
        }

        return result;
    }

    /**
     * Walks depth-first. A directory yields every server.xml anywhere below it, and a file yields
     * itself only if it is named exactly server.xml.
     */
    private Collection<File> collectServerXml(File dir) {
        List<File> result = new ArrayList<File>();
        if (dir.isDirectory()) {
            for (File subFile : dir.listFiles()) {
                result.addAll(collectServerXml(subFile));
            }
        } else if (dir.getName().equals("server.xml")) {
            result.add(dir);
        }
        
        return result;
    }

    @Override
    public boolean install(File installDir) throws IOException {
        // keep only the server.xml files of cell/node servers
        List<File> xmls = findServerXmlFiles(installDir);
        List<File> finals = new ArrayList<File>();
        for (File xml : xmls) {
            String path = xml.getAbsolutePath();
            // These are plain substring tests on the whole path; e.g.
            // profiles/AppSrv01/config/cells/c1/nodes/n1/servers/server1/server.xml passes.
            if (path.contains("nodes") && path.contains("cells") && path.contains("servers")) {
                finals.add(xml);
            }
        }

        for (File xml : finals) {
            System.out.println("Modifying " + xml.getAbsolutePath());
            // skip files that already carry our JVM arguments
            if (isAlreadyInstalled(xml)) {
                System.out.println("[+] Contrast already installed on " + xml.getPath());
                continue;
            }

            // build JVM arguments
            System.out.println("[+] Installing Contrast JVM parameters into " + xml.getPath());
            String content = FileUtils.readFileToString(xml);
            // Only the first genericJvmArguments attribute in the file is edited. Example:
            // genericJvmArguments="-Xmx512m" becomes
            // genericJvmArguments="-javaagent:/opt/agent/contrast.jar -Xmx512m".
            int jvmArgsIndex = content.indexOf(jvmArgsAttribute);

            StringBuilder newContent = new StringBuilder(content.length() + 100);
            if (jvmArgsIndex != -1) {
                // add ourselves to genericJvmArguments
                newContent.append(content.substring(0, jvmArgsIndex + jvmArgsAttribute.length()));
                newContent.append(buildJvmArgs());
                newContent.append(" ");
                newContent.append(content.substring(jvmArgsIndex + jvmArgsAttribute.length()));
            } else {
                // Without that attribute, a new one is inserted into the first <jvmEntries
                // tag. A file with neither is skipped.
                int index = content.indexOf(jvmEntriesTag);
                if (index == -1) {
                    System.err.println("[!] Couldn't locate process definition section of " + xml.getPath());
                    continue;
                }
                // The new attribute goes right after "<jvmEntries " with a trailing space, so
                // <jvmEntries a="b"> becomes <jvmEntries
                // genericJvmArguments="-javaagent:/opt/agent/contrast.jar" a="b">.
                index += jvmEntriesTag.length();

                newContent.append(content.substring(0, index));
                newContent.append(jvmArgsAttribute).append(buildJvmArgs()).append("\" ");
                newContent.append(content.substring(index));
            }

            try {
                // The backup is taken before the write and overwrites any earlier server.xml.bak.
                // If the backup fails, the file is left untouched and the loop moves on.
                FileUtils.copyFile(xml, new File(xml.getParentFile(), "server.xml.bak"));
            } catch (IOException ex) {
                System.err.println("[!] Error backing up server.xml at " + xml.getPath() + ". Aborting.");
                ex.printStackTrace();
                continue;
            }

            try {
                FileOutputStream fos = new FileOutputStream(xml);
                fos.write(newContent.toString().getBytes());
                IOUtils.closeQuietly(fos);
            } catch (IOException ex) {
                System.err.println("[!] Problem modifying serer.xml. Skipping.");
                ex.printStackTrace();
            }
        }

        // Returns true even when files were skipped or failed to write; only the printed messages
        // report those cases.
        return true;
    }

    /**
     * Returns -javaagent: plus the absolute path of contrast.jar in the working directory.
     * Example: /opt/my agent/contrast.jar gives -javaagent:&quot;/opt/my agent/contrast.jar&quot;.
     */
    private String buildJvmArgs() {
        StringBuilder result = new StringBuilder();

        result.append("-javaagent:");
        String path = new File("contrast.jar").getAbsolutePath();
        boolean needQuotes = path.contains(" ");
        if (needQuotes) {
            // &quot; is used because the value sits inside a double-quoted XML attribute.
            result.append("&quot;");
        }
        result.append(path);
        if (needQuotes) {
            result.append("&quot;");
        }

        return result.toString();
    }

    /**
     * Looks through an XML file to see if we've installed our properties yet in this container.
     */
    private boolean isAlreadyInstalled(File propertyFile) throws IOException {
        byte[] contentBytes = FileUtils.readFileToByteArray(propertyFile);
        String contents = new String(contentBytes);

        // Matcher.matches requires agentPattern to match the entire file text, not just a part of
        // it. The text is decoded with the platform default charset.
        return agentPattern.matcher(contents).matches();
    }
}
