/*
 * Plays one media store audio item chosen by the id and path extras, shows its title and length,
 * and offers play/pause, previous, next, delete and edit. onCreate builds the item's content URI,
 * reads its title and creates the MediaPlayer; the buttons and the progress handler are wired only
 * when that player exists. The player, handler and progress bar are fields shared by the listeners
 * and the lifecycle methods. onResume restarts playback, the handler polls the position while
 * playing, and onDestroy stops and releases the player. Previous and next rebuild the same merged
 * list the ringtone screen shows, find the current id in it, and relaunch this screen for the
 * neighbouring row.
 */
package mif.apps.newringtonesmhddttqq;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MergeCursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.Media;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

import younger.lee.soundfile.CheapSoundFile;

public class PlayerActivity extends Activity {
	/**
	 * Same projections as the list screen, so createCursor here yields the same rows in the same
	 * order, and previous and next step through what the user saw.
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
	/**
	 * Null when MediaPlayer.create fails; every lifecycle method checks this before using it.
	 */
	private MediaPlayer				m_Player			= null;
	/**
	 * Created with the player in onCreate and non-null whenever m_Player is, so onDestroy can use
	 * it under the same check.
	 */
	private Handler					m_ProgressHandler	= null;
	private ProgressBar				pb_play				= null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.player_page);
		Intent intent = getIntent();
		// An id of 0 is used when the extra is missing.
		final int ringtoneId = intent.getIntExtra("id", 0);
		final String ringtonePath = intent.getStringExtra("path");

		// The collection, external or internal, is chosen from the path, and the id is then
		// appended to address the single row.
		Uri uri = MediaStore.Audio.Media.getContentUriForPath(ringtonePath);
		final Uri ringtoneUri = ContentUris.withAppendedId(uri, ringtoneId);
		Cursor c = getContentResolver().query(ringtoneUri, null, null, null,
				null);
		// The title is set only if the row still exists.
		if (c.moveToFirst()) {
			TextView ringtonename_tv = findViewById(R.id.tv_ringtonetitle);
			String ringtonename = c.getString(c
					.getColumnIndex(MediaStore.MediaColumns.TITLE));
			ringtonename_tv.setText(ringtonename);
		}
		c.close();
		
		// MediaPlayer.create returns an already prepared player, or null if the URI cannot be
		// opened; in the null case the screen shows only the title.
		m_Player = MediaPlayer.create(this, ringtoneUri);
		if (m_Player != null) {
			m_Player
					.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

						@Override
						public void onCompletion(MediaPlayer mp) {
							((ImageView) findViewById(R.id.btnPlayPause))
									.setImageResource(R.drawable.player_btnplay);
							// On completion the icon goes back to play and the bar to zero. The
							// polling loop ends by itself because the player is no longer playing.
							pb_play.setProgress(0);
						}
					});
			// Formats the duration in ms as MM:SS, each part zero-padded below 10: 75500 ms gives
			// 1 minute and 15 seconds, shown as 01:15.
			int mil = m_Player.getDuration();
			String minutes = (mil / 60000 >= 10 ? "" : "0") + mil / 60000 + "";
			String seconde = (mil % 60000 / 1000 >= 10 ? "" : "0") + mil
					% 60000 / 1000 + "";
			TextView ringtonetime_tv = findViewById(R.id.tv_ringtonetime);
			ringtonetime_tv.setText(minutes + ":" + seconde);
			ImageView btn_playpause = findViewById(R.id.btnPlayPause);
			btn_playpause.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (m_Player.isPlaying()) {
						m_Player.pause();
						((ImageView) findViewById(R.id.btnPlayPause))
								.setImageResource(R.drawable.player_btnplay);
					} else {
						m_Player.start();
						// The progress loop stops whenever the player is not playing, so each
						// resume has to restart it.
						m_ProgressHandler.sendEmptyMessage(0);
						((ImageView) findViewById(R.id.btnPlayPause))
								.setImageResource(R.drawable.player_btnpause);
					}

				}
			});
			ImageView btn_pre = findViewById(R.id.btnPrevious);
			btn_pre.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Rebuilds the merged list and scans it for the current id; if the id is not
					// found the loop ends and nothing happens.
					Cursor pre_c = PlayerActivity.this.createCursor("");
					while (pre_c.moveToNext()) {
						if (pre_c.getInt(pre_c.getColumnIndex(Media._ID)) == ringtoneId) {
							// Step back, wrapping around to the last ringtone.
							if (pre_c.isFirst()) {
								if (pre_c.moveToLast()) {
									;
								} else {
									Toast
											.makeText(
													getApplicationContext(),
													R.string.previous_ringtone_error,
													Toast.LENGTH_SHORT).show();
									return;
								}
							} else {
								if (pre_c.moveToPrevious()) {
									;
								} else {
									Toast
											.makeText(
													getApplicationContext(),
													R.string.previous_ringtone_error,
													Toast.LENGTH_SHORT).show();
									return;
								}
							}
							// Playback stops before a new player screen opens for the chosen row's
							// id and path; this screen then finishes rather than staying under the
							// new one.
							m_Player.stop();
							Intent intent = new Intent();
							intent
									.setAction("mif.apps.Christmasringtones.PLAYER");
							intent.putExtra("id", pre_c.getInt(pre_c
									.getColumnIndex(Media._ID)));
							intent.putExtra("path", pre_c.getString(pre_c
									.getColumnIndex(Media.DATA)));
							PlayerActivity.this.startActivity(intent);
							pre_c.close();
							PlayerActivity.this.finish();
							break;
						}
					}
				}

			});
			ImageView btn_next = findViewById(R.id.btnNext);
			btn_next.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Mirror of previous: scans for the current id, then steps forward, wrapping
					// from the last row to the first.
					Cursor next_c = PlayerActivity.this.createCursor("");
					while (next_c.moveToNext()) {
						if (next_c.getInt(next_c.getColumnIndex(Media._ID)) == ringtoneId) {
							// Step forward, wrapping around to the first ringtone.
							if (next_c.isLast()) {
								if (next_c.moveToFirst()) {
									;
								} else {
									Toast
											.makeText(
													getApplicationContext(),
													R.string.next_ringtone_error,
													Toast.LENGTH_SHORT).show();
									return;
								}
							} else {
								if (next_c.moveToNext()) {
									;
								} else {
									Toast
											.makeText(
													getApplicationContext(),
													R.string.next_ringtone_error,
													Toast.LENGTH_SHORT).show();
									return;
								}
							}
							m_Player.stop();
							Intent intent = new Intent();
							intent
									.setAction("mif.apps.Christmasringtones.PLAYER");
							intent.putExtra("id", next_c.getInt(next_c
									.getColumnIndex(Media._ID)));
							intent.putExtra("path", next_c.getString(next_c
									.getColumnIndex(Media.DATA)));
							PlayerActivity.this.startActivity(intent);
							next_c.close();
							PlayerActivity.this.finish();
							break;

						}
					}
				}

			});
			ImageView btn_delete = findViewById(R.id.btnDelete);
			btn_delete.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					new AlertDialog.Builder(PlayerActivity.this).setTitle(
							R.string.delete_alert_title).setMessage(
							R.string.delete_alert_message).setPositiveButton(
							R.string.delete_alert_yes,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Re-reads the row to get its file path before anything is
									// deleted.
									Cursor c = PlayerActivity.this
											.getContentResolver().query(
													ringtoneUri, null, null,
													null, null);
									if (c.moveToFirst()) {
										String path = c
												.getString(c
														.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
										File ringfile = new File(path);
										// The file is removed first, and the media store row is
										// deleted only if that succeeded. Success is reported, and
										// the screen closed, only when exactly one row was
										// removed.
										if (ringfile.delete()) {
											int sd_delete = PlayerActivity.this
													.getContentResolver()
													.delete(ringtoneUri, null,
															null);
											if (sd_delete == 1) {
												Toast
														.makeText(
																getApplicationContext(),
																R.string.delete_succeed,
																Toast.LENGTH_SHORT)
														.show();
												PlayerActivity.this.finish();
											}
										} else {
											Toast
													.makeText(
															getApplicationContext(),
															R.string.delete_failed,
															Toast.LENGTH_SHORT)
													.show();
										}
									} else {
										// A missing row for the URI counts as a failed delete.
										Toast.makeText(getApplicationContext(),
												R.string.delete_failed,
												Toast.LENGTH_SHORT).show();
									}
									c.close();

								}
							}).setNegativeButton(R.string.delete_alert_no,
							null).show();

				}

			});
			ImageView btn_edit = findViewById(R.id.btnEdit);
			btn_edit.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Hands the editor the same id and path plus the title currently shown, then
					// finishes.
					Intent intent = new Intent();
					intent.setAction("mif.apps.Christmasringtones.RINGTONEEDITOR");
					intent.putExtra("id", ringtoneId);
					intent.putExtra("path", ringtonePath);
					intent.putExtra("title",((TextView)PlayerActivity.this.findViewById(R.id.tv_ringtonetitle)).getText());
					PlayerActivity.this.startActivity(intent);
					PlayerActivity.this.finish();
				}

			});
			pb_play = findViewById(R.id.pb_play);
			// The bar's range is the duration in ms, so getCurrentPosition can be set on it
			// directly.
			pb_play.setMax(mil);
			// Updates the progress bar every 100 ms while playing.
			m_ProgressHandler = new Handler() {

				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					// Re-posts itself every 100 ms only while playing, so a pause, completion or
					// stop ends the loop without removing messages.
					if (m_Player.isPlaying()) {
						pb_play.setProgress(m_Player.getCurrentPosition());
						PlayerActivity.this.m_ProgressHandler
								.sendEmptyMessageDelayed(0, 100);
					}
				}

			};
			m_ProgressHandler.sendEmptyMessage(0);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Starts playback on every resume, from the beginning, through startPlayer.
		if (m_Player != null) {
			startPlayer();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops playback and releases the player when the screen is destroyed. Pending progress
		// updates are dropped first, so none reaches the released player.
		if (m_Player != null) {
			m_Player.stop();
			m_ProgressHandler.removeMessages(0);
			m_Player.release();
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back stops playback, opens the options screen with the id and path this screen received,
		// and finishes; the event still goes on to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (m_Player != null) {
				m_Player.stop();
			}
			Intent intent_get = getIntent();
			Intent intent = new Intent();
			intent.setAction("mif.apps.Christmasringtones.RINGTONEOPTIONS");
			intent.putExtra("id", intent_get.getIntExtra("id", 0));
			intent.putExtra("path", intent_get.getStringExtra("path"));
			startActivity(intent);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * stop moves the player into the stopped state, from which it must be prepared again before
	 * start; this holds for the already prepared player from create too. Exceptions are dropped,
	 * which leaves the player silent.
	 */
	private void startPlayer() {
		if (m_Player != null) {
			try {
				m_Player.stop();
				m_Player.prepare();
				m_Player.start();
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Same query as on the list screen: n OR'd extension LIKE tests, one NOT LIKE for the scratch
	 * path, and three keyword tests for a non-empty filter, with arguments appended in placeholder
	 * order. Previous and next pass an empty filter.
	 */
	private Cursor createCursor(String filter) {
		final ArrayList<String> args = new ArrayList<String>();
		String where = "(";
		// Match on the file type.
		for (String extension : CheapSoundFile.getSupportedExtensions()) {
			args.add("%." + extension);
			// The opening "(" gives a length of 1 before the first test, so OR is added only
			// between tests.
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

		// The activity manages these cursors, so they are closed with the screen even where no
		// explicit close runs.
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

}
