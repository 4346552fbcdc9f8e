/*
 * Holds the app's HTTP helpers: open returns a response stream with connect and read timeouts, and
 * readText builds on it to return the whole body as UTF-8 text. doGet runs readText on a new
 * thread and blocks its caller until that thread ends, handing the text back through the result
 * field.
 */
package jp.co.gardario.seiyu;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

/**
 * 運営サーバーのスクリプトを呼び、稼働状況("NG"、"Mes"など)を取得する.
 * 
 */
public class ProRunCheck {

	/** 通信のタイムアウト */
	public static final int TIME_OUT = 8000;

	/**
	 * Written by the worker thread in doGet and read after join, which makes the write visible to
	 * the calling thread.
	 */
	private String result;

	/**
	 * URLを開く. 接続、読み込みともTIME_OUTで打ち切る.
	 * 
	 * @param urlString 開くURL
	 * @param userAgent User-Agent(nullなら指定しない)
	 */
	static InputStream open(String urlString, String userAgent) throws IOException {
		URLConnection conn = new URL(urlString).openConnection();
		conn.setConnectTimeout(TIME_OUT);
		conn.setReadTimeout(TIME_OUT);
		if (userAgent != null) {
			conn.setRequestProperty("User-Agent", userAgent);
		}
		return conn.getInputStream();
	}

	/**
	 * URLのページをテキストで読み込む. 各行の後に改行(\n)を付けて連結する.
	 * 
	 * @param urlString 読み込むURL
	 * @param userAgent User-Agent(nullなら指定しない)
	 */
	static String readText(String urlString, String userAgent) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(open(urlString, userAgent), "UTF-8"));
		StringBuilder sb = new StringBuilder();
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				// Every line, the last one included, gets '\n', so a one-line body "NG" comes back
				// as "NG\n"; doGet strips these.
				sb.append(line).append('\n');
			}
		} finally {
			reader.close();
		}
		return sb.toString();
	}

	/**
	 * ページの内容を取得する. UIスレッドから呼ばれるので通信は別スレッドで行い、終わるまで待つ.
	 * 
	 * @return ページのテキスト. 失敗時はnull
	 */
	public String doGet(final String url) throws InterruptedException {
		// Reset first so that a runtime failure in the thread, which sets nothing, returns null
		// rather than an earlier call's text.
		result = null;
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					// 稼働状況は改行なしで比べる
					result = readText(url, null).replace("\n", "");
				} catch (IOException e) {
					result = null;
				}
			}
		});
		t.start();
		// Blocks until the request ends; the timeouts set in open bound the connect and each read.
		t.join();
		return result;
	}
}
