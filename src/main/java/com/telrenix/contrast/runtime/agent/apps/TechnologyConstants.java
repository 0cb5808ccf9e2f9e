/*
 * Holds the technology labels that profilers add to an application's technology set, plus
 * substrings whose presence in any scanned line marks the application as using HTML5.
 */
package com.telrenix.contrast.runtime.agent.apps;

import com.telrenix.contrast.runtime.agent.DontObfuscate;

/**
 * Contains technology constants.
 *
 */
@DontObfuscate
public class TechnologyConstants {

    /** HTML5 APIs */
    public static String[] HTML5JavaScriptAPIs = new String[] {
        ".postMessage",
        ".fillRect",
        ".fillStyle",
        "localStorage",
        "sessionStorage"
    };

    /**
     * scanHtml checks lines for these tags as well as the API strings, while scanJavaScript checks
     * only the API strings.
     */
    public static String[] HTML5Tags = new String[] {
        "<canvas"
    };

    public static final String APPLET = "Applet";

    public static final String HTML5 = "HTML5";

    public static final String FLASH = "Flash";

    public static final String JSF = "JSF";

    public static final String JSP = "JSP";

    public static final String BOOTSTRAP = "Bootstrap";

    public static final String YUI = "YUI!";

    public static final String DOJO = "Dojo";

    public static final String JQUERY = "jQuery";

    public static final String BACKBONE = "Backbone";

}
