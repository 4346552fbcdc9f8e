/*
 * Shows a settings screen as a list of nine rows: six favourite feed slots, a row for adding a
 * feed from the user's bookmarks, an update-interval spinner and a character picker. updateViews
 * reloads Preferences and refills SettingListAdapter with row-type markers, and getView turns each
 * marker into a freshly inflated row view. Row clicks open dialogs through showDialog;
 * onCreateDialog builds them and attaches dismiss listeners that save the choice through
 * preferences and rebuild the list. onResume also fetches ad-weighting settings on a worker
 * thread, waits for it, and inflates one ad layout chosen by weighted random draw.
 */
package jp.co.gardario.seiyu;

import android.app.Activity;
import android.app.Dialog;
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
 * 設定画面アクティビティ
 * 
 */
public class ActSetting extends Activity {

	/**
	 * 更新間隔値の選択肢
	 */
	static final private int[] UPDATE_INTERVAL_ITEMS = { 1, 5, 30, 60 };

	/**
	 * Upper bound on the character slots scanned in getViewForCharacter; tags character_part1
	 * upward are looked up until one is missing or this count is reached.
	 */
	static final private int MAX_CHARACTERS = 15;

	/**
	 * 設定リストの1行を表す列挙型
	 * 
	 */
	private enum SettingListRowType {
		/**
		 * Each constant marks one list row; the order rows appear in comes from the add calls in
		 * updateViews, not from the order declared here.
		 */
		FeedSites1, FeedSites2, FeedSites3, FeedSites4, FeedSites5, FeedSites6, OptionalFeedSite, UpdateInterval, Character,	
	};

	/**
	 * 設定リストのアダプタ
	 * 
	 */
	private class SettingListAdapter extends ArrayAdapter<Object> {

		/**
		 * コンストラクタ
		 * 
		 */
		public SettingListAdapter() {
			// Resource id 0 is passed because getView inflates every row itself and never uses an
			// adapter-supplied layout.
			super(ActSetting.this, 0);
		}

		/**
		 * リストのアイテムを更新するために呼び出される
		 * 
		 * @return 変更後のリストアイテム
		 */
		@Override
		public View getView(int position, View itemView, ViewGroup parent) {
			// The recycled itemView is ignored, so every call inflates a new row; rows differ in
			// layout per type, so reuse across positions would not fit.
			View res = null;
			// 行タイプを取得
			Object item = getItem(position);
			// Anything that is not a SettingListRowType yields a null view.
			if (item == null || item.getClass() != SettingListRowType.class) {
				return res;
			}
			SettingListRowType row_type = (SettingListRowType) item;
			// 行タイプに合ったビュー取得メソッドを呼び出す。
			switch (row_type) {

			case FeedSites1:
				res = getViewForFeedSite(0);
				break;
			case FeedSites2:
				res = getViewForFeedSite(1);
				break;
			case FeedSites3:
				res = getViewForFeedSite(2);
				break;
			case FeedSites4:
				res = getViewForFeedSite(3);
				break;				
			case FeedSites5:
				res = getViewForFeedSite(4);
				break;
			case FeedSites6:
				res = getViewForFeedSite(5);
				break;
			case OptionalFeedSite:
				res = getViewForOptionalFeedSite();
				break;
			case UpdateInterval:
				res = getViewForUpdateInterval();
				break;
			case Character:
				res = getViewForCharacter();
				break;

			}
			if (res != null) {
				// Rows are made non-focusable so their own click listeners and inner widgets, such
				// as the spinner and radio buttons, receive touches instead of the list item.
				res.setFocusable(false);
			}
			return res;
		}

		/**
		 * アイテムを追加する。
		 * 
		 * @param rowType 追加する行タイプ
		 */
		public void add(SettingListRowType rowType) {
			// Typed overload so callers can only add row markers; it still stores the enum as a
			// plain Object in the ArrayAdapter.
			super.add(rowType);
		}
	}

	/**
	 * Created once in onCreate and reloaded by updateViews; every row and dialog listener reads
	 * and writes settings through this single instance.
	 */
	private Preferences preferences = null;

