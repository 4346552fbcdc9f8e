/*
 * Shows a settings list with three favorite-user slots, an update-interval spinner and a character
 * picker; each row reads from Preferences and writes changes back at once with saveAllTwitter.
 * onCreate loads preferences and attaches an empty adapter, and onResume fills it with the five
 * row types through updateViews and then fills the ad area. loadSettings runs a SettingLoader on
 * its own thread, waits for it, caches any fetched XML in the "adswitch" preferences and otherwise
 * falls back to the cached XML. inflateParticularAd then picks one of three ad layouts at random
 * by weight. Tapping a user row records the slot index in the DlgSelectTwitterUser helper and
 * opens the category dialog; when the dialog with DIALOG_TWITTERUSER_ID is dismissed, its
 * selection is stored in that slot and the rows are rebuilt.
 */
package jp.co.gardario.seiyu;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Random;

import mediba.ad.sdk.android.openx.MasAdView;

/**
 * Twitter設定アクティビティ
 * 
 */
public class ActSettingTwitter extends Activity {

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
	 * Key in the "adswitch" preferences file that holds the last weight XML received from the
	 * loader; it is read back whenever the loader yields no parsed settings.
	 */
	public static final String SHARED_PREFS_FIELD_XML = "xml";
	
	private SharedPreferences getSharedPrefs()
	{
		return getSharedPreferences(SHARED_PREFS_KEY, Context.MODE_PRIVATE);
	}
	
