/*
 * Downloads the operator's message list in the background and collects each message element's url
 * attribute and text into two parallel lists, in document order. The Result, or null on any
 * failure, goes to the UITasks callback on the UI thread.
 */
package jp.co.gardario.seiyu;

import android.os.AsyncTask;

import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * 運営からのお知らせ一覧を取得するタスク.
 * 一覧は &lt;messages&gt;&lt;message url="関連URL"&gt;本文&lt;/message&gt;...&lt;/messages&gt; の形で、先頭が現在のお知らせ.
 * 
 */
public class WorkerGetAdminMsg extends AsyncTask<Void, Void, WorkerGetAdminMsg.Result> {

	/** 取得したお知らせ一覧. index 0が現在のお知らせ. */
	public static class Result {
		/**
		 * Set once after the loop to messages.size(), so it is 0 until parsing ends.
		 */
		public int size;
		public ArrayList<String> messages = new ArrayList<String>();
		public ArrayList<String> URLs = new ArrayList<String>();
	}

	/** 取得後にUIスレッドで行う処理 */
	public interface UITasks {
		public void onPostExecute(Result result);
	}

	private final String sourceURL;
	private final UITasks uiTasks;

	public WorkerGetAdminMsg(String sourceURL, UITasks uiTasks) {
		this.sourceURL = sourceURL;
		this.uiTasks = uiTasks;
	}

	@Override
	protected Result doInBackground(Void... params) {
		try {
			XmlPullParser xpp = XmlPullParserFactory.newInstance().newPullParser();
			xpp.setInput(new StringReader(ProRunCheck.readText(sourceURL, null)));
			Result result = new Result();
			for (int event = xpp.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xpp.next()) {
				if (event == XmlPullParser.START_TAG && "message".equals(xpp.getName())) {
					// A message without a url attribute adds null here, which keeps URLs and
					// messages aligned by index.
					result.URLs.add(xpp.getAttributeValue(null, "url"));
					// nextText needs the element to hold text only; a child element inside a
					// message throws, and the whole download then gives null.
					result.messages.add(xpp.nextText());
				}
			}
			result.size = result.messages.size();
			return result;
		} catch (Exception e) {
			// 取得できなければnull
			return null;
		}
	}

	@Override
	protected void onPostExecute(Result result) {
		// Also called with null, so the callback has to handle a failed download.
		uiTasks.onPostExecute(result);
	}
}
