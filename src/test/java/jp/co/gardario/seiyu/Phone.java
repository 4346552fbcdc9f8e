/*
 * Base class of the Robolectric tests, giving each test a fresh phone. Before each test it starts
 * the stub HTTP server, which starts only once per JVM. It also registers the bookmarks provider
 * and clears the static preferences of the four activities. After each test it clears the three
 * system properties that serve and the tests set, so the next test reads the default data, the
 * default bookmarks and answers without delay. The static helpers write saved preferences, swap
 * the served files, run the main looper until loads finish, open activities and read what their
 * views show.
 */
package jp.co.gardario.seiyu;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import jp.co.gardario.seiyu.host.BookmarksProvider;
import jp.co.gardario.seiyu.host.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;

/** The phone the tests run the app on: the stand-in server, the bookmarks and a clean app. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class Phone {

	static final String VENDOR = "www.vendor.example/appsys/seiyu/";

	@Before
	public void setUpPhone() throws IOException {
		StubServer.start();
		BookmarksProvider.register();
		// These fields are static and outlive a single test; clearing them keeps a value left by
		// an earlier test in the same class loader from carrying over.
		ActMain.preferences = null;
		ActSub.preferences = null;
		ActMainTwitter.preferences = null;
		ActSubTwitter.preferences = null;
	}

	@After
	public void tearDownPhone() {
		System.clearProperty("seiyu.stub.root");
		System.clearProperty("seiyu.bookmarks");
		System.clearProperty("seiyu.stub.delay");
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Saves the favourites of the blog half, as ActSetting does. */
	static void favourites(String... titleLinkFeed) {
		Preferences p = new Preferences(app());
		p.loadAllBlog();
		// The arguments are read as triples and integer division drops a trailing 1 or 2 of them;
		// for example, 7 arguments fill slots 0 and 1. Slots from length / 3 on keep what
		// loadAllBlog read.
		for (int i = 0; i < titleLinkFeed.length / 3; i++) {
			FeedSite f = new FeedSite();
			f.setTitle(titleLinkFeed[3 * i]);
			f.setLinkURL(titleLinkFeed[3 * i + 1]);
			f.setFeedURL(titleLinkFeed[3 * i + 2]);
			p.setFeedSite(i, f);
		}
		p.saveAllBlog();
	}

	static Preferences saved() {
		Preferences p = new Preferences(app());
		p.loadAll();
		return p;
	}

	/** Serves a copy of the stand-in's data with the given files (path, text pairs) replaced. */
	static void serve(String... files) throws IOException {
		// Each call copies stubs/data into a new temporary folder, so replacements from an earlier
		// serve don't carry over. A second serve that names only one file brings every other file
		// back to its stubs/data text.
		Path root = Files.createTempDirectory("stub");
		Path data = Paths.get("stubs/data");
		try (Stream<Path> all = Files.walk(data)) {
			// The cast turns the stream's iterator into an Iterable for the for-each loop; the try
			// block closes the walk.
			for (Path p : (Iterable<Path>) all::iterator) {
				if (Files.isRegularFile(p)) {
					Path to = root.resolve(data.relativize(p));
					Files.createDirectories(to.getParent());
					Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
		// files holds path, text pairs, so it needs an even length. A null text deletes the copied
		// file, so the server answers 404; Files.delete throws when that path was never in the
		// data.
		for (int i = 0; i < files.length; i += 2) {
			// The path is host, path and query, as the server looks files up; for example,
			// TIMELINE + "ren_voice".
			Path to = root.resolve(files[i]);
			Files.createDirectories(to.getParent());
			if (files[i + 1] == null) {
				Files.delete(to);
			} else {
				Files.write(to, files[i + 1].getBytes(StandardCharsets.UTF_8));
			}
		}
		// Set last, after every file is written; the server reads this property on each request,
		// so the very next request sees the new folder.
		System.setProperty("seiyu.stub.root", root.toString());
	}

	/** Runs the main looper until the condition holds, as the app's loads finish. */
	static void settle(BooleanSupplier done) {
		// Gives up after 15 seconds of wall-clock time. Each pass runs whatever has been posted to
		// the main looper and then tests the condition. It then sleeps 20 ms so background loads
		// can progress.
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
		}
		fail("the screen did not finish loading");
	}

	static <T extends Activity> T open(Class<T> type, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(type, intent);
		// setup() takes the activity through create, start, post-create, resume and visible, so
		// its first loads have begun when this returns.
		return controller.setup().get();
	}

	static <T extends Activity> T open(Class<T> type) {
		return open(type, new Intent(app(), type));
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The text of a view in row N of a list. */
	static String text(int id, android.widget.ListView list, int row) {
		// Builds a new row view from the adapter, with no view to reuse, so it reads the adapter's
		// data for that row rather than a view on screen.
		return ((TextView) list.getAdapter().getView(row, null, list).findViewById(id)).getText().toString();
	}

	/** The colour in the middle of an image view's picture. */
	static int colour(Activity a, int id) {
		// Requires the image view to hold a BitmapDrawable, or the cast throws. The result is the
		// ARGB int of the centre pixel.
		android.graphics.Bitmap b = ((android.graphics.drawable.BitmapDrawable) ((android.widget.ImageView) a.findViewById(id)).getDrawable()).getBitmap();
		return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
	}

	static boolean shown(Activity a, int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** Clicks row N of a settings screen's list. */
	static void clickRow(Activity a, int row) {
		// The click goes to a freshly built row view, so it runs that view's own click listener.
		android.widget.ListView list = a.findViewById(R.id.setting_list);
		list.getAdapter().getView(row, null, list).performClick();
	}

	/** Takes the phone off the network. */
	static void offline() {
		// With no active network info, app code that asks the connectivity service sees the phone
		// as offline.
		shadowOf((android.net.ConnectivityManager) app().getSystemService(android.content.Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	/** Picks item N of the dialog on top. */
	static void pick(int item) {
		shadowOf((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).clickOnItem(item);
		// Runs the work the item click posted, so its result is in place when pick returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static Intent nextStarted(Activity a) {
		// Gives the oldest activity intent started from a and not yet taken, or null if there is
		// none.
		return shadowOf(a).getNextStartedActivity();
	}

	static File file(String name) {
		// The named file in the app's private files folder; tests check its existence to see a
		// download finished.
		return app().getFileStreamPath(name);
	}
}
