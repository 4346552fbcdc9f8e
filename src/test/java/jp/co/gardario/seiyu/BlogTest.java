/*
 * Robolectric tests that drive the app's screens through helpers inherited from Phone and check
 * what the user sees: the operator message and run check at start, each favourite's newest entry,
 * entry order across date forms, the list screen, the ad picked from server weights, preset list
 * downloads, settings and the menu. A site is given as title, site link and feed URL, in that
 * order.
 */
package jp.co.gardario.seiyu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

public class BlogTest extends Phone {

	static final String[] MIKA = { "Mika's diary", "http://blog-mika.example/", "http://blog-mika.example/rss.xml" };
	static final String[] SORA = { "Sora's days", "http://blog-sora.example/", "http://blog-sora.example/atom.xml" };

	/**
	 * Flattens in argument order: join(MIKA, SORA) gives six strings, Mika's three and then Sora's
	 * three.
	 */
	static String[] join(String[]... sites) {
		return java.util.Arrays.stream(sites).flatMap(java.util.Arrays::stream).toArray(String[]::new);
	}

	/**
	 * The shown ad is read from the tag of the first child in ad_space, which the ad tests compare
	 * with names such as "ad_nend".
	 */
	static String ad(android.app.Activity main) {
		return (String) ((ViewGroup) main.findViewById(R.id.ad_space)).getChildAt(0).getTag();
	}

	@Test
	public void startShowsTheOperatorsMessageAndTheStartDialog() {
		// With no favourites saved, the start dialog appears, no other screen is started, and the
		// message shown is the one then saved in preferences.
		ActMain main = open(ActMain.class);
		settle(() -> shown(main, R.id.balloon_and_adminmessage));

		assertEquals("New episodes start this week. See the schedule!", text(main, R.id.admin_message));
		assertTrue(shown(main, R.id.start_dialog));
		assertNull(nextStarted(main));
		assertEquals("New episodes start this week. See the schedule!", saved().getAdminMessage().getMessage());
	}

	@Test
	public void anOldOperatorMessageGivesWayToAnotherOne() {
		Preferences p = saved();
		// The saved message is dated 31 * 60 * 1000 ms, 31 minutes, before now; after start a
		// different message must show, and either of the two others passes.
		p.setAdminMessage(new AdminMessage("New episodes start this week. See the schedule!", null,
				new Date().getTime() - 31 * 60 * 1000L));
		p.saveAllBlog();

		ActMain main = open(ActMain.class);
		settle(() -> shown(main, R.id.balloon_and_adminmessage));

		String message = text(main, R.id.admin_message);
		assertTrue(message, message.equals("Check the event calendar for December.") || message.equals("Thank you for reading with us."));
	}

	@Test
	public void runCheckStopsOrInformsAtStart() throws Exception {
		// A run-check reply of "NG" opens the first notice page and finishes the activity; "Mes"
		// opens the second page and leaves the activity open.
		serve(VENDOR + "d001.php", "NG");
		ActMain stopped = open(ActMain.class);
		assertEquals("http://www.vendor.example/appsys/seiyu/001.html", nextStarted(stopped).getDataString());
		assertTrue(stopped.isFinishing());

		serve(VENDOR + "d001.php", "Mes");
		ActMain informed = open(ActMain.class);
		assertEquals("http://www.vendor.example/appsys/seiyu/002.html", nextStarted(informed).getDataString());
		assertFalse(informed.isFinishing());
	}

	@Test
	public void topScreenShowsTheNewestEntryOfEachFeed() {
		// Four favourites, the last with a feed that cannot be parsed; slots follow the order of
		// the favourites.
		favourites(join(MIKA, new String[] { "Ren's notes", "http://blog-ren.example/", "http://blog-ren.example/index.rdf" },
				SORA, new String[] { "Kai's corner", "http://blog-broken.example/", "http://blog-broken.example/feed.xml" }));

		ActMain main = open(ActMain.class);
		// Waits until all four bodies have text, because each slot is filled by its own worker.
		settle(() -> text(main, R.id.message_body1).length() > 0 && text(main, R.id.message_body2).length() > 0
				&& text(main, R.id.message_body3).length() > 0 && text(main, R.id.message_body4).length() > 0);

		assertFalse(shown(main, R.id.start_dialog));
		assertEquals("Mika's diary", text(main, R.id.message_title1));
		// A body is the entry title directly followed by its summary with no separator: "Recording
		// done" then "The last episode is recorded. Thank you all!".
		assertEquals("Recording doneThe last episode is recorded. Thank you all!", text(main, R.id.message_body1));
		assertEquals("New game roleI voice the captain in a new game.", text(main, R.id.message_body2));
		assertEquals("Winter songA new song for winter is out.", text(main, R.id.message_body3));
		assertEquals("Kai's corner", text(main, R.id.message_title4));
		// The unparsable feed shows the parse error text and hides its list link, while a working
		// slot shows its link.
		assertEquals(main.getString(R.string.error_not_parsable_feed), text(main, R.id.message_body4));
		assertTrue(shown(main, R.id.list_btn1));
		assertFalse(shown(main, R.id.list_btn4));
	}

