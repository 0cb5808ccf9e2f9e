/*
 * One handler for /account: Spring builds an Account from the request parameters, and the response
 * body is the resulting admin flag, written straight to the response Writer.
 */
package example.spring;

import java.io.IOException;
import java.io.Writer;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * Binds every request parameter onto the Account, admin included: no @InitBinder limits the fields (unchecked
 * autobinding, on purpose).
 */
@Controller
public class AccountController {

	@RequestMapping("/account")
	public void update(Account account, Writer out) throws IOException {
		out.write("admin: " + account.isAdmin());
	}
}
