/*
 * Lets the user pick a browser bookmark, checks in the background whether that site offers a feed,
 * and on success builds a FeedSite and asks the activity for a row-selection dialog.
 * getBookmarksDialog clears earlier results, loads bookmarks and lists their titles. A click
 * starts DetectFeedURLTask: onPreExecute shows the wait dialog, doInBackground calls
 * DetectFeedSite.inWebSite, and onPostExecute dismisses the wait dialog and stores the result in
 * feedSite. Cancelling the wait dialog cancels the task and clears results. The dialogs are
 * managed by the activity under DlgID constants, so these factories and the listeners share the
 * fields below.
 */
package jp.co.gardario.seiyu;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.Browser;

import java.net.URL;
import java.util.ArrayList;

/**
 * 
 * @brief フィードサイトを新規追加・あるいは編集するためのダイアログ
 * 
 *
 */
public class DlgOptionalFeedSite {
	
	/**
	 *  User Bookmark
	 */
	private class UserBookmark {
		
		public String title;
		
		public String url;
		
		public UserBookmark getCopy() {
			
			UserBookmark b = new UserBookmark();
			
			b.title = this.title;
			b.url = this.url;
			
			return b;
			
		}
		
	}
	
	/**
	 * Cap used by loadUserBookmarks: its loop stops once the collected list has grown past this
	 * value or the cursor runs out of rows.
	 */
	public static final int MAX_USER_BOOKMARKS = 100;
	
	/**
	 * Filled by the latest loadUserBookmarks; list positions match the item positions of the
	 * bookmark dialog, which bookmarksDialogOnClick relies on.
	 */
	private ArrayList<UserBookmark> 	userBookmarks;
	private UserBookmark userBookmark;
	/**
	 * Result of the bookmark flow: null until a feed URL is found, and set back to null by
	 * initResult and by a detection that returns null.
	 */
	private FeedSite feedSite;
	/**
	 * Row chosen in the row-selection dialog, as a zero-based position among its three items.
	 */
	private int rowIndex;
	
	public synchronized void setFeedSite(FeedSite feedSite) {
		this.feedSite = feedSite;
	}
	public synchronized FeedSite getFeedSite() {
		return feedSite;
	}
	public void setRowIndex(int rowIndex) {
		this.rowIndex = rowIndex;
	}
	public int getRowIndex() {
		return rowIndex;
	}
	
	// 戻り値領域を初期化
	private void initResult() {
		// Runs when the bookmark dialog is built and when the wait dialog is cancelled, so a
		// feedSite from an earlier run does not reach the caller.
		userBookmarks 	= null;
		userBookmark 	= null;
		setFeedSite(null);
	}

	/**
	 * @fn private int loadUserBookmarks()
	 * @brief ユーザ・ブックマーク情報を読み込む
	 * @return ユーザ・ブックマーク情報の数
	 */
	private int loadUserBookmarks() {
		
		// Reads the browser's bookmark provider; the where clause keeps only rows whose bookmark
		// flag is 1, and the projection fetches just URL and title.
		ContentResolver resolver = activity.getContentResolver();
		String[] projection = new String[] {
				Browser.BookmarkColumns.URL,
				Browser.BookmarkColumns.TITLE
		};
		
		// クエリーを投げてデータを取得する
		Cursor c = resolver.query( 
				Browser.BOOKMARKS_URI	//> テーブルのuri
				, projection			//> 取得項目
				, Browser.BookmarkColumns.BOOKMARK + "=1"	//> where
				, null					//> パラメタ
				, null					//> ソート順
		);

		// A null or empty cursor still leaves userBookmarks as an empty list, so later reads of
		// the field after a load see a list rather than null.
		if( c == null || c.getCount() < 1 ) {
			if( c != null ) {
				c.close();
			}
			userBookmarks = new ArrayList<UserBookmark>();
			return 0;
		}

		final int url_index 	= c.getColumnIndex( Browser.BookmarkColumns.URL );
		final int title_index 	= c.getColumnIndex( Browser.BookmarkColumns.TITLE );

		ArrayList<UserBookmark> bookmarks = new ArrayList<UserBookmark>(); 

		// カレントレコードの位置を最初にする		
		c.moveToFirst();
			
		// The count check proves a first row exists, so the do-while reads it before advancing.
		do {
			
			UserBookmark b = new UserBookmark(); 
			
			b.title = c.getString( title_index );
			b.url = c.getString( url_index );
					
			bookmarks.add(b);
				
		// コンテントDBの巡回
		} while( c.moveToNext() && bookmarks.size() <= MAX_USER_BOOKMARKS );
		
		// 画面ダイアログ表示のために利用するカーソルを閉じる
		c.close();
		
		userBookmarks = bookmarks;
		return userBookmarks.size();
		
	}
	
