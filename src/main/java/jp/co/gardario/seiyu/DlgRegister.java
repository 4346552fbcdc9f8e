/*
 * Collects an email, birth year and month, gender and an opt-in flag in a dialog and posts them as
 * a form-encoded query to a script URL taken from resources. Tapping send dismisses the dialog,
 * then send builds the query, shows a progress dialog and starts a thread. run performs the
 * request and records sendStatus, then messages the finished Handler, which dismisses the progress
 * dialog and hands the status to the PostRun callback. The query, progressDialog and sendStatus
 * fields carry state between these steps.
 */
package jp.co.gardario.seiyu;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;

public class DlgRegister extends Dialog implements Runnable {

	// 最も古い誕生年
	public static final int BIRTH_YEAR_MIN 	= 1910;
	
	// 最も若い誕生年
	public static final int BIRTH_YEAR_MAX 	= 2010;
	
	// 誕生年
	public static final int BIRTH_YEAR_DEFAULT	= 1980;
	
	// 通信のタイムアウト
	public static final int TIME_OUT		= 3000;
	
	// Activityのインスタンス
	private Activity activity;
	
	// スクリプトのURL
	private final String scriptURL;
	
	// クエリ
	private String query;
	
	// プログレスダイアログ
	private ProgressDialog progressDialog;
	
	// 送成可否
	public enum SendStatus { INIT, SUCCESS, ERROR };
	
	/**
	 * Reset to INIT at the start of each send; run sets SUCCESS or ERROR before it messages the
	 * handler.
	 */
	private SendStatus sendStatus = SendStatus.INIT;
	
	// 終了ハンドラ
	private Handler finished = new Handler() {

		// A Handler built with no arguments is bound to the looper of the thread that creates the
		// dialog, so this method runs there rather than on the send thread.
		@Override
		public void handleMessage(Message msg) {

			progressDialog.dismiss();
			
			// postRun receives this dialog and the final status; the form itself was already
			// dismissed when sending began.
			postRun.postRun( DlgRegister.this, sendStatus );
			
		}
			
	};	

	
	private PostRun postRun;
	
	/**
	 * @interface PostRun
	 * @brief ユーザ登録処理後のコールバック
	 */
	public interface PostRun {
		public void postRun( DlgRegister dlg, SendStatus ss );		
	}

	
	/**
	 * @fn public DlgRegister(Activity activity, PostRun postRun)
	 * @brief コンストラクタ
	 * @param activity
	 * @param postRun 送信後に呼び出されるコールバック
	 */
	public DlgRegister(Activity activity, PostRun postRun) {
		super(activity);
		this.activity 	= activity;
		this.postRun 	= postRun;
		
		// Read once here, so the target URL stays fixed for the life of the dialog.
		this.scriptURL = activity.getResources().getString( R.string.url_register_script );
		
	}
	
	/**
	 * @fn private void send()
	 * @brief 登録を送信
	 */
	private void send() {
		
		sendStatus = SendStatus.INIT;

		//> 最初にユーザ入力を取得
		String email 		= ( (EditText)findViewById( R.id.email ) ).getText().toString();
		// The spinner items are the Strings supplied by the adapters set up in onCreate, which
		// makes these casts hold.
		String birth_year 	= (String)( (Spinner)findViewById( R.id.birth_year ) ).getSelectedItem();
		String birth_month	= (String)( (Spinner)findViewById( R.id.birth_month ) ).getSelectedItem();
		String gender		= (String)( (Spinner)findViewById( R.id.gender ) ).getSelectedItem();
		
		String[] gender_labels = getContext().getResources().getStringArray( R.array.registerdialog_gender_items );
		
		// The gender spinner shows labels from resources; the first two labels map to the fixed
		// values Male and Female, and any other label is sent as shown.
		if( gender.equals( gender_labels[0] ) )
			gender = "Male";
		
		if( gender.equals( gender_labels[1] ) )
			gender = "Female";
		
		//> オプトインの有無
		String optin 		= ( (CheckBox)findViewById( R.id.optin ) ).isChecked() ? "1" : "0";
		
		query = "email=" + URLEncoder.encode( email )
			+ "&year=" + URLEncoder.encode( birth_year )
			+ "&month=" + URLEncoder.encode( birth_month )
			+ "&gender=" + URLEncoder.encode( gender )
			+ "&optin=" + URLEncoder.encode( optin );
		
		//> 処理中を表すプログレスダイアログ
		progressDialog = ProgressDialog.show(
				getContext(), "", 	//> コンテキスト、タイトル
				getContext().getResources().getString( R.string.registerdialog_now_sendeing ), //> メッセージ
				true			//> indeterminate
		);
		
		//> 送信スレッドの起動
		Thread thread = new Thread( this );
		// The request runs on this new thread, so send returns at once while the progress dialog
		// is up.
		thread.start();
		
	}

