/*
 * Helpers that append to the usage log under the Utils.class lock and turn a picked image Uri into
 * a file path.
 */
package com.talberel.aid220999;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.text.DateFormat;
import java.util.Date;

public class Utils
{
	// one usage entry "code;data;time|" appended to the "LogData" pref, sent by AsyncWriteToLog
	public static synchronized void WriteLogData(Context context, String code, String data)
	{
		String logData = Prefs.getKey(context, "LogData");
		String time = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date());
		// A missing log starts out empty; the time uses the default locale's medium date and short
		// time.
		Prefs.addKey(context, "LogData", (logData == null ? "" : logData) + code + ";" + data + ";" + time + "|");
	}

	public static String getPath(Context context, Uri uri)
	{
		if(uri == null)
		{
			return null;
		}
		// A file Uri carries its path directly. Any other Uri is looked up in the DATA column,
		// taking the first row, and yields null when there is no cursor or no row.
		if("file".equals(uri.getScheme()))
		{
			return uri.getPath();
		}
		String path = null;
		String[] projection = { MediaStore.Images.Media.DATA };
		Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
		if(cursor != null)
		{
			if(cursor.moveToFirst())
			{
				path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
			}
			cursor.close();
		}
		return path;
	}
}
