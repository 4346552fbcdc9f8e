/*
 * Shows one site's cached tweets together with a character image, an admin notice balloon and a
 * randomly weighted ad. onCreate reads the site index from the intent's data URI and deserializes
 * that site's saved tweet list into the fixed-size messages array. onResume reloads preferences,
 * fills the rows in updateViews, then waits on loadSettings and places an ad with
 * inflateParticularAd. The static preferences object is created once and shared by every instance,
 * and adminMessages is filled later by the WorkerGetAdminMsg callback that updateViews starts.
 * onPause broadcasts a widget update action.
 */
package jp.co.gardario.seiyu;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.StreamCorruptedException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import mediba.ad.sdk.android.openx.MasAdView;

/**
 * Twitterのつぶやき一覧画面のクラス.
 * 
 */
public class ActSubTwitter extends Activity {

	/** デバッグログ出力(何も出力しない) */
	private void debugPrint(String title, String msg) {
	}

	/** Intent dataから取得したサイトのインデックス. */
	private int siteIndex;

	/** site_indexに応じてファイルから読み込んだTweetMessageの配列 表示上の件数（6件）で初期化する. */
	private TweetMessage[] messages;

	/**
	 * AdweightSettingの設定を保持する.
	 */
	public static final String SHARED_PREFS_KEY = "adswitch";

	/**
	 * Key under which the last XML text downloaded by SettingLoader is kept, so it can be parsed
	 * again when a later download fails.
	 */
	public static final String SHARED_PREFS_FIELD_XML = "xml";

	private SharedPreferences getSharedPrefs() {
		return getSharedPreferences(SHARED_PREFS_KEY, Activity.MODE_PRIVATE);
	}

	/***
	 * AdweightSettingの設定をロードする. 
	 * 
	 * 通信エラーが発生したときは前回保存した設定を返す。
	 * 通信エラーで保存済みの設定もないときはnullを返す。
	 * 
	 */
	private ArrayList<AdweightSetting> loadSettings() {
		// The loader runs on its own thread, but the caller waits for it to end, so this method
		// blocks the calling (UI) thread for the whole load; join is retried while the thread
		// lives, so an interrupt does not cut the wait short.
		SettingLoader loader = new SettingLoader(this);
		// FIXME 非同期処理を導入して高速化する
		Thread th = new Thread(loader);
		th.start();
		while (th.isAlive()) {
			try {
				th.join();
			} catch (InterruptedException e) {
			}
		}

		// The raw XML is saved whenever it arrived, independently of whether loader.settings was
		// produced, so a later call can fall back to it.
		if (loader.adweightXml != null) {
			SharedPreferences.Editor prefs = getSharedPrefs().edit();
			prefs.putString(SHARED_PREFS_FIELD_XML, loader.adweightXml);
			prefs.commit();
			debugPrint("Load xml below from server", loader.adweightXml);
		}

		ArrayList<AdweightSetting> settings;
		// Priority: freshly loaded settings, then settings parsed from the saved XML, then null,
		// which makes the caller use its built-in weights.
		if (loader.settings != null) {
			settings = loader.settings;
		} else {
			String xml = getSharedPrefs().getString(SHARED_PREFS_FIELD_XML,
					null);
			if (xml != null) {
				debugPrint("Load xml below from SharePreferences", xml);
				settings = loader.parseXml(xml);
			} else {
				settings = null;
			}
		}
		return settings;
	}

