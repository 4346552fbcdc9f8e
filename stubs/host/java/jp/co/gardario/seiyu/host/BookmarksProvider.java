/*
 * Device stand-in: the phone browser's bookmarks provider (content://browser/bookmarks) with the
 * url, title and bookmark columns. It holds the bookmarks of a data file, stubs/bookmarks.tsv, or
 * the file that the system property seiyu.bookmarks names: one "title, url, bookmark" line each,
 * tab-separated. A selection "column=value" keeps the rows whose column holds that value.
 */
package jp.co.gardario.seiyu.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.Browser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.robolectric.Robolectric;

public class BookmarksProvider extends ContentProvider {

	private static final List<String> COLUMNS = Arrays.asList(
			Browser.BookmarkColumns.TITLE, Browser.BookmarkColumns.URL, Browser.BookmarkColumns.BOOKMARK);

	/** Registers the provider under the browser's authority, as the phone has it. */
	public static void register() {
		Robolectric.setupContentProvider(BookmarksProvider.class, "browser");
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String[] columns = projection != null ? projection : COLUMNS.toArray(new String[0]);
		MatrixCursor cursor = new MatrixCursor(columns);
		List<String> lines;
		try {
			lines = Files.readAllLines(Paths.get(System.getProperty("seiyu.bookmarks", "stubs/bookmarks.tsv")), StandardCharsets.UTF_8);
		} catch (IOException e) {
			return cursor;
		}
		String[] where = selection == null ? null : selection.split("=", 2);
		for (String line : lines) {
			String[] row = line.split("\t");
			if (row.length < COLUMNS.size()
					|| (where != null && !row[COLUMNS.indexOf(where[0].trim())].equals(where[1].trim()))) {
				continue;
			}
			Object[] values = new Object[columns.length];
			for (int i = 0; i < columns.length; i++) {
				values[i] = row[COLUMNS.indexOf(columns[i])];
			}
			cursor.addRow(values);
		}
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
