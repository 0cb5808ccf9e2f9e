package com.telrenix.contrast.runtime;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

/**
 * Test helper: a plain Java application (no web container) that queries an H2 database, then waits to be
 * stopped. Run under the agent with -Dcontrast.appname, it is the agent's classpath application.
 */
public class ClasspathApp {
	public static void main(String[] args) throws Exception {
		try (Connection c = DriverManager.getConnection("jdbc:h2:mem:classpath")) {
			ResultSet rs = c.createStatement().executeQuery("SELECT 1");
			rs.next();
			System.out.println("queried " + rs.getInt(1));
		}
		Thread.sleep(300000);
	}
}
