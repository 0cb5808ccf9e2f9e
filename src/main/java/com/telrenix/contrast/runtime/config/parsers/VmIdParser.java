/*
 * Sets the config's VM id from the element's text or, when that is empty, from a default built
 * from the user name, host name, Java vendor and Java version.
 */
package com.telrenix.contrast.runtime.config.parsers;

import com.telrenix.contrast.nanoxml.XMLElement;
import com.telrenix.contrast.runtime.config.ContrastConfig;
import com.telrenix.contrast.runtime.util.StringUtil;
import com.telrenix.contrast.runtime.util.config.PrivilegedProperties;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class VmIdParser extends ConfigElementParser {

    @Override
    public void parse(XMLElement element, ContrastConfig config) {
        String vmId = null;
        try {
            // An exception while reading the text is ignored and leaves vmId null; when
            // StringUtil.isEmpty reports the value as empty, the default id is built instead.
            vmId = element.getContent();
        } catch (Exception e) {
        }

        if (StringUtil.isEmpty(vmId)) {
            vmId = buildDefaultVmId();
        }
        config.setVmId(vmId);
    }

    /**
     * Build a default VM ID
     *
     * @return the user, host name and Java vendor/version of this VM
     */
    public static String buildDefaultVmId() {

        // The host name comes from the local address lookup; the system properties below are read
        // through PrivilegedProperties.
        String localHost;
        try {
            localHost = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            // A failed host lookup gives the text unknown instead of an exception.
            localHost = "unknown";
        }

        String user = PrivilegedProperties.getSystemProperty("user.name");
        String vendor = PrivilegedProperties.getSystemProperty("java.vendor");
        String version = PrivilegedProperties.getSystemProperty("java.version");

        // A vendor string is cut to one word when it contains a known name, checked in this order,
        // so any vendor containing IBM becomes just IBM; the Sun test needs the trailing space,
        // and a vendor that matches none is kept whole.
        if (vendor.contains("Sun ")) {
            vendor = "Sun";
        } else if (vendor.contains("IBM")) {
            vendor = "IBM";
        } else if (vendor.contains("Oracle")) {
            vendor = "Oracle";
        } else if (vendor.contains("Apple")) {
            vendor = "Apple";
        }
        StringBuffer buff = new StringBuffer();
        // The result has the form user @ host (vendor/version); a null property is appended as the
        // text null.
        buff.append(user).append(" @ ").append(localHost)
                .append(" (").append(vendor).append("/")
                .append(version).append(")");
        return buff.toString();
    }
}
