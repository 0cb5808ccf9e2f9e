/*
 * Empty abstract base for Report implementations; it adds no members.
 */
package com.telrenix.contrast.runtime.agent.plugins.security;

import com.telrenix.contrast.runtime.agent.services.reporting.Report;

public abstract class AbstractReport implements Report {

}
