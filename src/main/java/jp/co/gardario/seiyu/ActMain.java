/*
 * Drives the main screen. On creation it asks a status script whether to run, loads the shared
 * preferences and wires the header button. Each resume reloads the preferences, redraws the feed
 * panels and picks one ad. updateViews first waits for the previous feed threads, then starts one
 * WorkerGetFeed2 per configured site; each worker posts its newest messages back through one
 * Handler callback, which caches them in a per-site file and fills that site's title, body and
 * button views. A WorkerGetAdminMsg fetch updates the stored admin message and the balloon. The
 * static preferences object must be built in onCreate before onResume reads it.
 */
package jp.co.gardario.seiyu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

import mediba.ad.sdk.android.openx.MasAdView;

public class ActMain extends Activity {
	/**
	 * One worker per feed slot, indexed by site index. updateViews replaces this with a fresh
	 * array only after joining every worker still in the old one.
	 */
	private WorkerGetFeed2[] threadGetFeed;
	/**
	 * Result of the last admin-message fetch. Entry 0 is the current message and the rest are the
	 * pool for random picks in showAdminMessage. It stays null until a fetch returns at least one
	 * entry.
	 */
	private WorkerGetAdminMsg.Result adminMessages;
	/**
	 * onCreate reads the reply from this script: "NG" opens announceURL and finishes, and "Mes"
	 * opens announcemesURL.
	 */
	private String scriptURL ="http://www.vendor.example/appsys/seiyu/d001.php";		// スクリプト実行Ｕｒｌ
	private String announceURL ="http://www.vendor.example/appsys/seiyu/001.html";	// 停止アナウンスページＵｒｌ
	private String announcemesURL ="http://www.vendor.example/appsys/seiyu/002.html";	// 情報アナウンスページＵｒｌ
	private ProRunCheck proRunCheck;
	/**
	 * Per-slot feed URL whose last fetch produced at least one message. While a slot's URL still
	 * matches this, a failed fetch or an offline start shows no error text for it.
	 */
	private String[] lastMessageSourceURL = new String[Preferences.MAX_FEEDSITES];
	/**
	 * Static, so it outlives this activity instance; onCreate builds it only when it is null.
	 */
	public static Preferences preferences;

	/**
	 * Name of the private preferences file that caches the ad-weight XML under
	 * SHARED_PREFS_FIELD_XML.
	 */
	public static final String SHARED_PREFS_KEY = "adswitch";
	public static final String SHARED_PREFS_FIELD_XML = "xml";


	private void debugPrint(String title, String text){
	}

	private SharedPreferences getSharedPrefs(){
		SharedPreferences sp = getSharedPreferences(SHARED_PREFS_KEY, Context.MODE_PRIVATE);
		return sp;
	}

	/**
	 * Runs SettingLoader on a new thread, but the caller blocks until it ends. Freshly fetched XML
	 * is cached. Server-parsed settings are preferred, then settings parsed from the cached XML.
	 * The result is null when neither exists.
	 */
	private ArrayList<AdweightSetting> loadSettings(){
		ArrayList<AdweightSetting> settings = null;

		SettingLoader sl = new SettingLoader(this);
		Thread t = new Thread(sl);
		t.start();

		// Blocks the caller until SettingLoader finishes, so its fields are complete when read
		// below. join sleeps meanwhile instead of spinning.
		while(t.isAlive()){
			try{
				t.join();
			} catch(InterruptedException e){
			}
		}

		if(sl.adweightXml != null){
			SharedPreferences.Editor editor = getSharedPrefs().edit();
			editor.putString(SHARED_PREFS_FIELD_XML, sl.adweightXml);
			// commit writes synchronously, so the cache is stored before the method continues.
			editor.commit();

			debugPrint("Load xml below from server", sl.adweightXml);
		}

		if(sl.settings != null){
			settings = sl.settings;
		} else {
			// Used when the loader produced no settings. It reuses the XML cached by an earlier
			// successful load, if there is one.
			String xml =  getSharedPrefs().getString(SHARED_PREFS_FIELD_XML, null);
			if(xml != null){
				debugPrint("Load xml below from SharePreferences", xml);
				settings = sl.parseXml(xml);
			}
		}

		return settings;
	}

