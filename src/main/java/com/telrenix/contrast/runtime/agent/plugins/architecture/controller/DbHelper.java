package com.telrenix.contrast.runtime.agent.plugins.architecture.controller;

import com.telrenix.contrast.runtime.agent.DontObfuscate;
import com.telrenix.contrast.runtime.util.StringUtil;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Static parsers that turn a JDBC URL into host, port, name and vendor.
 */
@DontObfuscate
public class DbHelper {
	
	/*
	 * Parses the URL of a database and returns populate a DbInfoBlock
	 * with the three pieces of information needed to produce a db component
	 */
	public static DbInfoBlock parseDbUrl(String urlString) {
		
		// split into at most three parts by :
		String[] parts = urlString.split(":", 3);
		
		String type = parts[1];
		String path = parts[2];
		
		// An exception from any vendor parser falls through to the "(unknown)" result.
		try {
			// Oracle and db2 must match exactly in lower case, while the other names ignore case.
			if ("mysql".equalsIgnoreCase(type)) 
				return parseMySQLPath(path);
			else if ("postgresql".equalsIgnoreCase(type))
				return parsePostgreSQLPath(path);
			else if ("microsoft".equalsIgnoreCase(type) ||
					 "jtds".equalsIgnoreCase(type))
				return parseSQLServerPath(path);
			else if ("oracle".equals(type))
				return parseOraclePath(path);
			else if ("informix-sqli".equalsIgnoreCase(type))
				return parseInformixPath(path);
			else if ("hsqldb".equalsIgnoreCase(type))
				return parseHSQLPath(path);
			else if ("db2".equals(type))
				return parseDB2Path(path);
		} catch (Exception e) {
		}
		// unknown vendor or parsing failed
		DbInfoBlock result = new DbInfoBlock();
		// Reached for an unknown vendor or a parser failure. Vendor and name stay null.
		result.host = "(unknown)";
		result.port = "(unknown)";
		
		return result;
	}
	
	
	/**
	 * The path is the text after "jdbc:mysql:". Prefixing "http:" lets java.net.URL split it.
	 * Example: "//db.local/app?x=1" gives host "db.local", port "3306" and name "/app", since the
	 * query is not part of getPath.
	 */
	public static DbInfoBlock parseMySQLPath(String path) {
		
		DbInfoBlock result = new DbInfoBlock();
		result.vendor = "MySQL";

		/**
		 * mm.mysql format:
		 * jdbc:mysql://localhost:3306/<DB_NAME>?cachePrepStmts=true&cacheCallableStmts=true
		 * 
		 * converting to an http URL and piping into the java URL parser is the 
		 * easiest way to handle this
		 */
		String parsable = path.startsWith("//") ? "http:" + path : "http://" + path;
		try {
			URL url = new URL(parsable);
			result.host = url.getHost();
			result.port = (url.getPort() == -1) ?
					"3306" : String.valueOf(url.getPort());
			result.name = url.getPath();
		} catch (MalformedURLException e) {
			// formatting technically wrong? just take everything before first / or :
			result.host = path.split("(:|/)")[0];
			result.port = "3306";
		}
		
		return result;
	}
	
	public static DbInfoBlock parsePostgreSQLPath(String path) {
		
		DbInfoBlock result = new DbInfoBlock();
		
		/*
		 *  Format of the path (after jdbc:postgresql:):
		 *    //myHost:9999/myDatabase?user=myUser&password=myPass
		 */
		String parsable = path.replace("//", "http://");
		// replace changes every "//", not only the leading one. Example: "//pg:9999/db" gives host
		// "pg", port "9999" and name "/db", and a missing port gives 5432. Vendor is set only
		// inside the try, so the fallback leaves it null.
		try {
			URL url = new URL(parsable);
			result.vendor = "PostgreSQL";
			result.host = url.getHost();
			result.port = (url.getPort() == -1) ?
				"5432" : String.valueOf(url.getPort());
			result.name = url.getPath();
			// TODO: grab username and password out of query string
		} catch (MalformedURLException e) {
			// couldn't format properly? Take everything up to first / or :
			result.host = path.split("(:|/)")[0];
			result.port = "5432";
		}
		
		return result;
	}
	
	public static DbInfoBlock parseSQLServerPath(String path) {
		
		DbInfoBlock result = new DbInfoBlock();
		
		/**
		 * jdbc:microsoft:sqlserver://<SERVERNAME>;DatabaseName=<DB_NAME>;Password=<PASSWORD>
		 */
		final int sqlServerLen = "sqlserver://".length();
		int semicolonIndex = path.indexOf(";");
		
		if (semicolonIndex == -1) {
			// no semicolon, just take rest of string
			result.host = path.substring(sqlServerLen);
		}
		else {
			result.host = path.substring(sqlServerLen, semicolonIndex);
		}
		
		// jTDS puts the database name after a slash
		int slashIndex = result.host.indexOf("/");
		if (slashIndex != -1) {
			result.host = result.host.substring(0, slashIndex);
		}
		
		// check for port
		
		int portIndex = result.host.indexOf(":");
		if (portIndex != -1) {
			result.port = result.host.substring(portIndex+1);
			result.host = result.host.substring(0, portIndex);
		}
		else {
			result.port = "1433";
		}
		
		result.vendor = "SQL Server";
		
		// TODO: database name and password  are a bit harder
		
		return result;
	}
	
