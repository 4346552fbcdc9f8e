/*
 * A two-step picker for preset Twitter users: a category list, then the users in the chosen
 * category, both named by PresetTwitterUsers. getCategoryDialog clears the results, and a category
 * click stores categoryIndex and asks the activity for DIALOG_SELECT_USER, which
 * getTwitterUserDialog fills from that index. A user click stores the matching TwitterUser in
 * twitterUserSelected, and a cancel in either step leaves it null.
 */
package jp.co.gardario.seiyu;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

/**
 * 
 * @brief プリセットのTwitterユーザを選択するためのダイアログ
 * 
 *
 */
public class DlgSelectTwitterUser {
	
	private int categoryIndex;
	private int twitterUserIndex;
	/**
	 * Only stored and returned here, for the caller's use.
	 */
	private int targetIndex;
	private TwitterUser twitterUserSelected;
	
	
	public void setTargetIndex(int targetIndex) {
		this.targetIndex = targetIndex;
	}
	public int getTargetIndex() {
		return targetIndex;
	}
	public TwitterUser getTwitterUserSelected() {
		return twitterUserSelected;
	}
	
	// 戻り値領域を初期化
	private void initResult() {
		categoryIndex 		= 0;
		twitterUserIndex 		= 0;
		twitterUserSelected	= null;
	}
	
	// Twitterユーザ・カテゴリーダイアログのクリックイベント
	private DialogInterface.OnClickListener categoryDialogOnClick =
		new DialogInterface.OnClickListener(){

			public void onClick(DialogInterface dialog, int which) {
				categoryIndex = which;
				// The category dialog is removed, not just dismissed, so the next showDialog
				// rebuilds it, and the user dialog opened next is built from the new
				// categoryIndex.
				activity.removeDialog( DlgID.DIALOG_SELECT_CATEGORY );				
				activity.showDialog( DlgID.DIALOG_SELECT_USER );
			}
			
		};
	
	// Twitterユーザ・カテゴリーダイアログを閉じるイベント	
	private DialogInterface.OnCancelListener categoryDialogOnCancel = 
		new DialogInterface.OnCancelListener(){

			public void onCancel(DialogInterface dialog) {
				activity.removeDialog( DlgID.DIALOG_SELECT_CATEGORY );
			}
			
		};
	
	// Twitterユーザダイアログのクリックイベント
	private DialogInterface.OnClickListener twitterUserDialogOnClick =
		new DialogInterface.OnClickListener(){

			public void onClick(DialogInterface dialog, int which) {
				twitterUserIndex = which;
				PresetTwitterUsers pf = PresetTwitterUsers.getInstance( activity );
				// The two zero-based positions select the single entry for the clicked row.
				twitterUserSelected = pf.getTwitterUsers( categoryIndex, twitterUserIndex );
				activity.removeDialog( DlgID.DIALOG_SELECT_USER );
			}
			
		};
	
	// Twitterユーザダイアログを閉じるイベント	
	private DialogInterface.OnCancelListener twitterUserDialogOnCancel = 
		new DialogInterface.OnCancelListener(){

			public void onCancel(DialogInterface dialog) {
				activity.removeDialog( DlgID.DIALOG_SELECT_USER );
			}
			
		};		
	
	// Twitterユーザ・カテゴリーダイアログ
	public Dialog getCategoryDialog() {
		
		AlertDialog.Builder builder = new AlertDialog.Builder( activity );
		// The category dialog and the user dialog both use this same title string.
		builder.setTitle( activity.getResources().getString( R.string.setting_dialog_choose_user ) );
		
		PresetTwitterUsers pf = PresetTwitterUsers.getInstance( activity );
		String[] names = pf.getNamesOfCategories();
		
		// With no categories null is returned and no dialog is built; the reset below is skipped,
		// so earlier results remain.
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
	 * @fn public DlgSelectTwitterUser( Activity activity )
	 * @brief コンストラクタ
	 * @param activity onCreateDialogが呼び出されているActivity
	 */
	public DlgSelectTwitterUser( Activity activity ) {
		
		this.activity = activity;
	
		// Starts with no selection, so getTwitterUserSelected returns null until a user is picked.
		initResult();
	}
	
	// Twitterユーザ・ダイアログ
	public Dialog getTwitterUserDialog() {
		
		AlertDialog.Builder builder = new AlertDialog.Builder( activity );
		builder.setTitle( activity.getResources().getString( R.string.setting_dialog_choose_user ) );
		
		PresetTwitterUsers pf = PresetTwitterUsers.getInstance( activity );
		// Reads the categoryIndex stored by categoryDialogOnClick, or 0 if no category has been
		// picked since the last reset.
		String[] names = pf.getNamesOfTwitterUsers( categoryIndex );
		
		if( names == null || names.length < 1 ) {
			return null;
		}

		builder.setItems( names, twitterUserDialogOnClick );
		builder.setOnCancelListener( twitterUserDialogOnCancel );

		return builder.create();		
		
	}		
	

}
