/*
 * Handles GET by touching three back ends in turn and printing one plain-text line for each: a
 * JDBC query on the shared in-memory H2 database, an LDAP attribute lookup, and an HTTP GET of
 * this application's /safe page. A database failure aborts the request as a ServletException,
 * while a directory failure is only printed, so the web service step still runs.
 */
package example;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * /arch: talks to the back ends whose use the agent reports as the application's architecture: a database (H2,
 * a JDBC query), a directory (an LDAP context at 127.0.0.1:389; nobody need listen there, the failed lookup is
 * printed) and a web service (Apache HttpClient GET of this application's own /safe).
 */
public class ArchitectureServlet extends HttpServlet {

	static final String LDAP_URL = "ldap://127.0.0.1:389/dc=example";

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		resp.setContentType("text/plain");
		PrintWriter out = resp.getWriter();

		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive after this connection closes, so
		// this is the same database that other servlets using this URL see.
		try (Connection c = DriverManager.getConnection("jdbc:h2:mem:example;DB_CLOSE_DELAY=-1");
				Statement st = c.createStatement()) {
			ResultSet rs = st.executeQuery("SELECT 1");
			rs.next();
			out.println("db: " + rs.getInt(1));
		} catch (SQLException e) {
			throw new ServletException(e);
		}

		Hashtable<String, String> env = new Hashtable<String, String>();
		env.put(Context.PROVIDER_URL, LDAP_URL);
		try {
			DirContext ctx = new InitialDirContext(env);
			out.println("ldap: " + ctx.getAttributes(LDAP_URL));
		} catch (NamingException e) {
			out.println("ldap: " + e);
		}

		// The URL is built from the port and context path the request actually came in on, so it
		// matches whatever port the server was started with.
		String self = "http://127.0.0.1:" + req.getLocalPort() + req.getContextPath() + "/safe";
		try (CloseableHttpClient http = HttpClients.createDefault()) {
			out.println("ws: " + EntityUtils.toString(http.execute(new HttpGet(self)).getEntity()).trim());
		}
	}
}
