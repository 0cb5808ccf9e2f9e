/*
 * POST drains the request body in 1 KB reads and reports its size, together with the name
 * parameter, in one HTML line. GET hands the cmd parameter to a task on a shared two-thread pool,
 * waits for the task and writes the first line the command printed.
 */
package example;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Endpoints of the container jobs, told apart by servlet path (see WEB-INF/web.xml), both vulnerable on purpose:
 * /body (POST) reads its body through getInputStream and echoes the name parameter; /async runs the cmd parameter
 * as a command in a task on an executor thread.
 */
public class ContainerServlet extends HttpServlet {

	/**
	 * Shared by all requests; with two threads, at most two tasks run at once and later ones wait
	 * in the queue.
	 */
	private static final ExecutorService POOL = Executors.newFixedThreadPool(2);

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		InputStream in = req.getInputStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		// read returns -1 at end of stream, and a read into a non-empty buffer never returns 0, so
		// the loop ends exactly at end of stream.
		for (int n; (n = in.read(buf)) > 0;) {
			body.write(buf, 0, n);
		}
		resp.setContentType("text/html");
		resp.getWriter().print("<p>" + req.getParameter("name") + " sent " + body.size() + " bytes</p>");
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		final String cmd = req.getParameter("cmd");
		Callable<String> task = new Callable<String>() {
			public String call() throws Exception {
				Process p = Runtime.getRuntime().exec("echo " + cmd);
				return new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
			}
		};
		try {
			resp.setContentType("text/plain");
			// get blocks the request thread until the task ends; a task failure arrives as an
			// ExecutionException and is rethrown as a ServletException.
			resp.getWriter().println(POOL.submit(task).get());
		} catch (Exception e) {
			throw new ServletException(e);
		}
	}
}
