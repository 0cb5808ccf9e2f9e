/*
 * Recognises a WebLogic 12c domain from files relative to the current working directory:
 * bin/startWebLogic.cmd on Windows or bin/startWebLogic.sh elsewhere, plus
 * init-info/domain-info.xml, whose text must contain version=" followed by 12. A missing start
 * script gives false without reading anything, and a read error is logged through log4 and also
 * gives false.
 */
package com.telrenix.contrast.runtime.container;

import com.telrenix.contrast.org.apache.commons.io.FileUtils;
import com.telrenix.contrast.org.apache.log4j.Logger;
import com.telrenix.contrast.runtime.util.OperatingSystem;

import java.io.File;
import java.io.IOException;

public class WebLogic12Container extends WebLogicContainer {
    private static final Logger log4 = Logger.getLogger(WebLogic12Container.class);
    protected static String versionPrefix = "12.";
    protected static String beginMarker = "REM Begin Contrast Installation";
    protected static String endMarker = "REM End Contrast Installation";

    @Override
    public String getId() {
        return "weblogic12";
    }

    @Override
    public String getDisplayName() {
        return "WebLogic 12c";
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
                log4.error("Problem reading domain-info.xml in init-info directory.", ex);
            }
            return false;
        }

        return false;
    }

}
