/*
 * Lists audio from the media store's external and internal collections, keeping only files whose
 * type CheapSoundFile reports, once external storage is found mounted and writable. onCreate
 * checks the storage state first. Only when storage is mounted does it set the layout, wire two
 * buttons that leave for other screens, and call onMyRingClickHandler. That handler binds the
 * merged cursor from createCursor to the list, then copies each bundled .mp3 asset into the save
 * folder once and registers it in the media store. Tapping a row sends that row's id and path to
 * another screen by intent action.
 */
package mif.apps.newringtonesmhddttqq;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.MergeCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.google.ads.AdRequest;
import com.google.ads.AdView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import younger.lee.soundfile.CheapSoundFile;

public class MyRingtoneActivity extends Activity {
	private SimpleCursorAdapter	mAdapter;
	/**
	 * Projection for the internal collection. The last entry is the collection's content URI in
	 * double quotes, sent as an extra projection term rather than a column name; the external
	 * projection differs only there.
	 */
	private static final String[]	INTERNAL_COLUMNS	= new String[] {
														MediaStore.Audio.Media._ID,
														MediaStore.Audio.Media.DATA,
														MediaStore.Audio.Media.TITLE,
														MediaStore.Audio.Media.ARTIST,
														MediaStore.Audio.Media.ALBUM,
														MediaStore.Audio.Media.IS_RINGTONE,
														MediaStore.Audio.Media.IS_ALARM,
														MediaStore.Audio.Media.IS_NOTIFICATION,
														MediaStore.Audio.Media.IS_MUSIC, "\""
																+ MediaStore.Audio.Media.INTERNAL_CONTENT_URI + "\""
														};

	private static final String[]	EXTERNAL_COLUMNS	= new String[] {
														MediaStore.Audio.Media._ID,
														MediaStore.Audio.Media.DATA,
														MediaStore.Audio.Media.TITLE,
														MediaStore.Audio.Media.ARTIST,
														MediaStore.Audio.Media.ALBUM,
														MediaStore.Audio.Media.IS_RINGTONE,
														MediaStore.Audio.Media.IS_ALARM,
														MediaStore.Audio.Media.IS_NOTIFICATION,
														MediaStore.Audio.Media.IS_MUSIC, "\""
																+ MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "\""
														};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// This has to run before any content view is set, so it comes ahead of super.onCreate and
		// the layout.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		String status = Environment.getExternalStorageState();

