/*
 * Tests the player screen opened with the PLAYER action for one media store row. setUp adds three
 * rows through RingtoneOptionsActivityTest.addRow and gives the shadow media player a length for
 * each row's content URI, so only a data source built from that URI has a known length; open(i)
 * then starts the screen with row i's id and path. The helpers reach into the activity: the
 * MediaPlayer in its m_Player field, a TextView's text and the resource behind the play/pause
 * icon.
 */
package mif.apps.newringtonesmhddttqq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
	private static final String[]	TITLES		= { "alpha", "bravo", "charlie" };
	/**
	 * Lengths in ms, parallel to TITLES: 75500 ms is 75 whole seconds, shown as 01:15; 605000 ms
	 * is 605 s, shown as 10:05; 3000 is short enough to play to its end within a test.
	 */
	private static final int[]		DURATIONS	= { 75500, 605000, 3000 };
	private final Uri[]				rows		= new Uri[TITLES.length];

	@Before
	public void setUp() throws Exception {
		Launch.host();
		for (int i = 0; i < TITLES.length; i++) {
			// Flags 1,1,1,1 in FLAGS order: alarm, notification, ringtone and music all set.
			rows[i] = RingtoneOptionsActivityTest.addRow(TITLES[i], 1, 1, 1, 1);
			// The info is keyed by the data source made from the row's content URI; the delta row
			// in the last test gets none, which is why the player cannot open it.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), rows[i]),
					new ShadowMediaPlayer.MediaInfo(DURATIONS[i], 0));
		}
	}

	private Activity open(int i) throws Exception {
		return Launch.start(RingtoneOptionsActivityTest.intent("mif.apps.Christmasringtones.PLAYER", rows[i], TITLES[i]));
	}

	private static ShadowMediaPlayer player(Activity activity) {
		// Reads the private field by its name, so renaming m_Player breaks every test that calls
		// this.
		return shadowOf((MediaPlayer) ReflectionHelpers.getField(activity, "m_Player"));
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static int icon(Activity activity) {
		// getCreatedFromResId gives the drawable resource the icon was made from, which tells play
		// and pause apart.
		return shadowOf(((ImageView) activity.findViewById(R.id.btnPlayPause)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void showsTitleAndDurationAndPlaysOnResume() throws Exception {
		String[] times = { "01:15", "10:05" };
		for (int i = 0; i < times.length; i++) {
			Activity activity = open(i);
			assertEquals(TITLES[i], text(activity, R.id.tv_ringtonetitle));
			assertEquals(times[i], text(activity, R.id.tv_ringtonetime));
			// The sound is already playing once setup has run through resume.
			assertEquals(State.STARTED, player(activity).getState());
		}
	}

	@Test
	public void playPauseSwapsTheIconAndTheProgressFollowsPlayback() throws Exception {
		Activity activity = open(2);
		ProgressBar progress = activity.findViewById(R.id.pb_play);
		// The first click pauses, since playback started on resume.
		activity.findViewById(R.id.btnPlayPause).performClick();
		assertEquals(State.PAUSED, player(activity).getState());
		assertEquals(R.drawable.player_btnplay, icon(activity));
		activity.findViewById(R.id.btnPlayPause).performClick();
		assertEquals(State.STARTED, player(activity).getState());
		assertEquals(R.drawable.player_btnpause, icon(activity));

		// Advances the looper's clock by one second, running the progress updates posted
		// meanwhile.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals(3000, progress.getMax());
		assertEquals(player(activity).getCurrentPositionRaw(), progress.getProgress());
		// At least 900 ms leaves room for the update interval within the one second played.
		assertTrue(progress.getProgress() >= 900);
		// Another 3000 ms passes the end at 3000 ms, so completion resets the bar to 0 and the
		// icon to play.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
		assertEquals(0, progress.getProgress());
		assertEquals(R.drawable.player_btnplay, icon(activity));
	}

	@Test
	public void previousAndNextOpenTheNeighbourInListOrderAndWrap() throws Exception {
		// Each case is {opened row, button, row expected next}: next from the last row wraps to
		// the first, previous from the first wraps to the last.
		int[][] cases = { { 1, R.id.btnNext, 2 }, { 2, R.id.btnNext, 0 }, { 1, R.id.btnPrevious, 0 },
				{ 0, R.id.btnPrevious, 2 } };
		for (int[] c : cases) {
			Activity activity = open(c[0]);
			activity.findViewById(c[1]).performClick();
			Intent next = shadowOf(activity).getNextStartedActivity();
			assertEquals("mif.apps.Christmasringtones.PLAYER", next.getAction());
			assertEquals(ContentUris.parseId(rows[c[2]]), next.getIntExtra("id", -1));
			assertEquals(MyRingtoneActivityTest.SAVE_PATH + "/" + TITLES[c[2]] + ".mp3", next.getStringExtra("path"));
			// The current sound is stopped before handing off, and the player closes.
			assertEquals(State.STOPPED, player(activity).getState());
			assertTrue(activity.isFinishing());
		}
	}

	@Test
	public void deleteEditAndBack() throws Exception {
		Activity activity = open(0);
		// Confirms the delete in the dialog; flags returning null below means the row is gone too.
		RingtoneOptionsActivityTest.answerDelete(activity, AlertDialog.BUTTON_POSITIVE);
		assertFalse(new File(MyRingtoneActivityTest.SAVE_PATH, "alpha.mp3").exists());
		assertNull(RingtoneOptionsActivityTest.flags(rows[0]));
		assertEquals("The ringtone was deleted.", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());

		activity = open(1);
		activity.findViewById(R.id.btnEdit).performClick();
		Intent edit = shadowOf(activity).getNextStartedActivity();
		assertEquals("mif.apps.Christmasringtones.RINGTONEEDITOR", edit.getAction());
		assertEquals(ContentUris.parseId(rows[1]), edit.getIntExtra("id", -1));
		assertEquals(MyRingtoneActivityTest.SAVE_PATH + "/bravo.mp3", edit.getStringExtra("path"));
		assertEquals("bravo", edit.getCharSequenceExtra("title").toString());
		assertTrue(activity.isFinishing());

		activity = open(2);
		// Back does not just close: it reopens the options for the same row and stops playback.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Intent back = shadowOf(activity).getNextStartedActivity();
		assertEquals("mif.apps.Christmasringtones.RINGTONEOPTIONS", back.getAction());
		assertEquals(ContentUris.parseId(rows[2]), back.getIntExtra("id", -1));
		assertEquals(MyRingtoneActivityTest.SAVE_PATH + "/charlie.mp3", back.getStringExtra("path"));
		assertEquals(State.STOPPED, player(activity).getState());
		assertTrue(activity.isFinishing());

		activity = open(1);
		// The shadow is taken before destroy, so the state is read from the same player
		// afterwards.
		ShadowMediaPlayer playing = player(activity);
		ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(activity);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		// END is the shadow's state after release(), so destroy released the player.
		assertEquals(State.END, playing.getState());
	}

	@Test
	public void aRowThePlayerCannotOpenShowsItsTitleAndNoControls() throws Exception {
		// No media info is registered for this row, so the player cannot open it.
		Uri row = RingtoneOptionsActivityTest.addRow("delta", 1, 1, 1, 1);
		Activity activity = Launch.start(RingtoneOptionsActivityTest.intent("mif.apps.Christmasringtones.PLAYER", row, "delta"));
		assertEquals("delta", text(activity, R.id.tv_ringtonetitle));
		// Every control is clicked; none may start a screen, show a dialog or finish the activity.
		for (int id : new int[] { R.id.btnPrevious, R.id.btnPlayPause, R.id.btnNext, R.id.btnDelete, R.id.btnEdit }) {
			activity.findViewById(id).performClick();
		}
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(activity.isFinishing());
	}
}