	/**
	 * @fn public void run()
	 * @brief 送信スレッド
	 */
	public void run() {
		
		try {

			URL url = new URL( scriptURL );

			URLConnection conn = url.openConnection();

			// TIME_OUT is in milliseconds, so connecting and reading may each take up to 3 seconds
			// before a timeout, an IOException, marks the send as ERROR.
			conn.setConnectTimeout( TIME_OUT );
			conn.setReadTimeout( TIME_OUT );
			// setDoOutput makes the connection carry the query as the request body, which for HTTP
			// means a POST.
			conn.setDoOutput( true );

			OutputStream out = conn.getOutputStream();

			PrintStream ps = new PrintStream( out );
			ps.print( query );
			// Closing the PrintStream flushes the body before the response is requested.
			ps.close();

			InputStream in = conn.getInputStream();

			// Result 受信用のバッファ
			InputStreamReader reader = new InputStreamReader( in );
			char[] buf = new char[100];
			// At most 100 characters of the reply are read and not examined; reaching the next
			// line without an exception is what counts as success.
			reader.read( buf );
			reader.close();

			// send成功
			sendStatus = SendStatus.SUCCESS;

		} catch ( MalformedURLException e ) {
			
			sendStatus = SendStatus.ERROR;
			
		} catch ( IOException e ) {
			
			sendStatus = SendStatus.ERROR;
			
		}
			
		//> postRun に処理を済ませる
		finished.sendEmptyMessage( 0 );
	}			
	
	
	/* (non-Javadoc)
	 * @see android.app.Dialog#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate( savedInstanceState );

		// レイアウトを設定する.
		setContentView( R.layout.dlg_register );
		
		// ダイアログのタイトルを設定する
		setTitle( getContext().getResources().getString( R.string.registerdialog_message ) );
		
		// 性別スピナーの設定
		Spinner spinner = (Spinner)findViewById( R.id.gender );
		
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource( 
				this.getContext()
				, R.array.registerdialog_gender_items 
				, android.R.layout.simple_spinner_item
		);
		adapter.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item );
		spinner.setAdapter( adapter );


		// 誕生年
		Spinner sp_year = (Spinner)findViewById( R.id.birth_year );

		// 誕生年リスト
		ArrayList<String> years = new ArrayList<String>();
		// Builds 101 entries, 1910 to 2010, so a list position equals the year minus
		// BIRTH_YEAR_MIN.
		for( int y = BIRTH_YEAR_MIN; y <= BIRTH_YEAR_MAX; y++ )
			years.add( String.valueOf( y ) );

		// アダプタ
		ArrayAdapter<String> adapter_year = new ArrayAdapter<String>(
				getContext(),
				android.R.layout.simple_spinner_item,
				years
		);

		// Simple Spinner [BIRTH_YEAR_DEFAULT] を選択
		adapter_year.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item );
		sp_year.setAdapter( adapter_year );
		// Position 70 (1980 - 1910) selects the default year 1980.
		sp_year.setSelection( BIRTH_YEAR_DEFAULT - BIRTH_YEAR_MIN );

		
		// 誕生月
		Spinner sp_month = (Spinner)findViewById( R.id.birth_month );

		// 誕生月リスト
		ArrayList<String> months = new ArrayList<String>();
		for( int m = 1; m <= 12; m++ )
			months.add( String.valueOf( m ) );

		// アダプタ
		ArrayAdapter<String> adapter_month = new ArrayAdapter<String>(
				getContext(),
				android.R.layout.simple_spinner_item,
				months
		);

		// Simple Spinner [1月] を選択
		adapter_month.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item );
		sp_month.setAdapter( adapter_month );
		// Position 0 is month 1.
		sp_month.setSelection( 0 );
				
		// 登録ボタンにリスナーを設定
		Button btn_send = (Button)this.findViewById( R.id.button_send );
		// The form is dismissed first and send then shows the progress dialog in its place; the
		// field values are still read from this dialog's views.
		btn_send.setOnClickListener( new View.OnClickListener() {
			public void onClick( View v ) {
				
				//> 登録ダイアログを破棄する
				DlgRegister.this.dismiss();
				
				//> 登録処理
				DlgRegister.this.send();
			}
		} );

		//> キャンセルボタンにリスナーを設定
		Button btn_cancel = (Button)this.findViewById( R.id.button_cancel );
		btn_cancel.setOnClickListener( new View.OnClickListener() {
			public void onClick( View v ) {
				// cancel closes the form without sending, so postRun is not called.
				DlgRegister.this.cancel();
			}
		} );

	}

}
