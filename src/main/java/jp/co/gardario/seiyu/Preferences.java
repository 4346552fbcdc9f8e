/*
 * Keeps the app's settings in memory and saves them to, or loads them from, a SQLite database
 * opened through PreferencesDB. Single settings are stored as text rows in the key/value table,
 * one row per key. Feed sites and Twitter users are stored in their own tables, with one row per
 * slot index. A caller builds the object, which starts with default values, then calls one of the
 * load methods to replace those defaults with stored values. It changes values through the setters
 * and calls a save method; nothing is written until it does. Every load or save helper opens and
 * closes its own database handle.
 */
package jp.co.gardario.seiyu;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.net.URL;
import java.util.Date;

public class Preferences {
	
	// ------------------------------
	//     for maintioning SQLite3
	// ------------------------------
	
	private final PreferencesDB dbHelper; 
	
	// ------------------------------
	//             constants
	// ------------------------------
	
	public static final int DB_VERSION = 2;		// 現在のSQLite3テーブルの書式バージョン（非互換変更があれば変更する→各項目を参照。） 
	/**
	 * Database file name passed to SQLiteOpenHelper by PreferencesDB.
	 */
	static public final String DB_NAME = "preferences"; 
	
	/**
	 * The code stores one row per key, not a single row. keystr is the primary key and every value
	 * is kept as text in valstr.
	 */
	static public final String TABLE_KEYVALS = "keyvals";	// 最大１行：[UpdateInterval][SelectedCharacterID][認証済み／非認証]+α  
	
	/**
	 * Keys of the keyvals table. Each value is written with String.valueOf and parsed back by the
	 * matching load method, which falls back to a default when the text is missing or cannot be
	 * parsed.
	 */
	static private final String KEY_UPDATE_INTERVAL = "update_interval"; 		
	/**
	 * Also used on load when the stored text is missing, is not a number, or is not above zero.
	 */
	static private final int UPDATE_INTERVAL_DEFAULT = 60; // default update interval (minute) 
	static private final String KEY_CHARACTER_ID = "character_id"; 
	static private final String KEY_AUTHORIZED = "authorized";
	static private final String KEY_ADMINMESSAGE= "adminmessage";
	static private final String KEY_ADMINMESSAGE_RELURL= "adminmessage_relurl";
	static private final String KEY_ADMINMESSAGE_REGTIME= "adminmessage_regtime";
	static private final String KEY_GENDER= "gender";
	static private final String KEY_LAST_FEED_LIST_CHECK= "last_feed_list_check";	
	static private final String KEY_OPTIONALFEED_URL= "optionalfeed_url";
	static private final String KEY_OPTIONALFEED_LINK= "optionalfeed_link";
	static private final String KEY_OPTIONALFEED_TITLE= "optionalfeed_title";
	
	/**
	 * Size of the feedSites array; the feed rows use idnum 0 to MAX_FEEDSITES - 1.
	 */
	static public final int MAX_FEEDSITES = 6; // Max Feed User Feed数
	
	/**
	 * One row per feed slot, keyed by idnum. An empty feed column marks an empty slot.
	 */
	static public final String TABLE_FEED = "feed";
	
	/**
	 * TwitterアカウントデータのTable
	 */
	static public final String TABLE_TWEET = "tweet";
	
	static public final int MAX_TWEETS = 6;
	/**
	 * Size of the twitterUsers array; the tweet rows use idnum 0 to MAX_TWITTERUSERS - 1.
	 */
	static public final int MAX_TWITTERUSERS = 3; // Max Twitterユーザー数
	static private final String KEY_LAST_TWEET_LIST_CHECK= "last_tweet_list_check";
	/**
	 * A screen name is appended directly to this prefix to build a timeline request.
	 */
	static public final String TWITTER_TIMELINE_URL ="http://api.twitter.com/1/statuses/user_timeline.xml?screen_name=";
	
	static public final int MAX_MESSAGES = 6;
	
	// ------------------------------
	//            variables
	// ------------------------------

	private final FeedSite[] feedSites;
	
	/**
	 * Null means no optional feed. It is saved as three empty values, and an empty feed URL loads
	 * back as null.
	 */
	private FeedSite optionalFeedSite;
	
