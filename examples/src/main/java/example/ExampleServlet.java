/*
 * init creates and fills a users table in the shared in-memory H2 database. doGet then branches on
 * the servlet path: it queries that table, echoes the name parameter into HTML with or without
 * HTML escaping, runs echo with the cmd parameter, or checks whether a path under the web root
 * exists. Any other path writes a fixed line.
 */
package example;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * The example's endpoints, told apart by servlet path (see WEB-INF/web.xml). All but /safe and /xss-safe are
 * vulnerable on purpose: they are the data flows the agent is meant to find.
 */
public class ExampleServlet extends HttpServlet {

	/**
	 * With DB_CLOSE_DELAY=-1 the in-memory database outlives each connection, so the rows written
	 * by init stay visible to later requests.
	 */
	private static final String DB_URL = "jdbc:h2:mem:example;DB_CLOSE_DELAY=-1";

	@Override
	public void init() throws ServletException {
		try (Connection c = DriverManager.getConnection(DB_URL)) {
			c.createStatement().execute("CREATE TABLE IF NOT EXISTS users (id INT PRIMARY KEY, name VARCHAR(50))");
			// MERGE inserts or replaces by primary key, so running init again in the same JVM does
			// not fail on duplicate ids; the ids are the 1-based positions in names.
			PreparedStatement ps = c.prepareStatement("MERGE INTO users VALUES (?, ?)");
			String[] names = { "alice", "bob" };
			for (int i = 0; i < names.length; i++) {
				ps.setInt(1, i + 1);
				ps.setString(2, names[i]);
				ps.executeUpdate();
			}
		} catch (SQLException e) {
			throw new ServletException(e);
		}
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		resp.setContentType("text/html");
		PrintWriter out = resp.getWriter();
		// getServletPath excludes the context path, so a request for /example/sql gives /sql.
		String path = req.getServletPath();

		if ("/sql".equals(path)) {
			String name = req.getParameter("name");
			try (Connection c = DriverManager.getConnection(DB_URL); Statement st = c.createStatement()) {
				ResultSet rs = st.executeQuery("SELECT * FROM users WHERE name = '" + name + "'");
				while (rs.next()) {
					out.println("user " + rs.getInt(1));
				}
			} catch (SQLException e) {
				throw new ServletException(e);
			}
		} else if ("/xss".equals(path)) {
			out.print("<p>Hello " + req.getParameter("name") + "</p>");
		} else if ("/xss-safe".equals(path)) {
			out.print("<p>Hello " + StringEscapeUtils.escapeHtml(req.getParameter("name")) + "</p>");
		} else if ("/cmd".equals(path)) {
			Process p = Runtime.getRuntime().exec("echo " + req.getParameter("cmd"));
			BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
			out.println(r.readLine());
		} else if ("/file".equals(path)) {
			File f = new File(getServletContext().getRealPath("/") + req.getParameter("name"));
			out.println("exists: " + f.exists());
		} else {
			out.println("safe");
		}
	}
}