	/**
	 * The path is the text after "jdbc:hsqldb:". The mem, file and res forms are local, so they
	 * get a labelled host and an empty port. Example: "mem:test" gives "In Memory (alias): test".
	 */
	public static DbInfoBlock parseHSQLPath(String path) {
		
		DbInfoBlock result = new DbInfoBlock();
		
		result.vendor = "hsqldb";
		
		String[] parts = path.split(":");
		
		// in memory
		if (path.startsWith("mem:")) {		
			result.host = IN_MEMORY_PREFIX + parts[1];
			result.port = EMPTY;
		}
		// or it uses  a file
		else if (path.startsWith("file:")) {
			// parts[1] stops at the next colon, so "file:C:/x" gives "File: C".
			result.host = FILE_PREFIX + parts[1];
			result.port = EMPTY;
		}
		else if (path.startsWith("res:")) {
			result.host = RESOURCE_PREFIX + parts[1];
			result.port = EMPTY;
		}
		else if (StringUtil.contains(HSQL_SCHEMES, parts[0])) {
			
			// convert back to http: so output is closer to an http URL
			
			String parsable = path.replace(parts[0], "http");
			try {
				URL url = new URL(parsable);
				result.host = url.getHost();
				result.port = (url.getPort() != -1) ? String.valueOf(url.getPort()) : "80";
				result.name = url.getPath();
			}
			catch (MalformedURLException e) {
				// couldn't be formatted properly? Just take everything before first / or :
				result.host = path.split("(:|/)")[0];
				result.port = "80";
			}	
		}
		else if (StringUtil.contains(HTTP_SCHEMES, parts[0])) {
			
			// at this point we are assuming that the path is something like
			// http://<SERVER_NAME>:port/<DB NAME>...

			try {
				URL url = new URL(path);
				result.host = url.getHost();
				result.port = String.valueOf((url.getPort() != -1) ?
						url.getPort() : "80");
				result.name = url.getPath();
			}
			catch (MalformedURLException e) {
				// formatting not correct, just take everything
				// before first / or :
				result.host = path.split("(:|/)")[0];
				result.port = "80";
			}
		}
		else {
			// assume localhost? Technically this shouldn't happen.
			result.host = IN_MEMORY_PREFIX + "localhost";
			result.port = EMPTY;
		}
		
		return result;
	}
	
	/**
	 * The path is the text after "jdbc:informix-sqli:". Both 80 and an absent port map to 1526.
	 * Example: "//ifx:9088/db" gives host "ifx" and port "9088".
	 */
	public static DbInfoBlock parseInformixPath(String path) {
		
		DbInfoBlock result = new DbInfoBlock();
		result.vendor = "Informix";

		/**
		 * Format:  //<HOSTNAME>:<PORT>/INFORMIXSERVER=<SERVERNAME>;user=<USERNAME>;password=<PASSWORD>
		 */
		
		String parsable = path.replace("//", "http://");
		
		try {
			URL url = new URL(parsable);
			result.host = url.getHost();
			result.port = (url.getPort() == 80 || url.getPort() == -1) ?
					"1526" : String.valueOf(url.getPort());
			result.name = url.getPath();
		} catch (MalformedURLException e) {
			result.host = path.split("(:|/)")[0];
			result.port = "1526";
		}
		
		return result;
	}
	
	public static DbInfoBlock parseOraclePath(String path) {
		
		DbInfoBlock result = new DbInfoBlock();
		result.vendor = "Oracle";
		String[] oraParts = path.split(":");

		String hostWithUser = "localhost";
		String portAndName = "1521";

		if (oraParts.length > 1) {
			hostWithUser = oraParts[1];
			hostWithUser = hostWithUser.split("@")[1];
		}

		if (oraParts.length > 2) {
			portAndName = oraParts[2];
			int slashIndex = portAndName.indexOf("/");
			if (slashIndex != -1) {
				portAndName = portAndName.substring(0, slashIndex);
			}
		}

		if (oraParts.length > 3) {
			result.name = oraParts[3];
		}

		result.host = hostWithUser.startsWith("//") ?
				hostWithUser.substring(2) : hostWithUser;

		result.port = portAndName;

		
		return result;
	}
	
	/**
	 * Example: "//db2h:50000/sample" gives host "db2h", port "50000" and name "/sample". A missing
	 * port gives 60000.
	 */
	public static DbInfoBlock parseDB2Path(String path) {
		
		DbInfoBlock result = new DbInfoBlock();	
		result.vendor = "DB2";
		
		String parsable = path.startsWith("//") ?
				path.replace("//", "http://") :
				"http://" + path;
				
		try {
			URL url = new URL(parsable);
			result.host = url.getHost();
			result.port = (url.getPort() == -1) ?
					"60000" : String.valueOf(url.getPort());
			result.name = url.getPath();
		} catch (MalformedURLException e) {
			result.host = path.split("(:|/)")[0];
			result.port = "60000";
		}
		
		return result;
	}
	
	/**
	 * Used as the port for local HSQL forms, which have no network port.
	 */
	private static final String EMPTY = "";
	private static final String IN_MEMORY_PREFIX = "In Memory (alias): ";
	private static final String FILE_PREFIX = "File: ";
	private static final String RESOURCE_PREFIX = "Local Resource: ";

	private static final String[] HSQL_SCHEMES = {"hsql", "hsqls"};
	private static final String[] HTTP_SCHEMES = {"http", "https"};
	
}
