/*
 * Computes digests and sends a startup request. fileMd5 streams a file into an MD5 hex digest.
 * certificateFingerprint hashes a certificate's encoded bytes with SHA-256 and formats them
 * through toColonHex and the HEX_DIGITS table. sendStartupMessage builds an empty-bodied request
 * from the current configuration's hello URL, sends it through HttpReportClient and prints the
 * response status code.
 */
package com.telrenix.contrast.runtime.util;

import com.telrenix.contrast.org.apache.commons.codec.digest.DigestUtils;
import com.telrenix.contrast.org.apache.commons.io.IOUtils;
import com.telrenix.contrast.runtime.Contrast;
import com.telrenix.contrast.runtime.transport.HttpReportClient;
import com.telrenix.contrast.runtime.transport.HttpRequestData;
import com.telrenix.contrast.runtime.transport.HttpResponseData;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

public class Digests {
    /**
     * Returns the lowercase hex MD5 of the file's whole contents. The finally block closes the
     * stream whether hashing succeeds or fails; if the file cannot be opened, is stays null and
     * closeQuietly ignores it.
     */
    public static String fileMd5(String filename) throws IOException {
        FileInputStream is = null;
        try {
            is = new FileInputStream(filename);
            return DigestUtils.md5Hex(is);
        } finally {
            IOUtils.closeQuietly(is);
        }
    }

    public static String certificateFingerprint(X509Certificate cert) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(cert.getEncoded());
            // Hashes the certificate's DER encoding, so the result is 32 bytes shown as 32
            // colon-separated hex pairs.
            return toColonHex(digest.digest());
        } catch (NoSuchAlgorithmException ex) {
            // Both checked exceptions are rethrown as IOException with the original kept as the
            // cause, so callers handle a single exception type.
            IOException e = new IOException(ex.getMessage());
            e.initCause(ex);
            throw e;
        } catch (CertificateEncodingException ex) {
            IOException e = new IOException(ex.getMessage());
            e.initCause(ex);
            throw e;
        }
    }

    /**
     * Each byte becomes two lowercase hex digits, high nibble first, with a colon between bytes
     * but none at the end: {0x0A, 0xFF} gives "0a:ff". An empty array gives "".
     */
    private static String toColonHex(byte[] bytes) {
        final StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (int i = 0; i < bytes.length; i++) {
            sb.append(HEX_DIGITS[(bytes[i] & 0xF0) >> 4]);
            sb.append(HEX_DIGITS[(bytes[i] & 0x0F)]);
            if (i != bytes.length - 1) {
                sb.append(":");
            }
        }
        return sb.toString();
    }

    public static void sendStartupMessage(String[] args) throws IOException {
        HttpReportClient client = new HttpReportClient();
        HttpRequestData req = new HttpRequestData();
        req.setMethod(Contrast.currentConfig().buildHelloUrl().toString());
        req.setContentType("PUT");

        req.setBody(new byte[0]);

        HttpResponseData res = client.send(req);
        // Only the status code is reported, and it goes to standard output.
        System.out.println(res.getStatusCode());
    }

    private static final char[] HEX_DIGITS = {
        '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
    };
}
