/*
 * Shows up to Preferences.MAX_MESSAGES saved feed messages for one site, with the stored
 * character's image and an admin-notice balloon. onCreate takes the site index and title from the
 * intent's data URI and reads that site's serialized message list from the private file
 * "msg-<index>.tmp". onResume reloads preferences, fills the views, starts a WorkerGetAdminMsg
 * fetch, then picks an ad by the same weighting as ActSettingTwitter. The static preferences field
 * is shared by every instance of this class, and onPause broadcasts a widget-update action.
 */
package jp.co.gardario.seiyu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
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
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import mediba.ad.sdk.android.openx.MasAdView;

/**
 * 下位アクティビティ(フィードviewer)
 * 
 */

public class ActSub extends Activity {

	//Logger
	private void debugPrint(String title, String str) {
	}

	////////////////////////////////////////
	/// ADMOB代替処理
	/// 
	/// (nend, Mediba)  
	///////////////////////////////////////
	public static final String SHARED_PREFS_KEY = "adswitch";
	/**
	 * Same file name and key as ActSettingTwitter, so both screens share one cached weight XML.
	 */
	public static final String SHARED_PREFS_FIELD_XML = "xml";
	
	private SharedPreferences getSharedPrefs()
	{
		return getSharedPreferences(SHARED_PREFS_KEY, Context.MODE_PRIVATE);
	}
	
	private ArrayList<AdweightSetting> loadSettings()
	{
		ArrayList<AdweightSetting> settings = null;
		SettingLoader sl = new SettingLoader(this);
		Thread t = new Thread(sl);
		t.start();
		// Blocks until the loader thread ends; its fields are read only afterwards.
		for(;;)
		{
			if(t.isAlive() == false)
				break;
			try
			{
				t.join();
			}
			catch(InterruptedException e)
			{
			}
		}
		// Fetched XML is cached first, so the fallback below parses that text if no parsed list
		// came back.
		if(sl.adweightXml != null)
		{
			SharedPreferences.Editor editor = getSharedPrefs().edit();
			editor.putString(SHARED_PREFS_FIELD_XML, sl.adweightXml);
			editor.commit();
			debugPrint("Load xml below from server", sl.adweightXml);
		}
		if(sl.settings != null)
		{
			settings = sl.settings;
		}
		else
		{
			String xml = getSharedPrefs().getString(SHARED_PREFS_FIELD_XML, null);
			if(xml != null)
			{
				debugPrint("Load xml below from SharePreferences", xml);
				settings = sl.parseXml(xml);
			}
		}
		return settings;
	}
	
	private void inflateParticularAd(ArrayList<AdweightSetting> settings)
	{
		ViewGroup adSpace = (ViewGroup)findViewById(R.id.ad_space);
		adSpace.removeAllViews();
		boolean isJa = getResources().getConfiguration().locale.getLanguage().equals("ja");
		// Defaults are Japanese locale 0/1/1 and any other 4/1/0; later in-time entries for the
		// locale replace them.
		int admob = isJa ? 0 : 4;
		int mediba = isJa ? 1 : 1;
		int nend = isJa ? 1: 0;
		if(settings != null)
		{
			for(AdweightSetting a: settings)
			{
				if(a.isJa != getResources().getConfiguration().locale.getLanguage().equals("ja"))
					continue;
				if(a.isNowOnTime())
				{
					admob = a.weightAdmob;
					mediba = a.weightMediba;
					nend = a.weightNend;
				}
			}
		}
		// All weights zero leave rnd at 0 and no ad. Example with 0, 1, 1: rnd 0 picks mediba and
		// rnd 1 picks nend.
		int total = admob + mediba + nend;
		int rnd = total > 0 ? new Random().nextInt(total) : 0;
		int layoutId = -1;
		if(rnd < admob)
		{
			layoutId = R.layout.ad_admob;
		}
		else if(rnd < admob + mediba)
		{
			layoutId = R.layout.ad_mediba;
		}
		else if(rnd < admob + mediba + nend)
		{
			layoutId = R.layout.ad_nend;
		}
		if(layoutId < 0)
		{
			return;
		}
		debugPrint("SelectedAD is ", String.valueOf(layoutId));
		LayoutInflater li = getLayoutInflater();
		li.inflate(layoutId, adSpace);
		// The mediba view is found after inflation, given its unit id and started.
		if(layoutId == R.layout.ad_mediba)
		{
			MasAdView mad = (MasAdView)findViewById(R.id.ad_mediba);
			mad.setAuid("147544");
			mad.start();
		}
		ViewGroup.LayoutParams lp = adSpace.getLayoutParams();
		// Wrap content sizes the area to the inflated ad.
		lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
	}

