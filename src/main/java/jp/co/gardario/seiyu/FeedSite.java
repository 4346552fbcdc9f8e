/*
 * Mutable holder for one favourite feed's feed URL, site link and title; the copy constructor
 * copies all three fields into a new object, so later setter calls on the copy leave the source
 * unchanged.
 */
package jp.co.gardario.seiyu;

/**
 * お気に入りのフィードサイト(フィードURL、サイトのURL、タイトル)
 * 
 */
public class FeedSite {

	private String feedURL;
	private String linkURL;
	private String title;

	public FeedSite() {
	}

	public FeedSite(FeedSite feedSite) {
		this.feedURL = feedSite.feedURL;
		this.linkURL = feedSite.linkURL;
		this.title = feedSite.title;
	}

	public String getFeedURL() {
		return feedURL;
	}

	public void setFeedURL(String feedURL) {
		this.feedURL = feedURL;
	}

	public String getLinkURL() {
		return linkURL;
	}

	public void setLinkURL(String linkURL) {
		this.linkURL = linkURL;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
}