		// Read-only, shared and unmounted storage each end in a modal alert that closes the
		// screen; only MEDIA_MOUNTED reaches the list.
		if (status.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
			showFinalAlert(getResources().getText(R.string.sdcard_readonly));
		} else if (status.equals(Environment.MEDIA_SHARED)) {
			showFinalAlert(getResources().getText(R.string.sdcard_shared));
		} else if (!status.equals(Environment.MEDIA_MOUNTED)) {
			showFinalAlert(getResources().getText(R.string.no_sdcard));
		} else {
			setContentView(R.layout.my_ringtone_page);
			final ImageView iv_my_ringtone_more = findViewById(R.id.imgbtn_more_ring);
			iv_my_ringtone_more.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					onMoreRingClickHandler();

				}

			});

			final ImageView iv_my_resource_more = findViewById(R.id.imgbtn_more_resource);
			iv_my_resource_more.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					onMoreResourceClickHandler();

				}

			});
			// The list is built only on writable storage, since this call also copies assets onto
			// external storage.
			onMyRingClickHandler();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	    AdView adView = this.findViewById(R.id.adView_my_ringtone);
	    // The storage alert sets no layout, so there is no banner then.
	    if (adView != null)
	        adView.loadAd(new AdRequest());
	}

	/**
	 * Builds one WHERE clause with its argument list and runs it against both collections.
	 * Placeholders and arguments are appended in step so their order matches. With n supported
	 * extensions the clause has n OR'd DATA LIKE tests plus one NOT LIKE, taking n+1 arguments; a
	 * non-empty filter adds three more. So two extensions and the filter bell give n+4 = 6
	 * arguments: two extension patterns, the scratch pattern, then %bell% three times.
	 */
	private Cursor createCursor(String filter) {
		final ArrayList<String> args = new ArrayList<String>();
		String where = "(";
		// Match on the file type.
		for (String extension : CheapSoundFile.getSupportedExtensions()) {
			args.add("%." + extension);
			// where starts as the single character "(", so a length above 1 means a test is
			// already present and an OR joiner is needed.
			if (where.length() > 1) {
				where += " OR ";
			}
			where += "(" + MediaStore.Audio.Media.DATA + " LIKE ?)";
		}
		where += ")";
		// Exclude the espeak synthesizer.
		where = "(" + where + ") AND (" + MediaStore.Audio.Media.DATA
				+ " NOT LIKE ?)";
		args.add("%espeak-data/scratch%");

		// Add in the filtering constraints: the whole filter must appear in
		// one of the three fields.
		if (filter != null && filter.length() > 0) {
			// Wrapping the filter in % lets LIKE match it anywhere in the field.
			String keyword = "%" + filter + "%";
			where = "(" + where + " AND ((" + MediaStore.Audio.Media.TITLE
					+ " LIKE ?) OR (" + MediaStore.Audio.Media.ARTIST
					+ " LIKE ?) OR (" + MediaStore.Audio.Media.ALBUM
					+ " LIKE ?)))";
			args.add(keyword);
			args.add(keyword);
			args.add(keyword);
		}
		// Build the array from the temporary list.
		final String[] argsArray = args.toArray(new String[args.size()]);

		// Get the external and internal music.
		final Cursor c = new MergeCursor(new Cursor[] {
				getExternalAudioCursor(where, argsArray),
				getInternalAudioCursor(where, argsArray) });

		// Hands the merged cursor to the activity lifecycle, so it is deactivated, requeried and
		// closed along with the screen.
		startManagingCursor(c);
		return c;

	}

	private Cursor getInternalAudioCursor(String where, String[] whereArgs) {
		return managedQuery(MediaStore.Audio.Media.INTERNAL_CONTENT_URI,
				INTERNAL_COLUMNS, where, whereArgs,
				MediaStore.Audio.Media.DEFAULT_SORT_ORDER);
	}

	private Cursor getExternalAudioCursor(String where, String[] whereArgs) {
		return managedQuery(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				EXTERNAL_COLUMNS, where, whereArgs,
				MediaStore.Audio.Media.DEFAULT_SORT_ORDER);

	}

	/**
	 * The alert is not cancelable, so the OK button is the only way out, and it finishes the
	 * activity; it is used when storage is unusable and no layout was set.
	 */
	private void showFinalAlert(CharSequence message) {
		new AlertDialog.Builder(this)
				.setTitle(getResources().getText(R.string.alert_title_failure))
				.setMessage(message).setPositiveButton(R.string.alert_ok_button,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								finish();
							}
						}).setCancelable(false).show();
	}

	protected void onMoreResourceClickHandler() {
		Log.v("fpa", "on more resource click");
		// Starts another screen by action string and finishes this one, so it does not stay on the
		// back stack.
		Intent intent = new Intent();
		intent.setAction("mif.apps.Christmasringtones.MORERESOURCE");
		this.startActivity(intent);
		this.finish();

	}

	protected void onMoreRingClickHandler() {
		Log.v("fpa", "on more ring click");
		// Same pattern as the resource button, with a different action.
		Intent intent = new Intent();
		intent.setAction("mif.apps.Christmasringtones.MORERINGTONE");
		this.startActivity(intent);
		this.finish();

	}

	protected void onMyRingClickHandler() {
		Log.v("fpa", "on my ring click");
		// Binds each merged row's ALBUM, TITLE and _ID to the three text views of a list item; the
		// empty filter means createCursor adds no keyword test. CursorAdapter needs an _id column,
		// and both projections include it.
		mAdapter = new SimpleCursorAdapter(this,
				R.layout.my_ringtone_list_item, createCursor(""), new String[] {
						MediaStore.Audio.Media.ALBUM,
						MediaStore.Audio.Media.TITLE,
						MediaStore.Audio.Media._ID }, new int[] {
						R.id.listitem_album, R.id.listitem_title,
						R.id.listitem_id });
		ListView myRingList = findViewById(R.id.lv_ringtones);
		myRingList.setAdapter(mAdapter);
		myRingList.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long rowId) {
				Log.v("fpa",
						(String) ((TextView) view
								.findViewById(R.id.listitem_id)).getText());
				// Reads from the adapter's cursor at the clicked position, because the row view
				// shows album, title and id but not the file path.
				Cursor c = mAdapter.getCursor();
				c.moveToPosition(position);
				int id = c.getInt(c.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
				String path = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
				Intent intent = new Intent();
				intent.putExtra("id", id);
				intent.putExtra("path", path);
				intent.setAction("mif.apps.Christmasringtones.RINGTONEOPTIONS");
				// Unlike the two header buttons, this does not finish the list screen.
				MyRingtoneActivity.this.startActivity(intent);

			}

		});
		// Runs after the list is bound, so the cursor is queried before this call inserts any new
		// media store rows.
		InitLocalRingtones();
	}

	/**
	 * Makes sure the save folder exists, then copies every asset at the asset root whose name
	 * contains .mp3 into it.
	 */
	private void InitLocalRingtones() {
		File file = new File((String)getResources().getText(R.string.file_save_path));
		if(!file.exists())
			file.mkdirs();
		AssetManager am = getAssets();
		String[] files = null;
		try {
			files = am.list("");
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		for (String s : files) {
			// indexOf finds .mp3 anywhere in the name, not only as the suffix.
			if (s.indexOf(".mp3") > -1) {
				try {
					InputStream input = am.open(s);
					LocalRingtonesToSDCard(input, s);
					// The caller closes the asset stream after the copy.
					input.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		
	}

	/**
	 * Copies one asset into the save folder and registers it in the media store, but only when no
	 * file of that name exists yet. So each asset is copied and inserted once across launches.
	 */
	private void LocalRingtonesToSDCard(InputStream input, String filename) {
		String path = (String) getResources().getText(R.string.file_save_path)
				+ "/" + filename;
		File file = new File(path);
		if (!file.exists()) {
			// Counts the bytes actually written; the total is recorded as SIZE in the new row.
			long fileSize = 0;
			try {
				BufferedOutputStream bos = new BufferedOutputStream(
						new FileOutputStream(path));
				BufferedInputStream bis = new BufferedInputStream(input);
				int i;
				byte[] b = new byte[1024];
				// read returns the number of bytes filled, up to 1024, or -1 at end of stream;
				// only the filled part is written.
				while ((i = bis.read(b)) != -1) {
					bos.write(b, 0, i);
					fileSize += i;
				}
				if (bis != null)
					bis.close();
				if (bos != null)
					bos.close();
			} catch (Exception e) {
				// No row for a missing or partial copy; the next launch copies it again.
				file.delete();
				return;
			}
			String mime = "audio/mpeg";
			String artist = getResources().getText(R.string.artist_name) + "";
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, path);
			// The title is the name up to the first .mp3, so Bells.mp3 becomes Bells.
			values.put(MediaStore.MediaColumns.TITLE,
					filename.substring(0, filename.indexOf(".mp3")));
			values.put(MediaStore.MediaColumns.SIZE, fileSize);
			values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
			values.put(MediaStore.Audio.AudioColumns.ARTIST, artist);
			// Marks the row as usable for all four roles: ringtone, notification, alarm and music.
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, true);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, true);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, true);
			values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, true);
			// The collection URI is picked from the path, so a file under external storage goes
			// into the external collection.
			Uri uri = MediaStore.Audio.Media.getContentUriForPath(path);
			this.getContentResolver().insert(uri, values);
		}
	}
}
