/*
 * Wraps java.io.File operations, serialized settings storage and directory cleanup in
 * AccessController.doPrivileged so each runs with this code's own permissions. Each anonymous
 * action's run only calls its perform, which holds the actual work. When the security manager
 * refuses, the method calls one of three warn helpers, which disable the sensors and print the
 * FilePermission to add. It then returns a fallback: null for File and Boolean results, 0 for
 * length, false for deleteFile. Callers that unbox a Boolean result must check it for null first.
 */
package com.telrenix.contrast.runtime.util.config;

import com.telrenix.contrast.org.apache.commons.io.FileUtils;
import com.telrenix.contrast.org.apache.commons.io.IOUtils;
import com.telrenix.contrast.runtime.agent.AgentSettings;
import com.telrenix.contrast.runtime.util.ConsoleLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.AccessControlException;
import java.security.AccessController;
import java.security.PrivilegedAction;

public class PrivilegedFiles extends PrivilegedBase {

	/**
	 * Building a File touches nothing on disk, so the result may name a path that does not exist.
	 */
	public static File getFile(final String path) {
		try {
			return AccessController.doPrivileged(new PrivilegedAction<File>() {
				File perform() {
					File file = new File(path);
					return file;
				}
				public File run() {
					return perform();
				}
			});
			
		} catch (AccessControlException e) {
			warnWriteAccess(path);
		}
		return null;
	}
	
	public static File getFile(final File parent, final String child) {
		try {
			return AccessController.doPrivileged(new PrivilegedAction<File>() {
				File perform() {
					File file = new File(parent, child);
		            return file;
				}
				public File run() {
					return perform();
				}
			});
			
		} catch (AccessControlException e) {
			warnWriteAccess(parent + File.pathSeparator + child);
		}
		return null;
	}
	
	public static Boolean exists(final File file) {
		try {
			Boolean exists = AccessController.doPrivileged(new PrivilegedAction<Boolean>() {
				Boolean perform() {
					return file.exists();
				}
				public Boolean run() {
					return perform();
				}
			});
			return exists;
		} catch (AccessControlException e) {
			warnReadAccess(file.getAbsolutePath());
		}
		return null;
	}
	
	public static Boolean isDirectory(final File file) {
		try {
			Boolean result = AccessController.doPrivileged(new PrivilegedAction<Boolean>() {
				Boolean perform() {
					return file.isDirectory();
				}
				public Boolean run() {
					return perform();
				}
			});
			return result;
		} catch (AccessControlException e) {
			warnReadAccess(file.getAbsolutePath());
		}
		return null;
	}
	
	public static Boolean isFile(final File file) {
		try {
			Boolean result = AccessController.doPrivileged(new PrivilegedAction<Boolean>() {
				Boolean perform() {
					return file.isFile();
				}
				public Boolean run() {
					return perform();
				}
			});
			return result;
		} catch (AccessControlException e) {
			warnReadAccess(file.getAbsolutePath());
		}
		return null;
	}
	
	public static Boolean delete(final File file) {
		try {
			Boolean result = AccessController.doPrivileged(new PrivilegedAction<Boolean>() {
				Boolean perform() {
					return file.delete();
				}
				public Boolean run() {
					return perform();
				}
			});
			return result;
		} catch (AccessControlException e) {
			warnDeleteAccess(file.getAbsolutePath());
		}
		return null;
	}
	
	/**
	 * A denial returns 0, the same value File.length gives for an empty or missing file, so
	 * callers cannot tell these apart by the number.
	 */
	public static long length(final File file) {
		try {
			Long result = AccessController.doPrivileged(new PrivilegedAction<Long>() {
				Long perform() {
					return file.length();
				}
				public Long run() {
					return perform();
				}
			});
			return result.longValue();
		} catch (AccessControlException e) {
			warnReadAccess(file.getAbsolutePath());
		}
		return 0;
	}
	
	/**
	 * mkdirs also creates any missing parents: parent "/opt/agent" with child "cache/run" makes
	 * both cache and run. Its result is ignored, so the returned File may still not exist if
	 * creation failed.
	 */
	public static File getOrCreateDirectory(final String parent, final String child) {
		try {
			return AccessController.doPrivileged(new PrivilegedAction<File>() {
				File perform() {
					File file = new File(parent, child);
					if(!file.exists()) {
						file.mkdirs();
					}
		            return file;
				}
				public File run() {
					return perform();
				}
			});
			
		} catch (AccessControlException e) {
			warnWriteAccess(parent + File.pathSeparator + child);
		}
		return null;
	}
	
	public static File getOrCreateDirectory(final File parent, final String child) {
		try {
			return AccessController.doPrivileged(new PrivilegedAction<File>() {
				File perform() {
					File file = new File(parent, child);
					if(!file.exists()) {
						file.mkdirs();
					}
		            return file;
				}
				public File run() {
					return perform();
				}
			});
			
		} catch (AccessControlException e) {
			warnWriteAccess(parent + File.pathSeparator + child);
		}
		return null;
	}
	
	/**
	 * The && short-circuits, so a missing file gives false without reading its length. An existing
	 * zero-byte file, such as one writeObject touched for an empty payload, also gives false.
	 */
	public static Boolean existsAndNonEmpty(final File file) {
		try {
			Boolean result = AccessController.doPrivileged(new PrivilegedAction<Boolean>() {
				Boolean perform() {
					return file.exists() && file.length() != 0;
				}
				public Boolean run() {
					return perform();
				}
			});
			return result;
		} catch (AccessControlException e) {
			warnWriteAccess(file.getAbsolutePath());
		}
		return null;
	}
	
