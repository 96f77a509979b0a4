/*
 * Tests the tools an armed Showing screen opens: text notes, voice notes and pictures. Each is
 * sent to the server for the armed session and checked there through the server's recorded note
 * and uploaded files. The tool screens are built from the intents the armor screen records. Tests
 * that save files first mark external storage as mounted.
 */
package com.ixroza.armor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaRecorder;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaRecorder;

public class SessionToolsTest extends AppTestSupport {

	/** The screen that the armor screen's button opens. */
	private <T extends Activity> T open(ShowingArmorActivated screen, int button, Class<T> type) {
		screen.findViewById(button).performClick();
		// Builds the tool screen from the intent the button recorded, since Robolectric does not
		// start it.
		return Robolectric.buildActivity(type, shadowOf(screen).getNextStartedActivity()).setup().get();
	}

	@Test
	public void notesAreSentAndShownAgain() throws Exception {
		ShowingArmorActivated screen = armShowing();
		AddNotesActivity notes = open(screen, R.id.btnAddNotes, AddNotesActivity.class);
		waitForAnswer();
		EditText text = (EditText) notes.findViewById(R.id.etNotes);
		notes.findViewById(R.id.ivaddbtn).performClick();
		// A blank note is refused before any request is made, so the server's note for the session
		// stays null.
		assertEquals("Cannot send a blank note. Enter some text first.", dialogMessage().toString());
		assertNull(server.session(screen.session).note);

		text.setText("Lockbox 4411, buyer in a grey van");
		notes.findViewById(R.id.ivaddbtn).performClick();
		waitForAnswer();
		assertEquals(notes.getText(R.string.notesadded), dialogMessage());
		assertEquals("Lockbox 4411, buyer in a grey van", server.session(screen.session).note);

		// A reopened notes screen loads the saved note back from the server into its text field.
		AddNotesActivity reopened = open(screen, R.id.btnAddNotes, AddNotesActivity.class);
		waitForAnswer();
		assertEquals("Lockbox 4411, buyer in a grey van",
				((EditText) reopened.findViewById(R.id.etNotes)).getText().toString());
	}

	@Test
	public void noteForAnUnknownSessionIsRefused() throws Exception {
		Intent i = new Intent(app, AddNotesActivity.class).putExtra("session", "7unknown");
		AddNotesActivity notes = Robolectric.buildActivity(AddNotesActivity.class, i).setup().get();
		waitForAnswer();
		((EditText) notes.findViewById(R.id.etNotes)).setText("hello");
		// Uses the edit button rather than add. Because the server never opened this session id,
		// the note fails with notesnotadded.
		notes.findViewById(R.id.iveditbtn).performClick();
		waitForAnswer();
		assertEquals(notes.getText(R.string.notesnotadded), dialogMessage());
	}

	@Test
	public void voiceNoteIsRecordedAndUploaded() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShowingArmorActivated screen = armShowing();
		screen.findViewById(R.id.btnVoiceNotes).performClick();
		ActivityController<AudioRecordingActivity> controller = Robolectric
				.buildActivity(AudioRecordingActivity.class, shadowOf(screen).getNextStartedActivity()).setup();
		AudioRecordingActivity recording = controller.get();
		View record = recording.findViewById(R.id.ivRecord);
		View upload = recording.findViewById(R.id.ivUpload);
		record.performClick();
		// Recording hides the upload button until the next click stops it.
		assertEquals(View.INVISIBLE, upload.getVisibility());
		// Known bytes are written into the recording's file while it records, so the upload can be
		// compared byte for byte with what the server stored.
		byte[] sound = { 35, 33, 65, 77, 82, 45, 87, 66, 10 };
		Files.write(recording.audiofile.toPath(), sound);
		record.performClick();
		assertEquals(View.VISIBLE, upload.getVisibility());

		upload.performClick();
		waitForAnswer();
		assertEquals(recording.getText(R.string.voicedatauploaded), dialogMessage());
		assertArrayEquals(sound, server.session(screen.session).files("voicedata").get(0));

		// Starts a new recording and tears the screen down mid-way; the recorder must end up
		// released.
		record.performClick();
		MediaRecorder recorder = recording.mr;
		controller.pause().stop().destroy();
		assertEquals("leaving while recording", ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
	}

	/** The camera's answer to the capture request: its small bitmap, or cancelled when null. */
	private void camera(CaptureImageActivity capture, Bitmap picture) {
		capture.findViewById(R.id.ivCapture).performClick();
		IntentForResult request = shadowOf(capture).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.intent.getAction());
		// A null picture means cancelled: RESULT_CANCELED with no data. Otherwise the result is
		// RESULT_OK carrying the bitmap under "data".
		shadowOf(capture).receiveResult(request.intent, picture == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
				picture == null ? null : new Intent().putExtra("data", picture));
	}

	@Test
	public void picturesAreSavedShownAndUploaded() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShowingArmorActivated screen = armShowing();
		CaptureImageActivity capture = open(screen, R.id.btnImageCapture, CaptureImageActivity.class);
		View upload = capture.findViewById(R.id.ivImageUpload);
		// Two rounds on one screen. Each picture is saved under Pictures/Armor, previewed and
		// uploaded. After the upload the local file is deleted, the upload button hides and the
		// server's count reaches n.
		for (int n = 1; n <= 2; n++) {
			camera(capture, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
			File saved = capture.imagefile;
			assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Armor"),
					saved.getParentFile());
			assertNotNull(((ImageView) capture.findViewById(R.id.ivPreview)).getDrawable());
			assertEquals(View.VISIBLE, upload.getVisibility());
			upload.performClick();
			waitForAnswer();
			assertEquals(capture.getText(R.string.imageuploaded), dialogMessage());
			assertEquals(View.INVISIBLE, upload.getVisibility());
			assertEquals(false, saved.exists());
			assertEquals(n, server.session(screen.session).files("imagedata").size());
		}
	}

	@Test
	public void noPictureWithoutCameraOrStorage() throws Exception {
		Intent i = new Intent(app, CaptureImageActivity.class).putExtra("session", "7s");
		CaptureImageActivity capture = Robolectric.buildActivity(CaptureImageActivity.class, i).setup().get();
		// A cancelled camera leaves no file and keeps the upload button hidden.
		camera(capture, null);
		assertNull(capture.imagefile);
		assertEquals(View.INVISIBLE, capture.findViewById(R.id.ivImageUpload).getVisibility());

		// With storage unmounted even a real picture is not saved, and the nosdcard message shows.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		camera(capture, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
		assertEquals(capture.getText(R.string.nosdcard), dialogMessage());
		assertNull(capture.imagefile);
	}
}
