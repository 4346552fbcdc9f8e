/*
 * A two-step picker for preset feed sites: a category list, then the sites in the chosen category,
 * both named by PresetFeedSites. getCategoryDialog comes first: it resets the results, and its
 * click handler stores categoryIndex and asks the activity for DIALOG_SELECT_FEED, whose list
 * getFeedSiteDialog builds from that index. A site click stores the matching FeedSite in
 * feedSiteSelected for the caller to read, while cancelling either dialog leaves it null.
 */
package jp.co.gardario.seiyu;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

/**
 * 
 * @brief プリセットのフィードサイトを選択するためのダイアログ
 * 
 *
 */
public class DlgSelectFeedSite {
	
	private int categoryIndex;
	private int feedSiteIndex;
	/**
	 * Only stored and returned here, for the caller's use.
	 */
	private int targetIndex;
	private FeedSite feedSiteSelected;
	
	public void setTargetIndex(int targetIndex) {
		this.targetIndex = targetIndex;
	}
	public int getTargetIndex() {
		return targetIndex;
	}
	public FeedSite getFeedSiteSelected() {
		return feedSiteSelected;
	}
	
	// 戻り値領域を初期化
	private void initResult() {
		categoryIndex 		= 0;
		feedSiteIndex 		= 0;
		feedSiteSelected	= null;
	}
	
	// フィードサイト・カテゴリーダイアログのクリックイベント
	private DialogInterface.OnClickListener categoryDialogOnClick =
		new DialogInterface.OnClickListener(){

			public void onClick(DialogInterface dialog, int which) {
				categoryIndex = which;
				// Removing the category dialog before showing the feed dialog makes each
				// showDialog build a fresh dialog, so the site list follows the new categoryIndex.
				activity.removeDialog( DlgID.DIALOG_SELECT_CATEGORY );				
				activity.showDialog( DlgID.DIALOG_SELECT_FEED );
			}
			
		};
	
	// フィードサイト・カテゴリーダイアログを閉じるイベント	
	private DialogInterface.OnCancelListener categoryDialogOnCancel = 
		new DialogInterface.OnCancelListener(){

			public void onCancel(DialogInterface dialog) {
				activity.removeDialog( DlgID.DIALOG_SELECT_CATEGORY );
			}
			
		};
	
	// フィードサイトダイアログのクリックイベント
	private DialogInterface.OnClickListener feedSiteDialogOnClick =
		new DialogInterface.OnClickListener(){

			public void onClick(DialogInterface dialog, int which) {
				feedSiteIndex = which;
				PresetFeedSites pf = PresetFeedSites.getInstance( activity );
				// categoryIndex and feedSiteIndex are both zero-based positions in the lists the
				// two factories built.
				feedSiteSelected = pf.getFeedSite( categoryIndex, feedSiteIndex );
				activity.removeDialog( DlgID.DIALOG_SELECT_FEED );
			}
			
		};
	
	// フィードサイトダイアログを閉じるイベント	
	private DialogInterface.OnCancelListener feedSiteDialogOnCancel = 
		new DialogInterface.OnCancelListener(){

			public void onCancel(DialogInterface dialog) {
				activity.removeDialog( DlgID.DIALOG_SELECT_FEED );
			}
			
		};		
	
	// フィードサイト・カテゴリーダイアログ
	public Dialog getCategoryDialog() {
		
		AlertDialog.Builder builder = new AlertDialog.Builder( activity );
		builder.setTitle( activity.getResources().getString( R.string.setting_dialog_choose_category ) );
		
		PresetFeedSites pf = PresetFeedSites.getInstance( activity );
		String[] names = pf.getNamesOfCategories();
		
		// With no categories no dialog is built and null is returned; earlier results stay as they
		// were, because initResult runs only after this check.
		if( names == null || names.length < 1 ) {
			return null;
		}

		builder.setItems( names, categoryDialogOnClick );
		builder.setOnCancelListener( categoryDialogOnCancel );

		initResult();
		
		return builder.create();		
		
	}	
	
	// Activityの参照
	private final Activity activity;
	
	/**
	 * @fn public DlgSelectFeedSite( Activity activity )
	 * @brief コンストラクタ
	 * @param activity onCreateDialogが呼び出されているActivity
	 */
	public DlgSelectFeedSite( Activity activity ) {
		
		this.activity = activity;
	
		// Starts with no selection, so getFeedSiteSelected returns null before any pick.
		initResult();
	}
	
	// フィードサイト・ダイアログ
	public Dialog getFeedSiteDialog() {
		
		AlertDialog.Builder builder = new AlertDialog.Builder( activity );
		builder.setTitle( activity.getResources().getString( R.string.setting_dialog_choose_feed ) );
		
		PresetFeedSites pf = PresetFeedSites.getInstance( activity );
		// Uses the categoryIndex stored by categoryDialogOnClick, which is 0 if no category has
		// been chosen since the last reset.
		String[] names = pf.getNamesOfFeedSites( categoryIndex );
		
		if( names == null || names.length < 1 ) {
			return null;
		}

		builder.setItems( names, feedSiteDialogOnClick );
		builder.setOnCancelListener( feedSiteDialogOnCancel );

		return builder.create();		
		
	}		
	

}
