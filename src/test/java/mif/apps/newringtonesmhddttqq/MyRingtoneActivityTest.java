/*
 * Tests the launcher list screen end to end on Robolectric: how it reacts to unusable storage,
 * installing the bundled bell and chime sounds into the save folder and media store, not repeating
 * that on a second launch, and the intents that its row taps and tabs send. Every test starts from
 * Launch.host, so the folder is empty and the media store provider freshly registered; SAVE_PATH
 * is shared with the other test classes.
 */
package mif.apps.newringtonesmhddttqq;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ListView;
import android.widget.TextView;

import com.google.ads.AdView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyRingtoneActivityTest {
	/**
	 * The assertions need this to be the folder that R.string.file_save_path names, the one
	 * Launch.host empties.
	 */
	static final String	SAVE_PATH	= "/sdcard/media/audio/ringtones";

	@Before
	public void setUp() {
		// The save folder lives on this machine's disk and outlives a test, so it is emptied
		// before each one.
		Launch.host();
	}

	@Test
	public void unusableStorageEndsInAnAlertWhoseOkCloses() {
		String[][] cases = { { Environment.MEDIA_MOUNTED_READ_ONLY, "The SD card is mounted read-only." },
				{ Environment.MEDIA_SHARED, "The SD card is shared with a computer over USB." },
				{ Environment.MEDIA_REMOVED, "No SD card was found." } };
		for (String[] c : cases) {
			// The state must be set before the activity is built, since the check runs during
			// setup.
			ShadowEnvironment.setExternalStorageState(c[0]);
			Activity activity = Robolectric.buildActivity(MyRingtoneActivity.class).setup().get();
			AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(c[1], shadowOf(alert).getMessage().toString());
			// Not cancelable, so only the OK button can dismiss it, and OK must finish the
			// activity.
			assertFalse(shadowOf(alert).isCancelable());
			assertFalse(activity.isFinishing());
			alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			// The looper is drained so any work posted by the click has run before finishing is
			// checked.
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(activity.isFinishing());
		}
		// None of the unusable states may copy the bundled sound.
		assertFalse(new File(SAVE_PATH, "bell.mp3").exists());
	}

	@Test
	public void bundledRingtonesAreInstalledAndListed() throws Exception {
		ListView list = Launch.launch().findViewById(R.id.lv_ringtones);
		for (String name : new String[] { "bell", "chime" }) {
			// Each copied file must match its asset byte for byte.
			byte[] asset = RuntimeEnvironment.getApplication().getAssets().open(name + ".mp3").readAllBytes();
			assertArrayEquals(asset, Files.readAllBytes(new File(SAVE_PATH, name + ".mp3").toPath()));
		}
		// Exactly two rows: one per bundled sound, and nothing else is in the freshly registered
		// store.
		assertEquals(2, list.getAdapter().getCount());
		String[] titles = { "bell", "chime" };
		for (int i = 0; i < 2; i++) {
			Cursor row = (Cursor) list.getAdapter().getItem(i);
			assertEquals(titles[i], row.getString(row.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE)));
			assertEquals(SAVE_PATH + "/" + titles[i] + ".mp3",
					row.getString(row.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA)));
			assertEquals("Ringtones", row.getString(row.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST)));
			for (String flag : new String[] { MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_ALARM,
					MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_MUSIC }) {
				assertEquals(flag, 1, row.getInt(row.getColumnIndexOrThrow(flag)));
			}
			// Child i is row i only because the list has not scrolled and both rows are laid out.
			TextView title = list.getChildAt(i).findViewById(R.id.listitem_title);
			assertEquals(titles[i], title.getText().toString());
		}
		// The query has no selection, so moveToFirst lands on the table's first row, which the
		// test takes to be bell, the first one installed.
		try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
				MediaStore.Audio.Media.getContentUriForPath(SAVE_PATH + "/bell.mp3"), null, null, null, null)) {
			c.moveToFirst();
			assertEquals(new File(SAVE_PATH, "bell.mp3").length(), c.getLong(c.getColumnIndexOrThrow("_size")));
			assertEquals("audio/mpeg", c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.MIME_TYPE)));
		}
	}

	@Test
	public void aSecondLaunchCopiesAndInsertsNothingAgain() throws Exception {
		Launch.launch();
		// Overwrites bell.mp3 with one byte, so a second copy from the assets would show up in its
		// length.
		try (FileOutputStream out = new FileOutputStream(new File(SAVE_PATH, "bell.mp3"))) {
			out.write(1);
		}
		ListView list = Launch.launch().findViewById(R.id.lv_ringtones);
		// Still two rows means no duplicate inserts, and the one-byte file means nothing was
		// copied again.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals(1, new File(SAVE_PATH, "bell.mp3").length());
	}

	@Test
	public void tappingARowOpensItsOptions() throws Exception {
		Activity activity = Launch.launch();
		ListView list = activity.findViewById(R.id.lv_ringtones);
		Cursor row = (Cursor) list.getAdapter().getItem(1);
		long id = row.getLong(row.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
		String path = row.getString(row.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
		// Parking the shared cursor on row 0 means the click handler must find row 1 itself, not
		// read wherever the cursor was left.
		row.moveToFirst();
		shadowOf(list).performItemClick(1);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// The id travels as an int extra and is widened to long for the comparison, so ids must
		// fit in an int.
		assertEquals(id, intent.getIntExtra("id", -1));
		// A key press clicks the selected row without asking the adapter, so the cursor stays put.
		row.moveToFirst();
		list.performItemClick(list.getChildAt(1), 1, id);
		intent = shadowOf(activity).getNextStartedActivity();
		assertEquals("mif.apps.Christmasringtones.RINGTONEOPTIONS", intent.getAction());
		assertEquals(id, intent.getIntExtra("id", -1));
		assertEquals(path, intent.getStringExtra("path"));
		// Opening the options leaves the list running, unlike the tabs below.
		assertFalse(activity.isFinishing());
	}

	@Test
	public void eachTabHandsOffAndClosesTheList() throws Exception {
		int[] tabs = { R.id.imgbtn_more_ring, R.id.imgbtn_more_resource };
		String[] actions = { "mif.apps.Christmasringtones.MORERINGTONE", "mif.apps.Christmasringtones.MORERESOURCE" };
		for (int i = 0; i < tabs.length; i++) {
			// A fresh activity each round, since the tab click finishes the previous one.
			Activity activity = Launch.launch();
			activity.findViewById(tabs[i]).performClick();
			assertEquals(actions[i], shadowOf(activity).getNextStartedActivity().getAction());
			assertTrue(activity.isFinishing());
		}
	}

	@Test
	public void theBannerIsAskedForAnAdOnResume() throws Exception {
		AdView banner = Launch.launch().findViewById(R.id.adView_my_ringtone);
		// The AdView here only records its last request, so a non-null one shows the screen called
		// loadAd.
		assertNotNull(banner.getRequest());
	}
}
