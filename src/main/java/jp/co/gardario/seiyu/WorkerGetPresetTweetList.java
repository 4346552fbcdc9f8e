/*
 * Runs the same two-language download as its parent for the Twitter user lists, writing to the
 * file names PresetTwitterUsers reads and recording the check time in the Twitter preferences.
 */
package jp.co.gardario.seiyu;

import android.content.Context;

/**
 * プリセットのTwitterユーザーリスト(日本語、英語)を取得してアプリのファイルに保存し、
 * 確認日時を記録するタスク.
 * 
 */
public class WorkerGetPresetTweetList extends WorkerGetPresetFeedList {

	public WorkerGetPresetTweetList(String urlJa, String urlEn, String userAgent, Context context, Preferences preferences) {
		super(urlJa, urlEn, userAgent, context, preferences);
	}

	/** PresetTwitterUsersが読むファイル名 */
	@Override
	protected String[] getFileNames() {
		return new String[] { PresetTwitterUsers.FILE_JA, PresetTwitterUsers.FILE_EN };
	}

	@Override
	protected void saveLastCheck(long time) {
		preferences.setLastTweetListCheck(time);
		preferences.saveAllTwitter();
	}
}
