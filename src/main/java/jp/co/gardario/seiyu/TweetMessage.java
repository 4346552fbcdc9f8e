/*
 * Holds one tweet's author, text, date and profile image URL, and derives from the date how long
 * ago it was posted and in which unit to show that. Instances order newest first, with undated
 * ones last.
 */
package jp.co.gardario.seiyu;

import java.io.Serializable;
import java.util.Date;

/**
 * タイムラインの1つぶやき. ユーザーごとにmsgtw-N.tmpへキャッシュされる.
 * 
 */
public class TweetMessage implements Comparable<TweetMessage>, Serializable {

	private static final long serialVersionUID = 1L;

	/** 経過時間の単位ごとのミリ秒. 1:秒 2:分 3:時間 4:日 */
	private static final long[] UNIT_MILLIS = { 1000L, 60 * 1000L, 60 * 60 * 1000L, 24 * 60 * 60 * 1000L };

	private String screenName;
	private String text;
	private Date date;
	private String profileImageUrl;

	public String getScreenName() {
		return screenName;
	}

	public void setScreenName(String screenName) {
		this.screenName = screenName;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	/** 日付が読めなかった場合はnull. */
	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public String getProfileImageUrl() {
		return profileImageUrl;
	}

	public void setProfileImageUrl(String profileImageUrl) {
		this.profileImageUrl = profileImageUrl;
	}

	/**
	 * つぶやいてからの経過時間の単位.
	 * 
	 * @return 1分未満なら1(秒)、1時間未満なら2(分)、1日未満なら3(時間)、それ以上は4(日付)
	 */
	public int getDateIntervalType() {
		// Both age methods read the clock at each call, so results change between calls, and both
		// need a non-null date.
		long age = new Date().getTime() - date.getTime();
		int type = 1;
		// The type advances while the age reaches the next unit: an age of 90,000 ms passes 60,000
		// (one minute) but not 3,600,000 (one hour), so the loop stops at 2.
		while (type < UNIT_MILLIS.length && age >= UNIT_MILLIS[type]) {
			type++;
		}
		return type;
	}

	/**
	 * 経過時間を指定の単位で返す.
	 * 
	 * @param type getDateIntervalTypeの単位
	 */
	public long getDateInterval(int type) {
		// Integer division truncates: type 2 with an age of 90,000 ms gives 90,000 / 60,000 = 1.
		// The type must be 1 to 4 to index UNIT_MILLIS.
		return (new Date().getTime() - date.getTime()) / UNIT_MILLIS[type - 1];
	}

	/** 新しい順. 日付のないものは最後. */
	@Override
	public int compareTo(TweetMessage another) {
		if (date == null || another.date == null) {
			// Two undated messages give 1 - 1 = 0; only this one undated gives 1, placing it
			// after; only the other undated gives -1.
			return (date == null ? 1 : 0) - (another.date == null ? 1 : 0);
		}
		// The operands are reversed so that the later date sorts first.
		return another.date.compareTo(date);
	}
}
