package jp.co.gardario.seiyu;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * parse the content of a feed
 */
public class FeedParser {
	// タイムアウト値を指定する。
	public static final int TIMEOUT_CONN = 8000; // 接続タイムアウト値
	/**
	 * Both timeouts are in milliseconds, so 8000 is 8 seconds each for connecting and for reading.
	 */
	public static final int TIMEOUT_READ = 8000; // 読み込みタイムアウト値

	/* constructor */
	public FeedParser(String url) throws UrlException {
		// The URL is rejected here, so parse() only has to deal with network and XML failures.
		if (url == null) {
			throw new UrlException("URL is NULL");
		}

		// remove line feed
		url = url.trim();

		try {
			// Trimming comes first so that surrounding whitespace or a trailing line feed does not
			// make the URL malformed.
			this.url = new URL(url);
		} catch (MalformedURLException e) {
			throw new UrlException("URL is not valid", e);
		}
	}

	private final URL url;

	/**
	 * parse the content which has the RSS2 format
	 * 
	 * @param feedContent
	 *            	the content of the feed passed by the parse method
	 * @return the list of the FeedMessage objects
	 * @throws IOException
	 *             a Input/Output exception
	 * @throws SAXException
	 *             a XML Parsing Error
	 */
	private List<FeedMessage> parseRSS2(String feedContent)
			throws IOException, SAXException {
		final List<FeedMessage> messages = new ArrayList<FeedMessage>();
		// One message object is filled by the child listeners and reused for every item. Copying
		// it at the end of each item keeps the list entries independent of later updates, and
		// clearing it then keeps a field that the next item lacks from taking this item's value.
		final FeedMessage current_message = new FeedMessage();

		// No namespace is given, so this matches a plain <rss> root with channel and item
		// children.
		RootElement root = new RootElement("rss");
		Element channel = root.getChild("channel");
		Element item = channel.getChild("item");

		// The end of item fires after its children's text listeners, so the copy holds the fields
		// read for this item.
		item.setEndElementListener(new EndElementListener() {
			public void end() {
				messages.add(new FeedMessage(current_message));
				current_message.clear();
			}
		});

		// title
		Element title = item.getChild("title");
		title.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				current_message.setTitle(body);
			}
		});

		// link
		Element link = item.getChild("link");
		link.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				current_message.setLinkURL(body);
			}
		});

		// description
		Element description = item.getChild("description");
		description.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				current_message.setDescription(body);
			}
		});

		// pubDate
		Element pubDate = item.getChild("pubDate");
		pubDate.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				current_message.setDate(
						FeedMessage.DATE_FORMAT.DATE_FORMAT_RSS2, body);
			}
		});

		// parse
		Xml.parse(feedContent, root.getContentHandler());

		return messages;
	}

	/**
	 * parse the content which has the RSS1 format
	 * 
	 * @param feedContent
	 *            the content of the feed passed by the parse method
	 * @return the list of the FeedMessage objects
	 * @throws IOException
	 *             a Input/Output exception
	 * @throws SAXException
	 *             a XML Parsing Error
	 */
	private List<FeedMessage> parseRSS1(String feedContent)
			throws IOException, SAXException {
		final List<FeedMessage> messages = new ArrayList<FeedMessage>();
		final FeedMessage current_message = new FeedMessage();

		// In RSS 1.0, items are direct children of rdf:RDF in the RSS 1.0 namespace, not nested in
		// channel.
		RootElement root = new RootElement(
				"http://www.w3.org/1999/02/22-rdf-syntax-ns#", "RDF");
		Element item = root.getChild("http://purl.org/rss/1.0/", "item");

		item.setEndElementListener(new EndElementListener() {
			public void end() {
				messages.add(new FeedMessage(current_message));
				current_message.clear();
			}
		});

		// title
		Element title = item.getChild("http://purl.org/rss/1.0/", "title");
		title.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				current_message.setTitle(body);
			}
		});

		// link
		Element link = item.getChild("http://purl.org/rss/1.0/", "link");
		link.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				current_message.setLinkURL(body);
			}
		});

		// description
		Element description = item.getChild("http://purl.org/rss/1.0/",
				"description");
		description.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				current_message.setDescription(body);
			}
		});

		// date
		Element date = item.getChild("http://purl.org/dc/elements/1.1/", "date");
		// RSS 1.0 carries the date in the Dublin Core dc:date element, which is ISO 8601 with a
		// colon in the offset.
		date.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				current_message.setDate(
						FeedMessage.DATE_FORMAT.DATE_FORMAT_RSS1, body);
			}
		});

		// parse
		Xml.parse(feedContent, root.getContentHandler());

		return messages;
	}

	/**
	 * parse the content which has the Atom format
	 * 
	 * @param feedContent
	 *            the content of the feed passed by the parse method
	 * @return the list of the FeedMessage objects
	 * @throws IOException
	 *             a Input/Output exception
	 * @throws SAXException
	 *             a XML Parsing Error
	 */
	private List<FeedMessage> parseAtom(String feedContent)
			throws IOException, SAXException {
		final List<FeedMessage> messages = new ArrayList<FeedMessage>();
		final FeedMessage current_message = new FeedMessage();

		RootElement root = new RootElement("http://www.w3.org/2005/Atom",
				"feed");
		Element item = root.getChild("http://www.w3.org/2005/Atom", "entry");

		item.setEndElementListener(new EndElementListener() {
			public void end() {
				messages.add(new FeedMessage(current_message));
				current_message.clear();
			}
		});

		// title
		Element title = item.getChild("http://www.w3.org/2005/Atom", "title");
		title.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				current_message.setTitle(body);
			}
		});

		// link
		Element link = item.getChild("http://www.w3.org/2005/Atom", "link");
		// Atom keeps the link in the href attribute rather than in element text, so a start
		// listener is used. When an entry has several link elements, the last one wins.
		link.setStartElementListener(new StartElementListener() {
			@Override
			public void start(Attributes attributes) {
				String href = attributes.getValue("href");
				current_message.setLinkURL(href);
			}
		});

		// description
		Element description = item.getChild("http://www.w3.org/2005/Atom",
				"summary");
		description.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				current_message.setDescription(body);
			}
		});

		// published date
		Element date = item.getChild("http://www.w3.org/2005/Atom", "published");
		date.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				// Atom's published value has the same shape as dc:date, so the RSS1 date handling
				// is reused.
				current_message.setDate(
						FeedMessage.DATE_FORMAT.DATE_FORMAT_RSS1, body);
			}
		});

		// parse
		Xml.parse(feedContent, root.getContentHandler());

		return messages;
	}

	/**
	 * retrieve the message from the feed
	 * 
	 * @return the list of the FeedMessage objects
	 * @throws ParsingException
	 *             a Parsing Error
	 */
	public List<FeedMessage> parse() throws ParsingException {
		try {
			List<FeedMessage> messages = null;

			// connect and read feed
			String userAgentName = "";
			// This sets a process-wide system property, so it also affects every other
			// URLConnection opened later in the process.
			System.setProperty("http.agent", userAgentName);
			URLConnection conn = url.openConnection();

			conn.setConnectTimeout(TIMEOUT_CONN); // 接続タイムアウト値
			conn.setReadTimeout(TIMEOUT_READ); // 読み込みタイムアウト値

			InputStream httpIn = conn.getInputStream();

			// No charset is given, so the platform default charset decodes the stream whatever
			// encoding the feed declares.
			InputStreamReader isr = new InputStreamReader(httpIn);
			BufferedReader reader = new BufferedReader(isr);
			StringBuilder out = new StringBuilder();
			String line;
			// readLine strips line terminators, so a line feed is appended again to keep the words
			// on adjacent lines apart.
			while (true) {
				if ((line = reader.readLine()) == null) {
					break;
				}
				out.append(line).append('\n');
			}
			isr.close();
			String feedContent = out.toString();

			// check the type of the feed (RSS1, RSS2, Atom)
			if (feedContent.contains("<rss")) {
				// RSS2
				messages = parseRSS2(feedContent);

			} else if (feedContent.contains("<rdf:RDF")) {
				// RSS1
				messages = parseRSS1(feedContent);

			} else if (feedContent.contains("<feed")) {
				// Atom
				messages = parseAtom(feedContent);
			}

			// This is null when none of the three markers is found.
			return messages;
		} catch (IOException e) {
			// The suffix (1) marks I/O failures and (2) marks XML failures.
			throw new ParsingException("Could not parse the feed(1)", e);
		} catch (SAXException e) {
			throw new ParsingException("Could not parse the feed(2)", e);
		}
	}

	/**
	 * Exception class for the FeedParser class
	 */
	@SuppressWarnings("serial")
	public static class ParsingException extends Exception {
		/**
		 * constructor which accepts a message and a cause
		 * 
		 * @param message
		 *            the message of the exception
		 * @param cause
		 *            the Throwable object which caused the exception
		 */
		public ParsingException(String message, Throwable cause) {
			super(message, cause);
		}

		/**
		 * constructor which accepts a message
		 * 
		 * @param message
		 *            the message of the exception
		 */
		public ParsingException(String message) {
			super(message);
		}
	}

	/**
	 * Exception class for the FeedParser class
	 */
	@SuppressWarnings("serial")
	public static class UrlException extends Exception {
		/**
		 * constructor which accepts a message and a cause
		 * 
		 * @param message
		 *            the message of the exception
		 * @param cause
		 *            the Throwable object which caused the exception
		 */
		public UrlException(String message, Throwable cause) {
			super(message, cause);
		}

		/**
		 * constructor which accepts a message
		 * 
		 * @param message
		 *            the message of the exception
		 */
		public UrlException(String message) {
			super(message);
		}
	}
}