	/**
	 * In minutes. The setter does not check the value, but the loader replaces values that are not
	 * positive with the default.
	 */
	private int updateInterval = UPDATE_INTERVAL_DEFAULT;
	
	private Character character;
	
	/**
	 * Full character list read from assets. It is used to turn the stored character ID back into a
	 * Character on load.
	 */
	private CharacterList allCharacters;
	
	/**
	 * Persisted as the text "true" or "false".
	 */
	private boolean authorized;
	
	/**
	 * Null means no message; it is saved as an empty message string.
	 */
	private AdminMessage adminMessage;
	
	/**
	 * Defaults to 0 and falls back to 0 on load when the stored text is missing or not a number.
	 */
	private int gender = 0;
	
	/**
	 * Persisted as the decimal text of the long value; it reads as 0 when missing or not a number.
	 */
	private long lastFeedListCheck;
	
	/**
	 * TwitterのScreen Nameと表示用の名称の構造体の配列
	 */
	private final TwitterUser[] twitterUsers;
	
	/**
	 * 最終タイムライン受信日
	 */
	private long lastTweetListCheck;
	
	// ------------------------------
	// Accessors!!!
	// ------------------------------
		
	public Preferences(Context context) {
		// The helper only opens the database when a load or save method asks for a readable or
		// writable handle.
		dbHelper = new PreferencesDB(context); 
		// Every slot starts as null, so hasNoFeedSite is true until a load or setFeedSite fills a
		// slot.
		feedSites = new FeedSite[MAX_FEEDSITES];
		/**
		 * TwitterのScreen Nameと表示用の名称の構造体を保持する配列
		 */
		twitterUsers = new TwitterUser[Preferences.MAX_TWITTERUSERS];
		// No admin message until loadAdminMessage finds a non-empty stored message or a setter
		// supplies one.
		adminMessage = null;
		
		// The character list comes from the app assets. The first entry is the default until
		// loadCharacter replaces it with the stored ID.
		allCharacters = CharacterList.factory(context.getAssets());
		character = allCharacters.get(0); // default character
	}
	
	/**
	 * アクセサメソッド、Feedの設定
	 * 
	 */
	
	public FeedSite getFeedSite(int i) {
		// Valid indexes are 0 to MAX_FEEDSITES - 1; anything else throws before the array is
		// touched.
		if (i < 0  || i >= MAX_FEEDSITES) {
			throw new IndexOutOfBoundsException();
		}
		return feedSites[i];
	}
	
	public void setFeedSite(int i, FeedSite feed) {
		if (i < 0  || i >= MAX_FEEDSITES) {
			throw new IndexOutOfBoundsException();
		}
		// Passing null empties the slot; saveFeedSites then writes empty strings for that idnum.
		feedSites[i] = feed;
	}
	
	public boolean hasNoFeedSite() {
		// ANDs together the null check of every slot, so the result stays true only if all
		// MAX_FEEDSITES slots are null. One filled slot at any index makes it false.
		boolean result = true;
		for (int i = 0; i < MAX_FEEDSITES; i++) {
			result &= (feedSites[i] == null);
		}
		return result;
	}
	
	public void setOptionalFeedSite(FeedSite feed) {
		// Null clears the optional feed; saveOptionalFeedSite then stores empty strings.
		optionalFeedSite = feed;
	}
	
	public FeedSite getOptionalFeedSite() {
		return optionalFeedSite;
	}
	
	public int getUpdateInterval() {
		return updateInterval;
	}
	
	public void setUpdateInterval(int min) {
		// Not validated here. For example, saving 0 stores "0", which loadUpdateInterval turns
		// back into 60.
		updateInterval = min;
	}
	
	public boolean isAuthorized() {
		return authorized;
	}
	
	public void setAuthorized(boolean authorized) {
		this.authorized = authorized;
	}
	
	public AdminMessage getAdminMessage() {
		return adminMessage;
	}
	
	public void setAdminMessage(AdminMessage adminMessage) {
		this.adminMessage = adminMessage;
	}
	
	public Character getCharacter() {
		return character;
	}
	
