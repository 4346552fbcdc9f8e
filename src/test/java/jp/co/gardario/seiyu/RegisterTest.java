/*
 * Tests the blog half's settings screen: the registration dialog, turning browser bookmarks into
 * favourites, and finding feed links in a page. The first tests click row 6 of ActSetting.
 * Unregistered, that row shows DlgRegister, whose send button posts the form to the stub server
 * and saves the authorized flag. Once authorized, the same row lists the provider's bookmarks.
 */
package jp.co.gardario.seiyu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import java.nio.file.Files;

import jp.co.gardario.seiyu.host.StubServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class RegisterTest extends Phone {

	/** Clicks the row "add to favourites" of the settings list. */
	static void addToFavourites(ActSetting setting) {
		// Row index 6 is fixed by the layout of ActSetting's list.
		clickRow(setting, 6);
	}

	static CharSequence[] items() {
		Dialog top = ShadowDialog.getLatestDialog();
		// Returns null when the top dialog is not an AlertDialog, such as DlgRegister, or when no
		// dialog is shown.
		return top instanceof AlertDialog ? shadowOf((AlertDialog) top).getItems() : null;
	}

	static void authorize() {
		Preferences p = saved();
		p.setAuthorized(true);
		// Writing the authorized flag lets a test skip the registration dialog and go straight to
		// the bookmarks list.
		p.saveAllBlog();
	}

	@Test
	public void registrationSendsTheFormThenOpensTheBookmarks() throws Exception {
		// Removes the posts of earlier runs, so the file holds only this test's single line.
		StubServer.POSTS.delete();
		ActSetting setting = open(ActSetting.class);
		addToFavourites(setting);
		DlgRegister register = (DlgRegister) ShadowDialog.getLatestDialog();
		assertEquals("1980", ((Spinner) register.findViewById(R.id.birth_year)).getSelectedItem());
		register.findViewById(R.id.button_cancel).performClick();
		assertFalse(saved().isAuthorized());

		// The fields below are set on the dialog object from the first click, so the test needs
		// ActSetting to show that same DlgRegister again.
		addToFavourites(setting);
		((EditText) register.findViewById(R.id.email)).setText("fan@mail.example");
		((Spinner) register.findViewById(R.id.gender)).setSelection(1);
		((CheckBox) register.findViewById(R.id.optin)).setChecked(true);
		register.findViewById(R.id.button_send).performClick();
		// The flag is saved once the post has been answered, so waiting for it also waits for the
		// recorded post.
		settle(() -> saved().isAuthorized());

		assertEquals(1, saved().getGender());
		// Matches the server's record, host and path, a space, then the body: "@" is sent as %40,
		// gender selection 1 as Female, and the checked box as optin=1.
		assertEquals("www.vendor.example/appsys/seiyu/register.php email=fan%40mail.example&year=1980&month=1&gender=Female&optin=1",
				Files.readString(StubServer.POSTS.toPath()).trim());
		addToFavourites(setting);
		assertArrayEquals(new CharSequence[] { "Mika's diary", "Sora's days", "A page without a feed" }, items());
	}

	@Test
	public void bookmarkedPageWithAFeedBecomesAFavourite() {
		authorize();
		ActSetting setting = open(ActSetting.class);
		addToFavourites(setting);
		pick(0);
		// Choosing a bookmark first fetches its page to find the feed, then offers a three-item
		// list of slots; its first item, "1", marks it as loaded. Picking item 1 saves into slot
		// index 1.
		settle(() -> items() != null && items().length == 3 && "1".contentEquals(items()[0]));
		pick(1);

		FeedSite f = saved().getFeedSite(1);
		assertEquals("Mika's diary", f.getTitle());
		assertEquals("http://blog-mika.example/", f.getLinkURL());
		assertEquals("http://blog-mika.example/rss.xml", f.getFeedURL());
		assertEquals("Mika's diary", text(R.id.title, setting.findViewById(R.id.setting_list), 1));

		addToFavourites(setting);
		pick(2);
		// The bookmark at index 2 has no feed link, so the wait ends only when the feed error
		// dialog is on top.
		settle(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& setting.getString(R.string.dlg_optional_feed_error_title).contentEquals(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle()));
	}

	@Test
	public void feedLinksAreFoundAsRelativePathsAndWholeAtomURLs() throws Exception {
		String agent = app().getString(R.string.user_agent);
		// A relative href is resolved against the page URL, as with index.rdf. A page with no feed
		// link gives null.
		assertEquals("http://blog-ren.example/index.rdf", DetectFeedSite.inWebSite("http://blog-ren.example/", agent).toString());
		assertEquals("http://blog-sora.example/atom.xml", DetectFeedSite.inWebSite("http://blog-sora.example/", agent).toString());
		assertEquals(null, DetectFeedSite.inWebSite("http://blog-nofeed.example/", agent));

		// A stylesheet link after the feed link doesn't change the result.
		serve("blog-ren.example/index.html", "<html><head><link rel=\"alternate\" type=\"application/rss+xml\" href=\"index.rdf\" />"
				+ "<link rel=\"stylesheet\" href=\"style.css\" /></head><body></body></html>");
		assertEquals("http://blog-ren.example/index.rdf", DetectFeedSite.inWebSite("http://blog-ren.example/", agent).toString());
	}

	@Test
	public void withoutBookmarksTheDialogIsEmpty() {
		// With the bookmarks file unreadable, the provider returns an empty cursor, so the dialog
		// has no list and an empty message.
		System.setProperty("seiyu.bookmarks", "target/no-bookmarks.tsv");
		authorize();
		addToFavourites(open(ActSetting.class));
		AlertDialog bookmarks = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(null, bookmarks.getListView());
		assertEquals("", shadowOf(bookmarks).getMessage().toString());
	}
}