	/**
	 * Holds the target slot index between the row click and the feed dialog's dismiss, so the same
	 * instance must serve both.
	 */
	private DlgSelectFeedSite dlgSelectFeedSite;
	private DlgOptionalFeedSite dlgOptionalFeedSite;
	private SettingListAdapter settingListAdapter;

	/**
	 * デバッグ用ログ出力。現在は何も出力しない。
	 * 
	 * @param caption
	 *            表示するキャプション
	 * @param text
	 *            出力するテキスト
	 */
	private void debugPrint(String caption, String text) {
	}

	/**
	 * Adweightingの設定を保存しているストレージを取得する。
	 *
	 * @return ストレージ
	 */
	private SharedPreferences getSharedPrefs() {
		// Server ad-weighting XML is cached under this private store so it survives a failed
		// fetch.
		return getSharedPreferences(SHARED_PREFS_KEY, MODE_PRIVATE);
	}
	public static final String SHARED_PREFS_KEY = "adswitch";
	public static final String SHARED_PREFS_FIELD_XML = "xml";

	/**
	 * Adwwighting設定のロード
	 * 
	 * @return Adweighting設定
	 */
	private ArrayList<AdweightSetting> loadSettings() {
		// Stays null, making the caller use its default weights, when the server fetch failed and
		// no cached XML exists.
		ArrayList<AdweightSetting> settings = null;
		String xml;

		// 別スレッドでサーバーから設定をゲットし、終わるまで待つ
		SettingLoader loader = new SettingLoader(this);
		Thread thread = new Thread(loader);
		thread.start();
		// Waits on the calling thread until the loader thread ends, so this method returns only
		// after the server fetch has finished or failed; called from onResume, that holds the UI
		// thread for the whole fetch.
		while (thread.isAlive()) {
			try {
				thread.join();
			} catch (InterruptedException e) {
			}
		}

		// ゲットできたならSharedPreferencesに保存
		if (loader.adweightXml != null) {
			SharedPreferences.Editor editor = getSharedPrefs().edit();
			editor.putString(SHARED_PREFS_FIELD_XML, loader.adweightXml);
			editor.commit();
			debugPrint("Load xml below from server", loader.adweightXml);
		}

		// 設定を取りに行く
		if (loader.settings != null) {
			settings = loader.settings;	// ゲットできた初回はこれ
		} else {
			// SharedPreferencesに設定したxmlが残っていればそれを引っ張ってくる
			xml = getSharedPrefs().getString(SHARED_PREFS_FIELD_XML, null);
			if (xml != null) {
				debugPrint("Load xml below from SharePreferences", xml);
				// Falls back to parsing the cached XML with the same loader so both paths yield
				// the same setting type.
				settings = loader.parseXml(xml);
			}
		}

		return settings;
	}

