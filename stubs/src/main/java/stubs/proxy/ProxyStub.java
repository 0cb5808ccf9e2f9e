/*
 * STAND-IN for an HTTP forward proxy (the one `java -jar contrast.jar diagnostic -Dproxy.host/-Dproxy.port` is
 * told to use). It is NOT a proxy: it forwards nothing. It answers every request, absolute-form
 * ("GET http://host/path HTTP/1.1") or not, with 200 text/plain "proxied <method> <target>" and remembers the
 * targets, so the tool's proxy route can be checked against 127.0.0.1 without reaching outside hosts.
 *
 * Tests:  ProxyStub p = new ProxyStub().start(); p.getPort(); p.targets(); p.stop();
 */
package stubs.proxy;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

public class ProxyStub {

	private final List<String> targets = new ArrayList<String>();
	private HttpServer server;

	public ProxyStub start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		server.createContext("/", this::handle);
		server.start();
		return this;
	}

	public void stop() {
		server.stop(0);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** The request targets received, as sent (absolute URLs when used as a proxy). */
	public synchronized List<String> targets() {
		return new ArrayList<String>(targets);
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		String target = ex.getRequestURI().toString();
		targets.add(target);
		byte[] out = ("proxied " + ex.getRequestMethod() + " " + target).getBytes("UTF-8");
		ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		ex.sendResponseHeaders(200, out.length);
		OutputStream os = ex.getResponseBody();
		os.write(out);
		os.close();
	}
}
