/*
 * Reads categorised preset Twitter users from XML into two parallel lists, where index i of
 * categoryNames names the user list at index i of categories. The constructor first tries the
 * downloaded file for the device language and falls back to the bundled R.xml.twitter_user_list
 * when that read yields no category. getInstance keeps one instance and replaces it when asked for
 * another Context. Lookups return null when a category or user index is at or past the end.
 */
package jp.co.gardario.seiyu;

import android.content.Context;

import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Preset Twitter user categories, the counterpart of PresetFeedSites. They are read from an XML
 * file in app storage, with the bundled resource as the fallback.
 * 
 * &lt;categories&gt;&lt;category name="..."&gt;&lt;item screenname="..." title="..."/&gt;&lt;/category&gt;&lt;/categories&gt;
 */
public class PresetTwitterUsers {

	/** WorkerGetPresetTweetListが保存するファイル名 */
	public static final String FILE_JA = "twitter_user_list_ja.xml";
	public static final String FILE_EN = "twitter_user_list_en.xml";

	private final Context context;

	private final ArrayList<String> categoryNames = new ArrayList<String>();

	private final ArrayList<ArrayList<TwitterUser>> categories = new ArrayList<ArrayList<TwitterUser>>();

	private static PresetTwitterUsers instance = null;

	public static PresetTwitterUsers getInstance(Context context) {
		// Rebuilt for another Context, as PresetFeedSites is.
		if (instance == null || instance.context.equals(context) == false) {
			instance = new PresetTwitterUsers(context);
		}
		return instance;
	}

	/** Returns false on a parse error; categories read before it are cleared. */
	private boolean parseXML(XmlPullParser xpp) {
		// Clearing first lets the fallback parse in the constructor start empty after a failed
		// first read.
		categoryNames.clear();
		categories.clear();
		try {
			for (int event = xpp.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xpp.next()) {
				if (event != XmlPullParser.START_TAG) {
					continue;
				}
				if ("category".equals(xpp.getName())) {
					categoryNames.add(xpp.getAttributeValue(null, "name"));
					categories.add(new ArrayList<TwitterUser>());
				} else if ("item".equals(xpp.getName()) && categories.size() > 0) {
					TwitterUser user = new TwitterUser();
					user.setScreenName(xpp.getAttributeValue(null, "screenname"));
					user.setTitle(xpp.getAttributeValue(null, "title"));
					// Items join the most recent category, so grouping follows document order:
					// every item after a category's start tag belongs to it until the next
					// category starts.
					categories.get(categories.size() - 1).add(user);
				}
			}
		} catch (Exception e) {
			categoryNames.clear();
			categories.clear();
			return false;
		}
		return true;
	}

	private PresetTwitterUsers(Context context) {
		this.context = context;
		// Only an exact match with Locale.JAPAN, language ja and country JP, picks the Japanese
		// file; any other locale, including ja with no country, reads the English one.
		String filename = Locale.getDefault().equals(Locale.JAPAN) ? FILE_JA : FILE_EN;
		try {
			XmlPullParser xpp = XmlPullParserFactory.newInstance().newPullParser();
			xpp.setInput(new InputStreamReader(context.openFileInput(filename), "UTF-8"));
			parseXML(xpp);
		} catch (Exception e) {
			// not downloaded yet
		}
		// when failed to read the downloaded xml
		if (categories.size() < 1) {
			// Reached when the file is missing and also when it parsed to no category or failed,
			// since parseXML leaves both lists empty on error.
			parseXML(context.getResources().getXml(R.xml.twitter_user_list));
		}
	}

	public String[] getNamesOfCategories() {
		// A null array, not an empty one, tells the caller that no category was read.
		return categoryNames.size() < 1 ? null : categoryNames.toArray(new String[0]);
	}

	public String[] getNamesOfTwitterUsers(int categoryIndex) {
		// An empty category also gives null, so the caller sees the same result for an empty and
		// an out-of-range category.
		if (categoryIndex >= categories.size() || categories.get(categoryIndex).size() < 1) {
			return null;
		}
		ArrayList<TwitterUser> users = categories.get(categoryIndex);
		String[] names = new String[users.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = users.get(i).getTitle();
		}
		return names;
	}

	public TwitterUser getTwitterUsers(int categoryIndex, int twitterUserIndex) {
		if (categoryIndex >= categories.size() || twitterUserIndex >= categories.get(categoryIndex).size()) {
			return null;
		}
		return categories.get(categoryIndex).get(twitterUserIndex);
	}
}
