package jp.co.gardario.seiyu;

import android.graphics.Bitmap;
import android.util.Log;

import java.util.HashMap;

/**
 * 簡易画像キャッシュのクラス
 */
public class ImageCache {

	/**
	 * This is a static map shared by all callers. Nothing shown here ever removes entries.
	 */
	private static HashMap<String, Bitmap> cache = new HashMap<String, Bitmap>();

	/**
	 * キャッシュ画像の取得
	 * 
	 * @param key
	 *            キーに指定したキーを使用
	 * @return キャッシュした画像
	 */
	public static Bitmap getImage(String key) {
		Bitmap bitmap = null;
		// A miss returns null. A key stored with a null image also returns null but is logged as a
		// hit.
		if (cache.containsKey(key)) {
			Log.d("cache", "cache hit!");
			bitmap = cache.get(key);
		}
		return bitmap;
	}

	/**
	 * 画像をキャッシュへ登録
	 * 
	 * @param key
	 *            指定したキーを使用
	 * @param image
	 *            キャッシュへ設定したい画像
	 */
	public static void setImage(String key, Bitmap image) {
		cache.put(key, image);
	}

}
