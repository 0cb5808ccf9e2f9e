/*
 * Accumulates bytes into one SHA-1 MessageDigest per instance and renders the 20-byte result
 * through StringUtil.toHex as 40 hex characters. update may be called any number of times before
 * getHash.
 */
package com.telrenix.contrast.runtime.crypto;

import com.telrenix.contrast.runtime.util.StringUtil;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Incremental SHA-1 content hash, rendered as lowercase hex. Used for cache keys, cache file
 * names and policy hashes.
 */
public class Digest {

    /**
     * MessageDigest keeps running state and isn't thread-safe, so an instance suits one thread at
     * a time.
     */
    private final MessageDigest md;

    public Digest() {
        try {
            md = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform is required to provide SHA-1.
            throw new IllegalStateException(e);
        }
    }

    public void update(byte[] bytes) {
        md.update(bytes);
    }

    /** The hash of everything given to update so far; the digest is reset afterwards. */
    public String getHash() {
        return StringUtil.toHex(md.digest());
    }
}