	public void setCharacter(Character character) {
		// saveCharacter reads character.ID, so this must not be null when a save runs.
		this.character = character;
	}
	
	public int getGender() {
		return gender;
	}
	
	public void setGender(int gender) {
		this.gender = gender;
	}
	
	public long getLastFeedListCheck() {
		return lastFeedListCheck;
	}
	
	public void setLastFeedListCheck(long time) {
		lastFeedListCheck = time;
	}
	
	/**
	 * アクセサメソッド、Twitteruserの設定
	 * 
	 * @param index インデックス(0 origin)
	 * @return Twitterユーザー
	 */
	public TwitterUser getTwitterUser(int index){
		// Valid indexes are 0 to MAX_TWITTERUSERS - 1; anything else throws.
		if(0 > index || index >= Preferences.MAX_TWITTERUSERS){
			throw new IndexOutOfBoundsException();
		}
		return this.twitterUsers[index];
	}
	
	/**
	 * アクセサメソッド、Tweetの設定
	 * 
	 * @param index インデックス(0 origin)
	 * @param twitterUser Twitterユーザー
	 */
	public void setTwitterUser(int index,TwitterUser twitterUser){
		if(0 > index || index >= Preferences.MAX_TWITTERUSERS){
			throw new IndexOutOfBoundsException();
		}
		// Null empties the slot; saveTwitterUsers writes empty strings for it.
		this.twitterUsers[index] = twitterUser;
	}
	
	public boolean hasNoTwitterUser(){
		// Same AND-over-all-slots check as hasNoFeedSite: true only when every Twitter slot is
		// null.
		boolean result = true;
		for(int i = 0 ; i < Preferences.MAX_TWITTERUSERS ; i++){
			result &= (this.twitterUsers[i] == null);
		}
		return result;
	}
	
	/**
	 * @return 最終タイムライン受信日
	 */
	public long getLastTweetListCheck() {
		return lastTweetListCheck;
	}

	/**
	 * @param lastTweetListCheck 最終タイムライン受信日
	 */
	public void setLastTweetListCheck(long lastTweetListCheck) {
		this.lastTweetListCheck = lastTweetListCheck;
	}
	
	// ------------------------------
	//            load all
	// ------------------------------
	
	private void loadFeedSites() {
		// Reads at most MAX_FEEDSITES rows in idnum order and fills the in-memory slots from them.
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		try {
			String sql = String.format(
					" SELECT idnum, feed, link, title FROM %s "
					+ " WHERE idnum >= '0' AND idnum < ? "
					+ " ORDER BY idnum ",
					Preferences.TABLE_FEED
					);
			int index = 0; // default index 
			
			Cursor cursor = null; 
			try {
				// The upper bound for idnum is bound as the string form of MAX_FEEDSITES.
				cursor = db.rawQuery(sql, new String[] { String.valueOf(MAX_FEEDSITES) });
				// when no data or no current data 
				if (cursor.getCount() < 1) {
					// With no rows, as on a freshly created database, the current in-memory slots
					// are left unchanged. Both finally blocks still close the cursor and the
					// database.
					return;
				}
				cursor.moveToFirst();
				
				// clear throughly 
				for (index = 0; index < MAX_FEEDSITES; index++) {
					// Clearing first makes any slot without a matching row, or with an empty feed,
					// end up null instead of keeping an earlier value.
					feedSites[index] = null;
				}
				// Each slot is filled by row position, not by the idnum value. saveFeedSites
				// writes every idnum from 0 to MAX_FEEDSITES - 1, so row k holds idnum k.
				for (index = 0; index < MAX_FEEDSITES; index++) { // ignore idnum, begin from index = 0  
					// An empty feed string is what saveFeedSites writes for a null slot, so such
					// rows leave the slot null.
					if (cursor.isNull(1) == false && "".equals(cursor.getString(1)) == false) { // is this check actually required?  
						feedSites[index] = new FeedSite();
						// Columns 1 to 3 are feed, link and title; column 0 (idnum) is not used.
						feedSites[index].setFeedURL(cursor.getString(1));
						feedSites[index].setLinkURL(cursor.getString(2));
						feedSites[index].setTitle(cursor.getString(3));
					}
					// Stops when the rows run out; the remaining slots stay null from the clearing
					// loop.
					if (cursor.moveToNext() == false) {
						break;
					}
				}
			}
			finally {
				cursor.close();
			}
		}
		finally {
			db.close();
		}
	}
	
