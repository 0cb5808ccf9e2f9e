package com.telrenix.contrast.runtime.agent.services.reporting;

import com.telrenix.contrast.runtime.agent.DontObfuscate;
import com.telrenix.contrast.runtime.agent.apps.Application;
import com.telrenix.contrast.runtime.agent.plugins.ContrastPlugin;

/**
 * The Report interface abstracts the details of various security observations
 * and provides a single common way to view pertinent information about these
 * findings.
 * 
 */
@DontObfuscate
public interface Report {

    /**
     * Gets the XML block which contains the details of this report.
     *
     * @param include declares if the XML should be verbose
     * @return the XML block describing the report
     */
    public String getXML(boolean include);

    /**
     * Gets the confidence level of this Trace.
     *
     * @return a ConfidenceLevel object
     */
    public ConfidenceLevel getLevel();

    /**
     * Gets the URL which was the point of entry for this Trace.
     *
     * @return the URL pertaining to this report
     */
    public String getURL();
    
    /**
     * Gets a unique {@code long} representation of this type of report.
     * 
     * @return a unique identifier of this type of report
     */
    public long getHash();
    
    
    /**
     * Gets the method indicating how this report was detected.
     *
     * @return the method used to get this report
     */
    public String getMethod();

    /**
     * Gets the Application object associated with the finding.
     *
     * @return the associated application
     */
    public Application getApplication();
    
    
    /**
     * Gets a short description of this report.
     *
     * @return the short description
     */
    public String getShortDescription();
    
    /**
     * Returns the plugin that generated this report.
     *
     * @return the plugin
     */
    public ContrastPlugin getPlugin();
    
    /**
     * Returns the report code associated with this type of report.
     * 
     * @return the report code
     */
    public String getReportCode();


    /**
     * If the report supports it, this returns preflight data in a form
     * acceptable for consumption by TeamServer.
     * 
     * @return preflight data suitable for TeamServer to parse, or null if none
     */
    public String getPreflightData();
}
