/*
 * Recognises a WebLogic 10 domain from files relative to the current working directory.
 * bin/startWebLogic.cmd on Windows, or bin/startWebLogic.sh elsewhere, must exist, and
 * init-info/domain-info.xml must contain version=" followed by 10. anywhere in its text. An
 * IOException while reading that file is logged and gives false, as does a missing start script.
 */
package com.telrenix.contrast.runtime.container;

import com.telrenix.contrast.org.apache.commons.io.FileUtils;
import com.telrenix.contrast.org.apache.log4j.Logger;
import com.telrenix.contrast.runtime.util.OperatingSystem;

import java.io.File;
import java.io.IOException;

public class WebLogic10Container extends WebLogicContainer {
    private static final Logger log = Logger.getLogger(WebLogic10Container.class);
    protected static String versionPrefix = "10.";
    protected static String beginMarker = "@REM Begin Contrast Installation";
    protected static String endMarker = "@REM End Contrast Installation";

    @Override
    public String getId() {
        return "weblogic10";
    }

    @Override
    public String getDisplayName() {
        return "WebLogic 10";
    }

    @Override
    public boolean isInstalledIn(File installDir) {
        String ext = OperatingSystem.isWindows() ? "cmd" : "sh";
        if (new File("bin" + File.separatorChar + "startWebLogic." + ext).exists()) {
            File domainInitDir = new File("init-info" + File.separatorChar + "domain-info.xml");
            try {
                String content = new String(FileUtils.readFileToByteArray(domainInitDir));
                return content.contains("version=\"" + versionPrefix);
            } catch (IOException ex) {
                log.error("Problem reading domain-info.xml in init-info directory.", ex);
            }
            return false;
        }

        return false;
    }
}
