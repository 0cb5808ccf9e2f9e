/*
 * Gives the policy encrypt and decrypt calls their GeneralSecurityException signature, so callers
 * must handle that exception. The argument is never read, so null or empty input ends the same
 * way.
 */
package com.telrenix.contrast.runtime.util;

import java.security.GeneralSecurityException;

/**
 * The policy cipher is not part of this build. Both methods always throw; a plain policy is given
 * with -Dcontrast.policy=&lt;file&gt; or the config's localpolicy element instead.
 */
public class AESUtil {

	public static byte[] encrypt(byte[] bytes) throws GeneralSecurityException {
		throw new GeneralSecurityException("The policy cipher is not part of this build");
	}

	public static byte[] decrypt(byte[] bytes) throws GeneralSecurityException {
		throw new GeneralSecurityException("The policy cipher is not part of this build");
	}
}