	/**
	 * Empties the ad slot and inflates at most one ad layout, chosen by locale and weight.
	 */
	private void inflateParticularAd(ArrayList<AdweightSetting> settings){
		ViewGroup adSpace = (ViewGroup)findViewById(R.id.ad_space);
		adSpace.removeAllViews();

		boolean isJa = getResources().getConfiguration().locale.getLanguage().equals("ja");
		// Default weights apply when no setting matches: 0/1/1 for a Japanese locale and 4/1/0
		// otherwise.
		int admob = 0, mediba = 1, nend = 1;
		if(!isJa){
			admob = 4;
			mediba = 1;
			nend = 0;
		}
		if(settings != null){
			for(AdweightSetting setting : settings){
				// 日本語以外向けの設定は日本語環境では、日本語向けの設定はそれ以外では使わない
				if(setting.isJa != getResources().getConfiguration().locale.getLanguage().equals("ja")){
					continue;
				}
				// Later active settings overwrite earlier ones, so the last currently active
				// setting in the list wins.
				if(setting.isNowOnTime()){
					admob = setting.weightAdmob;
					mediba = setting.weightMediba;
					nend = setting.weightNend;
				}
			}
		}

		Random r = new Random();
		int weight = admob + mediba + nend;
		// Picks one ad by weight: i falls in 0..weight-1 and each network owns a run of that range
		// in the order admob, mediba, nend. With the Japanese defaults (0, 1, 1) weight is 2, so i
		// = 0 gives mediba and i = 1 gives nend. With the non-Japanese defaults (4, 1, 0), i =
		// 0..3 gives admob and 4 gives mediba. A weight of 0 leaves i at 0 and no ad is inflated,
		// because Random.nextInt throws on a zero bound.
		int i = weight > 0 ? r.nextInt(weight) : 0;
		int selectedID = -1;
		int end = 0;

		end += admob;
		// end holds running totals. The assignments inside the else-if tests advance it only when
		// the previous test failed.
		if(i < end){
			selectedID = R.layout.ad_admob;
		} else if (i < (end += mediba)){
			selectedID = R.layout.ad_mediba;
		} else if (i < (end += nend)){
			selectedID = R.layout.ad_nend;
		}


		if(selectedID >= 0){
			debugPrint("SelectedAD is ", String.valueOf(selectedID));

			LayoutInflater li = getLayoutInflater();
			li.inflate(selectedID, adSpace);

			if(selectedID == R.layout.ad_mediba){
				// The lookup by id finds the view only after the inflate above has added it to the
				// slot.
				MasAdView mad = (MasAdView)findViewById(R.id.ad_mediba);
				mad.setAuid("YOUR_MEDIBA_AUID");
				mad.start();
			}
			// The slot is set to wrap its content only when an ad was inflated.
			adSpace.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
		}
	}

