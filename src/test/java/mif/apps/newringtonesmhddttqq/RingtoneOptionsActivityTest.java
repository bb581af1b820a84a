/*
 * Tests the options screen for one media store row, and holds the helpers that PlayerActivityTest
 * also uses. addRow writes a one-byte file into the save folder and inserts its row, intent builds
 * the id and path extras the screens expect, flags reads a row's four flags back, and answerDelete
 * drives the delete button and its confirmation dialog. setUp inserts a row with no flags ahead of
 * the row under test, so the tested row never has the first id.
 */
package mif.apps.newringtonesmhddttqq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.widget.CheckBox;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RingtoneOptionsActivityTest {
	/**
	 * This order fixes the order of addRow's flags, of the values flags() returns and of the
	 * checkbox arrays in the tests.
	 */
	static final String[]	FLAGS	= { MediaStore.Audio.Media.IS_ALARM, MediaStore.Audio.Media.IS_NOTIFICATION,
			MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_MUSIC };
	private Uri				row;

	/** A file in the save folder and its media store row, with the flags in the order of FLAGS. */
	static Uri addRow(String title, int... flags) throws Exception {
		// Named after the title, so intent() rebuilds the same path from the title alone.
		File file = new File(MyRingtoneActivityTest.SAVE_PATH, title + ".mp3");
		// The folder may not exist, since host only empties it when it is there.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), new byte[] { 1 });
		ContentValues values = new ContentValues();
		values.put(MediaStore.Audio.Media.DATA, file.getPath());
		values.put(MediaStore.Audio.Media.TITLE, title);
		values.put(MediaStore.Audio.Media.MIME_TYPE, "audio/mpeg");
		// flags needs at least four values, or this throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < FLAGS.length; i++) {
			values.put(FLAGS[i], flags[i]);
		}
		// getContentUriForPath picks the table for the path's volume; the returned URI is that
		// table with the new _id appended.
		return RuntimeEnvironment.getApplication().getContentResolver().insert(
				MediaStore.Audio.Media.getContentUriForPath(file.getPath()), values);
	}

	static Intent intent(String action, Uri row, String title) {
		// The id is narrowed to int, the type the screens read it as.
		return new Intent(action).putExtra("id", (int) ContentUris.parseId(row))
				.putExtra("path", MyRingtoneActivityTest.SAVE_PATH + "/" + title + ".mp3");
	}

	static int[] flags(Uri row) {
		// The projection is FLAGS, so columns 0 to 3 come back in FLAGS order.
		try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(row, FLAGS, null, null, null)) {
			// No row means it was deleted; the delete tests check for this null.
			if (!c.moveToFirst()) {
				return null;
			}
			return new int[] { c.getInt(0), c.getInt(1), c.getInt(2), c.getInt(3) };
		}
	}

	static void answerDelete(Activity activity, int button) {
		activity.findViewById(R.id.btnDelete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		// Drains the looper so the work run by the dialog button, such as a toast or finish, is
		// done before asserting.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Before
	public void setUp() throws Exception {
		Launch.host();
		addRow("other", 0, 0, 0, 0);
		// In FLAGS order: alarm and ringtone set, notification and music clear.
		row = addRow("tone", 1, 0, 1, 0);
	}

	private Activity open() throws Exception {
		return Launch.start(intent("mif.apps.Christmasringtones.RINGTONEOPTIONS", row, "tone"));
	}

	@Test
	public void showsTheTitleAndFlagsAndWritesNothing() throws Exception {
		Activity activity = open();
		assertEquals("tone", ((TextView) activity.findViewById(R.id.tv_title)).getText().toString());
		int[] boxes = { R.id.cbAlarmList, R.id.cbNotificationList, R.id.cbRingList, R.id.cbMusicList };
		boolean[] shown = { true, false, true, false };
		for (int i = 0; i < boxes.length; i++) {
			assertEquals(shown[i], ((CheckBox) activity.findViewById(boxes[i])).isChecked());
		}
		// No toast shows the screen wrote no flags just by showing them.
		assertEquals(0, ShadowToast.shownToastCount());
	}

	@Test
	public void eachDefaultButtonSetsThatSystemDefaultAndCloses() throws Exception {
		int[] buttons = { R.id.btnAlarm, R.id.btnNotification, R.id.btnRing };
		String[] settings = { Settings.System.ALARM_ALERT, Settings.System.NOTIFICATION_SOUND, Settings.System.RINGTONE };
		String[] toasts = { "Set as the alarm sound.", "Set as the notification sound.", "Set as the ringtone." };
		for (int i = 0; i < buttons.length; i++) {
			Activity activity = open();
			activity.findViewById(buttons[i]).performClick();
			// The system setting holds the row's content URI as a string.
			assertEquals(row.toString(), Settings.System.getString(activity.getContentResolver(), settings[i]));
			assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
			assertTrue(activity.isFinishing());
		}
	}

	@Test
	public void eachCheckboxWritesOnlyItsOwnFlag() throws Exception {
		Activity activity = open();
		int[] boxes = { R.id.cbAlarmList, R.id.cbNotificationList, R.id.cbRingList, R.id.cbMusicList };
		String[] toasts = { "Removed from the alarm list.", "Added to the notification list.",
				"Removed from the ringtone list.", "Added to the music list." };
		int[] expected = { 1, 0, 1, 0 };
		for (int i = 0; i < boxes.length; i++) {
			activity.findViewById(boxes[i]).performClick();
			// Flips the expected flag, e.g. alarm 1 becomes 0, matching the toast that says
			// removed.
			expected[i] = 1 - expected[i];
			assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
			// All four flags are compared after each click, so a write to any other flag fails the
			// test.
			assertEquals(Arrays.toString(expected), Arrays.toString(flags(row)));
		}
	}

	@Test
	public void playContactsAndEditHandOff() throws Exception {
		int[] buttons = { R.id.btnPlay, R.id.btnContacts, R.id.btnEdit };
		String[] actions = { "PLAYER", "CONTACTS", "RINGTONEEDITOR" };
		// Only the player hand-off carries no title.
		String[] titles = { null, "tone", "tone" };
		// Contacts is the one hand-off that keeps the options screen open.
		boolean[] closes = { true, false, true };
		for (int i = 0; i < buttons.length; i++) {
			Activity activity = open();
			activity.findViewById(buttons[i]).performClick();
			Intent next = shadowOf(activity).getNextStartedActivity();
			assertEquals("mif.apps.Christmasringtones." + actions[i], next.getAction());
			assertEquals(ContentUris.parseId(row), next.getIntExtra("id", -1));
			assertEquals(MyRingtoneActivityTest.SAVE_PATH + "/tone.mp3", next.getStringExtra("path"));
			CharSequence title = next.getCharSequenceExtra("title");
			assertEquals(titles[i], title == null ? null : title.toString());
			assertEquals(closes[i], activity.isFinishing());
		}
	}

	@Test
	public void deleteAsksFirstThenDeletesFileAndRow() throws Exception {
		File file = new File(MyRingtoneActivityTest.SAVE_PATH, "tone.mp3");
		Activity activity = open();
		// Cancel leaves the file, the row and the screen in place.
		answerDelete(activity, AlertDialog.BUTTON_NEGATIVE);
		assertTrue(file.exists());
		assertEquals(4, flags(row).length);
		assertFalse(activity.isFinishing());

		answerDelete(activity, AlertDialog.BUTTON_POSITIVE);
		assertFalse(file.exists());
		assertEquals(null, flags(row));
		assertEquals("The ringtone was deleted.", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void deleteFailsWhenTheFileCannotBeDeletedOrTheRowIsGone() throws Exception {
		// Removing the file first makes the delete fail, and the row must then be kept.
		new File(MyRingtoneActivityTest.SAVE_PATH, "tone.mp3").delete();
		Activity activity = open();
		answerDelete(activity, AlertDialog.BUTTON_POSITIVE);
		assertEquals("The ringtone could not be deleted.", ShadowToast.getTextOfLatestToast());
		assertEquals(4, flags(row).length);
		assertFalse(activity.isFinishing());

		RuntimeEnvironment.getApplication().getContentResolver().delete(row, null, null);
		// Clears the earlier failure toast so the next assertion sees a new one.
		ShadowToast.reset();
		activity = open();
		// With its row gone the screen shows an empty title, and its delete still fails.
		assertEquals("", ((TextView) activity.findViewById(R.id.tv_title)).getText().toString());
		answerDelete(activity, AlertDialog.BUTTON_POSITIVE);
		assertEquals("The ringtone could not be deleted.", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
	}
}