	private String loadValueFromKeyValueTable(String key) {
		// An empty string is the "not stored" result that every caller tests for or fails to
		// parse.
		String result = ""; // default value 
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		try {
			String sql = String.format(
					" SELECT keystr, valstr FROM %s "
					+ " WHERE keystr = ? ",
					Preferences.TABLE_KEYVALS
					);
			Cursor cursor = null;
			try {
				cursor = db.rawQuery(sql, new String[] { key });
				// keystr is the primary key, so at most one row matches.
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					// Column 1 is valstr.
					result = cursor.getString(1);
				}
			}
			finally {
				cursor.close();
			}
		}
		finally {
			db.close();
		}
		return result;
	}
	
	private void loadOptionalFeedSite() {
		String feed = loadValueFromKeyValueTable(KEY_OPTIONALFEED_URL);
		String link = loadValueFromKeyValueTable(KEY_OPTIONALFEED_LINK);
		String title = loadValueFromKeyValueTable(KEY_OPTIONALFEED_TITLE);
		// Only a non-empty feed URL rebuilds the site. For example, a saved null site stored three
		// empty strings, which comes back here as null.
		if ("".equals(feed)) {
			optionalFeedSite = null;
		}
		else {
			FeedSite site = new FeedSite();
			site.setFeedURL(feed);
			site.setLinkURL(link);
			site.setTitle(title);
			optionalFeedSite = site;
		}
	}
	
	private void loadUpdateInterval() {
		// Traces: "30" gives 30; "0" or "-5" fails the v > 0 test and gives 60; "abc" throws
		// NumberFormatException, which is caught and gives 60.
		String s = loadValueFromKeyValueTable(KEY_UPDATE_INTERVAL);
		int min = UPDATE_INTERVAL_DEFAULT;
		try {
			if (s != "") {
				int v = Integer.parseInt(s);
				if (v > 0) {
					min = v;
				}
			}
		}
		catch (Exception e) {
			min = UPDATE_INTERVAL_DEFAULT;
		}
		updateInterval = min;
	}
	
	private void loadCharacter() {
		String s = loadValueFromKeyValueTable(KEY_CHARACTER_ID);
		// Missing, negative or unparsable text all end as ID 0.
		int id = 0;
		try {
			if (s != "") {
				int v = Integer.parseInt(s);
				if (v >= 0) {
					id = v;
				}
			}
		}
		catch (Exception e) {
			id = 0;
		}
		
		// The stored ID is turned back into a Character through the list loaded in the
		// constructor.
		character = allCharacters.getByID(id);
	}
	
	private void loadAuthorized() {
		String s = loadValueFromKeyValueTable(KEY_AUTHORIZED);
		boolean a = false;
		try {
			// Only the exact text "true" gives true. An empty value, "false" or "TRUE" all give
			// false.
			a = "true".equals(s);
		}
		catch (Exception e) {
			a = false;
		}
		authorized = a;
	}
	
	private void loadAdminMessage () {
		String message = loadValueFromKeyValueTable(KEY_ADMINMESSAGE);
		String relatedURL = loadValueFromKeyValueTable(KEY_ADMINMESSAGE_RELURL);
		String registeredTime = loadValueFromKeyValueTable(KEY_ADMINMESSAGE_REGTIME);
		// An empty message means no message, whatever the URL and time rows hold.
		if ("".equals(message)) {
			adminMessage = null;
		}
		else {
			long time = 0;
			try {
				// An empty or non-numeric time leaves 0, which matches the "0" that
				// saveAdminMessage writes when there is no date.
				time = Long.parseLong(registeredTime);
			}
			catch (Exception e) {
			}
			adminMessage = new AdminMessage(message, relatedURL, time);
		}
	}
	
	private void loadGender() {
		String s = loadValueFromKeyValueTable(KEY_GENDER);
		int gender = 0;
		try {
			// A missing key gives "", which makes parseInt throw, so the value falls back to 0.
			gender = Integer.parseInt(s);
		}
		catch (Exception e) {
			gender = 0;
		}
		this.gender = gender;
	}
	
	private void loadLastFeedListCheck() {
		String s = loadValueFromKeyValueTable(KEY_LAST_FEED_LIST_CHECK);
		long lastFeedListCheck = 0;
		try {
			// Missing or non-numeric text falls back to 0.
			lastFeedListCheck = Long.parseLong(s);
		}
		catch (Exception e) {
			lastFeedListCheck = 0;
		}
		this.lastFeedListCheck = lastFeedListCheck;
	}
	
	private void loadTwitterUsers() {
		// Same steps as loadFeedSites, applied to the tweet table: the slots are cleared, filled
		// by row order, and rows with an empty screen name stay null.
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		try {
			String sql = String.format(
					" SELECT idnum, screename, title FROM %s "
					+ " WHERE idnum >= '0' AND idnum < ? "
					+ " ORDER BY idnum ",
					Preferences.TABLE_TWEET
					);
			int index = 0; // default index 
			
			Cursor cursor = null; 
			try {
				cursor = db.rawQuery(sql, new String[] { String.valueOf(MAX_TWITTERUSERS) });
				// when no data or no current data 
				if (cursor.getCount() < 1) {
					// With no rows, the in-memory Twitter slots keep whatever they held before.
					return;
				}
				cursor.moveToFirst();
				
				// clear throughly 
				for (index = 0; index < MAX_TWITTERUSERS; index++) {
					twitterUsers[index] = null;
				}
				for (index = 0; index < MAX_TWITTERUSERS; index++) { // ignore idnum, begin from index = 0  
					if (cursor.isNull(1) == false && "".equals(cursor.getString(1)) == false) { // is this check actually required?  
						twitterUsers[index] = new TwitterUser();
						// Column 1 is the screen name and column 2 is the title.
						twitterUsers[index].setScreenName(cursor.getString(1));
						twitterUsers[index].setTitle(cursor.getString(2));
					}
					if (cursor.moveToNext() == false) {
						break;
					}
				}
			}
			finally {
				cursor.close();
			}
		}
		finally {
			db.close();
		}
	}
	
	private void loadLastTweetListCheck(){
		String s = loadValueFromKeyValueTable(KEY_LAST_TWEET_LIST_CHECK);
		long lastTweetListCheck = 0;
		try {
			// Missing or non-numeric text falls back to 0.
			lastTweetListCheck = Long.parseLong(s);
		}
		catch (Exception e) {
			lastTweetListCheck = 0;
		}
		this.lastTweetListCheck = lastTweetListCheck;
	}
	
	public void loadAll() {
		// Each loader opens and closes its own database handle, so the values come from separate
		// reads rather than one snapshot.
		loadFeedSites();
		loadOptionalFeedSite();
		loadUpdateInterval();
		loadCharacter();
		loadAuthorized();
		loadAdminMessage();
		loadGender();
		loadLastFeedListCheck();
		
		//Twitter関係
		loadTwitterUsers();
		loadLastTweetListCheck();
	}
	
	public void loadAllBlog(){
		// Same as loadAll without the two Twitter steps, which leaves twitterUsers and
		// lastTweetListCheck unchanged.
		loadFeedSites();
		loadOptionalFeedSite();
		loadUpdateInterval();
		loadCharacter();
		loadAuthorized();
		loadAdminMessage();
		loadGender();
		loadLastFeedListCheck();
	}
	
	public void loadAllTwitter(){
		// Loads only the interval, character, admin message and Twitter data. Feed sites, the
		// optional feed, authorized, gender and the last feed check keep their current values.
		loadUpdateInterval();
		loadCharacter();
		loadAdminMessage();
		
		//Twitter関係
		loadTwitterUsers();
		loadLastTweetListCheck();
	}
	
	// ------------------------------
	//            save all
	// ------------------------------
	
	private void saveFeedSites() {
		// All slots are written inside one transaction. INSERT OR REPLACE on the idnum primary key
		// overwrites each slot's existing row.
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			for (int i = 0; i < MAX_FEEDSITES; i++) {
				FeedSite feedsite = feedSites[i];
				String template = 
					" INSERT OR REPLACE INTO %s "
					+ " ( idnum, feed, link, title ) "
					+ " VALUES ( ?, ?, ?, ? ) ";
				String sql = String.format(template, Preferences.TABLE_FEED);
				if (feedsite != null) {
					// The slot index i becomes the idnum, which is why loadFeedSites can fill
					// slots by row order.
					db.execSQL(sql, new Object[] { i, feedsite.getFeedURL(), feedsite.getLinkURL(), feedsite.getTitle() } ); 
				}
				else {
					// Null slots are written as empty strings because the columns are NOT NULL;
					// loadFeedSites reads an empty feed back as an empty slot.
					db.execSQL(sql, new Object[] { i, "", "", "" } );
				}
			}
			// The transaction commits only if all MAX_FEEDSITES statements succeed. If one throws,
			// endTransaction rolls back and the exception reaches the caller.
			db.setTransactionSuccessful();
		}
		finally {
			db.endTransaction();
			db.close();
		}
	}
	
	private void saveOptionalFeedSite() {
		// The three key rows are written as separate statements with no transaction around them.
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		try {
			String feed = "", link = "", title = "";
			if (optionalFeedSite != null) {
				feed = optionalFeedSite.getFeedURL();
				link = optionalFeedSite.getLinkURL();
				title = optionalFeedSite.getTitle();
			}
			String template = 
				" INSERT OR REPLACE INTO %s "
				+ " ( keystr, valstr ) "
				+ " VALUES ( ?, ? ) ";
			String sql = String.format(template, Preferences.TABLE_KEYVALS);
			db.execSQL(sql, new Object[] { KEY_OPTIONALFEED_URL, String.valueOf(feed) }); 
			db.execSQL(sql, new Object[] { KEY_OPTIONALFEED_LINK, String.valueOf(link) }); 
			db.execSQL(sql, new Object[] { KEY_OPTIONALFEED_TITLE, String.valueOf(title) }); 
		}
		finally {
			db.close();
		}
	}
	
	private void saveUpdateInterval() {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		try {
			String template = 
				" INSERT OR REPLACE INTO %s "
				+ " ( keystr, valstr ) "
				+ " VALUES ( ?, ? ) ";
			String sql = String.format(template, Preferences.TABLE_KEYVALS);
			db.execSQL(sql, new Object[] { KEY_UPDATE_INTERVAL, String.valueOf(updateInterval) }); 
		}
		finally {
			db.close();
		}
	}
	
	private void saveCharacter() {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		try {
			String template = 
				" INSERT OR REPLACE INTO %s "
				+ " ( keystr, valstr ) "
				+ " VALUES ( ?, ? ) ";
			String sql = String.format(template, Preferences.TABLE_KEYVALS);
			// Only the numeric ID is stored; loadCharacter maps it back through allCharacters.
			db.execSQL(sql, new Object[] { KEY_CHARACTER_ID, String.valueOf(character.ID) }); 
		}
		finally {
			db.close();
		}
	}
	
	private void saveAuthorized() {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		try {
			String template = 
				" INSERT OR REPLACE INTO %s "
				+ " ( keystr, valstr ) "
				+ " VALUES ( ?, ? ) ";
			String sql = String.format(template, Preferences.TABLE_KEYVALS);
			// Written as the text that loadAuthorized compares against.
			String s = "false";
			if (authorized) s = "true";
			db.execSQL(sql, new Object[] { KEY_AUTHORIZED, s }); 
		}
		finally {
			db.close();
		}
	}
	
	private void saveAdminMessage() {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		try {
			String template = 
				" INSERT OR REPLACE INTO %s "
				+ " ( keystr, valstr ) "
				+ " VALUES ( ?, ? ) ";
			String sql = String.format(template, Preferences.TABLE_KEYVALS);
			// An empty message is stored when there is none, which loadAdminMessage reads back as
			// null.
			String s = "";
			if (adminMessage != null) s = adminMessage.getMessage();
			db.execSQL(sql, new Object[] { KEY_ADMINMESSAGE, s }); 
			
			s = "";
			if (adminMessage != null) {
				URL u = adminMessage.getRelatedURL();
				if (u != null) s = u.toString();
			}
			db.execSQL(sql, new Object[] { KEY_ADMINMESSAGE_RELURL, s }); 
			
			// The time is stored as Date.getTime milliseconds, or as "0" when there is no message
			// or no date.
			s = "0";
			if (adminMessage != null) {
				Date d = adminMessage.getRegisteredTime();
				if (d != null) s = String.valueOf(d.getTime());
			}
			db.execSQL(sql, new Object[] { KEY_ADMINMESSAGE_REGTIME, s }); 
		}
		finally {
			db.close();
		}
	}
	
	private void saveGender() {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		try {
			String template = 
				" INSERT OR REPLACE INTO %s "
				+ " ( keystr, valstr ) "
				+ " VALUES ( ?, ? ) ";
			String sql = String.format(template, Preferences.TABLE_KEYVALS);
			db.execSQL(sql, new Object[] { KEY_GENDER, String.valueOf(gender) }); 
		}
		finally {
			db.close();
		}
	}
	
	private void saveLastFeedListCheck() {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		try {
			String template = 
				" INSERT OR REPLACE INTO %s "
				+ " ( keystr, valstr ) "
				+ " VALUES ( ?, ? ) ";
			String sql = String.format(template, Preferences.TABLE_KEYVALS);
			db.execSQL(sql, new Object[] { KEY_LAST_FEED_LIST_CHECK, String.valueOf(lastFeedListCheck) }); 
		}
		finally {
			db.close();
		}
	}
	
	private void saveTwitterUsers() {
		// Same slot-by-slot write as saveFeedSites. Here an exception is caught and printed, so
		// the caller is not told. The transaction rolls back because setTransactionSuccessful was
		// not reached.
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			for (int i = 0; i < MAX_TWITTERUSERS; i++) {
				TwitterUser twitterUser = twitterUsers[i];
				String template = 
					" INSERT OR REPLACE INTO %s "
					+ " ( idnum, screename, title ) "
					+ " VALUES ( ?, ?, ?) ";
				String sql = String.format(template, Preferences.TABLE_TWEET);
				if (twitterUser != null) {
					db.execSQL(sql, new Object[] { i, twitterUser.getScreenName(), twitterUser.getTitle() } ); 
				}
				else {
					db.execSQL(sql, new Object[] { i, "", "" } );
				}
			}
			db.setTransactionSuccessful();
		}
		catch(Exception e){
			e.printStackTrace();
		}
		finally {
			db.endTransaction();
			db.close();
		}
	}
	
	private void saveLastTweetListCheck(){
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		try {
			String template = 
				" INSERT OR REPLACE INTO %s "
				+ " ( keystr, valstr ) "
				+ " VALUES ( ?, ? ) ";
			String sql = String.format(template, Preferences.TABLE_KEYVALS);
			db.execSQL(sql, new Object[] { KEY_LAST_TWEET_LIST_CHECK, String.valueOf(lastTweetListCheck) });
		}
		finally {
			db.close();
		}

	}
	
	public void saveAll() {
		// Each saver uses its own connection. An exception from saveFeedSites is not caught, so it
		// stops the savers after it.
		saveFeedSites();
		saveOptionalFeedSite();
		saveUpdateInterval();
		saveCharacter();
		saveAuthorized();
		saveAdminMessage();
		saveGender();
		saveLastFeedListCheck();
		
		//Twitter関係
		saveTwitterUsers();
		saveLastTweetListCheck();
	}
	
	public void saveAllBlog(){
		// Same as saveAll without the two Twitter steps.
		saveFeedSites();
		saveOptionalFeedSite();
		saveUpdateInterval();
		saveCharacter();
		saveAuthorized();
		saveAdminMessage();
		saveGender();
		saveLastFeedListCheck();
	}
	
	public void saveAllTwitter(){
		// Saves only the settings that loadAllTwitter loads.
		saveUpdateInterval();
		saveCharacter();
		saveAdminMessage();
		
		//Twitter関係
		saveTwitterUsers();
		saveLastTweetListCheck();
	}
	
}