	/** The top screen's slots parse their feeds at once; each read gives the dates of a lone read. */
	@Test
	public void feedsParsedAtOnceKeepTheirDates() throws Exception {
		// Read i below uses feeds[i % 3], so read 3 is Ren's feed again and read 4 Sora's.
		String[] feeds = { "http://blog-ren.example/index.rdf", SORA[2], MIKA[2] };
		List<String> alone = new ArrayList<String>();
		for (String feed : feeds) {
			// Each feed is first read on this one thread to give the expected text.
			alone.add(dates(feed));
		}
		ExecutorService pool = Executors.newFixedThreadPool(6);
		List<Future<String>> reads = new ArrayList<Future<String>>();
		// 120 reads on 6 threads, 40 per feed, each checked against the lone read of the same
		// feed; any date that formats differently fails the test.
		for (int i = 0; i < 120; i++) {
			String feed = feeds[i % feeds.length];
			reads.add(pool.submit(() -> dates(feed)));
		}
		pool.shutdown();
		for (int i = 0; i < reads.size(); i++) {
			assertEquals(alone.get(i % feeds.length), reads.get(i).get());
		}
	}

	/**
	 * Parses the feed 20 times and joins every entry's date string with spaces, so a slip in any
	 * one pass changes the text.
	 */
	static String dates(String feed) throws Exception {
		StringBuilder dates = new StringBuilder();
		for (int n = 0; n < 20; n++) {
			for (FeedMessage m : new FeedParser(feed).parse()) {
				dates.append(m.getDateString()).append(' ');
			}
		}
		return dates.toString();
	}

	/** Entries dated as "Z", with fractions of a second, as a day alone or not at all, and lines broken. */
	@Test
	public void entriesSortByEveryDateFormAndKeepOnlyTheirOwnFields() throws Exception {
		// Dec 7 10:00+09:00 is Dec 7 01:00 UTC, still later than the bare date Dec 6, so the entry
		// with milliseconds must lead.
		serve("blog-sora.example/atom.xml", "<feed xmlns=\"http://www.w3.org/2005/Atom\"><title>Sora's days</title>\n"
				+ "<entry><title>A</title><summary>Day 5</summary><published>2026-12-05T10:00:00Z</published></entry>\n"
				+ "<entry><title>Two\nlines</title><link href=\"http://blog-sora.example/days/7\" /><summary>Day 7</summary><published>2026-12-07T10:00:00.250+09:00</published></entry>\n"
				+ "<entry><title>C</title><published>2026-12-06</published></entry>\n"
				+ "<entry><title>D</title><summary>Someday</summary><published>soon</published></entry>\n"
				+ "<entry><title>E</title><summary>Day 1</summary><published>2026-12-01T10:00:00+09:00</published></entry></feed>");
		favourites(SORA);
		ActMain main = open(ActMain.class);
		settle(() -> text(main, R.id.message_body1).length() > 0);
		// The newest entry comes first, and its title's line break is shown as a space.
		assertEquals("Two linesDay 7", text(main, R.id.message_body1));

		TextView link = main.findViewById(R.id.list_btn1);
		((Spanned) link.getText()).getSpans(0, link.length(), URLSpan.class)[0].onClick(link);
		ActSub sub = open(ActSub.class, nextStarted(main));
		// Expected order is Dec 7, Dec 6, Dec 5, Dec 1, then the entry dated "soon"; "C" has no
		// summary, so no field carries over from a neighbouring entry.
		String[] bodies = { "Two linesDay 7", "C", "ADay 5", "EDay 1", "DSomeday" };
		for (int i = 0; i < bodies.length; i++) {
			assertEquals(bodies[i], text(sub, BODIES[i]));
		}
	}

	@Test
	public void withoutNetworkTheSlotsSayTheServerIsOutOfReach() {
		favourites(MIKA);
		// No settle follows: the server error is expected as soon as open returns.
		offline();

		ActMain main = open(ActMain.class);

		assertEquals("Mika's diary", text(main, R.id.message_title1));
		assertEquals(main.getString(R.string.error_not_reach_server), text(main, R.id.message_body1));
	}

