/*
 * Abstract source of the directory where a named album's files are stored.
 */
package com.talberel.aid220999;

import java.io.File;

abstract class AlbumStorageDirFactory
{
	public abstract File getAlbumStorageDir(String albumName);
}