	/**
	 * Each call replaces the view's previous click listener, so the latest URL wins.
	 */
	private void setOnClickListenerToStartBrowser(View v, final String urlString){
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Uri uri = Uri.parse(urlString);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
		});
	}

	private void showCharacterImage(){
		ImageView v = (ImageView)findViewById(R.id.character);
		v.setImageBitmap(preferences.getCharacter().getBitmap(getAssets()));
	}

	/**
	 * Hides the balloon, then shows one of three things: the stored message when isToBeShown,
	 * otherwise a random non-first entry from adminMessages, or nothing at all.
	 */
	private void showAdminMessage(){
		View balloon = findViewById(R.id.balloon_and_adminmessage);
		TextView tx = (TextView)findViewById(R.id.admin_message);

		balloon.setVisibility(View.INVISIBLE);
		balloon.setClickable(false);
		tx.setClickable(false);

		AdminMessage msg = preferences.getAdminMessage();

		if(msg != null && msg.isToBeShown()){
			//msgはそのまま使う
		} else if(adminMessages != null && adminMessages.size > 1){
			//ランダムなメッセージを宛がう (index == 0のは現在のメッセージとして使われているので除外)
			Random r = new Random();
			// With size 4, nextInt(3) gives 0..2, which shifts to 1..3 and skips entry 0. The size
			// > 1 test keeps the bound above zero.
			int i = r.nextInt(adminMessages.size - 1) + 1;
			String url = adminMessages.URLs.get(i);
			String message = adminMessages.messages.get(i);

			msg = new AdminMessage(message, url);
		} else {
			//メッセージを表示しない
			return;
		}

		tx.setText(msg.getMessage());

		balloon.setVisibility(View.VISIBLE);
		if(msg.getRelatedURL() != null){
			// setOnClickListener makes each view clickable again, which undoes the
			// setClickable(false) above.
			setOnClickListenerToStartBrowser(tx, msg.getRelatedURL().toString());
			setOnClickListenerToStartBrowser(balloon, msg.getRelatedURL().toString());
		}
	}

	/**
	 * Rebuilds every feed panel. It starts workers when the network is up, shows error text for
	 * slots that have never succeeded when it is down, and refreshes the admin message in both
	 * cases.
	 */
	private void updateViews()  {
		// 前回のフィード取得スレッドの終了を待つ
		for(WorkerGetFeed2 worker : threadGetFeed){
			if(worker != null){
				while(worker.isAlive()){
					try{
						worker.join();
					} catch(InterruptedException e){
					}
				}
			}
		}
		// A fresh array, so the slots of sites that are not configured stay null.
		threadGetFeed = new WorkerGetFeed2[Preferences.MAX_FEEDSITES];

		View start_dialog = findViewById(R.id.start_dialog);
		if(preferences.hasNoFeedSite()){
			start_dialog.setVisibility(View.VISIBLE);
		} else {
			start_dialog.setVisibility(View.GONE);
		}

		showCharacterImage();

		// Each worker receives a new FeedSite built from its preference entry, not the entry
		// itself.
		FeedSite[] fs = new FeedSite[Preferences.MAX_FEEDSITES];
		for(int i = 0; i < fs.length; ++i){
			FeedSite f = preferences.getFeedSite(i);
			if(f != null){
				fs[i] = new FeedSite(f);
			} else {
				fs[i] = null;
			}
		}

		// The handler indexes these view arrays by site index.
		final TextView[] tx_titles = new TextView[] {
			(TextView)findViewById(R.id.message_title1),
			(TextView)findViewById(R.id.message_title2),
			(TextView)findViewById(R.id.message_title3),
			(TextView)findViewById(R.id.message_title4),
			(TextView)findViewById(R.id.message_title5),
			(TextView)findViewById(R.id.message_title6)
	};
	final TextView[] tx_bodies = new TextView[] {
			(TextView)findViewById(R.id.message_body1),
			(TextView)findViewById(R.id.message_body2),
			(TextView)findViewById(R.id.message_body3),
			(TextView)findViewById(R.id.message_body4),
			(TextView)findViewById(R.id.message_body5),
			(TextView)findViewById(R.id.message_body6)
	};
	final TextView[] tx_buttons = new TextView[] {
			(TextView)findViewById(R.id.list_btn1),
			(TextView)findViewById(R.id.list_btn2),
			(TextView)findViewById(R.id.list_btn3),
			(TextView)findViewById(R.id.list_btn4),
			(TextView)findViewById(R.id.list_btn5),
			(TextView)findViewById(R.id.list_btn6)
	};

		// Each Handler below is created on the thread that calls updateViews, so this callback
		// runs on that thread's looper and can touch the views.
		Handler.Callback handlerCallback = new Handler.Callback() {

			@Override
			public boolean handleMessage(Message msg) {
				//バックグラウンドスレッドから送られたデータを元に
				//対応するテキストビューを更新する
				int siteIndex = msg.getData().getInt("site_index");

				@SuppressWarnings("unchecked")
				List<FeedMessage> list = (List<FeedMessage>)msg.getData().getSerializable("message_list");

				//各サイトの最新メッセージリストを保存しておく
				String fileName = String.format("msg-%d.tmp", siteIndex);
				if(list != null && list.size() >= 1){
					FileOutputStream f;
					try {
						f = openFileOutput(fileName, Context.MODE_PRIVATE);
						BufferedOutputStream b = new BufferedOutputStream(f);
						ObjectOutputStream oos = new ObjectOutputStream(b);
						oos.writeObject(list);
						// Closing the object stream flushes it through the buffer into the file.
						oos.close();
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}

				} else {
					deleteFile(fileName);
				}

				// Checks the current preferences, not the snapshot given to the worker, so a slot
				// cleared in the meantime is skipped.
				if(preferences.getFeedSite(siteIndex) != null){

					TextView title = tx_titles[siteIndex];
					TextView body = tx_bodies[siteIndex];
					TextView button = tx_buttons[siteIndex];

					// The panel is cleared before refilling, so when no error is shown below the
					// body stays blank.
					title.setText("");
					body.setText("");
					button.setVisibility(View.GONE);

					String siteTitle = preferences.getFeedSite(siteIndex).getTitle();
					String siteTitleEncoded = "";
					try {
						// The encoded title goes into the app-scheme link; if encoding throws, it
						// stays empty.
						siteTitleEncoded = URLEncoder.encode(siteTitle, "UTF-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}

					title.setText(siteTitle);

					if(list != null && list.size() >= 1){
						//最新の
						FeedMessage f = list.get(0);

						// The title is shown in pink ahead of the description, and Html.fromHtml
						// renders any markup in either.
						String html = String.format("<font color=\"#cc0066\">%s</font>%s", f.getTitle(), f.getDescription());
						body.setText(Html.fromHtml(html));

						final String url = f.getLinkURL();
						if(url != null && !url.isEmpty()){
							String button_text = "";

							button.setVisibility(View.VISIBLE);
							String encodeUrl = "";
							try {
								encodeUrl = URLEncoder.encode(url, "UTF-8");
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}

							button_text = String.format("<a href=\"jp.co.gardario.seiyu://%d/%s\">", siteIndex, siteTitleEncoded) + getResources().getString(R.string.list_btn) + "</a>&nbsp;&nbsp;&nbsp;";
							button_text = button_text + String.format("<a href=\"http://twitter.com/intent/tweet?text=%s\">", encodeUrl) + getResources().getString(R.string.list_btn_tweet) + "</a>";
							button.setText(Html.fromHtml(button_text));
							button.setMovementMethod(LinkMovementMethod.getInstance());

							setOnClickListenerToStartBrowser(title, url);
							setOnClickListenerToStartBrowser(body, url);
						}

						// Recorded only on a non-empty result, which later suppresses error text
						// for this URL.
						lastMessageSourceURL[siteIndex] = preferences.getFeedSite(siteIndex).getFeedURL();

					}else if(preferences.getFeedSite(siteIndex) != null){

						// When this URL succeeded before, no error text is shown and the panel
						// keeps only its title.
						if(preferences.getFeedSite(siteIndex).getFeedURL().equals(lastMessageSourceURL[siteIndex])) {
						    // エラーメッセージは出さない
						} else {
							String html = String.format("<font color=\"#999999\">%s</font>", getResources().getString(R.string.error_not_parsable_feed));
							body.setText(Html.fromHtml(html));

							String url = preferences.getFeedSite(siteIndex).getLinkURL();
							setOnClickListenerToStartBrowser(title, url);
							setOnClickListenerToStartBrowser(body, url);
						}

					}
				}
				// Returning false lets the Handler's own handleMessage run as well.
				return false;
			}

		};

		ConnectivityManager cm =
		    (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();

		//ネットワーク利用可能なら更新
		if(info != null && info.isAvailable()){
			for (int i = 0; i < Preferences.MAX_FEEDSITES; ++i){
				if(fs[i] != null){
					threadGetFeed[i] = new WorkerGetFeed2(i, fs[i], new Handler(handlerCallback));
					threadGetFeed[i].start();
				}
			}

		} else {	//ネットワーク利用不可なら


			for (int i = 0; i < Preferences.MAX_FEEDSITES; ++i){
				if(preferences.getFeedSite(i) != null){
					if(preferences.getFeedSite(i).getFeedURL().equals(lastMessageSourceURL[i])) {
					} else {
						TextView title = tx_titles[i];
						TextView body = tx_bodies[i];

						title.setText(preferences.getFeedSite(i).getTitle());
						body.setText(Html.fromHtml(String.format("<font color=\"#999999\">%s</font>", getResources().getString(R.string.error_not_reach_server))));
					}
				}
			}
		}

		//管理者お知らせの更新
		String source_url = getResources().getString(R.string.url_adminmessage_source);

		WorkerGetAdminMsg work_a = new WorkerGetAdminMsg(source_url, new WorkerGetAdminMsg.UITasks() {
			@Override
			public void onPostExecute(WorkerGetAdminMsg.Result result) {
				// The first entry becomes the stored admin message when none is stored or its text
				// differs, and it is saved right away. The full result then feeds the random
				// picks.
				if(result != null && result.size >= 1){
					AdminMessage now = preferences.getAdminMessage();
					if(now == null || !now.getMessage().equals(result.messages.get(0))){
						AdminMessage new_msg = new AdminMessage(result.messages.get(0), result.URLs.get(0));
						preferences.setAdminMessage(new_msg);
						preferences.saveAllBlog();	//変更を保存
					}
					adminMessages = result;
					showAdminMessage();
				}
			}

		});
		work_a.execute();
	}


	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_main);

		try{
			proRunCheck = new ProRunCheck();
			// A null reply makes equals throw, and the catch below then lets startup continue as
			// normal.
			String checkFlag = proRunCheck.doGet(scriptURL);
			if (checkFlag.equals("NG")) {
	    		//停止アナウンスページに遷移
				Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(announceURL));
				startActivity(intent);
				// finish does not end onCreate, so the setup below still runs.
				finish();
	    	} else if(checkFlag.equals("Mes")){
	    		//お知らせメッセージページに遷移
				Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(announcemesURL));
				startActivity(intent);
	    	}
		} catch(Exception e){
			//例外発生時はそのまま起動する
		}

		// Built once per process and reused by later instances, while loadAllBlog runs on every
		// create.
		if(preferences == null){
			preferences = new Preferences(this);
		}
		preferences.loadAllBlog();

		threadGetFeed = new WorkerGetFeed2[Preferences.MAX_FEEDSITES];

		ImageButton topTwitterButton = (ImageButton)findViewById(R.id.top_twitter_button);
		topTwitterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//Twitterアクティビティ取りに行く
				Intent i = new Intent( getApplicationContext(), ActMainTwitter.class);
				// CLEAR_TOP reuses an existing Twitter screen in the task and closes any
				// activities above it.
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
			}

		});
	}

	@Override
	/* アクティビティをバックグラウンドに送る前に呼ばれる。 */
	protected void onPause() {
		/* アプリ利用終了したことをウィジェットに伝える */
		Intent intent = new Intent("jp.co.gardario.seiyu.ACTION_WIDGET_UPDATE");
		sendBroadcast(intent);

		super.onPause();
	}

	@Override
	protected void onResume() {
		// Reloaded on each resume so that updateViews and the check below read the stored values.
		preferences.loadAllBlog();		// 前回設定の復元

		updateViews();

		ConnectivityManager cm =
		    (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		Date now = new Date();
		long lastCheck = preferences.getLastFeedListCheck();

		// 前回のフィードリスト確認から3日以上経っていれば再取得
		if(info != null && info.isAvailable() && now.getTime() - 259200000L > lastCheck){
			String urlJa = getResources().getString(R.string.url_feed_list_ja);
			String urlEn = getResources().getString(R.string.url_feed_list_en);
			String agent = getResources().getString(R.string.user_agent);

			WorkerGetPresetFeedList worker = new WorkerGetPresetFeedList(urlJa, urlEn, agent, this, preferences);
			worker.execute();
		}

		// loadSettings blocks this thread until the settings loader finishes, and only then is the
		// ad chosen.
		ArrayList<AdweightSetting> settings = loadSettings();
		inflateParticularAd(settings);
		super.onResume();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_main, menu);

		// Each icon is set on an item looked up from menu_main, so every id must exist in that
		// menu.
		menu.findItem(R.id.agenda).setIcon(R.drawable.ic_menu_agenda);
		menu.findItem(R.id.share).setIcon(R.drawable.ic_menu_share);
		menu.findItem(R.id.update).setIcon(R.drawable.ic_menu_update);
		menu.findItem(R.id.preferences).setIcon(R.drawable.ic_menu_preferences);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.update:
			// Same reload-and-redraw path as onResume, but without the feed-list check or the ad
			// change.
			preferences.loadAllBlog();
			updateViews();
			break;
		case R.id.agenda:
			//スケジュールページへ
      		String urlString = getResources().getString(R.string.url_link);
      		Uri uri1=Uri.parse(urlString);
      		Intent ii=  new Intent(android.content.Intent.ACTION_VIEW,uri1);
      		startActivity(ii);
      		break;
		// Returns true directly. The other cases break and fall through to the superclass call.
		case R.id.preferences: {
			Intent i = new Intent(this, ActSetting.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			startActivity(i);
			return true;
		}
		case R.id.share:
			// 共有メニュー
			Intent intent2 = new Intent(Intent.ACTION_SEND);
			intent2.setType("text/plain");
			intent2.putExtra(Intent.EXTRA_SUBJECT, "声優ブログリーダー");
			intent2.putExtra(Intent.EXTRA_TEXT, "【無料アプリ】声優ブログリーダー　http://play.google.com/store/apps/details?id=jp.co.gardario.seiyu");
			startActivity(intent2);
			break;
		}
		return super.onOptionsItemSelected(item);
	}

}