	/**
	 * サーバーから取得した設定に従って各広告を表示する examine Adweighting and inflate particular AdView
	 * 
	 * 
	 * @param settings
	 *            Adweighting設定
	 */
	@SuppressWarnings("unused")
	private void inflateParticularAd(ArrayList<AdweightSetting> settings) {

		// 操作対象ViewGroupを取得
		ViewGroup adSpace = (ViewGroup) findViewById(R.id.ad_space);

		// ViewGroupの子Viewをクリア
		adSpace.removeAllViews();

		// 重み付けの初期値セット
		boolean isJa = getResources().getConfiguration().locale.getLanguage().equals("ja");
		// Defaults used when no setting applies: Japanese locale gives Admob 0, Mediba 1, Nend 1;
		// other locales give Admob 4, Mediba 1, Nend 0.
		int weightAdmob = 0;
		int weightMediba = 1;
		int weightNend = 1;
		if (isJa == false) {
			weightAdmob = 4;
			weightMediba = 1;
			weightNend = 0;
		}

		// In a Japanese locale only settings with isJa true are considered; in any other locale
		// only those with isJa false.
		if (settings != null) {

			// 有効な設定を選んで重み付けを置き換えていく
			for (AdweightSetting setting : settings) {

				// 日本語環境ではisJa=false、それ以外ではisJa=trueの設定をスキップ
				if (setting.isJa != getResources().getConfiguration().locale.getLanguage().equals("ja"))
					continue;

				// 設定の有効な時間帯ならばこの設定を適用する
				if (setting.isNowOnTime() == true) {
					// Each matching setting in its active time window overwrites the weights, so
					// when several apply the last one in list order wins.
					weightAdmob = setting.weightAdmob;
					weightMediba = setting.weightMediba;
					weightNend = setting.weightNend;
				}
			}
		}

		// ルーレットしてひとつを選ぶ（重みの合計が0なら何も選ばない）
		Random rnd = new Random();
		int total = weightAdmob + weightMediba + weightNend;
		// Draws a number in 0..total-1; with total 0 it stays 0 and every comparison below fails,
		// so no ad is chosen.
		int roulette = total > 0 ? rnd.nextInt(total) : total;
		int selected = -1;
		int lot = 0;
		// Cumulative bands: with weights 4,1,0 the total is 5, draws 0 to 3 fall below 4 and pick
		// Admob, draw 4 falls below 5 and picks Mediba; with 0,1,1 draw 0 picks Mediba and draw 1
		// picks Nend.
		lot += weightAdmob;
		if (roulette < lot) {
			selected = R.layout.ad_admob;
		} else {
			lot += weightMediba;
			if (roulette < lot) {
				selected = R.layout.ad_mediba;
			} else {
				lot += weightNend;
				if (roulette < lot) {
					selected = R.layout.ad_nend;
				}
			}
		}

		if (selected >= 0) {

			// 選ばれた広告を引っ張り出す
			debugPrint("SelectedAD is ", String.valueOf(selected));
			LayoutInflater li = getLayoutInflater();
			// Inflates the chosen layout directly into adSpace, which was emptied above, so only
			// one ad is shown.
			li.inflate(selected, adSpace);

			// Apply specific initialize operation
			if (selected == R.layout.ad_mediba) {
				// mediba
				MasAdView mad = (MasAdView) findViewById(R.id.ad_mediba);
				mad.setAuid("YOUR_MEDIBA_AUID");
				mad.start();
			}

			// Adjust AdSpace height
			// The ad space is sized to wrap its content only when an ad was inflated.
			adSpace.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
		}
	}

	/**
	 * フィードサイト領域のビューを取得。 設定画面の1項目分。
	 * 
	 * @param index
	 *            フィードサイトのインデックスで私のお気に入りの1～6を指定。
	 * @return 私のお気に入り行に対応するビュー
	 */
	private View getViewForFeedSite(final int index) {

		View view = LayoutInflater.from(this).inflate(R.layout.row_feedsite, null);
		TextView tx_caption = (TextView) view.findViewById(R.id.caption);
		TextView tx_title = (TextView) view.findViewById(R.id.title);

		// 項目キャプションで「私のお気に入り1」～「私のお気に入り6」をセット。
		String caption = new StringBuilder(getResources().getString(R.string.setting_favoritefeed_caption))
				.append(String.valueOf(index + 1)).toString();
		tx_caption.setText(caption);

		// 該当インデックスのフィードサイトをとってきて表示。
		FeedSite feedSite = preferences.getFeedSite(index);
		if (feedSite != null) {
			tx_title.setText(feedSite.getTitle());
		} else {
			// 未設定なら「未設定」の単語をセット。
			tx_title.setText(R.string.setting_favoritefeed_notset);
		}

		// 押下時リスナをセット
		view.setOnClickListener(new View.OnClickListener() {
			// 行押下時に
			@Override
			public void onClick(View view) {
				// 対象のフィードサイトのインデックスを選択ダイアログに渡す。
				dlgSelectFeedSite.setTargetIndex(index);
				// カテゴリから選ばせるダイアログを表示
				showDialog(DlgID.DIALOG_SELECT_CATEGORY);
			}
		});

		return view;
	}

