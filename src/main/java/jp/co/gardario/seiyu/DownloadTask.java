/*
 * Loads one image on a background thread and sets it on the given ImageView. The bitmap comes from
 * ImageCache when present; otherwise it is fetched through ProRunCheck.open, decoded, cached and
 * returned. Any failure yields null, and onPostExecute then leaves the view as it was.
 */
package jp.co.gardario.seiyu;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.InputStream;

/**
 * 画像をURLから読み込んでImageViewに表示するタスク. 読み込んだ画像はImageCacheに保持する.
 * 
 */
public class DownloadTask extends AsyncTask<String, Void, Bitmap> {

	private final ImageView imageView;

	public DownloadTask(ImageView imageView) {
		this.imageView = imageView;
	}

	@Override
	protected Bitmap doInBackground(String... urls) {
		String url = urls[0];
		Bitmap bitmap = ImageCache.getImage(url);
		if (bitmap != null) {
			return bitmap;
		}
		try {
			InputStream in = ProRunCheck.open(url, null);
			try {
				bitmap = BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			return null;
		}
		// A stream that BitmapFactory cannot decode gives null, which is not cached, so the next
		// call for that URL goes to the network again.
		if (bitmap != null) {
			ImageCache.setImage(url, bitmap);
		}
		return bitmap;
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		}
	}
}
