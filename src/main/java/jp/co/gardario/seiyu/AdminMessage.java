package jp.co.gardario.seiyu;

import java.net.URL;
import java.util.Date;

/***
 * 管理者による運営情報、キャンペーン情報を提供するジェネリックなメッセージ構造体.
 * 
 * setter/getterを持つ。　それ以外は無し。
 * 
 */
public class AdminMessage {

	/** メッセージ文は何文字までにするか? */
	public static final int MAX_MESSAGE_LENGTH = 300;

	/**
	 * 運営からのお知らせメッセージを表示し続ける分数.
	 */
	public static final int DURATION = 30;

	/** 運営からのお知らせメッセージ. */
	private String message;

	/** メッセージがユーザの行動で適切な場所のURL. */
	private URL relatedURL;

	/**
	 * メッセージの登録日時.
	 * 登録日時からDURATION分の間だけ表示対象となる。
	 */
	private Date registeredTime;

	/**
	 * setter for message text
	 * 
	 * @param message
	 *            text to be saved. null is allowed and means empty text.
	 *            Characters more than 300 are truncated.
	 */
	public void setMessage(String message) {
		// null becomes empty and text over 300 characters keeps its first 300, so getMessage never
		// returns null after construction.
		if (message == null) {
			message = "";
		} else if (message.length() > MAX_MESSAGE_LENGTH) {
			message = message.substring(0, MAX_MESSAGE_LENGTH);
		}
		this.message = message;
	}

	/**
	 * getter for message
	 * 
	 * @return このメッセージに格納されているテキストデータ
	 */
	public String getMessage() {
		return message;
	}

	public void setRelatedURL(URL url) {
		relatedURL = url;
	}

	/**
	 * A null or malformed string gives a null URL. The exception is swallowed.
	 */
	public void setRelatedURL(String urlstr) {
		URL url = null;
		try {
			url = new URL(urlstr);
		} catch (Exception e) {
		}
		setRelatedURL(url);
	}

	public URL getRelatedURL() {
		return relatedURL;
	}

	public void setRegisteredTime(Date time) {
		// A null time means now.
		registeredTime = time != null ? time : new Date();
	}

	public Date getRegisteredTime() {
		return registeredTime;
	}

	public boolean isToBeShown() {
		if (registeredTime == null) {
			return false;
		}
		// register time plus duration should be in future
		Date future = new Date(registeredTime.getTime() + DURATION * 60 * 1000);
		return future.after(new Date());
	}

	public AdminMessage(String message, String url, Date regtime) {
		setMessage(message);
		setRelatedURL(url);
		setRegisteredTime(regtime);
	}

	public AdminMessage(String message, String url, long regtime) {
		this(message, url, new Date(regtime));
	}

	public AdminMessage(String message, String url) {
		this(message, url, new Date());
	}
}
