/*
 * Wires four GET paths to the static actions through a code-built router, binds that router into
 * the Guice-built application, starts the application globally, and only then hands it to Netty.
 */
package launcher;

import java.io.File;

import com.google.inject.AbstractModule;

import controllers.Application;
import play.api.routing.Router;
import play.core.server.NettyServer$;
import play.core.server.ServerConfig$;
import play.inject.guice.GuiceApplicationBuilder;
import play.libs.F;
import play.mvc.Result;
import play.routing.RoutingDsl;

/**
 * Starts the application (root directory: second argument) on Play's Netty server at 127.0.0.1 (port: first
 * argument). The routes stand where sbt's compiled conf/routes would: each calls a static action.
 */
public class PlayLauncher {

	public static void main(String[] args) throws Exception {
		// args[1] is the root; with fewer than two arguments this throws before anything starts.
		File root = new File(args[1]);
		final Router router = new RoutingDsl()
				.GET("/").routeTo(new F.Function0<Result>() {
					public Result apply() {
						return Application.index();
					}
				})
				.GET("/missing").routeTo(new F.Function0<Result>() {
					public Result apply() {
						return Application.missing();
					}
				})
				.GET("/item/:id").routeTo(new F.Function<String, Result>() {
					// :id takes one path segment, so /item/i3 passes "i3" here.
					public Result apply(String id) {
						return Application.item(id);
					}
				})
				.GET("/fail").routeTo(new F.Function0<Result>() {
					public Result apply() {
						return Application.fail();
					}
				}).build();
		play.Application app = new GuiceApplicationBuilder().in(root).overrides(new AbstractModule() {
			protected void configure() {
				bind(Router.class).toInstance(router);
			}
		}).build();
		play.api.Play.start(app.getWrappedApplication());
		// The port is boxed to Object so Option.apply gives Some(port), and a non-numeric args[0]
		// throws NumberFormatException; the empty Option sets no HTTPS port.
		NettyServer$.MODULE$.fromApplication(app.getWrappedApplication(),
				ServerConfig$.MODULE$.apply(PlayLauncher.class.getClassLoader(), root,
						scala.Option.apply((Object) Integer.valueOf(args[0])), scala.Option.empty(), "127.0.0.1",
						play.api.Mode$.MODULE$.Prod(), System.getProperties()));
	}
}
