/*
 * Loads a catalog of preset feed sites, grouped into named categories, from XML. It first tries a
 * locale-specific file in the app's private file storage and falls back to the bundled XML
 * resource. One instance is kept per Context and is filled once in the constructor. The accessors
 * read from it by category index and item index, and return null when there is nothing to give.
 */
package jp.co.gardario.seiyu;

import android.content.Context;
import android.content.res.XmlResourceParser;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class PresetFeedSites {
	
	/**
	 * A named group of preset feeds, built while parsing and never changed after loading.
	 */
	private class Category {
		private String name;
		public String getName() {
			return name;
		}

		private ArrayList<FeedSite> feedSites;
		public ArrayList<FeedSite> getFeedSites() {
			return feedSites;
		}
		
		public Category(String name) {
			this.name = name;
			this.feedSites = new ArrayList<FeedSite>();
		}
	}
	
	// ------------------------------
	//            variables
	// ------------------------------
	
	/**
	 * コンテキスト
	 * 
	 */
	private Context context;
	
	/**
	 * カテゴリーのリスト
	 * 
	 */
	private ArrayList<Category> categories;
		
    // ------------------------------
	//             singleton
	// ------------------------------
	
	private static PresetFeedSites instance = null; 
	
	public static PresetFeedSites getInstance(Context context) {
		// A different Context, compared with equals, replaces the instance, and building the new
		// one parses the XML again.
		if (instance == null || instance.context.equals(context) == false) { // in case of abnormal case...
			instance = new PresetFeedSites(context);
		}
		return instance;
	}
	
	// ------------------------------
	//           accessors
	// ------------------------------
	
	private String loadXMLFromFile(String filename) {
		// Returns null if the file is missing or unreadable. Lines are joined with line feeds.
		String xmlString = null;
		try {
			// openFileInput reads from the app's private files directory; a missing file ends in
			// the FileNotFoundException catch and returns null.
			FileInputStream fis = context.openFileInput(filename);
			InputStreamReader isr = new InputStreamReader(fis);
			BufferedReader br = new BufferedReader(isr);
			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = br.readLine()) != null) {
				// Every line gets a '\n' appended, including the last one.
				sb.append(line).append('\n');
			}
			isr.close();
			xmlString = sb.toString();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return xmlString;
	}
	
	/**
	 * Returns null when given a null parser or when parsing fails part way, so categories parsed
	 * before the error are also dropped.
	 */
	private ArrayList<Category> parseXML(XmlPullParser xpp) {
		ArrayList<Category> categories = null;
		// create categories
		if (xpp != null) {
			categories = new ArrayList<Category>();
			// parse xml
		    Category category = null;
		    FeedSite feedSite = null;
		    try {
		    	int event = xpp.getEventType();
		    	while (event != XmlPullParser.END_DOCUMENT) {
		    		switch (event) {
		    		case XmlPullParser.START_TAG :
		    			// A start tag opens a category. A category tag that starts before the
		    			// previous one ends replaces it, and the earlier category is not kept.
		    			if ("category".equals(xpp.getName())) {
		    				// getAttributeValue returns null when the name attribute is absent, so
		    				// a category can have a null name.
		    				String name = xpp.getAttributeValue(null, "name");
			    			category = new Category(name);
			    		}
		    			else if ("item".equals(xpp.getName())) {
		    				// Items outside any open category are ignored.
		    				if (category != null) {
		    					feedSite = new FeedSite();
		    					feedSite.setLinkURL(xpp.getAttributeValue(null, "link"));
		    			 		feedSite.setFeedURL(xpp.getAttributeValue(null, "feed"));
		    			 		feedSite.setTitle(xpp.getAttributeValue(null, "title"));
		    				}
		    			}
		    			break;
		    		case XmlPullParser.END_TAG:
			    		if ("item".equals(xpp.getName())) {
			    			if (category != null && feedSite != null) {
			    				// An item is added only when its end tag arrives while its
			    				// category is still open.
			    				category.getFeedSites().add(feedSite);
			    				feedSite = null;
			    			}
			    		}
			    		else if ("category".equals(xpp.getName())) {
			    			if (category != null) {
			    				// A category joins the result only at its end tag, so one left
			    				// unclosed before END_DOCUMENT is dropped.
			    				categories.add(category);
			    				category = null;
			    			}
			    		}
		    			break;
		    		}
			    	// Advances to the next event; an IOException or XmlPullParserException here
			    	// ends in the catch blocks below.
			    	event = xpp.next(); // READ
		    	}
		    } 
			catch (XmlPullParserException e) {
				categories = null;
			} catch (IOException e) {
				categories = null;
			}
		}
		return categories;
	}
	
	private void loadFromXML() {
		// get a xml from external 
		String xmlString = null;
		// Only an exact ja_JP match uses the Japanese file. A plain "ja" locale, or Japanese with
		// another country, gets the English file.
		if (Locale.getDefault().equals(Locale.JAPAN)) {
			xmlString = loadXMLFromFile("feed_list_ja.xml");
		}
		else {
			xmlString = loadXMLFromFile("feed_list_en.xml");
		}
		ArrayList<Category> categories = null;
		// parse the xml
	    if (xmlString != null) {
			try {
				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
				XmlPullParser xpp = factory.newPullParser();
				xpp.setInput(new StringReader(xmlString));
				categories = parseXML(xpp);		
			} 
			catch (XmlPullParserException e) {
				e.printStackTrace();
			}
	    }
		// get a xml from resource (internal bundled xml)
	    if (categories == null || categories.size() < 1) { // when failed to read external xml
			// R.xml.feed_list is the XML bundled in the app's resources.
			XmlResourceParser xpp = context.getResources().getXml(R.xml.feed_list);
			categories = parseXML(xpp);
			xpp.close();
	    }
		this.categories = categories;
	}
	
	/**
	 * Returns null, not an empty array, when nothing was loaded.
	 */
	public String [] getNamesOfCategories() {
		int size;
		String [] names;
		if (categories == null || categories.size() < 1) {
			names = null;
		}
		else {
			size = categories.size();
			names = new String[size];
			for (int index = 0; index < size; index++) {
				names[index] = categories.get(index).getName();
			}
		}
		return names;
	}
	
	public String[] getNamesOfFeedSites(int categoryIndex) { 
		String[] names = null;
		// Only the upper bound is checked, so a negative index reaches ArrayList.get and throws.
		if (categories != null && categories.size() > categoryIndex) {
			Category category = categories.get(categoryIndex);
			int num = category.getFeedSites().size();
			// A category with no items gives null rather than an empty array.
			if (num >= 1) {
				names = new String[num];
				for (int i = 0; i < num; i++) {
					names[i] = category.getFeedSites().get(i).getTitle();
				}
			}
		}
		return names;
	}

	public FeedSite getFeedSite(int categoryIndex, int feedSiteIndex) {
		FeedSite feed = null;
		if (categories != null && categories.size() > categoryIndex) {
			Category category = categories.get(categoryIndex);
			// Returns null when either index is past the end of its list.
			if (category.getFeedSites() != null && category.getFeedSites().size() > feedSiteIndex) {
				feed = category.getFeedSites().get(feedSiteIndex);
			}
		}
		return feed;
	}
	
	private PresetFeedSites(Context context) {
		this.context = context;
		// Parsing runs once in the constructor, so later changes to the external file are only
		// picked up when getInstance builds a new instance.
		this.loadFromXML(); // fill categories here
	}
	
}
