// Stand-in for the system media store (MediaStore's provider), which Robolectric lacks: the audio
// tables of content://media/<volume>/audio/media in an in-memory SQLite database. "internal" is the
// internal volume; "external", "external_primary" and any other volume are the external one, as on a
// device. The app's manifest does not name it: the start and the tests register it for "media".
package mediastore;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class MediaStoreProvider extends ContentProvider {
	private static final int		TABLE	= 1;
	private static final int		ROW		= 2;
	private static final UriMatcher	URIS	= new UriMatcher(UriMatcher.NO_MATCH);
	static {
		URIS.addURI(MediaStore.AUTHORITY, "*/audio/media", TABLE);
		URIS.addURI(MediaStore.AUTHORITY, "*/audio/media/#", ROW);
	}

	private SQLiteDatabase			db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, volume TEXT NOT NULL,"
				+ " _data TEXT, title TEXT, title_key TEXT, artist TEXT, album TEXT, _size INTEGER,"
				+ " mime_type TEXT, is_ringtone INTEGER, is_alarm INTEGER, is_notification INTEGER,"
				+ " is_music INTEGER)");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		Cursor c = db.query("audio", projection, where(uri, selection), args(uri, selectionArgs),
				null, null, sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public String getType(Uri uri) {
		try (Cursor c = db.query("audio", new String[] { MediaStore.MediaColumns.MIME_TYPE },
				where(uri, null), args(uri, null), null, null, null)) {
			// For a table URI this returns the first row's mime type, or null when empty; the
			// system provider returns the directory type vnd.android.cursor.dir/audio there.
			return c.moveToFirst() ? c.getString(0) : null;
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		ContentValues row = new ContentValues(values);
		row.put("volume", volume(uri));
		String title = values.getAsString(MediaStore.MediaColumns.TITLE);
		// Here title_key is just the lowercased title; the system provider derives it with
		// MediaStore.Audio.keyFor, so ordering by it can differ.
		row.put(MediaStore.Audio.AudioColumns.TITLE_KEY,
				title == null ? null : title.toLowerCase(Locale.ROOT));
		Uri rowUri = ContentUris.withAppendedId(uri, db.insertOrThrow("audio", null, row));
		getContext().getContentResolver().notifyChange(rowUri, null);
		return rowUri;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count = db.update("audio", values, where(uri, selection), args(uri, selectionArgs));
		if (count > 0) {
			getContext().getContentResolver().notifyChange(uri, null);
		}
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = db.delete("audio", where(uri, selection), args(uri, selectionArgs));
		if (count > 0) {
			getContext().getContentResolver().notifyChange(uri, null);
		}
		return count;
	}

	private static String volume(Uri uri) {
		if (URIS.match(uri) == UriMatcher.NO_MATCH) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		String volume = uri.getPathSegments().get(0);
		return volume.equals(MediaStore.VOLUME_INTERNAL) ? volume : MediaStore.VOLUME_EXTERNAL;
	}

	/** The uri's volume, and its row for a row URI, then the caller's own selection. */
	private static String where(Uri uri, String selection) {
		String where = URIS.match(uri) == ROW ? "volume = ? AND _id = ?" : "volume = ?";
		return selection == null || selection.isEmpty() ? where : where + " AND (" + selection + ")";
	}

	private static String[] args(Uri uri, String[] selectionArgs) {
		ArrayList<String> args = new ArrayList<String>();
		args.add(volume(uri));
		if (URIS.match(uri) == ROW) {
			args.add(uri.getLastPathSegment());
		}
		if (selectionArgs != null) {
			args.addAll(Arrays.asList(selectionArgs));
		}
		return args.toArray(new String[args.size()]);
	}
}
