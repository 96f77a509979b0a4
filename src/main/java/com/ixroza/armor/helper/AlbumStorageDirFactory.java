/*
 * Abstract contract for turning an album name into a File; subclasses supply the lookup.
 */
package com.ixroza.armor.helper;

import java.io.File;

public abstract class AlbumStorageDirFactory {
	public abstract File getAlbumStorageDir(String albumName);
}
