package jp.co.gardario.seiyu;

import android.text.Html;
import android.text.Spanned;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * An object which represents a single item from a feed.
 */

public class FeedMessage implements Comparable<FeedMessage>, Serializable {

	private static final long serialVersionUID = -4920071153706238292L;

	/**
	 * RSS2 : Mon, 26 Nov 2012 15:11:58
	 * +0900
	 */
	public static final SimpleDateFormat FORMATTER_RSS2 = new SimpleDateFormat(
			"EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);

	/**
	 * RSS1 : 2012-11-26T14:59:10+09:00
	 */
	public static final SimpleDateFormat FORMATTER_RSS1 = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ssZ");

	/**
	 * the title of the feed message
	 */
	private String title;
	/**
	 * the URL of the feed message
	 */
	private String linkURL;
	/**
	 * the text of the feed message
	 */
	private String description;
	/**
	 * the date of the feed message
	 */
	private Date date;

	/**
	 * the date format which is used to parse the dates
	 */
	public static enum DATE_FORMAT {
		/** Feed of RSS1 */
		DATE_FORMAT_RSS1,
		/** Feed of RSS2 */
		DATE_FORMAT_RSS2
	};

	/**
	 * default constructor of the FeedMessage class: default values are set
	 */
	public FeedMessage() {
		// The date starts at the epoch rather than null, so compareTo works on a fresh message and
		// an undated one sorts after every dated one.
		clear();
	}

	/**
	 * copy constructor of the FeedMessage class: attributes are cloned from an
	 * existing message
	 * 
	 * @param message
	 *            the message to clone the attributes from
	 */
	public FeedMessage(FeedMessage message) {
		title = message.title;
		linkURL = message.linkURL;
		description = message.description;
		// A null date stays null in the copy. Otherwise the copy gets its own Date and shares no
		// mutable object with the source.
		if (message.date != null) {
			date = (Date) message.date.clone();
		}
	}

	/**
	 * remove all HTML tags from a given string
	 * 
	 * <pre>
	 * [1] remove all HTML tags
	 * [2] collapse line feed codes and white spaces into one space
	 * </pre>
	 * 
	 * @param sourceString
	 *            the string which needs to be parsed
	 * @return the parsed string
	 */
	@SuppressWarnings("deprecation")
	private String stripHtml(String sourceString) {
		if (sourceString == null) {
			sourceString = "";

		} else {
			// remove all tags
			sourceString = sourceString.replaceAll("\\<[^>]*>", "");
			// decode the remaining HTML entities
			sourceString = Html.fromHtml(sourceString).toString();
			// unify the line feed codes into the line separator
			sourceString = sourceString.replaceAll("\\r\\n",
					System.getProperty("line.separator"));
			// Lone \r and \n are converted only after \r\n, so a CRLF pair becomes one separator
			// rather than two.
			sourceString = sourceString.replaceAll("\\r",
					System.getProperty("line.separator"));
			sourceString = sourceString.replaceAll("\\n",
					System.getProperty("line.separator"));

			// Regard a list of line feed codes as one line separator
			sourceString = sourceString.replaceAll("[\\n\\r]+",
					System.getProperty("line.separator"));

			// Replace all whiteSpaces(\s) into one space
			sourceString = sourceString.replaceAll("[\\s]+", " ");
		}
		// The last step turns every whitespace run, line separators included, into one space. For
		// example, "a\r\n\r\n  b" becomes "a b", so the result never contains a line break.
		return sourceString;
	}

	/**
	 * compare the dates of two FeedMessage objects
	 * 
	 * @param another
	 *            FeedMessage for comparing
	 * @return the descending order by date
	 */
	@Override
	public int compareTo(FeedMessage another) {
		if (another == null) {
			// A null argument sorts before this message.
			return 1;
		}

		// sort descending, most recent first; a message without a date sorts last
		if (date == null || another.date == null) {
			return (date == null ? 1 : 0) - (another.date == null ? 1 : 0);
		}
		return another.date.compareTo(date);
	}

	/* getter and setter */
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = stripHtml(title);
	}

	public String getLinkURL() {
		return linkURL;
	}

	public void setLinkURL(String linkURL) {
		try {
			// A string that fails URL parsing leaves an empty link instead of throwing.
			URL testUrl = new URL(linkURL);
			this.linkURL = testUrl.toString();

		} catch (MalformedURLException ex) {
			this.linkURL = "";
		}

	}

	public String getDateString() {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return (this.date == null) ? "" : formatter.format(this.date);
	}

	/**
	 * The format argument is ignored and the stored date is returned as is.
	 */
	public Date getDate(DATE_FORMAT in) {
		return this.date;
	}

	/**
	 * convert from date string to date object
	 * 
	 * @param in
	 *            date format to parse
	 * @param date
	 *            date string
	 */
	public void setDate(DATE_FORMAT in, String date) {
		// The date becomes null when parsing fails, and any earlier value is discarded.
		Date d = null;
		try {
			// the text of an element may begin or end with line feeds
			date = date.trim();
			switch (in) {
			case DATE_FORMAT_RSS1:
				// turn the time zone "+09:00" into "+0900" and the "T" into a space
				date = date.replaceAll(":(\\d\\d)$", "$1");
				date = date.replaceAll("T", " ");
				// "Z" is UTC, fractions of a second are dropped and a date alone is taken as
				// midnight UTC
				date = date.replaceAll("Z$", "+0000").replaceAll("(:\\d\\d)\\.\\d+", "$1")
						.replaceAll("^(\\d{4}-\\d\\d-\\d\\d)$", "$1 00:00:00+0000");
				synchronized (FORMATTER_RSS1) {
					d = FORMATTER_RSS1.parse(date);
				}
				break;
			case DATE_FORMAT_RSS2:
				synchronized (FORMATTER_RSS2) {
					d = FORMATTER_RSS2.parse(date);
				}
				break;
			default:
				break;
			}

		} catch (ParseException e) {
			// no valid date format
		}

		this.date = d;
	}

	/**
	 * set the default values again, so that a message reused for the next item of a feed carries
	 * nothing over from the last one
	 */
	public void clear() {
		title = "";
		linkURL = "";
		description = "";
		date = new Date(0);
	}

	public void setDescription(String description) {
		this.description = stripHtml(description);
	}

	public String getDescription() {
		return description;
	}

	// get feed string (without link)
	public String getFormattedString() {
		String result = "";
		result += getTitle();
		result += " : ";
		result += getDescription();
		return result;
	}

}
