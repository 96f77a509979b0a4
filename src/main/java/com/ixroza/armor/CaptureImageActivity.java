/*
 * Lets the agent take a camera picture, save it as a JPEG in the album folder and upload it. A tap
 * on the capture image starts the camera. onActivityResult then saves the returned bitmap into
 * imagefile through saveImage, previews it and shows the upload button. A tap on that button
 * starts ImageUploadTask, but only while imagefile is an existing file. The task posts the file
 * with the session from the launching intent and the shared agent id, and it deletes the file when
 * the server answers 1.
 */
package com.ixroza.armor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import com.ixroza.armor.helper.AlbumStorageDirFactory;
import com.ixroza.armor.helper.HelperHttp;
import com.ixroza.armor.helper.PicturesAlbumDirFactory;
import com.ixroza.armor.helper.UserData;
import com.ixroza.armor.helper.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Takes a picture with the phone's camera, keeps it in the album folder and uploads it for the
 * armor session.
 */
public class CaptureImageActivity extends Activity implements View.OnClickListener {

	private static final int CAPTURE_IMAGE = 1;

	ImageView ivCapture, ivPreview, ivImageUpload;
	String session = "";
	/**
	 * Null until the first picture is saved, and replaced on every capture, so only the latest
	 * picture is uploaded.
	 */
	File imagefile = null;
	AlbumStorageDirFactory albumStorageDirFactory = new PicturesAlbumDirFactory();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.captureimage);
		ivCapture = (ImageView) findViewById(R.id.ivCapture);
		ivPreview = (ImageView) findViewById(R.id.ivPreview);
		ivImageUpload = (ImageView) findViewById(R.id.ivImageUpload);
		ivCapture.setOnClickListener(this);
		ivImageUpload.setOnClickListener(this);
		session = getIntent().getStringExtra("session");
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
	public void onClick(View v) {
		if (v == ivCapture) {
			// With no output URI, the camera app returns only a small bitmap, in the result's
			// "data" extra, which onActivityResult reads.
			startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), CAPTURE_IMAGE);
		}
		if (v == ivImageUpload) {
			if (imagefile != null && imagefile.isFile())
				new ImageUploadTask().execute();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == CAPTURE_IMAGE && resultCode == RESULT_OK && data != null) {
			Bitmap bitmap = (Bitmap) data.getExtras().get("data");
			try {
				imagefile = saveImage(bitmap);
			} catch (IOException e) {
				Utils.printLog("CaptureImage", "storage error: " + e);
				Utils.showCustomDialog(getText(R.string.error), getText(R.string.nosdcard), this);
				// imagefile keeps the earlier file or null here, so the preview and upload button
				// stay as they were.
				return;
			}
			ivPreview.setImageBitmap(bitmap);
			ivImageUpload.setVisibility(View.VISIBLE);
		}
	}

	private File saveImage(Bitmap bitmap) throws IOException {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
			throw new IOException("external storage not mounted");
		File album = albumStorageDirFactory.getAlbumStorageDir(getString(R.string.album_name));
		// mkdirs runs only when the folder is missing; a false result there means the folder could
		// not be created.
		if (!album.isDirectory() && !album.mkdirs())
			throw new IOException("cannot create " + album);
		// createTempFile adds a random run of digits between prefix and suffix, so captures in the
		// same session never overwrite each other.
		File file = File.createTempFile("IMG_" + session + "_", ".jpg", album);
		FileOutputStream out = new FileOutputStream(file);
		try {
			// 90 is the JPEG quality on a 0 to 100 scale. The finally block closes the stream even
			// if compress throws.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		} finally {
			out.close();
		}
		return file;
	}

	class ImageUploadTask extends AsyncTask<Void, Void, String> {

		ProgressDialog pdg;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pdg = Utils.getProgressDialog(CaptureImageActivity.this);
		}

		@Override
		protected String doInBackground(Void... params) {
			return HelperHttp.uploadFile(imagefile, session, UserData.getUserData().getAgentId() + "",
					"https://backend.example/app/api/imagedata.php");
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			pdg.dismiss();
			// Only the exact answer 1 counts as success. A null or any other answer keeps the
			// file, so the agent can tap upload again.
			if (result != null && result.equals("1")) {
				Utils.showCustomDialog(getText(R.string.app_name), getText(R.string.imageuploaded),
						CaptureImageActivity.this);
				imagefile.delete();
				ivImageUpload.setVisibility(View.INVISIBLE);
			} else {
				Utils.showCustomDialog(getText(R.string.error), getText(R.string.imageuploadfailed),
						CaptureImageActivity.this);
			}
		}
	}
}
