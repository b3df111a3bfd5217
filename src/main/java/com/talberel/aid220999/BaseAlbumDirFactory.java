/*
 * Places each album as a subdirectory of the shared public DCIM directory on external storage.
 */
package com.talberel.aid220999;

import android.os.Environment;

import java.io.File;

public final class BaseAlbumDirFactory extends AlbumStorageDirFactory
{
	@Override
	public File getAlbumStorageDir(String albumName)
	{
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), albumName);
	}
}
