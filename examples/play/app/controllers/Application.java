/*
 * Produces plain-text results from the current request: the URI with 200 or 404, an item name with
 * 200, and a failure through a helper.
 */
package controllers;

import play.mvc.Controller;
import play.mvc.Result;

/**
 * Static controller actions, as Play 2.4 Java applications write them.
 */
public class Application extends Controller {

	public static Result index() {
		return ok("Hello from Play: " + request().uri());
	}

	public static Result missing() {
		return notFound("Nothing here: " + request().uri());
	}

	public static Result item(String id) {
		return ok("Item " + id);
	}

	public static Result fail() {
		return ok(load());
	}

	static String load() {
		// This always throws, so fail never calls ok and the exception leaves the action.
		throw new IllegalStateException("nothing to load");
	}
}
