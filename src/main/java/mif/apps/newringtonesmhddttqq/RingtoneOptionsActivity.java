/*
 * Shows one audio item from the media store, picked by the "id" int and "path" string extras of
 * the launching intent, and offers actions on it. onCreate builds the item's content URI from path
 * and id, reads its title and four category flags into a text view and four checkboxes, then
 * attaches listeners. Three buttons make the item the system default alarm, notification or
 * ringtone. Three more launch player, contacts or editor screens by action string, passing id and
 * path on. One deletes the file and its media row after confirmation, and each checkbox toggle
 * writes its flag back to the row.
 */
package mif.apps.newringtonesmhddttqq;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

public class RingtoneOptionsActivity extends Activity {
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before setContentView, so this call stays ahead of the
        // layout inflation.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ringtone_options);

        Intent intent = getIntent();
        // A missing "id" extra falls back to 0, so the URI below then ends in /0.
        final int ringtoneId = intent.getIntExtra("id",0);
        final String ringtonePath = intent.getStringExtra("path");
        // getContentUriForPath chooses the internal or external audio table from the path's
        // location, and appending the id narrows it to one row; with id 42 the URI ends in /42.
        final Uri ringtoneContentUri = MediaStore.Audio.Media.getContentUriForPath(ringtonePath);
        final Uri ringtoneUri = ContentUris.withAppendedId(ringtoneContentUri,ringtoneId);

