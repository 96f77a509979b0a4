/*
 * Records microphone audio into an AMR-WB file, registers it with the media store, and uploads it
 * with the session and agent id. The record button toggles: the first tap calls start, which picks
 * external storage if mounted, otherwise the data directory, and prepares a MediaRecorder; the
 * second tap calls stop and then processaudiofile. The upload button runs AudioFileUploadTask only
 * when the file exists. The recording flag and mr are shared by onClick, stop and onDestroy.
 */
package com.ixroza.armor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.ixroza.armor.helper.HelperHttp;
import com.ixroza.armor.helper.UserData;
import com.ixroza.armor.helper.Utils;

import java.io.File;
import java.io.IOException;

public class AudioRecordingActivity extends Activity implements View.OnClickListener {

	ImageView ivRecord;
	ImageView ivUpload;

	ProgressBar pb;

	int armortype = 0;

	/**
	 * Used as the file-name prefix suffix and sent with the upload.
	 */
	String session = "";

	/**
	 * True from the tap that starts recording until the tap that stops it, and checked by
	 * onDestroy.
	 */
	boolean recording = false;

	/**
	 * Reused across recordings; start creates a new file only when this is null or the file no
	 * longer exists.
	 */
	File audiofile = null;

	MediaRecorder mr;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate( savedInstanceState );

		setContentView( R.layout.recording );

		ivRecord = ( ImageView ) findViewById( R.id.ivRecord );
		ivUpload = ( ImageView ) findViewById( R.id.ivUpload );

		pb = ( ProgressBar ) findViewById( R.id.progressBar1 );

		ivRecord.setOnClickListener( this );
		ivUpload.setOnClickListener( this );

		armortype = getIntent().getIntExtra( "armortypeid", 0 );

