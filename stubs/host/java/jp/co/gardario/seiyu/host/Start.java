/*
 * Launcher for the README's start command: it does a phone's part and no more. It starts the
 * stand-in server, registers the bookmarks stand-in, opens an activity under Robolectric as the
 * launcher (or a link, when a data URI is given) would, lets its loads finish, prints what the
 * screen shows and saves a screenshot under target/. Robolectric leaves threads running, so it
 * ends the JVM when done.
 *
 *   java ... jp.co.gardario.seiyu.host.Start [Activity] [data URI]
 */
package jp.co.gardario.seiyu.host;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	public static void main(String[] args) {
		System.setProperty("start.activity", args.length > 0 ? args[0] : "ActMain");
		System.setProperty("start.uri", args.length > 1 ? args[1] : "");
		Result result = JUnitCore.runClasses(Start.class);
		result.getFailures().forEach(f -> System.err.println(f.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/** Prints each shown text with its view's id, and which ad layout is in ad_space. */
	private static void print(View v) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		String id = v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : "";
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			System.out.println(id + ": " + ((TextView) v).getText());
		}
		if (id.equals("ad_space")) {
			ViewGroup ads = (ViewGroup) v;
			System.out.println("ad_space: " + (ads.getChildCount() > 0 ? ads.getChildAt(0).getTag() : "(empty)"));
			return;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				print(((ViewGroup) v).getChildAt(i));
			}
		}
	}

	@Test
	public void open() throws Exception {
		StubServer.start();
		BookmarksProvider.register();
		String name = System.getProperty("start.activity");
		String uri = System.getProperty("start.uri");
		Intent intent = uri.isEmpty()
				? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				: new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
		@SuppressWarnings("unchecked")
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName("jp.co.gardario.seiyu." + name);
		Activity activity = Robolectric.buildActivity(type, intent).setup().get();
		for (int i = 0; i < 30; i++) {
			Thread.sleep(100);
			Shadows.shadowOf(Looper.getMainLooper()).idle();
		}
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		print(root);
		String file = "target/screen-" + name + ".png";
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: " + file);
	}
}