	///////////////////////////////////////

	public static Preferences preferences;

	/**
	 * Taken from the URI in onCreate; it names the message file to read.
	 */
	private int siteIndex;
	private String siteTitle = "";
	/**
	 * Always MAX_MESSAGES long; a null entry marks the end of the loaded messages.
	 */
	private FeedMessage[] messages;
	/**
	 * Null until the first admin-message fetch returns.
	 */
	private WorkerGetAdminMsg.Result adminMessages;

	/**
	 * ブラウザ開始設定
	 * 
	 */
	private void setOnClickListenerToStartBrowser(View v, final String urlString) {
		// The URL string is parsed when the view is clicked and opened with ACTION_VIEW.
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
	 * キャラクター画像を更新
	 */
	private void showCharacterImage() {
		ImageView v = (ImageView)findViewById(R.id.character);
		v.setImageBitmap(preferences.getCharacter().getBitmap(getAssets()));
	}


	/**
	 * 管理者お知らせメッセージ設定
	 * 
	 */
	private void showAdminMessage() {
		View balloon = findViewById(R.id.balloon_and_adminmessage);
		TextView tx = (TextView)findViewById(R.id.admin_message);
		// The balloon is hidden and made unclickable first, so it stays hidden when nothing
		// qualifies to be shown.
		balloon.setVisibility(View.INVISIBLE);
		balloon.setClickable(false);
		tx.setClickable(false);
		AdminMessage msg = preferences.getAdminMessage();
		// A stored message is shown if isToBeShown allows it; otherwise a random fetched one other
		// than entry 0 is used. For example size 4 gives nextInt(3)+1, so 1 to 3. A size of 1 or
		// less returns with the balloon hidden.
		if(msg == null || msg.isToBeShown() == false) {
			if(adminMessages == null || adminMessages.size <= 1)
				return;
			Random r = new Random();
			int i = r.nextInt(adminMessages.size-1) + 1;
			String url = adminMessages.URLs.get(i);
			String message = adminMessages.messages.get(i);
			msg = new AdminMessage(message, url);
		}
		tx.setText(msg.getMessage());
		balloon.setVisibility(View.VISIBLE);
		if(msg.getRelatedURL() != null) {
			setOnClickListenerToStartBrowser(tx, msg.getRelatedURL().toString());
			setOnClickListenerToStartBrowser(balloon, msg.getRelatedURL().toString());
		}
	}

	/**
	 * 表示内容(フィード)を更新
	 * 
	 */
	private void updateViews() {
		showCharacterImage();

		//Message
		TextView[] tx_titles = new TextView[] {
				(TextView)findViewById(R.id.message_title1),
				(TextView)findViewById(R.id.message_title2),
				(TextView)findViewById(R.id.message_title3),
				(TextView)findViewById(R.id.message_title4),
				(TextView)findViewById(R.id.message_title5),
				(TextView)findViewById(R.id.message_title6),
		};
		TextView[] tx_bodies = new TextView[] {
				(TextView)findViewById(R.id.message_body1),
				(TextView)findViewById(R.id.message_body2),
				(TextView)findViewById(R.id.message_body3),
				(TextView)findViewById(R.id.message_body4),
				(TextView)findViewById(R.id.message_body5),
				(TextView)findViewById(R.id.message_body6),
		};
		// Only six view pairs exist, so this loop needs MAX_MESSAGES to be six or less.
		for(int i = 0 ; i < Preferences.MAX_MESSAGES ; ++i) {
			TextView title = tx_titles[i];
			TextView body = tx_bodies[i];
			title.setClickable(false);
			body.setClickable(false);
			FeedMessage f = messages[i];
			// The first null entry ends the loop; views after it keep their layout text.
			if(f == null)
				break;
			// Titles read as the site title followed by the position, such as "Site(1)".
			title.setText(siteTitle + "(" + String.valueOf(i+1) + ")");
			//draw color
			String html = String.format("<font color=\"#cc0066\">%s</font>%s", f.getTitle(), f.getDescription());
			body.setText(Html.fromHtml(html));
			//reg link
			String url = f.getLinkURL();
			// Messages without a link get text but no click handler.
			if(url == null || url.length() == 0)
				continue;
			setOnClickListenerToStartBrowser(title, url);
			setOnClickListenerToStartBrowser(body, url);
		}

		// 管理者お知らせ表示
		String source_url = getResources().getString(R.string.url_adminmessage_source);
		// Entry 0 of the result is the current notice; it is stored and saved only when its text
		// differs from the stored one. The whole result is kept for the random picks in
		// showAdminMessage.
		WorkerGetAdminMsg work_a = new WorkerGetAdminMsg(source_url, new WorkerGetAdminMsg.UITasks() {
			@Override
			public void onPostExecute(WorkerGetAdminMsg.Result result) {
				if(result == null || result.size < 1)
					return;
				AdminMessage now = preferences.getAdminMessage();
				if(now == null || !now.getMessage().equals(result.messages.get(0))) {
					final AdminMessage new_msg = new AdminMessage(result.messages.get(0), result.URLs.get(0));
					preferences.setAdminMessage(new_msg);
					preferences.saveAllBlog();
				}
				adminMessages = result;
				showAdminMessage();
			}
		});
		// updateViews runs on every resume, so every resume starts a new fetch.
		work_a.execute();

	}


	/**
	 * アクティビティ生成
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_sub);
		if(preferences == null)
			preferences = new Preferences(this);
		preferences.loadAllBlog();

		// フィードバイナリ読み込み
		Uri uri = getIntent().getData();
		// Elements 2 and 3 of the slash-split scheme-specific part are the site index and the
		// URL-encoded title.
		String params[] = uri.getEncodedSchemeSpecificPart().split("/");
		siteIndex = Integer.parseInt(params[2]);
		try {
			// If decoding fails, the title stays "".
			siteTitle = URLDecoder.decode(params[3], "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		List<FeedMessage> list = null;
		// For example site index 3 reads "msg-3.tmp".
		String fileName = String.format("msg-%d.tmp", siteIndex);
		try {
			FileInputStream f = openFileInput(fileName);
			BufferedInputStream b = new BufferedInputStream(f);
			ObjectInputStream ois = new ObjectInputStream(b);
			// Any read failure is only printed and leaves list null, so every message stays null
			// and no message rows are filled.
			list = (List<FeedMessage>)ois.readObject();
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
		//load list to messages
		messages = new FeedMessage[Preferences.MAX_MESSAGES];
		if(list != null)
			try {
				// Copies at most MAX_MESSAGES entries and ignores the rest of the list.
				for(int i = 0 ; i < Preferences.MAX_MESSAGES && i < list.size() ; ++i) {
					messages[i] = list.get(i);
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
	}

	/**
	 * ポーズ時挙動（アクティビティ終了時）：
	 * ウィジェット更新
	 */
	@Override
	protected void onPause() {
		// Sent on every pause, not only when the activity finishes.
		Intent intent = new Intent("jp.co.gardario.seiyu.ACTION_WIDGET_UPDATE");
		sendBroadcast(intent);
		super.onPause();
	}

	/**
	 * リジューム時挙動（アクティビティ起動時、都度実行）
	 */
	@Override
	protected void onResume() {
		// Reloaded before updateViews so the character and stored admin message are current.
		preferences.loadAllBlog();
		updateViews();
        // ADMOB代替処理
        inflateParticularAd(loadSettings());

		super.onResume();
	}

}
