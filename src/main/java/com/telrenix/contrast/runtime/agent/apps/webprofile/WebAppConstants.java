/*
 * Path fragments and view extensions shared by both web profilers and WebApp.
 */
package com.telrenix.contrast.runtime.agent.apps.webprofile;

public class WebAppConstants {
    static final String WEB_INF_PATH = "/WEB-INF";

    static final String WEB_XML_NAME = "web.xml";

    static final String DISPLAY_NAME_XPATH = "/web-app/display-name/text()";
    
    static final String CLASSES_PATH = "/classes/";
    /**
     * Joins to "/WEB-INF/classes/", with the trailing slash that resource listings use.
     */
    static final String WEB_INF_CLASSES_PATH = WEB_INF_PATH + CLASSES_PATH;
    
    static final String LIB_PATH = "/lib";
    static final String WEB_INF_LIB_PATH = WEB_INF_PATH + LIB_PATH;
    
    //view (web file) extensions
    public static final String[] VIEW_EXTENSIONS = {".jsp", ".jspx", ".ftl", ".vm"};

}