	@Test
	public void listLinkOpensTheSixNewestEntriesOfItsBlog() throws Exception {
		StringBuilder rss = new StringBuilder("<rss version=\"2.0\"><channel><title>Mika's diary</title>");
		// Eight items in shuffled day order; "Tue, 0" plus the day gives two-digit days such as
		// "Tue, 03 Dec 2026".
		for (int day : new int[] { 3, 8, 1, 6, 2, 7, 5, 4 }) {
			rss.append("<item><title>Entry ").append(day).append("</title><link>http://blog-mika.example/entry/").append(day)
					.append("</link><description>Day ").append(day).append("</description><pubDate>Tue, 0").append(day)
					.append(" Dec 2026 10:00:00 +0900</pubDate></item>");
		}
		serve("blog-mika.example/rss.xml", rss.append("</channel></rss>").toString());
		// Mika is the second favourite, so its entries sit behind list_btn2 and message_body2.
		favourites(join(SORA, MIKA));
		ActMain main = open(ActMain.class);
		settle(() -> text(main, R.id.message_body2).length() > 0);

		TextView link = main.findViewById(R.id.list_btn2);
		((Spanned) link.getText()).getSpans(0, link.length(), URLSpan.class)[0].onClick(link);
		// The link starts an intent that resolves to ActSub, which is then opened with that same
		// intent.
		Intent intent = nextStarted(main);
		assertEquals(ActSub.class.getName(), app().getPackageManager().resolveActivity(intent, 0).activityInfo.name);

		ActSub sub = open(ActSub.class, intent);
		// Only the six newest of the eight are shown, Day 8 down to Day 3, each titled with the
		// blog name and its rank: "Mika's diary(1)" is Entry 8.
		for (int i = 0; i < 6; i++) {
			assertEquals("Mika's diary(" + (i + 1) + ")", text(sub, TITLES[i]));
			assertEquals("Entry " + (8 - i) + "Day " + (8 - i), text(sub, BODIES[i]));
		}
	}

	/**
	 * View ids in display order; index i is slot i + 1.
	 */
	static final int[] TITLES = { R.id.message_title1, R.id.message_title2, R.id.message_title3, R.id.message_title4,
			R.id.message_title5, R.id.message_title6 };
	static final int[] BODIES = { R.id.message_body1, R.id.message_body2, R.id.message_body3, R.id.message_body4,
			R.id.message_body5, R.id.message_body6 };

	@Test
	public void adWeightsFromTheServerPickTheAdAndAreCached() throws Exception {
		// With nend the only non-zero weight, nend is shown. The settings are marked isJa="false",
		// the kind the Japanese-locale test below expects to be skipped there.
		serve(VENDOR + "adweight.xml", "<adweights><setting admob=\"0\" mediba=\"0\" nend=\"1\" isJa=\"false\" /></adweights>");
		assertEquals("ad_nend", ad(open(ActMain.class)));

		serve(VENDOR + "adweight.xml", "<adweights><setting admob=\"0\" mediba=\"3\" nend=\"0\" isJa=\"false\" /></adweights>");
		ActMain mediba = open(ActMain.class);
		assertEquals("ad_mediba", ad(mediba));
		assertTrue(shown(mediba, R.id.ad_mediba));

		// When no weights can be fetched, the ad still follows the last weights fetched, so they
		// are kept across launches.
		serve(VENDOR + "adweight.xml", null);
		assertEquals("ad_mediba", ad(open(ActMain.class)));
	}

	@Test
	@Config(qualifiers = "ja")
	public void adSettingsApplyOnlyInTheirLanguageDayAndHours() throws Exception {
		java.util.Calendar now = java.util.Calendar.getInstance();
		// DAY_OF_WEEK runs 1 to 7, so % 7 + 1 gives the next day and never today: Saturday 7
		// becomes 1, Tuesday 3 becomes 4.
		int otherDay = now.get(java.util.Calendar.DAY_OF_WEEK) % 7 + 1;
		// A window that starts and ends at the next hour leaves out the current one: at 14:xx both
		// bounds are 15.
		int laterHour = now.get(java.util.Calendar.HOUR_OF_DAY) + 1;
		// Under Japanese only the first setting applies: the second is marked non-Japanese, the
		// third is for another weekday and the fourth for another hour, so the ad must be nend.
		serve(VENDOR + "adweight.xml", "<adweights><setting admob=\"0\" mediba=\"0\" nend=\"1\" />"
				+ "<setting admob=\"0\" mediba=\"1\" nend=\"0\" isJa=\"false\" />"
				+ "<setting weekday=\"" + otherDay + "\" admob=\"1\" mediba=\"0\" nend=\"0\" />"
				+ "<setting startHour=\"" + laterHour + "\" endHour=\"" + laterHour + "\" admob=\"1\" mediba=\"0\" nend=\"0\" /></adweights>");

		assertEquals("ad_nend", ad(open(ActMain.class)));
	}