        // Only the single row addressed by the URI can come back; when none does, the views keep
        // their layout defaults.
        Cursor ringtoneCursor = getContentResolver().query(ringtoneUri,null,null,null,null);
        // The checkboxes are set here, before their listeners are attached at the end of onCreate,
        // so loading the stored flags does not trigger update writes or toasts.
        if(ringtoneCursor.moveToFirst()){
            ((TextView)findViewById(R.id.tv_title)).setText(
            		ringtoneCursor.getString(ringtoneCursor.getColumnIndex(MediaStore.Audio.Media.TITLE)));
            ((CheckBox)findViewById(R.id.cbAlarmList)).setChecked(
            		ringtoneCursor.getInt(ringtoneCursor.getColumnIndex(MediaStore.Audio.Media.IS_ALARM))==1);
            ((CheckBox)findViewById(R.id.cbNotificationList)).setChecked(
            		ringtoneCursor.getInt(ringtoneCursor.getColumnIndex(MediaStore.Audio.Media.IS_NOTIFICATION))==1);
            ((CheckBox)findViewById(R.id.cbRingList)).setChecked(
            		ringtoneCursor.getInt(ringtoneCursor.getColumnIndex(MediaStore.Audio.Media.IS_RINGTONE))==1);
            ((CheckBox)findViewById(R.id.cbMusicList)).setChecked(
            		ringtoneCursor.getInt(ringtoneCursor.getColumnIndex(MediaStore.Audio.Media.IS_MUSIC))==1);
        }
        // The cursor is closed at once; the delete handler opens its own query later.
        ringtoneCursor.close();
        findViewById(R.id.btnAlarm).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// Writes the system's default alarm setting to point at this item, then confirms
				// and closes the screen.
				RingtoneManager.setActualDefaultRingtoneUri(getBaseContext(),RingtoneManager.TYPE_ALARM,ringtoneUri);
				Toast.makeText(getApplicationContext(),
					   getResources().getText(R.string.option_succeed_btnAlarm), Toast.LENGTH_SHORT).show();
				RingtoneOptionsActivity.this.finish();
			}
        });
        findViewById(R.id.btnNotification).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// Same pattern as the alarm button, but for the default notification sound.
				RingtoneManager.setActualDefaultRingtoneUri(getBaseContext(),RingtoneManager.TYPE_NOTIFICATION,ringtoneUri);
				Toast.makeText(getApplicationContext(),
					   getResources().getText(R.string.option_succeed_btnNotification), Toast.LENGTH_SHORT).show();
				RingtoneOptionsActivity.this.finish();
			}
        });
        findViewById(R.id.btnRing).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// Same pattern again, for the default phone ringtone.
				RingtoneManager.setActualDefaultRingtoneUri(getBaseContext(),RingtoneManager.TYPE_RINGTONE,ringtoneUri);
				Toast.makeText(getApplicationContext(),
					   getResources().getText(R.string.option_succeed_btnRingtone), Toast.LENGTH_SHORT).show();
				RingtoneOptionsActivity.this.finish();
			}
        });
        findViewById(R.id.btnPlay).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// An implicit intent resolved by action string, so the target is whatever activity
				// declares this action in its intent filter.
				intent.setAction("mif.apps.Christmasringtones.PLAYER");
				intent.putExtra("id", ringtoneId);
	        	intent.putExtra("path", ringtonePath);
	        	startActivity(intent);
	        	// Finishing here means Back from the player does not return to this options
	        	// screen.
	        	RingtoneOptionsActivity.this.finish();
			}
        });
        findViewById(R.id.btnContacts).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// Unlike the other launch buttons this one does not finish, so the user comes back
				// here afterwards.
				intent.setAction("mif.apps.Christmasringtones.CONTACTS");
				intent.putExtra("id", ringtoneId);
	        	intent.putExtra("path", ringtonePath);
	        	// The title comes from the text view, so it is the media store title loaded above
	        	// or the layout default if no row was found.
	        	intent.putExtra("title", ((TextView)findViewById(R.id.tv_title)).getText());
	        	startActivity(intent);
			}
        });
        findViewById(R.id.btnEdit).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// Passes the same id, path and displayed title as the contacts launch, then closes
				// this screen.
				intent.setAction("mif.apps.Christmasringtones.RINGTONEEDITOR");
				intent.putExtra("id", ringtoneId);
	        	intent.putExtra("path", ringtonePath);
	        	intent.putExtra("title", ((TextView)findViewById(R.id.tv_title)).getText());
	        	startActivity(intent);
	        	RingtoneOptionsActivity.this.finish();
			}
        });
        findViewById(R.id.btnDelete).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				
				// The negative button has no listener, so choosing it only dismisses the dialog.
				new AlertDialog.Builder(RingtoneOptionsActivity.this)
			    .setTitle(R.string.delete_alert_title)
			    .setMessage(R.string.delete_alert_message)
			    .setPositiveButton(R.string.delete_alert_yes, new DialogInterface.OnClickListener(){
			        @Override
			        public void onClick(DialogInterface dialog, int whichButton){
		        	    // Re-queries the row to read its DATA column, the file path recorded by
		        	    // the media store, instead of reusing the path extra.
		        	    Cursor c =  getContentResolver().query(ringtoneUri,null,null,null,null);
		        	    if(!c.moveToFirst()){
		        	    	Toast.makeText(getApplicationContext(),
		        	    		  					     	   R.string.delete_failed, Toast.LENGTH_SHORT).show();
		        	    }else{
		        	    	String filename = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
			        	    // The file is deleted first; if that fails the media row is left
			        	    // untouched and a failure toast is shown.
			        	    if(!(new File(filename)).delete()){
			        	    	Toast.makeText(getApplicationContext(), 
			     			     		  					R.string.delete_failed, Toast.LENGTH_SHORT).show();
			        	    	
			        	    }else{
			        	    	// Success is shown and the screen closed only when exactly one row
			        	    	// was removed; any other count leaves the activity open with no
			        	    	// message, although the file is already gone.
			        	    	if(getContentResolver().delete(ringtoneUri, null, null)==1){
			        	    		Toast.makeText(getApplicationContext(), 
			        			     		  					R.string.delete_succeed, Toast.LENGTH_SHORT).show();
			        			    RingtoneOptionsActivity.this.finish();
			        	    	}		        		
			        	    }
		        	    }
		        	    // Reached on every branch, so the cursor is closed whether the row was
		        	    // missing, the file delete failed or deletion succeeded.
		        	    c.close();
			        }
			    })
			    .setNegativeButton(R.string.delete_alert_no, null)
			    .show();

			}

        });
        ((CheckBox)findViewById(R.id.cbAlarmList)).setOnCheckedChangeListener(new OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				// Writes the alarm flag as a boolean to the item's row; the toast is picked by the
				// new checked state and shown whatever count update returns.
				ContentValues values = new ContentValues();
				String succeedMsg;
				if(isChecked){
					values.put(MediaStore.Audio.Media.IS_ALARM, true);
					succeedMsg=(String)getResources().getText(R.string.option_succeed_multiAddAlarms);
				}
				else{
					values.put(MediaStore.Audio.Media.IS_ALARM, false);
					succeedMsg=(String)getResources().getText(R.string.option_succeed_multiRemoveAlarms);
				}
				getContentResolver().update(ringtoneUri,values,null,null);
				Toast.makeText(getApplicationContext(), succeedMsg,Toast.LENGTH_SHORT).show();
			}
        });
        ((CheckBox)findViewById(R.id.cbNotificationList)).setOnCheckedChangeListener(new OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				// Same toggle pattern as the alarm list, applied to the notification flag.
				ContentValues values = new ContentValues();
				String succeedMsg;
				if(isChecked){
					values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
					succeedMsg=(String)getResources().getText(R.string.option_succeed_multiAddNotifications);
				}else{
					values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
					succeedMsg=(String)getResources().getText(R.string.option_succeed_multiRemoveNotifications);
				}
				getContentResolver().update(ringtoneUri, values, null, null);
				Toast.makeText(getApplicationContext(), succeedMsg, Toast.LENGTH_SHORT).show();
			}
        });
        ((CheckBox)findViewById(R.id.cbRingList)).setOnCheckedChangeListener(new OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				// Same toggle pattern, applied to the ringtone flag.
				ContentValues values = new ContentValues();
				String succeedMsg;
				if(isChecked){
					values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
					succeedMsg=(String)getResources().getText(R.string.option_succeed_multiAddRingtones);
				}else{
					values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
					succeedMsg=(String)getResources().getText(R.string.option_succeed_multiRemoveRingtones);
				}
				getContentResolver().update(ringtoneUri, values, null, null);
				Toast.makeText(getApplicationContext(), succeedMsg, Toast.LENGTH_SHORT).show();
			}
        });
        ((CheckBox)findViewById(R.id.cbMusicList)).setOnCheckedChangeListener(new OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				// Same toggle pattern, applied to the music flag; each toggle issues one update
				// against ringtoneUri.
				ContentValues values = new ContentValues();
				String succeedMsg;
				if(isChecked){
					values.put(MediaStore.Audio.Media.IS_MUSIC,true);
					succeedMsg=(String)getResources().getText(R.string.option_succeed_multiAddMusics);
				}else{
					values.put(MediaStore.Audio.Media.IS_MUSIC,false);
					succeedMsg=(String)getResources().getText(R.string.option_succeed_multiRemoveMusics);
				}
				getContentResolver().update(ringtoneUri, values, null, null);
				Toast.makeText(getApplicationContext(), succeedMsg, Toast.LENGTH_SHORT).show();
			}
        });
    }
}
