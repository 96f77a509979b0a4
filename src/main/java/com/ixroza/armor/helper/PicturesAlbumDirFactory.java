/*
 * Places an album as a subfolder of the shared Pictures folder. The folder is only named here, and
 * CaptureImageActivity creates it when it is missing.
 */
package com.ixroza.armor.helper;

import android.os.Environment;

import java.io.File;

/**
 * Albums live in the public Pictures folder on external storage.
 */
public class PicturesAlbumDirFactory extends AlbumStorageDirFactory {

	@Override
	public File getAlbumStorageDir(String albumName) {
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), albumName);
	}
}