	/**
	 * 広告の掲載の設定に従って、ad_spaceに指定される広告を配置する.
	 * 
	 * @param settings
	 */
	private void inflateParticularAd(final ArrayList<AdweightSetting> settings) {
		// onResume calls this each time, so the ad from an earlier resume is removed before a new
		// one is chosen.
		ViewGroup ad_space = (ViewGroup) findViewById(R.id.ad_space);
		ad_space.removeAllViews();
		/***
		 * アドスイッチ機能用コード、クライアントでは各種広告のダウンロードまではしない。配置の割合などを
		 * リモートサーバに保持していてもらい、そこにアクセスに来る。
		 */
		int layoutID;

		// Built-in weights for a Japanese locale: 0:1:1, so Mediba and Nend each get half the
		// draws and Admob none.
		int weightAdmob = 0;
		int weightMediba = 1;
		int weightNend = 1;

		// Any other language uses 4:1:0, i.e. Admob 4 of 5 draws, Mediba 1 of 5, Nend never.
		if (!getResources().getConfiguration().locale.getLanguage().equals("ja")) {
			// 海外の場合
			weightAdmob = 4;
			weightMediba = 1;
			weightNend = 0;
		}

		/*
		 * リモートでの広告の割合指定がある場合は、ここで初めて広告の種類を特定。
		 */
		if (settings != null) {
			// Every matching setting overwrites the weights, so the last matching entry in the
			// list wins. A setting matches only where its isJa matches the locale being Japanese.
			for (AdweightSetting setting : settings) {
				if (setting.isJa == getResources().getConfiguration().locale
						.getLanguage().equals("ja") && setting.isNowOnTime()) {
					weightAdmob = setting.weightAdmob;
					weightMediba = setting.weightMediba;
					weightNend = setting.weightNend;
				}
			}
		}
		// nextInt rejects a bound of 0, so all weights zero leave selector at 0 and no ad.
		int total = weightAdmob + weightMediba + weightNend;
		int selector = total > 0 ? new Random().nextInt(total) : 0;
		// -1 means no ad. Example with weights 4,1,0: total 5, selector 0-3 is below threshold 4
		// (Admob), selector 4 is below 5 (Mediba), and the Nend threshold stays 5, so it is never
		// reached.
		layoutID = -1;
		int threshold = 0;
		threshold += weightAdmob;
		if (selector < threshold) {
			layoutID = R.layout.ad_admob;
		} else {
			threshold += weightMediba;
			if (selector < threshold) {
				layoutID = R.layout.ad_mediba;
			} else {
				threshold += weightNend;
				if (selector < threshold) {
					layoutID = R.layout.ad_nend;
				}
			}
		}
		if (layoutID >= 0) {
			debugPrint("SelectedAD is ", String.valueOf(layoutID));
			LayoutInflater inflater = getLayoutInflater();
			inflater.inflate(layoutID, ad_space);
			// Only the Mediba view needs setup after inflation; it is looked up by id across the
			// whole activity layout and started here.
			if (layoutID == R.layout.ad_mediba) {
				// FIXME auidは変数化
				MasAdView mad = (MasAdView) findViewById(R.id.ad_mediba);
				mad.setAuid("147544");
				mad.start();
			}
			// The height is switched to wrap content only after an ad was inflated; with no ad the
			// space keeps its layout height.
			ad_space.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
		}
	}

	/** Preferencesオブジェクトの参照. */
	public static Preferences preferences = null;

