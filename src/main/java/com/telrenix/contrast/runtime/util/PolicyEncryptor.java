/*
 * Command-line tool: reads the input file, encrypts its bytes with AESUtil.encrypt, Base64-encodes
 * the result and writes that text to the output file.
 */
package com.telrenix.contrast.runtime.util;

import com.telrenix.contrast.org.apache.commons.codec.binary.Base64;
import com.telrenix.contrast.org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;

public class PolicyEncryptor {
	
	public static void main(String[] args) throws IOException, GeneralSecurityException {

		// Any argument count other than two prints usage and exits with status -1.
		if (args.length != 2) {
			System.out.println("<input policy file> <encrypted trial policy file>");
			System.exit(-1);
		}
		
		byte[] contents = FileUtils.readFileToByteArray(new File(args[0]));

		byte[] encryptBytes = AESUtil.encrypt(contents);
		
		String pass = Base64.encodeBase64String(encryptBytes);
		
		FileUtils.writeByteArrayToFile(new File(args[1]), pass.getBytes());

	}
	
	
	
}