	/**
	 * お気に入りフィードサイト追加領域のビューを取得
	 * 
	 * @return
	 */
	private View getViewForOptionalFeedSite() {

		View view = LayoutInflater.from(this).inflate(R.layout.row_optionalfeedsite, null);
		TextView tx_caption = (TextView) view.findViewById(R.id.caption);

		// キャプション表示：「お気に入りに追加」
		String caption = getResources().getString(R.string.setting_optionalfeed_caption);
		tx_caption.setText(caption);

		// 行押下時リスナをセット
		view.setOnClickListener(new View.OnClickListener() {
			// 私のお気に入り追加クリック時
			@Override
			public void onClick(View view) {

				// Unregistered users get the register dialog first; only authorized users reach
				// the bookmarks dialog.
				if (!preferences.isAuthorized()) {
					// 未認証の場合、ユーザー登録ダイアログの表示
					showDialog(DlgID.DIALOG_REGISTER);
				} else {
					// 認証ずみの場合、ブックマーク選択ダイアログの表示
					showDialog(DlgID.DIALOG_SELECT_USERBOOKMARK);
				}
			}
		});

		return view;
	}

	/**
	 * アップデートインターバル領域のビューを取得
	 * 
	 * @return
	 */
	private View getViewForUpdateInterval() {

		View view = LayoutInflater.from(this).inflate(R.layout.row_updateinterval, null);
		// The row itself takes no clicks; only the spinner inside it reacts.
		view.setFocusable(false);
		view.setClickable(false);

		// 更新間隔を取得
		int interval = preferences.getUpdateInterval();

		// スピナービューを取得
		Spinner spin = (Spinner) view.findViewById(R.id.interval_value);

		// スピナーのアダプタをセット
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
		spin.setAdapter(adapter);

		for (int i = 0; i < UPDATE_INTERVAL_ITEMS.length; i++) {
			// スピナーのアイテムを追加
			adapter.add(String.valueOf(UPDATE_INTERVAL_ITEMS[i]));
			// Interval values not in the choice list get no setSelection call, leaving the spinner
			// on its default position.
			if (interval == UPDATE_INTERVAL_ITEMS[i]) {
				// 選択インデックスセット
				spin.setSelection(i);
			}
		}

		// 押下時リスナをセット
		spin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			/**
			 * スピナー内のアイテム選択時リスナ
			 */
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

				// 選択したインターバル時間を取得。
				int interval = UPDATE_INTERVAL_ITEMS[pos];

				// セーブ
				preferences.setUpdateInterval(interval);
				// Each selection is written to storage at once rather than on leaving the screen.
				preferences.saveAllBlog();
			}