	// ブックマークダイアログのクリックイベント
	private DialogInterface.OnClickListener bookmarksDialogOnClick =
		new DialogInterface.OnClickListener(){

			public void onClick(DialogInterface dialog, int which) {
				// which is the clicked item's position; it equals the index in userBookmarks
				// because getBookmarksDialog builds names in list order.
				userBookmark = userBookmarks.get(which);
				// removeDialog discards the managed dialog, so the next showDialog builds it again
				// and reloads the bookmarks.
				activity.removeDialog( DlgID.DIALOG_SELECT_USERBOOKMARK );
				detectFeedURLTask = new DetectFeedURLTask();
				// The task receives a copy of the entry, and its onPreExecute shows the wait
				// dialog before the background check starts.
				detectFeedURLTask.execute( userBookmark.getCopy() );
			}
			
		};
	
	// ブックマークダイアログを閉じるイベント	
	private DialogInterface.OnCancelListener bookmarksDialogOnCancel = 
		new DialogInterface.OnCancelListener(){

			public void onCancel(DialogInterface dialog) {
				activity.removeDialog( DlgID.DIALOG_SELECT_USERBOOKMARK );
			}
			
		};		
	
	// ユーザ・ブックマークダイアログ
	public Dialog getBookmarksDialog() {

		initResult();
		
		AlertDialog.Builder builder = new AlertDialog.Builder( activity );
		builder.setTitle( activity.getResources().getString( R.string.setting_dialog_choose_item_in_bookmarks ) );

		// ユーザ・ブックマークの一覧がない場合
		if( loadUserBookmarks() < 1 ) {
			// With no bookmarks the dialog shows an empty message and offers only a cancel button.
			builder.setMessage( "" );
			builder.setNegativeButton( android.R.string.cancel, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int id) {
			         dialog.cancel();
			    }
			} );
			return builder.create();
		}

		int size = userBookmarks.size();
		String[] names = new String[size];
		for( int i = 0; i < size; i++ ) {
			names[i] = userBookmarks.get(i).title;
		}
		
		builder.setItems( names, bookmarksDialogOnClick );
		builder.setOnCancelListener( bookmarksDialogOnCancel );
		
		return builder.create();		
		
	}	
	
	// 処理中を示すダイアログ
	private DialogInterface.OnCancelListener waitDialogOnCancel = new DialogInterface.OnCancelListener() {

		public void onCancel(DialogInterface dialog) {
			// cancel(true) interrupts the background check if it is running; a cancelled AsyncTask
			// does not call onPostExecute, so no row dialog follows.
			if( detectFeedURLTask != null ) {
				detectFeedURLTask.cancel( true );
			}
			initResult();
		}
		
	};
	
	// DetectFeedURLTask
	private DetectFeedURLTask detectFeedURLTask;
	
	/**
	 * @fn private class DetectFeedURLTask extends AsyncTask<UserBookmark, Void, URL>
	 * @brief Webサイトの登録URLはフィードのURLかを調べるタスク
	 *
	 */
	private class DetectFeedURLTask extends AsyncTask<UserBookmark, Void, URL> {

		private UserBookmark userBookmarkInProcess;
		
		/* (non-Javadoc)
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 */
		@Override
		protected URL doInBackground(UserBookmark... userBookmark) {

			// Only the first argument is used; it is kept so onPostExecute can copy its title and
			// URL into the FeedSite.
			this.userBookmarkInProcess = userBookmark[0];
			
			String userAgent = activity.getResources().getString( R.string.user_agent );
			// Runs off the UI thread; a null result is treated by onPostExecute as no feed found.
			URL result = DetectFeedSite.inWebSite( userBookmarkInProcess.url, userAgent );
			return result;
		
		}

		/* (non-Javadoc)
		 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
		 */
		@Override
		protected void onPostExecute(URL result) {
			
			// Runs on the UI thread and dismisses the wait dialog from onPreExecute in both
			// outcomes.
			activity.dismissDialog( DlgID.DIALOG_SELECT_USERBOOKMARK_WAIT );
			
			if( result == null ) {

				setFeedSite( null );

			} else {
				
				FeedSite f = new FeedSite();
				
				// The detected feed URL becomes the feed URL, while the bookmark's own title and
				// page URL become the title and link.
				f.setFeedURL( result.toString() );
				f.setTitle(  userBookmarkInProcess.title );
				f.setLinkURL( userBookmarkInProcess.url );

				// feedSite is set before the row-selection dialog appears, so the caller can read
				// it through getFeedSite once the user answers.
				setFeedSite( f );
				
				//> ユーザからフィードサイトを登録するか否かの確認
				activity.showDialog( DlgID.DIALOG_SELECT_USERBOOKMARK_ROWSELECT );
				
			}

			super.onPostExecute(result);
		}

		/* (non-Javadoc)
		 * @see android.os.AsyncTask#onPreExecute()
		 */
		@Override
		protected void onPreExecute() {
			activity.showDialog( DlgID.DIALOG_SELECT_USERBOOKMARK_WAIT );
			super.onPreExecute();
		}
		
		
	}
	
	// Activityの参照
	private final Activity activity;
	
	/**
	 * @fn public DlgOptionalFeedSite( Activity activity )
	 * @brief コンストラクタ
	 * @param activity onCreateDialogが呼び出されているActivity
	 */
	public DlgOptionalFeedSite( Activity activity ) {
		this.activity = activity;
	}	
	
	public Dialog getWaitDialog() {

		String msg = activity.getResources().getString( R.string.setting_dialog_please_wait );

		// ProgressDialog.show builds and displays the dialog at once; making it cancelable lets
		// the back key run waitDialogOnCancel and stop the task.
		ProgressDialog dialog = ProgressDialog.show(
				activity, "", 	//> コンテキスト、タイトル
				msg				//> メッセージ
		);

		// ダイアログ・キャンセルリスナーを設定
		dialog.setOnCancelListener( waitDialogOnCancel );
		
		// 外部からキャンセル可能に設定
		dialog.setCancelable( true );

		return dialog;
		
	}	
	
	// エラーダイアログのクリックイベント
	private DialogInterface.OnClickListener errorDialogOnClick = new DialogInterface.OnClickListener() {
		
		public void onClick(DialogInterface dialog, int which) {
			dialog.cancel();
			// Removing the dialog makes the activity rebuild it through getErrorDialog the next
			// time it is shown.
			activity.removeDialog( DlgID.DIALOG_SELECT_USERBOOKMARK_ERROR );
		}
		
	};
	
	public Dialog getErrorDialog() {

		AlertDialog.Builder builder = new AlertDialog.Builder( activity );
		builder.setTitle( activity.getResources().getString( R.string.dlg_optional_feed_error_title ) );

		builder.setMessage( R.string.dlg_optional_feed_error_message );
		builder.setNegativeButton( android.R.string.ok, errorDialogOnClick );

		return  builder.create();
		
	}
	
	// 行選択ダイアログのクリックイベント
	private DialogInterface.OnClickListener selectRowDialogOnClick = new DialogInterface.OnClickListener() {
		
		public void onClick(DialogInterface dialog, int which) {
			// which is zero-based: choosing the item labelled 2 stores rowIndex 1.
			rowIndex = which;
		}
		
	};
	
	// 行選択ダイアログ
	public Dialog getSelectRowDialog() {
		
		AlertDialog.Builder builder = new AlertDialog.Builder( activity );
		builder.setTitle( activity.getResources().getString( R.string.dlg_optional_feed_select_row ) );

		String[] nums = new String[] {"1", "2", "3"};
		builder.setItems(nums, selectRowDialogOnClick );

		return  builder.create();
		
	}
		

}
