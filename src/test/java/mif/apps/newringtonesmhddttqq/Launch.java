/*
 * Prepares the Robolectric host and starts screens as a device would, for the start test and the
 * other test classes alike. host must run before either starter: it mounts external storage,
 * registers the media store provider and empties the save folder. launch and start find the target
 * activity through the manifest, run it through its lifecycle with the given intent and drain the
 * main looper before returning it.
 */
package mif.apps.newringtonesmhddttqq;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.File;

import mediastore.MediaStoreProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The start, run by `mvn test -Dtest=Launch`: does the host's part, starts the launcher screen that
 * the manifest names and prints the rows that its list shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
	/**
	 * The host's part, for the start and the tests alike: external storage mounted, the media store
	 * stand-in registered and the save folder emptied, as on a new device. The folder is this
	 * machine's, since java.io.File is not redirected.
	 */
	public static void host() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
		File[] saved = new File(RuntimeEnvironment.getApplication().getString(
				R.string.file_save_path)).listFiles();
		// listFiles gives null when the folder does not exist yet; only its entries are deleted,
		// not the folder itself.
		for (File file : saved == null ? new File[0] : saved) {
			file.delete();
		}
	}

	/** Starts the activity that the manifest makes the launcher, as a device's home screen does. */
	public static Activity launch() throws ClassNotFoundException {
		Application app = RuntimeEnvironment.getApplication();
		return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
	}

	/** Starts the activity that the manifest registers for the intent, and lets it settle. */
	public static Activity start(Intent intent) throws ClassNotFoundException {
		// Flags 0 take the manifest's best match; with no match, target is null and the next line
		// throws NullPointerException.
		ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
		Class<? extends Activity> activity = Class.forName(target.activityInfo.name).asSubclass(Activity.class);
		// setup() runs create, start, postCreate and resume; the intent passed here is what
		// getIntent returns inside the activity.
		Activity started = Robolectric.buildActivity(activity, intent).setup().get();
		// Drains work the activity posted to the main looper during startup, so callers see a
		// settled screen.
		shadowOf(Looper.getMainLooper()).idle();
		return started;
	}

	@Test
	public void start() throws Exception {
		host();
		// The player is the host's: it is told a length for any sound that it is given.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1500, 0));
		ListAdapter rows = ((ListView) launch().findViewById(R.id.lv_ringtones)).getAdapter();
		System.out.println(rows.getCount() + " ringtones:");
		for (int i = 0; i < rows.getCount(); i++) {
			// The cast assumes a cursor-backed adapter whose getItem moves its cursor to row i
			// before returning it.
			Cursor row = (Cursor) rows.getItem(i);
			System.out.println("  " + row.getString(row.getColumnIndexOrThrow(MediaStore.Audio.Media._ID))
					+ "  " + row.getString(row.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE))
					+ "  " + row.getString(row.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA)));
		}
	}
}
