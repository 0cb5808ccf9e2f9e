/*
 * One GET handler whose servlet path decides how its parameter is treated before being echoed as
 * HTML: clean strips markup characters, while isSafe, isAlnum and isAlnumOro only decide whether
 * the value is shown or replaced by a fixed message. For ASCII input the three checks accept the
 * same strings, through a letter-or-digit loop, a java.util.regex full match and an ORO full
 * match.
 */
package example;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.oro.text.regex.MalformedPatternException;
import org.apache.oro.text.regex.Perl5Compiler;
import org.apache.oro.text.regex.Perl5Matcher;

/**
 * The application's own sanitizer and validators, told apart by servlet path (see WEB-INF/web.xml); each echoes its
 * parameter once it has been cleaned (/clean) or found valid (/checked, /alnum with java.util.regex, /alnum-oro
 * with Jakarta ORO). The agent knows them only when the reporting server (clean, isSafe) or the policy's
 * validator-scopes (isAlnum, isAlnumOro) name them.
 */
public class ValidationServlet extends HttpServlet {

	private static final String ALNUM = "[A-Za-z0-9]*";

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		resp.setContentType("text/html");
		PrintWriter out = resp.getWriter();
		String path = req.getServletPath();
		// each page reads the parameter named as its path, so the agent's hashes tell their flows apart
		String name = req.getParameter(path.substring(1));

		boolean valid;
		if ("/clean".equals(path)) {
			name = clean(name);
			valid = true;
		} else if ("/checked".equals(path)) {
			valid = isSafe(name);
		} else if ("/alnum".equals(path)) {
			valid = isAlnum(name);
		} else {
			// Every path other than the three named above falls through to the ORO check,
			// /alnum-oro included.
			valid = isAlnumOro(name);
		}
		out.print(valid ? "<p>Hello " + name + "</p>" : "<p>invalid name</p>");
	}

	/** Drops the characters markup needs. */
	static String clean(String s) {
		StringBuilder sb = new StringBuilder(s);
		// Walking from the end means deleteCharAt never shifts a character still to be visited;
		// for example a<b> becomes ab.
		for (int i = sb.length() - 1; i >= 0; i--) {
			if ("<>&\"'".indexOf(sb.charAt(i)) >= 0) {
				sb.deleteCharAt(i);
			}
		}
		return sb.toString();
	}

	static boolean isSafe(String s) {
		for (int i = 0; i < s.length(); i++) {
			// Unlike ALNUM, isLetterOrDigit also accepts non-ASCII letters and digits such as é;
			// an empty string passes all three checks.
			if (!Character.isLetterOrDigit(s.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	static boolean isAlnum(String s) {
		return Pattern.compile(ALNUM).matcher(s).matches();
	}

	static boolean isAlnumOro(String s) throws ServletException {
		try {
			return new Perl5Matcher().matches(s, new Perl5Compiler().compile(ALNUM));
		} catch (MalformedPatternException e) {
			throw new ServletException(e);
		}
	}
}
