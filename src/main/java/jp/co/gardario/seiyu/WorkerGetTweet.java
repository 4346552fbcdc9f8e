/*
 * Thread that downloads one user's timeline XML from Preferences.TWITTER_TIMELINE_URL followed by
 * the screen name, parses each status into a TweetMessage, sorts them newest first and posts them
 * to the Handler through WorkerGetFeed2.sendResult, tagged with the slot index. Any failure posts
 * a null list.
 */
package jp.co.gardario.seiyu;

import android.os.Handler;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * 1ユーザー分のタイムライン(statuses/user_timeline.xml)を取得するスレッド.
 * 結果(新しい順)はHandlerへ"site_index"と"message_list"(失敗時はnull)として送る.
 * 
 */
public class WorkerGetTweet extends Thread {

	/** created_at : Wed Dec 16 10:00:00 +0000 2026 */
	private static final String DATE_FORMAT = "EEE MMM dd HH:mm:ss Z yyyy";

	private final int siteIndex;
	private final TwitterUser twitterUser;
	private final Handler handler;

	public WorkerGetTweet(int siteIndex, TwitterUser twitterUser, Handler handler) {
		this.siteIndex = siteIndex;
		this.twitterUser = twitterUser;
		this.handler = handler;
	}

	private ArrayList<TweetMessage> parse(InputStream in) throws Exception {
		ArrayList<TweetMessage> list = new ArrayList<TweetMessage>();
		// Locale.US fixes English day and month names such as "Wed" and "Dec", which a device set
		// to another language would not parse.
		SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.US);
		XmlPullParser xpp = XmlPullParserFactory.newInstance().newPullParser();
		xpp.setInput(in, "UTF-8");
		TweetMessage tweet = null;
		// True between a user start and end tag: tweet fields are read only outside it and author
		// fields only inside it, so the user's own nested elements cannot overwrite the tweet's
		// text or date.
		boolean inUser = false;
		for (int event = xpp.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xpp.next()) {
			// getName is null for text and other non-tag events; every comparison below puts the
			// literal first, so null simply fails to match.
			String name = xpp.getName();
			if (event == XmlPullParser.START_TAG) {
				if ("status".equals(name) && !inUser) {
					tweet = new TweetMessage();
				} else if ("user".equals(name)) {
					inUser = true;
				} else if (tweet == null) {
					// Tags before the first status, or between statuses, are skipped; user is
					// tested before this point, so inUser is still tracked there.
					continue;
				} else if ("created_at".equals(name) && !inUser) {
					try {
						tweet.setDate(format.parse(xpp.nextText()));
					} catch (java.text.ParseException e) {
						// An unreadable date keeps the tweet with a null date, which compareTo
						// sorts last.
						tweet.setDate(null);
					}
				} else if ("text".equals(name) && !inUser) {
					tweet.setText(xpp.nextText());
				} else if ("screen_name".equals(name) && inUser) {
					tweet.setScreenName(xpp.nextText());
				} else if ("profile_image_url".equals(name) && inUser) {
					tweet.setProfileImageUrl(xpp.nextText());
				}
			} else if (event == XmlPullParser.END_TAG) {
				if ("user".equals(name)) {
					inUser = false;
				} else if ("status".equals(name) && !inUser && tweet != null) {
					list.add(tweet);
					tweet = null;
				}
			}
		}
		return list;
	}

	@Override
	public void run() {
		ArrayList<TweetMessage> list = null;
		try {
			InputStream in = ProRunCheck.open(Preferences.TWITTER_TIMELINE_URL + twitterUser.getScreenName(), null);
			try {
				list = parse(in);
			} finally {
				in.close();
			}
			// Uses TweetMessage.compareTo: newest first, undated tweets last.
			Collections.sort(list);
		} catch (Exception e) {
			// 読めないタイムラインは空の結果として通知する
			list = null;
		}

		WorkerGetFeed2.sendResult(handler, siteIndex, list);
	}
}
