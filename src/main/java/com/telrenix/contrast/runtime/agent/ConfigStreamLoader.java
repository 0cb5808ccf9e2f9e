package com.telrenix.contrast.runtime.agent;

import com.telrenix.contrast.runtime.EventWriter;
import com.telrenix.contrast.runtime.util.ConsoleLog;
import com.telrenix.contrast.runtime.util.IOUtil;
import com.telrenix.contrast.runtime.util.config.PrivilegedProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ConfigStreamLoader {

    static final String CONFIG_RESOURCE_PATH = "/contrast.config";
    /**
     * Returns an input stream on the configuration, or null if none can be read.
     */
    public InputStream openConfigStream(String instr, boolean interactive) throws IOException {
        InputStream in = null;
        File file = null;
        String otherEngine = PrivilegedProperties.getSystemProperty("contrast.useconfig");
        if (otherEngine != null) {
            if ( interactive ){
                ConsoleLog.logInfo("Loading configuration from other Contrast engine [" + otherEngine + "]");
            }
            in = IOUtil.getJarEntryInputStream(otherEngine, "contrast.config");
        } else if ( instr != null ) {
            // 1) configuration file pathname.
            // 2) optional filename for a copy of logging (Mentat database
            // entries)
            String[] args = instr.split(",");
            // With no comma, the whole string is the config path and no dump file is used.
            String location = args[0];
            // 1) see if the log file should be written out.
            if (args.length > 1) {
                file = new File(args[1]);
                // The dump file is truncated even if the config file then proves unreadable and
                // null is returned.
                IOUtil.truncateFile(file);
            }
            // 2) read the configuration file.
            if ( interactive ){
                ConsoleLog.logInfo("Loading configuration from file: " + location);
            }
            File configFile = new File(location);
            if (configFile.exists() && configFile.canRead()) {
                in = new FileInputStream(location);
            }
            if (in == null) {
                if ( interactive ) {
                    ConsoleLog.logError("Couldn't read from config file: " + configFile.getAbsolutePath() + ")");
                }
                return null;
            }
        } else {
            // default location, packaged as a resource next to the engine.
            if ( interactive){
                ConsoleLog.logInfo("Loading pre-packaged configuration");
            }
            in = ContrastEngine.class.getResourceAsStream(CONFIG_RESOURCE_PATH);
            if (in == null) {
                if ( interactive ){
                    ConsoleLog.logInfo("Agent will only be reporting to local listeners (e.g., Eclipse Plugin).");
                }
                return null;
            }
        }
        // set the dump file first, then write the system properties to it
        if (file != null) {
            EventWriter.setOutputFile(file);
            if ( interactive ){
                ConsoleLog.logInfo("Dumping Mentat database information to " + file.getAbsolutePath());
            }
            EventWriter.writeSystemProperties();
        }
        return in;
    }

}
