/*
 * Turns a JMX element's enabled and password attributes into the config's remote admin settings,
 * and generates a random password when remote admin is enabled without one.
 */
package com.telrenix.contrast.runtime.config.parsers;

import com.telrenix.contrast.nanoxml.XMLElement;
import com.telrenix.contrast.org.apache.log4j.Logger;
import com.telrenix.contrast.runtime.config.ContrastConfig;

import java.math.BigInteger;
import java.security.SecureRandom;

public class JmxParser extends ConfigElementParser {

    @Override
    public void parse(XMLElement element, ContrastConfig config) {
        try {
            String password = element.getStringAttribute("password");
            // Only an enabled value of true, in any letter case, turns remote admin on; any other
            // value, or a missing attribute, leaves both remote admin settings untouched even if a
            // password is given.
            if ("true".equalsIgnoreCase(element.getStringAttribute("enabled"))) {
                logger.info("Enabling JMX access");
                config.setEnableRemoteAdmin(true);
                
                // if no password is supplied, generate a random one
                if (password == null) {
                    password = generatePassword();
                    logger.info("No JMX password configured, generated a random password");
                }
                config.setRemoteAdminPw(password);
            }            
		} catch (Exception e) {
		}
    }

    private static String generatePassword() {
        // Draws a uniformly random non-negative integer below 2^130 and writes it in base 32; each
        // base-32 digit carries 5 bits, so the result has at most 26 digits.
        return new BigInteger(130, new SecureRandom()).toString(32);
    }
    private static final Logger logger = Logger.getLogger(JmxParser.class);
}