	/**
	 * Returns true once the action runs, whether or not anything was deleted, since deleteQuietly
	 * reports nothing; false comes only after an access denial.
	 */
	public static Boolean deleteFile(final File parent, final String child) {
		try {
			return AccessController.doPrivileged(new PrivilegedAction<Boolean>() {
				Boolean perform() {
					File file = new File(parent, child);
					if(file.exists()) {
						FileUtils.deleteQuietly(file);
					}
		            return true;
				}
				public Boolean run() {
					return perform();
				}
			});
			
		} catch (AccessControlException e) {
			warnDeleteAccess(parent + File.pathSeparator + child);
		}
		return false;
	}
	
	/**
	 * Deserializes one object from the file. An unreadable file, a bad stream or an unknown class
	 * yields null silently, while a denial yields null after the warning, so null alone does not
	 * show which happened.
	 */
	public static Object readObject(final File file) {
		try {
			Object result = AccessController.doPrivileged(new PrivilegedAction<Object>() {
				public Object run() {
					FileInputStream fis = null;
			    	ObjectInputStream ois = null;
					try {
			    		fis = new FileInputStream(file);
				    	ois = new ObjectInputStream(fis);
					    return ois.readObject();
			    	} catch (IOException | ClassNotFoundException e) {
			    		
			    	} finally {
			    		// The object stream closes before the file stream it wraps; closeQuietly
			    		// ignores the null left when opening failed.
			    		IOUtils.closeQuietly(ois);
			    		IOUtils.closeQuietly(fis);
			    	}
			    	return null;
				}
			});
			return result;
		} catch (AccessControlException e) {
			warnReadAccess(file.getAbsolutePath());
		}
		return null;
	}
	
	/**
	 * Serializes the whole settings object to dir/name, replacing any earlier content of that
	 * file.
	 */
	public static void writeObject(final File dir, final String name, final AgentSettings settings) {
		try {
			AccessController.doPrivileged(new PrivilegedAction() {
				String perform() {
					FileOutputStream fos = null;
			    	ObjectOutputStream oos = null;
			    	try {
			    		File file = new File(dir, name);
				    	byte[] payload = settings.getPayload();
				    	// A null or empty payload writes no object. touch creates the file empty
				    	// if it is absent, or leaves the existing content in place, so the name
				    	// still exists on disk.
				    	if(payload == null || payload.length == 0) {
				    		FileUtils.touch(file);
				    		return null;
				    	}
					    fos = new FileOutputStream(file);
					    oos = new ObjectOutputStream(fos);
					    oos.writeObject(settings);
					} catch (IOException e) {
			    		
			    	} finally {
			    		// The object stream must close before the file stream so its buffered
			    		// bytes are flushed into the file; reversing the order could lose the
			    		// written object.
			    		IOUtils.closeQuietly(oos);
			    		IOUtils.closeQuietly(fos);
			    	}
					return null;
				}
				public Object run() {
					return perform();
				}
			});
			
		} catch (AccessControlException e) {
			warnWriteAccess(dir + File.pathSeparator + name);
		}
	}
	
	/**
	 * Empties the directory but keeps it. Subdirectories are removed recursively and plain files
	 * singly, and each failure is swallowed so the loop goes on to the next entry.
	 */
	public static void deleteDirectoryContents(final File dir)
			throws IOException {
		try {
			AccessController.doPrivileged(new PrivilegedAction() {
				String perform() {
					
					File[] listFiles = dir.listFiles();
					for (File file : listFiles) {
						String name = file.getName();
						if (file.isDirectory()) {
							try {
								FileUtils.deleteDirectory(file);
							} catch (IOException e) {

							}
						} else {
							FileUtils.deleteQuietly(file);
						}
					}

					return null;
				}

				public Object run() {
					return perform();
				}
			});

		} catch (AccessControlException e) {
			warnDeleteAccess(dir.getAbsolutePath());
		}
	}
	
	/**
	 * touch creates the file empty if it is absent, or else only updates its modification time; an
	 * IOException is ignored.
	 */
	public static void touchFile(final File file) {
		try {
			AccessController.doPrivileged(new PrivilegedAction() {
				String perform() {
					try {
						FileUtils.touch(file);
					} catch (IOException e) {
						
					}
					return null;
				}

				public Object run() {
					return perform();
				}
			});

		} catch (AccessControlException e) {
			warnReadAccess(file.getAbsolutePath());
		}
	}
	
	/**
	 * Each warn helper first disables sensors, so one denied file operation turns the sensors off,
	 * then prints the permission line that matches the kind of access.
	 */
	private static void warnReadAccess(String loc) {
		disableSensors();
		ConsoleLog.logInfo("[!] Contrast requires read access to the file " + loc + " in order to run.");
		ConsoleLog.logInfo("[!] Please add 'permission java.io.FilePermission \"" + loc + "\", \"read\";' to your security policy.");
	}
	
	private static void warnWriteAccess(String loc) {
		disableSensors();
		ConsoleLog.logInfo("[!] Contrast requires write access to the file " + loc + " in order to run.");
		ConsoleLog.logInfo("[!] Please add 'permission java.io.FilePermission \"" + loc + "\", \"read, write\";' to your security policy.");
	}
	
	private static void warnDeleteAccess(String loc) {
		disableSensors();
		ConsoleLog.logInfo("[!] Contrast requires delete access to the file " + loc + " in order to run.");
		ConsoleLog.logInfo("[!] Please add 'permission java.io.FilePermission \"" + loc + "\", \"read, write, delete\";' to your security policy.");
	}
	
}
