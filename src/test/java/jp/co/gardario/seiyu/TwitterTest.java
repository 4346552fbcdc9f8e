/*
 * Tests the Twitter half: the top screen's newest tweet for each saved user, the per-user list,
 * preset users, ad weights, waiting on a slow network and the buttons between the two top screens.
 * Timelines are built as XML by timeline and served with serve under TIMELINE plus the screen
 * name. The tests then open activities and wait with settle until the screen shows its loads.
 */
package jp.co.gardario.seiyu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.ListView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class TwitterTest extends Phone {

	/**
	 * Host, path and query as served from the stub root; a screen name is appended to name one
	 * user's file.
	 */
	static final String TIMELINE = "api.twitter.com/1/statuses/user_timeline.xml?screen_name=";
	/**
	 * Milliseconds, the unit the ages are subtracted from System.currentTimeMillis in.
	 */
	static final long SEC = 1000L, MIN = 60 * SEC, HOUR = 60 * MIN, DAY = 24 * HOUR;

	/** A timeline whose tweet N, "Tweet N", is ages[N] old; written oldest first. */
	static String timeline(String name, String image, long... ages) {
		// Matches the created_at form of the timeline, with English day and month names from
		// Locale.US. Dates are computed from the time of building, so an age only grows while the
		// test runs.
		SimpleDateFormat created = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><statuses type=\"array\">");
		// Walks the ages from the last index down, so the oldest comes first and Tweet 0 is
		// written last. For example, ages 20 s and 2 days write Tweet 1, dated 2 days ago, and
		// then Tweet 0, dated 20 s ago.
		for (int i = ages.length - 1; i >= 0; i--) {
			xml.append("<status><created_at>").append(created.format(new Date(System.currentTimeMillis() - ages[i])))
					.append("</created_at><text>Tweet ").append(i).append("</text><user><screen_name>").append(name)
					.append("</screen_name><created_at>Mon Jan 05 10:00:00 +0000 2009</created_at><profile_image_url>http://img.example/profile/")
					.append(image).append(".png</profile_image_url></user></status>");
		}
		return xml.append("</statuses>").toString();
	}

	/** Saves the favourite users, as ActSettingTwitter does. */
	static void users(String... screenNameTitle) {
		Preferences p = saved();
		// All three slots are written each time, and a slot with no pair is set to null. For
		// example, users("mika_voice", "Mika") clears slots 1 and 2.
		for (int i = 0; i < 3; i++) {
			TwitterUser u = null;
			if (2 * i < screenNameTitle.length) {
				u = new TwitterUser();
				u.setScreenName(screenNameTitle[2 * i]);
				u.setTitle(screenNameTitle[2 * i + 1]);
			}
			p.setTwitterUser(i, u);
		}
		p.saveAllTwitter();
	}

	static boolean hasIcon(android.app.Activity a, int id) {
		return ((ImageView) a.findViewById(id)).getDrawable() != null;
	}

	/** An age shown in seconds, at least the given one and under a minute. */
	static void assertSeconds(int least, String shown) {
		// The lower bound allows for the seconds that pass between building the timeline and
		// reading the screen, and the upper bound for still being under a minute; for example,
		// "23s ago" passes for least 20.
		assertTrue(shown, shown.matches("\\d+s ago") && Integer.parseInt(shown.replace("s ago", "")) >= least
				&& Integer.parseInt(shown.replace("s ago", "")) < 60);
	}

	static String day(long age) {
		// Ages shown as a date use the app's own date format, so the expected text is built with
		// that same format.
		return new SimpleDateFormat(app().getString(R.string.string_twitter_date_format)).format(new Date(System.currentTimeMillis() - age));
	}

	@Test
	public void topScreenShowsEachUsersNewestTweetWithItsAgeAndIcon() throws Exception {
		// The extra 10 s keep each age past its mark while the test runs: 5 min 10 s must still
		// read "5min ago" and 3 h 10 s "3h ago".
		serve(TIMELINE + "mika_voice", timeline("mika_voice", "mika", 20 * SEC, 2 * DAY),
				TIMELINE + "ren_voice", timeline("ren_voice", "ren", 5 * MIN + 10 * SEC),
				TIMELINE + "sora_voice", timeline("sora_voice", "sora", 3 * HOUR + 10 * SEC));
		users("mika_voice", "Mika", "ren_voice", "Ren", "sora_voice", "Sora");

		ActMainTwitter top = open(ActMainTwitter.class);
		// Waits for the third row's text and for the first and third icons, which load after the
		// text.
		settle(() -> text(top, R.id.message_body3).length() > 0 && hasIcon(top, R.id.twitter_icon1)
				&& hasIcon(top, R.id.twitter_icon3));

		assertFalse(shown(top, R.id.start_dialog));
		assertEquals("mika_voice", text(top, R.id.message_screenname1));
		assertEquals("Tweet 0", text(top, R.id.message_body1));
		assertSeconds(20, text(top, R.id.message_date1));
		assertEquals("5min ago", text(top, R.id.message_date2));
		assertEquals("3h ago", text(top, R.id.message_date3));
		// Each expected colour is the centre pixel of the profile image served for that user.
		assertEquals(0xffffaa00, colour(top, R.id.twitter_icon1));
		assertEquals(0xffaa00aa, colour(top, R.id.twitter_icon3));

		// Only ren_voice's timeline is replaced, now 2 days old, so row 2 shows a date. The new
		// first user, nobody_voice, is expected to give the not-parsable error in row 1.
		serve(TIMELINE + "ren_voice", timeline("ren_voice", "ren", 2 * DAY));
		users("nobody_voice", "Nobody", "ren_voice", "Ren", "sora_voice", "Sora");
		shadowOf(top).clickMenuItem(R.id.update);
		settle(() -> text(top, R.id.message_body1).length() > 0 && text(top, R.id.message_date2).length() > 0);

		assertEquals("nobody_voice", text(top, R.id.message_screenname1));
		assertEquals(top.getString(R.string.error_not_parsable_tweet), text(top, R.id.message_body1));
		assertEquals(day(2 * DAY), text(top, R.id.message_date2));
	}

	@Test
	public void adSettingsApplyOnlyInTheirLanguageAndAllZeroWeightsShowNoAd() throws Exception {
		// Only the setting whose isJa fits the test's language applies; its single non-zero weight
		// picks the ad layout with tag ad_mediba.
		serve(VENDOR + "adweight.xml", "<adweights><setting admob=\"0\" mediba=\"1\" nend=\"0\" isJa=\"false\" />"
				+ "<setting admob=\"0\" mediba=\"0\" nend=\"1\" isJa=\"true\" /></adweights>");
		assertEquals("ad_mediba", BlogTest.ad(open(ActMainTwitter.class)));

		// With every weight zero, neither top screen adds a view to ad_space.
		serve(VENDOR + "adweight.xml", "<adweights><setting admob=\"0\" mediba=\"0\" nend=\"0\" isJa=\"false\" /></adweights>");
		assertEquals(0, ((android.view.ViewGroup) open(ActMainTwitter.class).findViewById(R.id.ad_space)).getChildCount());
		assertEquals(0, ((android.view.ViewGroup) open(ActSettingTwitter.class).findViewById(R.id.ad_space)).getChildCount());
	}

	/** A slow network keeps the screen waiting for the ad settings and the last fetch, asleep and not spinning. */
	@Test
	public void waitingOnASlowNetworkTakesNoProcessorTime() {
		users("mika_voice", "Mika");
		// The first open runs before the delay is set and before the clocks are read, so it is not
		// measured.
		open(ActMainTwitter.class);
		System.setProperty("seiyu.stub.delay", "1500");
		java.lang.management.ThreadMXBean threads = java.lang.management.ManagementFactory.getThreadMXBean();
		// CPU time in nanoseconds of the test thread, taken together with the wall time.
		long cpu = threads.getCurrentThreadCpuTime(), wall = System.nanoTime();

		ActMainTwitter top = open(ActMainTwitter.class);
		shadowOf(top).clickMenuItem(R.id.update);
		shadowOf(top).clickMenuItem(R.id.update);

		// Over 2.9 s must pass in the open and the two updates, about two answers held 1.5 s each.
		// All of that time is spent on this thread.
		assertTrue(System.nanoTime() - wall > 2900000000L);
		// Under 1 s of CPU in that time shows the waits sleep rather than loop.
		assertTrue(threads.getCurrentThreadCpuTime() - cpu < 1000000000L);
	}

	@Test
	public void withoutUsersTheStartDialogShowsAndWithoutNetworkTheServerIsOutOfReach() {
		// With no saved users, the top screen shows the start dialog.
		assertTrue(shown(open(ActMainTwitter.class), R.id.start_dialog));

		users("mika_voice", "Mika");
		offline();
		ActMainTwitter top = open(ActMainTwitter.class);
		assertEquals("mika_voice", text(top, R.id.message_screenname1));
		assertEquals(top.getString(R.string.error_not_reach_server), text(top, R.id.message_body1));
	}

	@Test
	public void rowOpensTheSixNewestTweetsOfItsUser() throws Exception {
		// Seven tweets, of which the list shows only the six newest: Tweet 0 to Tweet 5. The sixth
		// date is Tweet 5's, 4 days old.
		serve(TIMELINE + "ren_voice", timeline("ren_voice", "ren", 10 * SEC, 2 * MIN, 3 * HOUR, 2 * DAY, 3 * DAY, 4 * DAY, 5 * DAY));
		users("mika_voice", "Mika", "ren_voice", "Ren");
		ActMainTwitter top = open(ActMainTwitter.class);
		settle(() -> text(top, R.id.message_body2).length() > 0);

		top.findViewById(R.id.relativeLayout2).performClick();
		Intent intent = nextStarted(top);
		// Resolving the intent through the package manager checks that it reaches ActSubTwitter;
		// the test then opens that activity with the same intent.
		assertEquals(ActSubTwitter.class.getName(), app().getPackageManager().resolveActivity(intent, 0).activityInfo.name);
		ActSubTwitter list = open(ActSubTwitter.class, intent);
		settle(() -> hasIcon(list, R.id.twitter_icon6));

		int[] bodies = { R.id.message_body1, R.id.message_body2, R.id.message_body3, R.id.message_body4, R.id.message_body5, R.id.message_body6 };
		for (int i = 0; i < 6; i++) {
			assertEquals("Tweet " + i, text(list, bodies[i]));
		}
		assertEquals("ren_voice", text(list, R.id.message_screenname6));
		assertSeconds(10, text(list, R.id.message_date1));
		assertEquals("2min ago", text(list, R.id.message_date2));
		assertEquals("3h ago", text(list, R.id.message_date3));
		assertEquals(day(4 * DAY), text(list, R.id.message_date6));
		assertEquals(0xff00aaaa, colour(list, R.id.twitter_icon6));
	}

	@Test
	public void presetUserListIsDownloadedOnItsOwnCheck() {
		open(ActMainTwitter.class);
		// The first open downloads the English preset user file and stamps the tweet-list check,
		// while the feed-list check stays 0.
		settle(() -> file(PresetTwitterUsers.FILE_EN).exists() && saved().getLastTweetListCheck() > 0);
		assertEquals(0, saved().getLastFeedListCheck());

		clickRow(open(ActSettingTwitter.class), 0);
		// Settings row 0 offers the two categories of the downloaded preset file.
		assertArrayEquals(new CharSequence[] { "Actresses", "Actors" }, shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getItems());

		open(ActMain.class);
		// Only opening the blog top screen downloads the feed list.
		settle(() -> file("feed_list_en.xml").exists());
	}

	@Test
	public void pickingAPresetUserSavesAndShowsIt() {
		ActSettingTwitter setting = open(ActSettingTwitter.class);
		ListView list = setting.findViewById(R.id.setting_list);
		clickRow(setting, 1);
		// Item 0 picks the first category, then item 2 its third user, who is saved into slot 1,
		// the row clicked.
		pick(0);
		pick(2);

		assertEquals("sora_voice", saved().getTwitterUser(1).getScreenName());
		assertEquals("Sora", text(R.id.title, list, 1));
	}

	@Test
	public void blogAndTwitterButtonsSwitchTopScreens() {
		ActMain blog = open(ActMain.class);
		blog.findViewById(R.id.top_twitter_button).performClick();
		Intent toTwitter = nextStarted(blog);
		assertEquals(ActMainTwitter.class.getName(), toTwitter.getComponent().getClassName());
		// The flags must be exactly FLAG_ACTIVITY_CLEAR_TOP, with no other flag added.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, toTwitter.getFlags());

		ActMainTwitter twitter = open(ActMainTwitter.class, toTwitter);
		twitter.findViewById(R.id.top_blog_button).performClick();
		assertEquals(ActMain.class.getName(), nextStarted(twitter).getComponent().getClassName());
	}
}
