package com.telrenix.contrast.runtime.util;

import com.telrenix.contrast.runtime.agent.DontObfuscate;

import java.security.SecureRandom;
import java.util.Random;

/**
 * Used to generate random data
 *
 *
 */
@DontObfuscate
public class RandomUtil {

    /**
     * 36 symbols: digits and uppercase letters only.
     */
    final static String alphabet = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";

    /**
     * java.util.Random output is predictable; use secureRandomString where the value must not be
     * guessable.
     */
    static Random rng = new Random();
    static Random secureRng = new SecureRandom();

    /**
     * Helper Method to return a random alphanumeric string
     * @param length The length of the string to return
     * @return A random string
     */
    public static String randomString(int length) {

        // A length of 0 gives an empty string; a negative length makes the StringBuilder
        // constructor throw.
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(alphabet.charAt(rng.nextInt(alphabet.length())));
        }
        return (sb.toString());
    }

    /**
     * Helper Method to return a random alphanumeric string
     * @param length The length of the string to return
     * @return A secure random string
     */
    public static String secureRandomString(int length) {

        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(alphabet.charAt(secureRng.nextInt(alphabet.length())));
        }
        return (sb.toString());
    }
}
