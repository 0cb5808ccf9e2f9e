package com.telrenix.contrast.runtime.agent.resolvers;

import com.telrenix.contrast.org.apache.log4j.Logger;
import com.telrenix.contrast.runtime.util.ObjectShare;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;

public class VfsUrlResolver extends UrlResolver {
	private static final Logger log = Logger.getLogger(VfsUrlResolver.class);

	@Override
	public File toFile(URL protocolPath) {
		String path = protocolPath.getPath();

		// "/x/a.jar/" is checked as "/x/a.jar". A directory or a missing path falls through to the
		// VFS lookup below.
		if (path.endsWith("/")) {
			// a trailing slash may still point at a plain file on disk
			path = path.substring(0, path.length() - 1);
			File f = new File(path);
			if (f.exists() && f.isFile()) {
				return f;
			}
		}

		// otherwise ask the VFS content for its physical file via reflection
		try {
			// getDeclaredMethod finds getPhysicalFile only if the content's own class declares it,
			// not a superclass. Any failure, including null content, is logged and gives null.
			URLConnection vfsConnection = protocolPath.openConnection();
			Object vfsFile = vfsConnection.getContent();
			Class<?> vfsFileClass = vfsFile.getClass();
			Method getPhysicalFileMethod = vfsFileClass.getDeclaredMethod("getPhysicalFile",
					ObjectShare.EMPTY_CLASS_ARRAY);

			return (File) getPhysicalFileMethod.invoke(vfsFile, ObjectShare.EMPTY_OBJ_ARRAY);
		} catch (Exception e) {
			log.error("Couldn't read VFS file", e);
		}

		return null;
	}
}
