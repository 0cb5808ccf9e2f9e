package com.telrenix.contrast.runtime.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipExtractor {

	private static final String DEFAULT_ZIP_PATH = "C:\\MyFile.zip";
	private static final String DEFAULT_OUTPUT_DIR = "C:\\outputzip";

	public static void main(String[] args) {
		new ZipExtractor().unzip(DEFAULT_ZIP_PATH, DEFAULT_OUTPUT_DIR);
	}

	/**
	 * Unzip the specified zip file to the specified destination directory.
	 * 
	 * @param zipPath Full path of the zip file you'd like to unzip
	 * @param destDirectory Full path of the directory you'd like to unzip to (will be created if it doesn't exist)
	 */
	public void unzip(String zipPath, String destDirectory) {
		byte[] buffer = new byte[1024];

		try {
			File dir = new File(destDirectory);
			// mkdir creates only the last path level, so the parent of destDirectory must already
			// exist.
			if (!dir.exists())
				dir.mkdir();

			// The trailing separator keeps a sibling such as "out2" from passing the prefix check
			// for "out".
			String destPath = dir.getCanonicalPath() + File.separator;

			ZipInputStream zis = new ZipInputStream(new FileInputStream(zipPath));

			// get the zipped file list entry
			ZipEntry ze = zis.getNextEntry();

			while (ze != null) {
				String entryName = ze.getName();
				File entryFile = new File(destDirectory + File.separator + entryName);
				// skip entries that would end up outside the destination directory
				if (!entryFile.getCanonicalPath().startsWith(destPath)) {
					ze = zis.getNextEntry();
					continue;
				}
				if (ze.isDirectory()) {
					File temp = new File(entryFile.getParent());
					temp.mkdirs();
				}else{
					// create the parent directories of the entry
					String entryFileLocation = null;
					File tempFile = new File(entryFile.getParent());
					tempFile.mkdirs();
					
					// An existing file at this path is overwritten.
					FileOutputStream fos = new FileOutputStream(entryFile);
					int len;
					// read returns -1 at the end of the current entry, so only this entry's bytes
					// are copied.
					while ((len = zis.read(buffer)) > 0) {
						fos.write(buffer, 0, len);
					}

					fos.close();
				}
				ze = zis.getNextEntry();
			}

			zis.closeEntry();
			zis.close();

		} catch (IOException ex) {
			// Errors are only printed; files written before the failure are left in place.
			ex.printStackTrace();
		}
	}

}
