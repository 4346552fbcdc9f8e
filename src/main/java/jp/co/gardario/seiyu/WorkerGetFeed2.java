/*
 * Thread that parses one favourite site's feed with FeedParser, sorts the entries by FeedMessage's
 * own ordering, and posts them to the Handler tagged with the site's slot index. sendResult is
 * shared with WorkerGetTweet, so feeds and timelines arrive in the same Bundle layout.
 */
package jp.co.gardario.seiyu;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 1サイト分のフィードを取得するスレッド. 結果(新しい順)はHandlerへ
 * "site_index"と"message_list"(失敗時はnull)として送る.
 * 
 */
public class WorkerGetFeed2 extends Thread {

	private final int siteIndex;
	private final FeedSite feedSite;
	private final Handler handler;

	public WorkerGetFeed2(int siteIndex, FeedSite feedSite, Handler handler) {
		this.siteIndex = siteIndex;
		this.feedSite = feedSite;
		this.handler = handler;
	}

	@Override
	public void run() {
		ArrayList<FeedMessage> list = null;
		try {
			List<FeedMessage> messages = new FeedParser(feedSite.getFeedURL()).parse();
			// A null from the parser is reported like a failure, with a null list.
			if (messages != null) {
				list = new ArrayList<FeedMessage>(messages);
				Collections.sort(list);
			}
		} catch (Exception e) {
			// 読めないフィードは空の結果として通知する
			list = null;
		}

		sendResult(handler, siteIndex, list);
	}

	/** 取得結果をHandlerへ送る. WorkerGetTweetも使う. */
	static void sendResult(Handler handler, int siteIndex, ArrayList<?> list) {
		Bundle data = new Bundle();
		data.putInt("site_index", siteIndex);
		// A null list is stored under the key as it is, so a failed load and an empty result stay
		// distinct in the message.
		data.putSerializable("message_list", list);
		Message msg = handler.obtainMessage();
		msg.setData(data);
		handler.sendMessage(msg);
	}
}