	/**
	 * アイコンやテキストをクリック可能にする設定を一括して行う.
	 * 
	 * @param v
	 *            設定するView
	 * @param urlString
	 *            クリックするとアクセスするサイトのURL。
	 */
	private void setOnClickListenerToStartBrowser(final View v,
			final String urlString) {
		// The URL string is captured and parsed on each click; an intent with no matching activity
		// would fail in startActivity.
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Uri uri = Uri.parse(urlString);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
		});
	}

	/**
	 * サブTwitterアクティビティ(このクラス)用のAppWidgetで、表示しているキャラクターと同じものを表示する.
	 */
	private void showCharacterImage() {
		ImageView v = (ImageView) findViewById(R.id.character);
		// Relies on preferences having been set in onCreate.
		v.setImageBitmap(preferences.getCharacter().getBitmap(getAssets()));
	}

	/** 取得した運営からのお知らせの一覧. */
	private WorkerGetAdminMsg.Result adminMessages;

	/**
	 * 運営からのお知らせのテキストを表示する.
	 */
	private void showAdminMessage() {
		// Balloon starts hidden and unclickable so a call that finds nothing to show leaves no
		// stale notice visible.
		View balloon = findViewById(R.id.balloon_and_adminmessage);
		TextView tx = (TextView) findViewById(R.id.admin_message);
		balloon.setVisibility(View.INVISIBLE);
		balloon.setClickable(false);
		tx.setClickable(false);
		AdminMessage msg = preferences.getAdminMessage();
		// The stored notice is shown only while isToBeShown holds (within DURATION minutes of
		// registration); after that a random fetched notice is used instead.
		if (msg == null || !msg.isToBeShown()) {
			/*
			 * 表示すべきメッセージが無い場合は、取得済みのメッセージ(先頭以外)の一つをランダムに表示する。
			 */
			if (adminMessages == null || adminMessages.size <= 1) {
				// メッセージを持ってない。表示とかできない。
				return;
			}

			Random r = new Random();
			// Index 0 is skipped because it is the notice stored as current by the updateViews
			// callback; e.g. size 4 gives nextInt(3)+1, so 1 to 3. The size <= 1 check keeps the
			// nextInt bound positive.
			int i = r.nextInt(adminMessages.size - 1) + 1;
			String url = adminMessages.URLs.get(i);
			String message = adminMessages.messages.get(i);
			msg = new AdminMessage(message, url);
		}
		tx.setText(msg.getMessage());
		balloon.setVisibility(View.VISIBLE);
		// Click-through is attached only when the URL parsed; setRelatedURL leaves it null on a
		// bad string.
		if (msg.getRelatedURL() != null) {
			setOnClickListenerToStartBrowser(tx, msg.getRelatedURL()
					.toString());
			setOnClickListenerToStartBrowser(balloon, msg.getRelatedURL()
					.toString());
		}
	}

	/**
	 * 画面をアクティビティ表示前にしかるべくセットし直す.
	 */
	@SuppressWarnings("unchecked")
	private void updateViews() {
		// 画像反映
		showCharacterImage();

		// Each array is filled by six fixed view ids, and the loop below reads
		// Preferences.MAX_TWEETS entries, so the two must agree.
		TextView[] tx_screenname = new TextView[Preferences.MAX_TWEETS];
		tx_screenname[0] = (TextView) findViewById(R.id.message_screenname1);
		tx_screenname[1] = (TextView) findViewById(R.id.message_screenname2);
		tx_screenname[2] = (TextView) findViewById(R.id.message_screenname3);
		tx_screenname[3] = (TextView) findViewById(R.id.message_screenname4);
		tx_screenname[4] = (TextView) findViewById(R.id.message_screenname5);
		tx_screenname[5] = (TextView) findViewById(R.id.message_screenname6);

		TextView[] tx_bodies = new TextView[Preferences.MAX_TWEETS];
		tx_bodies[0] = (TextView) findViewById(R.id.message_body1);
		tx_bodies[1] = (TextView) findViewById(R.id.message_body2);
		tx_bodies[2] = (TextView) findViewById(R.id.message_body3);
		tx_bodies[3] = (TextView) findViewById(R.id.message_body4);
		tx_bodies[4] = (TextView) findViewById(R.id.message_body5);
		tx_bodies[5] = (TextView) findViewById(R.id.message_body6);

		TextView[] tx_date = new TextView[Preferences.MAX_TWEETS];
		tx_date[0] = (TextView) findViewById(R.id.message_date1);
		tx_date[1] = (TextView) findViewById(R.id.message_date2);
		tx_date[2] = (TextView) findViewById(R.id.message_date3);
		tx_date[3] = (TextView) findViewById(R.id.message_date4);
		tx_date[4] = (TextView) findViewById(R.id.message_date5);
		tx_date[5] = (TextView) findViewById(R.id.message_date6);

		ImageView[] img_prof = new ImageView[Preferences.MAX_TWEETS];
		img_prof[0] = (ImageView) findViewById(R.id.twitter_icon1);
		img_prof[1] = (ImageView) findViewById(R.id.twitter_icon2);
		img_prof[2] = (ImageView) findViewById(R.id.twitter_icon3);
		img_prof[3] = (ImageView) findViewById(R.id.twitter_icon4);
		img_prof[4] = (ImageView) findViewById(R.id.twitter_icon5);
		img_prof[5] = (ImageView) findViewById(R.id.twitter_icon6);

		for (int i = 0; i < Preferences.MAX_TWEETS; i++) {
			final TextView screenname = tx_screenname[i];
			final TextView body = tx_bodies[i];
			final TextView date = tx_date[i];
			final ImageView prof = img_prof[i];
			// Done before the null check, so the first empty row is also made unclickable; rows
			// after it are left as they were.
			screenname.setClickable(false);
			date.setClickable(false);
			TweetMessage tweet = messages[i];
			// onCreate fills messages from index 0 without gaps, so the first null means no later
			// row has a tweet.
			if (tweet == null) {
				break;
			}
			screenname.setText(tweet.getScreenName());
			body.setText(tweet.getText());
			// The link goes to the site's configured user rather than the tweet's own screen name,
			// so every row and the shared twitter_link view get the same URL.
			String url = "http://twitter.com/"
					+ preferences.getTwitterUser(siteIndex).getScreenName();
			// 当該ユーザのTwitterユーザページへのリンクを設定
			setOnClickListenerToStartBrowser(body, url);
			setOnClickListenerToStartBrowser(findViewById(R.id.twitter_link), url);

			if (tweet.getDate() == null) {
				// FIXME おかしな例外になるが、一旦スルー
			} else {
				// The type picks the unit; e.g. type 2 with interval 5 shows "5" followed by the
				// minutes suffix, and type 4 shows the full date with the format resource.
				int intervalType = tweet.getDateIntervalType();
				long interval = tweet.getDateInterval(intervalType);
				// 1:秒 2:分 3:時間 4:それ以上(日付で表示)
				switch (intervalType) {
				case 1:
					date.setText(Long.toString(interval)
							+ getResources().getString(
									R.string.string_twitter_date_sec));
					break;
				case 2:
					date.setText(Long.toString(interval)
							+ getResources().getString(
									R.string.string_twitter_date_min));
					break;
				case 3:
					date.setText(Long.toString(interval)
							+ getResources().getString(
									R.string.string_twitter_date_hour));
					break;
				case 4:
					SimpleDateFormat format_all = new SimpleDateFormat(
							getResources().getString(
									R.string.string_twitter_date_format));
					date.setText(format_all.format(tweet.getDate()));
					break;
				default:
					date.setText("");
					break;
				}
			}
			// Each row's profile icon is fetched by its own DownloadTask, which writes into that
			// row's ImageView.
			DownloadTask task = new DownloadTask(prof);
			task.execute(tweet.getProfileImageUrl());
		}
		String source_url = getResources().getString(
				R.string.url_adminmessage_source);
		// Fetches the notice list in the background; the callback makes entry 0 the stored notice
		// when its text differs from the stored one, which also resets its registration time to
		// now, then keeps the list and redraws the balloon.
		final WorkerGetAdminMsg work_a = new WorkerGetAdminMsg(source_url,
				new WorkerGetAdminMsg.UITasks() {
					@Override
					public void onPostExecute(WorkerGetAdminMsg.Result result) {
						// At least one entry is needed because entry 0 is read below.
						if (result != null && result.size >= 1) {
							AdminMessage now = preferences.getAdminMessage();
							if (now == null
									|| !now.getMessage().equals(
											result.messages.get(0))) {
								AdminMessage new_msg = new AdminMessage(
										result.messages.get(0), result.URLs
												.get(0));
								preferences.setAdminMessage(new_msg);
								preferences.saveAllTwitter();
							}

							adminMessages = result;
							showAdminMessage();
						}
					}
				});
		work_a.execute();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_sub_twitter);

		/* 初期処理 preferencesからキャラクタとユーザーを取得 */
		if (preferences == null) {
			// Static, so the first instance creates it and later instances in the same process
			// reuse it.
			preferences = new Preferences(this);
		}

		preferences.loadAllTwitter();

		Uri ownUri = getIntent().getData();
		// The third "/"-separated segment of the scheme-specific part must be a decimal number, or
		// parseInt throws and the activity fails to start.
		String ssPart = ownUri.getEncodedSchemeSpecificPart();
		String path[] = ssPart.split("/");

		siteIndex = Integer.parseInt(path[2]);
		List<TweetMessage> loaded = null;

		String fileName;
		// One cache file per site, e.g. siteIndex 3 reads "msgtw-3.tmp".
		fileName = String.format("msgtw-%d.tmp", siteIndex);
		try {
			// サイトごとにキャッシュしたつぶやきを読み込む
			FileInputStream fis = openFileInput(fileName);
			BufferedInputStream bis = new BufferedInputStream(fis);
			ObjectInputStream ois = new ObjectInputStream(bis);
			// Any failure in opening, reading or casting leaves loaded null, so every row stays
			// empty; the stream is closed only on success.
			loaded = (List<TweetMessage>) ois.readObject();
			ois.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (StreamCorruptedException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		// At most MAX_TWEETS entries are copied from the front of the list; a shorter list leaves
		// trailing nulls.
		messages = new TweetMessage[Preferences.MAX_TWEETS]; // 表示上の件数で初期化
		if (loaded != null) {
			for (int i = 0; i < Preferences.MAX_TWEETS && i < loaded.size(); i++) {
				messages[i] = loaded.get(i);
			}
		}
	}

	// ウィジェットに更新を通知する
	@Override
	protected void onPause() {
	    // Tells the widget to refresh so it picks up changes made on this screen.
	    Intent intent = new Intent("jp.co.gardario.seiyu.ACTION_WIDGET_UPDATE");
	    sendBroadcast(intent);
		super.onPause();
	}

	@Override
	protected void onResume() {
		// Reloaded on every resume so changes saved elsewhere are shown.
		preferences.loadAllTwitter();

		updateViews();

		// 表示の更新が終わったら広告を配置する
		ArrayList<AdweightSetting> just_now_settings = loadSettings();
		// Runs after the views are filled; loadSettings blocks until the settings download ends.
		inflateParticularAd(just_now_settings);
		super.onResume();
	}

}
