package jp.co.gardario.seiyu;

import android.graphics.Bitmap;
import android.util.Log;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 簡易画像キャッシュのクラス
 */
public class ImageCache {

	/** キャッシュする画像の最大数 */
	private static final int MAX_IMAGES = 32;

	/**
	 * This is a static map shared by all callers. It keeps the MAX_IMAGES images used last and
	 * drops the one used longest ago beyond that.
	 */
	@SuppressWarnings("serial")
	private static HashMap<String, Bitmap> cache = new LinkedHashMap<String, Bitmap>(16, 0.75f, true) {
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
			return size() > MAX_IMAGES;
		}
	};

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