	@Test
	public void presetListsAreDownloadedEveryThreeDays() throws Exception {
		// The English preset list is served with its name= and link= attributes moved onto new
		// lines, which must still parse.
		serve(VENDOR + "feed_list_en.xml", java.nio.file.Files.readString(java.nio.file.Paths.get("stubs/data/" + VENDOR + "feed_list_en.xml"))
				.replace(" name=", "\nname=").replace(" link=", "\nlink="));
		ActMain main = open(ActMain.class);
		// Waits for both language files and a recorded check time.
		settle(() -> file("feed_list_en.xml").exists() && file("feed_list_ja.xml").exists() && saved().getLastFeedListCheck() > 0);

		clickRow(open(ActSetting.class), 0);
		AlertDialog categories = (AlertDialog) ShadowDialog.getLatestDialog();
		// The categories offered in settings come from the downloaded English list.
		assertArrayEquals(new CharSequence[] { "Actresses", "Actors" }, shadowOf(categories).getItems());

		// After the file is deleted, a restart soon after the recorded check must not download it
		// again; the sleep and the last settle give a late download time to show.
		file("feed_list_en.xml").delete();
		ActMain again = open(ActMain.class);
		settle(() -> shown(again, R.id.balloon_and_adminmessage));
		Thread.sleep(500);
		settle(() -> true);
		assertFalse(file("feed_list_en.xml").exists());
	}

	@Test
	public void pickingAPresetFavouriteSavesAndShowsIt() {
		ActSetting setting = open(ActSetting.class);
		ListView list = setting.findViewById(R.id.setting_list);
		// Settings row 2 maps to favourite index 2; picking category 0 and then its item 1 stores
		// Ren's notes there.
		clickRow(setting, 2);
		pick(0);
		pick(1);

		assertEquals("Ren's notes", saved().getFeedSite(2).getTitle());
		assertEquals("http://blog-ren.example/index.rdf", saved().getFeedSite(2).getFeedURL());
		assertEquals("Ren's notes", text(R.id.title, list, 2));
	}

	@Test
	public void chosenIntervalAndCharacterAreSavedAndShown() {
		ActSetting setting = open(ActSetting.class);
		ListView list = setting.findViewById(R.id.setting_list);
		Spinner interval = list.getAdapter().getView(7, null, list).findViewById(R.id.interval_value);
		// Spinner position 1 is saved as an interval of 5.
		interval.getOnItemSelectedListener().onItemSelected(interval, null, 1, 1);
		// The radio tagged character_radio_2 is saved as character ID 1, and both top screens then
		// draw the character in the same colour.
		RadioButton blue = list.getAdapter().getView(8, null, list).findViewWithTag("character_radio_2");
		blue.performClick();

		assertEquals(5, saved().getUpdateInterval());
		assertEquals(1, saved().getCharacter().ID);
		assertEquals(0xff6699ff, colour(open(ActMain.class), R.id.character));
		assertEquals(0xff6699ff, colour(open(ActMainTwitter.class), R.id.character));
	}

	@Test
	public void menuUpdatesOpensPagesAndShares() {
		favourites(MIKA);
		ActMain main = open(ActMain.class);
		settle(() -> text(main, R.id.message_body1).length() > 0);
		// The favourites change after the first load, so only a reload from the update item moves
		// slot 1 to Sora's newest entry.
		favourites(SORA);

		shadowOf(main).clickMenuItem(R.id.update);
		settle(() -> text(main, R.id.message_body1).startsWith("Winter song"));
		assertEquals("Sora's days", text(main, R.id.message_title1));

		// The other items start the link page, the settings screen and a send intent whose text
		// holds the app's package id.
		shadowOf(main).clickMenuItem(R.id.agenda);
		assertEquals(main.getString(R.string.url_link), nextStarted(main).getDataString());
		shadowOf(main).clickMenuItem(R.id.preferences);
		assertEquals(ActSetting.class.getName(), nextStarted(main).getComponent().getClassName());
		shadowOf(main).clickMenuItem(R.id.share);
		Intent share = nextStarted(main);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("id=jp.co.gardario.seiyu"));
	}
}
