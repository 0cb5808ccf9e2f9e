/*
 * Prints one start-up line with the application's root path when Play starts the application.
 */
import play.Application;
import play.GlobalSettings;

/**
 * The application's global settings (Play loads the class named Global).
 */
public class Global extends GlobalSettings {

	@Override
	public void onStart(Application app) {
		System.out.println("play-example started at " + app.path());
	}
}
