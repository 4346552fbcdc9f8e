/*
 * Downloads the Japanese and then the English preset list and writes each body to an app-private
 * file, replacing any earlier copy; only when both succeed does onPostExecute store the time
 * through saveLastCheck. Subclasses change the file names and the preference fields by overriding
 * getFileNames and saveLastCheck, and the loop pairs urls[i] with fileNames[i].
 */
package jp.co.gardario.seiyu;

import android.content.Context;
import android.os.AsyncTask;

import java.io.OutputStreamWriter;
import java.util.Date;

/**
 * プリセットのフィードリスト(日本語、英語)を運営サーバーから取得してアプリのファイルに保存し、
 * 確認日時を記録するタスク.
 * 
 */
public class WorkerGetPresetFeedList extends AsyncTask<Void, Void, Boolean> {

	private final String[] urls;
	private final String userAgent;
	private final Context context;
	protected final Preferences preferences;

	public WorkerGetPresetFeedList(String urlJa, String urlEn, String userAgent, Context context, Preferences preferences) {
		this.urls = new String[] { urlJa, urlEn };
		this.userAgent = userAgent;
		this.context = context;
		this.preferences = preferences;
	}

	/** 保存先のファイル名(日本語、英語). PresetFeedSitesが読む. */
	protected String[] getFileNames() {
		return new String[] { "feed_list_ja.xml", "feed_list_en.xml" };
	}

	/** 確認日時を記録して保存する. */
	protected void saveLastCheck(long time) {
		preferences.setLastFeedListCheck(time);
		preferences.saveAllBlog();
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		String[] fileNames = getFileNames();
		try {
			for (int i = 0; i < urls.length; i++) {
				String xml = ProRunCheck.readText(urls[i], userAgent);
				OutputStreamWriter w = new OutputStreamWriter(context.openFileOutput(fileNames[i], Context.MODE_PRIVATE), "UTF-8");
				try {
					w.write(xml);
				} finally {
					w.close();
				}
			}
		} catch (Exception e) {
			// The first failure stops the loop; if the Japanese file was written before the
			// English download failed, the new Japanese file stays while the check time is not
			// updated.
			return false;
		}
		return true;
	}

	@Override
	protected void onPostExecute(Boolean downloaded) {
		// 取得できなかった場合は記録せず、次回また取得する
		if (downloaded) {
			saveLastCheck(new Date().getTime());
		}
	}
}
