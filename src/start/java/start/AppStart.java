package start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import backend.BackendServer;

import java.io.File;

/**
 * The app's start (see README): the manifest's application and launcher activity under
 * Robolectric, against the backend stand-in. Prints the texts of each screen it reaches and writes
 * a PNG of it. -Dscreens=A,B taps the texts A then B, screen after screen (an entry name=text types
 * the text into the field of that id name or hint, "back" presses Back); -Dbackend=off starts the
 * app with its backend unreachable.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		File out = new File(System.getProperty("start.out", "target/start"));
		// Any value but "off", an unset property included, starts the backend; the finally block
		// stops it on every path, even when run fails.
		if (!"off".equals(System.getProperty("backend"))) {
			BackendServer.start();
		}
		try {
			run(out);
		} finally {
			BackendServer.stop();
		}
	}

	private static void run(File out) throws Exception {
		AppRunner app = new AppRunner();
		app.launch();
		app.settle(Long.getLong("start.wait", 8000));
		print(app, out, 0);
		String screens = System.getProperty("screens", "");
		int n = 1;
		// Blank entries, such as those from the default "" or from a trailing comma, are skipped
		// and do not count as screens.
		for (String name : screens.split(",")) {
			if (name.trim().isEmpty()) {
				continue;
			}
			String entry = name.trim();
			if (entry.equals("back")) {
				app.back();
			} else if (entry.contains("=")) {
				// Only the first '=' splits the entry: "q=a=b" types "a=b" into the field q. The
				// name is trimmed, the typed text is not.
				app.type(entry.substring(0, entry.indexOf('=')).trim(), entry.substring(entry.indexOf('=') + 1));
			} else {
				app.tap(entry);
			}
			// Each step waits half of start.wait, 4000 ms by default. A null from settle ends the
			// run without printing a screen.
			if (app.settle(Long.getLong("start.wait", 8000) / 2) == null) {
				System.out.println("== no screen is left: the app has closed");
				return;
			}
			print(app, out, n++);
		}
	}

	private static void print(AppRunner app, File out, int n) throws Exception {
		// n counts printed screens only, so screen-0.png is always the launch screen.
		System.out.println("== screen " + n + ": " + app.current().getClass().getName());
		for (String t : app.texts()) {
			System.out.println("   " + t);
		}
		System.out.println("   (picture: " + app.png(new File(out, "screen-" + n + ".png")) + ")");
	}
}
