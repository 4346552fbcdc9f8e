package jp.co.gardario.seiyu;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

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
			URLConnection conn = new URL(url).openConnection();
			conn.setConnectTimeout(ProRunCheck.TIME_OUT);
			conn.setReadTimeout(ProRunCheck.TIME_OUT);
			InputStream in = conn.getInputStream();
			try {
				bitmap = BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			return null;
		}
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