		session = getIntent().getStringExtra( "session" );
	}

	@Override
	protected void onResume() {
		super.onResume();

		AgentsArmor.activityResumed();
	}

	@Override
	protected void onPause() {
		super.onPause();

		AgentsArmor.activityPaused();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Releases the recorder if the activity ends mid-recording.
		if( recording )
			stop();
	}

	@Override
	public void onClick(View v) {
		if( ivRecord == v ) {
			if( recording == false ) {
				ivUpload.setVisibility( View.INVISIBLE );

				ivRecord.setImageResource( R.drawable.recording_red );

				// Set before start so the catch below can restore the idle state if start throws.
				recording = true;

				try {
					pb.setVisibility( View.VISIBLE );
					start();
				}
				catch( Exception e ) {
					e.printStackTrace();

					// A recorder created before prepare or start failed still holds resources.
					if( mr != null )
						mr.release();

					recording = false;

					ivRecord.setImageResource( R.drawable.recording_green );

					pb.setVisibility( View.GONE );
				}

			}
			else {
				recording = false;
				ivRecord.setImageResource( R.drawable.recording_green );

				ivUpload.setVisibility( View.VISIBLE );

				try {
					stop();
					pb.setVisibility( View.GONE );
				}
				catch( Exception e ) {
					e.printStackTrace();
				}

				// Runs even if stop threw, so the file is still registered.
				processaudiofile();
			}
		}

		if( ivUpload == v ) {
			// A successful upload deletes the file, so this check blocks uploading it twice.
			if( audiofile != null && audiofile.isFile() )
				new AudioFileUploadTask().execute( audiofile );
		}

	}

	protected void start() throws IOException {
		File sampleDir = null;

		if( Environment.getExternalStorageState().equals( Environment.MEDIA_MOUNTED ) ) {
			sampleDir = Environment.getExternalStorageDirectory();
		}
		else {
			sampleDir = Environment.getDataDirectory();
		}

		// createTempFile inserts generated characters between the prefix and ".amr", giving a new
		// name each time.
		if( audiofile == null ) {
			try {
				audiofile = File.createTempFile( "Voice" + session, ".amr", sampleDir );
			}
			catch( IOException e ) {
				// createTempFile throws IO exception
				Utils.showCustomDialog( getText( R.string.error ), getText( R.string.nosdcard ), this );

				Log.e( "AudioRecording", "sdcard access error" );

				e.printStackTrace();

				// Returning here leaves mr unconfigured, so onClick's catch is not reached and the
				// UI is reset here instead.
				recording = false;

				ivRecord.setImageResource( R.drawable.recording_green );

				pb.setVisibility( View.GONE );

				return;
			}
		}
		else if( audiofile != null && !audiofile.exists() ) {
			try {
				audiofile = File.createTempFile( "Voice" + session, ".amr", sampleDir );
			}
			catch( IOException e ) {
				Log.e( "AudioRecording", "sdcard access error" );

				recording = false;

				return;
			}
		}

		// MediaRecorder needs this order: source, format, encoder, output file, prepare, then
		// start.
		mr = new MediaRecorder();
		// we use the MIC to get the sound
		mr.setAudioSource( MediaRecorder.AudioSource.MIC );

		// we use the AMR-WB output format, which the file's name and media type give
		mr.setOutputFormat( MediaRecorder.OutputFormat.AMR_WB );

		// we set the audio encoder to AMR_WB
		mr.setAudioEncoder( MediaRecorder.AudioEncoder.AMR_WB );

		// we set the output file

		mr.setOutputFile( audiofile.getAbsolutePath() );

		try {
			mr.prepare();
		}
		catch( IllegalStateException e ) {
			e.printStackTrace();
			// Rethrown so onClick's catch releases the recorder and resets the UI.
			throw e;
		}
		catch( IOException e ) {
			e.printStackTrace();
			throw e;
		}

		mr.start();

	}

	protected void stop() {

		try {
			// stop can throw when almost nothing was recorded; finally still releases the
			// recorder.
			mr.stop();
		}
		catch( IllegalStateException e ) {
			e.printStackTrace();
		}
		catch( Exception e ) {
			e.printStackTrace();
		}
		finally {
			mr.release();
		}

	}

	protected void processaudiofile() {

		// media store entry for the new audio
		final ContentValues values = new ContentValues( 4 );

		final long current = System.currentTimeMillis();

		values.put( MediaStore.Audio.Media.TITLE, audiofile.getName() );
		// DATE_ADDED is in seconds, e.g. 5000 ms becomes 5.
		values.put( MediaStore.Audio.Media.DATE_ADDED, ( int ) ( current / 1000 ) );
		values.put( MediaStore.Audio.Media.MIME_TYPE, "audio/amr-wb" );

		// the processed audio is on audiofile.getAbsolutePath() path

		final ContentResolver contentResolver = getContentResolver();

		final Uri base = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		contentResolver.insert( base, values );

		// Asks the media scanner to index the new file.
		sendBroadcast( new Intent( Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile( audiofile ) ) );
	}

	public class AudioFileUploadTask extends AsyncTask< File, Void, String > {

		ProgressDialog pdg;

		@Override
		protected String doInBackground( File ... params ) {

			// Uploads the audiofile field rather than params; the agent id is turned into a string
			// by concatenation.
			return HelperHttp.uploadFile( audiofile, session, UserData.getUserData().getAgentId() + "",
					"https://voice-upload.example/app/api/voicedata.php" );
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute( result );

			pdg.dismiss();

			// Null is treated as failure; only the reply "1" counts as success.
			if( result == null ) {

				Utils.showCustomDialog( getText( R.string.error ),
						getText( R.string.voicedatafailure ), AudioRecordingActivity.this );
			}
			else if( result.equals( "1" ) ) {

				Utils.showCustomDialog( getText( R.string.app_name ),
						getText( R.string.voicedatauploaded ), AudioRecordingActivity.this );

				ivUpload.setVisibility( View.INVISIBLE );

				ivRecord.setImageResource( R.drawable.recording_green );

				if( audiofile != null && audiofile.isFile() )
					audiofile.delete();

			}
			else {
				Utils.showCustomDialog( getText( R.string.error ),
						getText( R.string.voicedatafailure ), AudioRecordingActivity.this );
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Shown before the background upload and dismissed in onPostExecute.
			pdg = Utils.getProgressDialog( AudioRecordingActivity.this );
		}
	}
}
