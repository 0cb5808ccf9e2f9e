/*
 * Fills in the config's team server URL, proxy settings and certificate fingerprint from one
 * element's text and attributes. A non-empty contrast.teamserver.url system property replaces the
 * URL, and the proxy password attribute is Base64-decoded and passed through AESUtil.decrypt
 * before it is stored. The settings are applied in order, so an exception partway keeps the
 * earlier ones and skips the rest.
 */
package com.telrenix.contrast.runtime.config.parsers;

import com.telrenix.contrast.nanoxml.XMLElement;
import com.telrenix.contrast.org.apache.commons.codec.binary.Base64;
import com.telrenix.contrast.runtime.config.ContrastConfig;
import com.telrenix.contrast.runtime.config.ContrastConfig.AuthenticationType;
import com.telrenix.contrast.runtime.util.AESUtil;
import com.telrenix.contrast.runtime.util.ConsoleLog;
import com.telrenix.contrast.runtime.util.StringUtil;
import com.telrenix.contrast.runtime.util.config.PrivilegedProperties;

public class TeamServerParser extends ConfigElementParser {

    @Override
    public void parse(XMLElement element, ContrastConfig config) {

        try {
            String teamServerUrl = element.getContent();
            
            // check privilegedProperties
            String override = PrivilegedProperties.getSystemProperty("contrast.teamserver.url");
            // Only a non-empty property replaces the element's text; an empty one is treated as
            // unset.
            if (!StringUtil.isEmpty(override)) {
                ConsoleLog.logInfo("Using overriden URL for TeamServer: "+override);
                teamServerUrl = override;
            }

            config.setTeamServerUrl(teamServerUrl);

            int port;
            try {
                // parseInt throws for a missing attribute as well as for a non-numeric one, so
                // both give a port of 0.
                port = Integer.parseInt(element.getStringAttribute("proxyPort"));
            } catch (Exception e) {
                port = 0;
            }
            String host = element.getStringAttribute("proxyHost");
            // Host and user are stored as read, so a missing attribute stores null.
            config.setProxyHost(host);
            config.setProxyPort(port);

            String user = element.getStringAttribute("proxyUser");
            config.setProxyUser(user);

            // get Base64-encoded password
            String pass = element.getStringAttribute("proxyPassword");
            // With no attribute, or an empty one, the proxy password setter is not called.
            if (pass != null && pass.length() > 0) {
                // The decrypted bytes become a String in the platform default charset; an
                // exception here skips the auth type and fingerprint steps.
                byte[] password = AESUtil.decrypt(Base64.decodeBase64(pass));
                config.setProxyPassword(new String(password));
            }

            String authTypeAttribute = element.getStringAttribute("proxyAuthenticationType");
            String authType = authTypeAttribute != null ? authTypeAttribute.toLowerCase() : null;
            // Matching compares lower-cased enum names with the lower-cased attribute, so letter
            // case does not matter; a value that matches no constant leaves the auth type as the
            // config already had it.
            if (!StringUtil.isEmpty(authType)) {
                AuthenticationType[] authTypes = AuthenticationType.values();
                for (AuthenticationType type : authTypes) {
                    if (type.name().toLowerCase().equals(authType)) {
                        config.setProxyAuthenticationType(type);
                    }
                }
            }

            // get fingerprint
            String fingerprint = element.getStringAttribute("fingerprint");
            // The fingerprint is stored as read, so a missing attribute stores null.
            config.setCertificateFingerprint(fingerprint);
        } catch (Exception e) {
        }
    }
}
