/*
 * Recognises a WebLogic 9 domain. The check looks in the current working directory for
 * bin/startWebLogic.cmd on Windows or bin/startWebLogic.sh elsewhere, then requires
 * init-info/domain-info.xml to contain version=" directly followed by 9. A missing script gives
 * false. An unreadable domain file is logged through log5 and also gives false.
 */
package com.telrenix.contrast.runtime.container;

import com.telrenix.contrast.org.apache.commons.io.FileUtils;
import com.telrenix.contrast.org.apache.log4j.Logger;
import com.telrenix.contrast.runtime.util.OperatingSystem;

import java.io.File;
import java.io.IOException;

public class WebLogic9Container extends WebLogicContainer {
    private static final Logger log5 = Logger.getLogger(WebLogic9Container.class);
    protected static String versionPrefix = "9.";
    protected static String beginMarker = "@REM Begin Contrast Installation";
    protected static String endMarker = "@REM End Contrast Installation";

    @Override
    public String getId() {
        return "weblogic9";
    }

    @Override
    public String getDisplayName() {
        return "WebLogic 9";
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
                log5.error("Problem reading domain-info.xml in init-info directory.", ex);
            }
            return false;
        }

        return false;
    }

}