	/**
	 * Returns the loader's parsed settings, else the cached XML parsed again, else null, in which
	 * case inflateParticularAd uses its locale defaults.
	 */
	private ArrayList<AdweightSetting> loadSettings()
	{
		ArrayList<AdweightSetting> settings = null;
		SettingLoader sl = new SettingLoader(this);
		Thread t = new Thread(sl);
		t.start();
		// Waits on the loader thread, so this call takes as long as the load does. The results
		// below are read only after the thread has ended.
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
		// Any fetched XML is stored before the fallback below, so if the loader produced text but
		// no parsed list, the fallback parses that same new text.
		if(sl.adweightXml != null)
		{
			SharedPreferences.Editor editor = getSharedPrefs().edit();
			editor.putString(SHARED_PREFS_FIELD_XML, sl.adweightXml);
			// commit writes synchronously, so the value is saved before the method goes on.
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
				// Here the parse runs on the calling thread through the loader's parseXml.
				settings = sl.parseXml(xml);
			}
		}
		return settings;
	}
	
	/**
	 * Clears ad_space first, so each call leaves at most one ad in it. Defaults are Japanese
	 * locale 0/1/1 and any other 4/1/0, in the order of the three layouts below.
	 */
	private void inflateParticularAd(ArrayList<AdweightSetting> settings)
	{
		ViewGroup adSpace = (ViewGroup)findViewById(R.id.ad_space);
		adSpace.removeAllViews();
		boolean isJa = getResources().getConfiguration().locale.getLanguage().equals("ja");
		int admob = isJa ? 0 : 4;
		int mediba = isJa ? 1 : 1;
		int nend = isJa ? 1: 0;
		if(settings != null)
		{
			for(AdweightSetting a: settings)
			{
				// On a Japanese locale, entries not marked isJa are ignored, and elsewhere those marked.
				if(a.isJa != getResources().getConfiguration().locale.getLanguage().equals("ja"))
					continue;
				// Each matching entry that is in time overwrites the weights, so the last such
				// entry in the list wins.
				if(a.isNowOnTime())
				{
					admob = a.weightAdmob;
					mediba = a.weightMediba;
					nend = a.weightNend;
				}
			}
		}
		// nextInt needs a positive bound, so all weights zero leave rnd at 0 and no ad.
		// Example with 4, 1, 0: rnd is 0–4, values 0–3 pick admob and 4 picks mediba.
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
		// Stays -1 only when no branch matched; the ad area is then left empty.
		if(layoutId < 0)
		{
			return;
		}
		debugPrint("SelectedAD is ", String.valueOf(layoutId));
		LayoutInflater li = getLayoutInflater();
		li.inflate(layoutId, adSpace);
		// The mediba view is looked up after inflation into the activity's tree, then given its
		// unit id and started.
		if(layoutId == R.layout.ad_mediba)
		{
			MasAdView mad = (MasAdView)findViewById(R.id.ad_mediba);
			mad.setAuid("147544");
			mad.start();
		}
		ViewGroup.LayoutParams lp = adSpace.getLayoutParams();
		// Wrap content lets the ad area take the height of the inflated ad view.
		lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
	}

	///////////////////////////////////////
	
	private final static int[] UPDATE_INTERVAL_ITEMS = new int[]{
		1, 5, 30, 60
	};
	
	/**
	 * Upper bound on the tagged slots "character_part1" to "character_part15" scanned in the
	 * character row layout.
	 */
	private final static int MAX_CHARACTERS = 15;

	/**
	 * ダイアログID
	 * 
	 */
	private static final int DIALOG_CATEGORY_ID = DlgID.DIALOG_SELECT_CATEGORY;
	/**
	 * Both IDs come from DlgID; onCreateDialog switches on them.
	 */
	private static final int DIALOG_TWITTERUSER_ID = DlgID.DIALOG_SELECT_USER;


	/**
	 * アプリケーション設定
	 * 
	 */
	private Preferences preferences;

	/**
	 * Twitterユーザー選択ダイアログ
	 * 
	 */
	private DlgSelectTwitterUser dlgSelectTwitterUser;
	
	/**
	 * 設定画面リスト表示アダプタ
	 * 
	 */
	private SettingListAdapter settingListAdapter;
	
	/**
	 * 設定画面リスト表示内容
	 * 
	 */
	private enum SettingListRowType {
		/**
		 * updateViews adds these in declaration order, which sets the row order; TwitterUsers1 to
		 * 3 map to user slots 0 to 2 in getView.
		 */
		TwitterUsers1,
		TwitterUsers2,
		TwitterUsers3,
		UpdateInterval,
		Character,
	}
	
	/**
	 * 設定画面リスト表示内容アダプター
	 * 
	 */
	private class SettingListAdapter extends ArrayAdapter<Object> {
		
		/**
		 * Resource 0 is passed because getView builds every row itself and never uses the
		 * adapter's own inflation.
		 */
		public SettingListAdapter() {
			super(ActSettingTwitter.this, 0);
		}
		
		/**
		 * This typed add keeps entries to row types; getView returns null for any other item.
		 */
		public void add(SettingListRowType rowType) {
			super.add(rowType);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Object item = getItem(position);
			View res;
			// Every call inflates a new row view; convertView is not reused.
			if(item == null || item.getClass() != SettingListRowType.class)
				res = null;
			else {
				View view = null;
				SettingListRowType row_type = (SettingListRowType)item;
				switch(row_type) {
				case TwitterUsers1:
					view = getViewForTwitterUser(0);
					break;
				case TwitterUsers2:
					view = getViewForTwitterUser(1);
					break;
				case TwitterUsers3:
					view = getViewForTwitterUser(2);
					break;
				case UpdateInterval:
					view = getViewForUpdateInterval();
					break;
				case Character:
					view = getViewForCharacter();
					break;
				}
				res = view;
				if(res != null)
					res.setFocusable(false);
			}
			return res;
		}
		
	}
	

	/**
	 * Twitterユーザー選択ビュー取得
	 * 
	 */
	private View getViewForTwitterUser(final int index) {
		View view;
		TextView tx_caption, tx_title;
		view = LayoutInflater.from(this).inflate(R.layout.row_twitteruser, null);
		tx_caption = (TextView)view.findViewById(R.id.caption);
		tx_title = (TextView)view.findViewById(R.id.title);
		// Slots are shown numbered from 1, so index 0 gets the caption followed by "1".
		String caption = getResources().getString(R.string.setting_favoriteuser_caption) + String.valueOf(index+1);
		tx_caption.setText(caption);
		// A null user means the slot is unset and shows the "not set" text.
		TwitterUser f = preferences.getTwitterUser(index);
		if(f != null) {
			tx_title.setText(f.getTitle());
		} else {
			tx_title.setText(R.string.setting_favoriteuser_notset);
		}
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The target index must be set before the dialog opens, because the dismiss
				// handler in onCreateDialog writes the chosen user to this index.
				dlgSelectTwitterUser.setTargetIndex(index);
				showDialog(DIALOG_CATEGORY_ID);
			}
		});
		return view;
	}

	/**
	 * 更新間隔ビュー取得
	 */
	private View getViewForUpdateInterval() {
		View view;
		view = LayoutInflater.from(this).inflate(R.layout.row_updateinterval, null);
		view.setFocusable(false);
		view.setClickable(false);
		// If the stored interval is none of 1, 5, 30 or 60, no setSelection call is made and the
		// spinner shows its first entry.
		int interval = preferences.getUpdateInterval();
		Spinner spin = (Spinner)view.findViewById(R.id.interval_value);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
		spin.setAdapter(adapter);
		for(int i = 0 ; i < UPDATE_INTERVAL_ITEMS.length ; ++i) {
			adapter.add(String.valueOf(UPDATE_INTERVAL_ITEMS[i]));
			if(interval == UPDATE_INTERVAL_ITEMS[i])
				spin.setSelection(i);
		}
		spin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				// Adapter entries were added in array order, so pos maps straight to the array;
				// for example pos 2 gives 30.
				int interval = UPDATE_INTERVAL_ITEMS[pos];
				preferences.setUpdateInterval(interval);
				preferences.saveAllTwitter();
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		return view;
	}

	
	/**
	 * キャラクター選択ビュー取得
	 */
	private View getViewForCharacter() {
		// The character list and each bitmap are read from assets every time this row is built.
		final CharacterList all_characters = CharacterList.factory(getAssets());
		// Filled below by slot index, one button per shown character.
		final RadioButton[] radio_buttons = new RadioButton[all_characters.size()];
		View view = LayoutInflater.from(this).inflate(R.layout.row_character, null);
		view.setFocusable(false);
		view.setClickable(false);
		
		// Stops at the first missing tag and hides slots beyond the character count; for example 3
		// characters and 5 tagged slots leave parts 4 and 5 hidden.
		for(int i = 0 ; i < MAX_CHARACTERS ; ++i) {
			View child = view.findViewWithTag(String.format("character_part%d", i+1));
			if(child == null)
				break;
			if(i >= all_characters.size()) {
				child.setVisibility(View.GONE);
				continue;
			}
			
			RadioButton rb = (RadioButton)child.findViewById(R.id.radio);
			rb.setTag(String.format("character_radio_%d", i+1));
			ImageView img = (ImageView)child.findViewById(R.id.image);
			img.setTag(String.format("character_image_%d", i+1));
			TextView tx = (TextView)child.findViewById(R.id.name);
			tx.setTag(String.format("character_name_%d", i+1));
			radio_buttons[i] = rb;
			
			// Matching is by ID, so the checked button reflects the stored character.
			if(all_characters.get(i).ID == preferences.getCharacter().ID)
				rb.setChecked(true);
			img.setImageBitmap(all_characters.get(i).getBitmap(getAssets()));
			if(getResources().getConfiguration().locale.getLanguage().equals("ja"))
				tx.setText(all_characters.get(i).nameJA);
			else
				tx.setText(all_characters.get(i).nameEN);
		}
		
		// The other buttons are unchecked by hand to keep a single choice. Unchecked events return
		// early, so those setChecked(false) calls do not save anything. The second loop finds the
		// checked button's index and stores that character.
		CompoundButton.OnCheckedChangeListener radio_click = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(!isChecked)
					return;
				for(int i = 0 ; i < all_characters.size() ; ++i) {
					if(!radio_buttons[i].equals(buttonView))
						radio_buttons[i].setChecked(false);
				}
				for(int i = 0 ; i < radio_buttons.length ; ++i) {
					if(radio_buttons[i].equals(buttonView)) {
						Character c = all_characters.get(i);
						preferences.setCharacter(c);
						preferences.saveAllTwitter();
						break;
					}
				}
			}
		};
		for(RadioButton b : radio_buttons) {
			b.setOnCheckedChangeListener(radio_click);
		}
		return view;
	}


	/**
	 * ビューの内容を更新
	 * 
	 */
	private void updateViews() {
		// Reloads from storage before rebuilding, so rows show values just saved, such as by the
		// dismiss handler. clear and add refresh the list.
		preferences.loadAllTwitter();
		settingListAdapter.clear();
		settingListAdapter.add(SettingListRowType.TwitterUsers1);
		settingListAdapter.add(SettingListRowType.TwitterUsers2);
		settingListAdapter.add(SettingListRowType.TwitterUsers3);
		settingListAdapter.add(SettingListRowType.UpdateInterval);
		settingListAdapter.add(SettingListRowType.Character);
	}

	/**
	 * ダイアログ生成
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch(id) {
		// カテゴリ選択ダイアログ
		case DIALOG_CATEGORY_ID:
			dialog = dlgSelectTwitterUser.getCategoryDialog();
			break;

		// Twitterユーザー選択ダイアログ
		case DIALOG_TWITTERUSER_ID:
			dialog = dlgSelectTwitterUser.getTwitterUserDialog();
			// Whatever getTwitterUserSelected returns is stored at the target index on every
			// dismiss, then the rows are rebuilt so the new title shows.
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					TwitterUser f = dlgSelectTwitterUser.getTwitterUserSelected();
					preferences.setTwitterUser(dlgSelectTwitterUser.getTargetIndex(), f);
					preferences.saveAllTwitter();
					updateViews();
				}
			});
			break;
		}
		return dialog;
	}

	/**
	 * 画面生成
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_setting_twitter);

		// 設定読み込み
		if(preferences == null)
			preferences = new Preferences(this);
		// Loaded before the adapter exists; updateViews loads again on every resume.
		preferences.loadAllTwitter();


		// ダイアログクラス設定
		dlgSelectTwitterUser = new DlgSelectTwitterUser(this);

		// 設定リスト設定
		settingListAdapter = new SettingListAdapter();
		// The list stays empty until onResume adds the rows.
		ListView lv = (ListView)findViewById(R.id.setting_list);
		lv.setAdapter(settingListAdapter);
	}

	/**
	 * 画面描画（呼び出し毎）
	 */
	@Override
	protected void onResume() {
		// Rows are built before the ad. loadSettings blocks until its loader thread ends, so
		// resume waits for it.
		updateViews();
        // ADMOB代替処理
        inflateParticularAd(loadSettings());
		super.onResume();
	}

}
