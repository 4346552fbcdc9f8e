/*
 * Mutable pair of a Twitter screen name and its display title; the copy constructor copies both
 * into a new object, so later setter calls on either leave the other unchanged.
 */
package jp.co.gardario.seiyu;

/**
 * お気に入りのTwitterユーザー(Screen Nameと表示用の名称)
 * 
 */
public class TwitterUser {

	private String screenName;
	private String title;

	public TwitterUser() {
	}

	public TwitterUser(TwitterUser twitterUser) {
		this.screenName = twitterUser.screenName;
		this.title = twitterUser.title;
	}

	public String getScreenName() {
		return screenName;
	}

	public void setScreenName(String screenName) {
		this.screenName = screenName;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
}