			/**
			 * アイテム未選択リスナ。
			 */
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}

		});

		return view;
	}

	/**
	 * キャラクター設定ビューを取得
	 * 
	 * @return
	 */
	private View getViewForCharacter() {

		// The array gets one entry per character, filled in the loop below only for slots that
		// have a matching tagged view.
		final CharacterList all_characters = CharacterList.factory(getAssets());
		final RadioButton[] radio_buttons = new RadioButton[all_characters.size()];

		View view = LayoutInflater.from(this).inflate(R.layout.row_character, null);
		view.setFocusable(false);
		view.setClickable(false);

		// キャラクター項目の最大数だけループ
		for (int i = 0; i < MAX_CHARACTERS; i++) {

			// ビューを取得
			View child = view.findViewWithTag(String.format("character_part%d", i + 1));
			if (child == null) {
				// 終わり
				break;
			}

			// あまりのキャラクター項目ビューを非表示にし、
			// AllCharactersに存在するキャラクター項目を設定
			if (i >= all_characters.size()) {
				// Slots beyond the number of loaded characters are hidden, so the layout can hold
				// more slots than characters.
				child.setVisibility(View.GONE);
			} else {

				// 各ビューを取得。
				RadioButton rb = (RadioButton) child.findViewById(R.id.radio);
				// Child views are retagged with slot-specific names so each slot's widgets can be
				// told apart by tag.
				rb.setTag(String.format("character_radio_%d", i + 1));

				ImageView img = (ImageView) child.findViewById(R.id.image);
				img.setTag(String.format("character_image_%d", i + 1));

				TextView tx = (TextView) child.findViewById(R.id.name);
				tx.setTag(String.format("character_name_%d", i + 1));

				// ラジオをセット
				radio_buttons[i] = rb;

				// すでに選択ずみのキャラクターIDと一致したら選択状態にする。
				if (all_characters.get(i).ID == preferences.getCharacter().ID) {
					rb.setChecked(true);
				}

				// 画像ビットマップをセット
				img.setImageBitmap(all_characters.get(i).getBitmap(getAssets()));

				// 名前をセット
				if (getResources().getConfiguration().locale.getLanguage().equals("ja")) {
					tx.setText(all_characters.get(i).nameJA);
				} else {
					tx.setText(all_characters.get(i).nameEN);
				}
			}
		}

		// ラジオボタン選択リスナ
		final CompoundButton.OnCheckedChangeListener radio_click = new CompoundButton.OnCheckedChangeListener() {

			// 選択状態変化時
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

				// Unchecking the other buttons calls this listener again with isChecked false,
				// which this check ignores, so the cascade stops after one level.
				if (isChecked) {
					// 選択された他すべてのラジオを未選択状態にする。
					for (int i = 0; i < all_characters.size(); i++) {
						if (radio_buttons[i].equals(buttonView) == false) {
							radio_buttons[i].setChecked(false);
						}
					}

					// The checked button's array index equals its character index, so the matching
					// character is saved and stored immediately.
					for (int i = 0; i < radio_buttons.length; i++) {
						if (radio_buttons[i].equals(buttonView)) {
							// 保存
							Character c = all_characters.get(i);
							preferences.setCharacter(c);
							preferences.saveAllBlog();
							break;
						}
					}
				}
			}
		};

		for (RadioButton b : radio_buttons) {
			b.setOnCheckedChangeListener(radio_click);
		}

		return view;
	}

	/**
	 * ビューの再表示
	 */
	private void updateViews() {

		// プリファレンス情報を取得。
		preferences.loadAllBlog();

		// アダプタのアイテムクリア。
		settingListAdapter.clear();

		// リスト項目追加。
		settingListAdapter.add(SettingListRowType.FeedSites1);
		settingListAdapter.add(SettingListRowType.FeedSites2);
		settingListAdapter.add(SettingListRowType.FeedSites3);
		settingListAdapter.add(SettingListRowType.FeedSites4);
		settingListAdapter.add(SettingListRowType.FeedSites5);
		settingListAdapter.add(SettingListRowType.FeedSites6);
		settingListAdapter.add(SettingListRowType.OptionalFeedSite);
		settingListAdapter.add(SettingListRowType.UpdateInterval);
		settingListAdapter.add(SettingListRowType.Character);
	}

	/**
	 * ダイアログ生成時フック
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		// Activity caches a dialog per id after the first showDialog, so each dismiss listener
		// below is attached once and keeps working on later shows.
		switch (id) {

		case DlgID.DIALOG_SELECT_CATEGORY:
			// カテゴリ選択ダイアログ
			dialog = dlgSelectFeedSite.getCategoryDialog();
			break;

		// The row click stored the target index before the category dialog opened. On dismiss,
		// the selection is saved to that slot and the list is rebuilt.
		case DlgID.DIALOG_SELECT_FEED:
			// フィードサイト選択ダイアログ。閉じた時にイベントセット。
			dialog = dlgSelectFeedSite.getFeedSiteDialog();
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					// 閉じられたら選択したフィードサイト取得。
					FeedSite f = dlgSelectFeedSite.getFeedSiteSelected();
					// 選択したフィードサイト情報をセーブ
					preferences.setFeedSite(dlgSelectFeedSite.getTargetIndex(), f);
					// The list is rebuilt after saving so the slot row shows the new feed title.
					preferences.saveAllBlog();
					updateViews();
				}
			});
			break;

		case DlgID.DIALOG_SELECT_USERBOOKMARK:
			// ブックマーク選択ダイアログ
			dialog = dlgOptionalFeedSite.getBookmarksDialog();
			break;

		case DlgID.DIALOG_SELECT_USERBOOKMARK_ERROR:
			// エラーダイアログ
			dialog = dlgOptionalFeedSite.getErrorDialog();
			break;

		case DlgID.DIALOG_SELECT_USERBOOKMARK_WAIT:
			// ウェイトダイアログ。閉じた時にイベントセット。
			dialog = dlgOptionalFeedSite.getWaitDialog();
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				// ウェイトダイアログを閉じた時
				public void onDismiss(DialogInterface dialog) {
					// 取得したはずのfeedSite
					FeedSite feedSite = dlgOptionalFeedSite.getFeedSite();
					// The wait dialog chains to the error dialog on failure or to the row dialog on
					// success, depending on whether a feed site was fetched.
					if (feedSite == null) {
						// 取得に失敗していたらエラーダイアログ開く。
						showDialog(DlgID.DIALOG_SELECT_USERBOOKMARK_ERROR);
					} else {
						// 取得に成功したら設定画面上の行選択ダイアログを開く。
						showDialog(DlgID.DIALOG_SELECT_USERBOOKMARK_ROWSELECT);
					}
				}
			});
			break;

		case DlgID.DIALOG_SELECT_USERBOOKMARK_ROWSELECT:
			// フィードサイト行選択ダイアログ。閉じた時にイベントセット。
			dialog = dlgOptionalFeedSite.getSelectRowDialog();
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				// 行選択ダイアログを閉じた時
				public void onDismiss(DialogInterface dialog) {
					// 取得したはずのfeedSite
					FeedSite feedSite = dlgOptionalFeedSite.getFeedSite();
					// Dismissing without a fetched feed site saves nothing and leaves the list
					// unchanged.
					if (feedSite != null) {
						// 選択したフィードサイトが正常だったらセーブし、ビューを再描画。
						preferences.setFeedSite(dlgOptionalFeedSite.getRowIndex(), feedSite);
						preferences.saveAllBlog();
						updateViews();
					}
				}
			});
			break;

		case DlgID.DIALOG_REGISTER:
			final DlgRegister.PostRun post = new DlgRegister.PostRun() {
				// 登録ダイアログを閉じた時
				public void postRun(DlgRegister r, DlgRegister.SendStatus result) {

					// INIT means the dialog closed without a completed send, so nothing is saved.
					if (result == DlgRegister.SendStatus.INIT) {
						// 単に閉じられた場合は何もしない。
					} else {
						// 認証に成功した場合、他の表示を更新。

						String gender;
						// 性別取得。
						Spinner s = (Spinner) r.findViewById(R.id.gender);
						gender = (String) s.getSelectedItem();

						// 性別セーブ。
						String[] gender_labels = getResources().getStringArray(
								R.array.registerdialog_gender_items);
						// The selected label maps to a gender code by position: first label gives
						// 0, second gives 1; any other label leaves the stored gender unchanged.
						if (gender.equals(gender_labels[0])) {
							preferences.setGender(0);
						}
						if (gender.equals(gender_labels[1])) {
							preferences.setGender(1);
						}

						// 認証ステータスセーブ。
						preferences.setAuthorized(true);
						preferences.saveAllBlog();
						// ビューの再表示
						updateViews();
					}
				}
			};
			dialog = new DlgRegister(this, post);
			break;
		}

		return dialog;
	}

	/**
	 * onCreate
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_setting);

		// Keeps an existing instance if the field is already set; otherwise creates the
		// preferences object before the dialogs and adapter that depend on it.
		if (preferences == null) {
			preferences = new Preferences(this);
		}

		// プリファレンス情報をロード。
		preferences.loadAllBlog();

		// 選択ダイアログを作成。
		dlgSelectFeedSite = new DlgSelectFeedSite(this);

		// OptionalFeed用ダイアログを作成。
		dlgOptionalFeedSite = new DlgOptionalFeedSite(this);
		
		// セッティングリストのアダプタを作成。
		settingListAdapter = new SettingListAdapter();

		// セッティングリストビューにアダプタを設定。
		ListView listView = (ListView) findViewById(R.id.setting_list);
		listView.setAdapter(settingListAdapter);
	}

	/**
	 * フックResume
	 */
	@Override
	protected void onResume() {

		// The list is refilled on every resume, so settings changed elsewhere appear when
		// returning here.
		updateViews();

		// 広告重み付け設定を読み込み、広告を表示。
		inflateParticularAd(loadSettings());

		super.onResume();
	}

}
