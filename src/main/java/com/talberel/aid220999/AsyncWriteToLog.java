/*
 * Uploads the pending usage log from a background thread and trims the part the server accepted.
 * The whole "LogData" string is POSTed as a form together with the app's sid and the device id.
 * Only on status 200 is exactly the uploaded prefix removed. That removal happens under the
 * Utils.class lock, which Utils.WriteLogData also holds, so entries appended during the upload
 * stay for the next run.
 */
package com.talberel.aid220999;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

// sends the usage entries kept in "LogData" to the app's server and drops those it sent
public class AsyncWriteToLog extends AsyncTask<String, Void, Boolean>
{
	private static final String LOGTAG = "AsyncWriteToLog";
	private final Context context;

	public AsyncWriteToLog(Context context)
	{
		// Keeps only the application context, so a running upload holds no reference to an
		// Activity.
		this.context = context.getApplicationContext();
	}

	@Override
	protected Boolean doInBackground(String... args)
	{
		String sent = Prefs.getKey(context, "LogData");
		// With nothing pending, returns false before any network work starts.
		if(sent == null || sent.equals(""))
		{
			return false;
		}
		DefaultHttpClient httpclient = new DefaultHttpClient();
		HttpParams httpParameters = new BasicHttpParams();
		// Connecting and each socket read both give up after 10 seconds; a timeout is caught below
		// and leaves ok false.
		HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);
		HttpConnectionParams.setSoTimeout(httpParameters, 10000);
		httpclient.setParams(httpParameters);
		boolean ok = false;
		try
		{
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("sid", context.getString(R.string.sid)));
			params.add(new BasicNameValuePair("uuid", GoWebApp.getDeviceId(context)));
			params.add(new BasicNameValuePair("data", sent));
			HttpPost httppost = new HttpPost(context.getString(R.string.write_log_URL));
			httppost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			HttpResponse response = httpclient.execute(httppost);
			ok = response.getStatusLine().getStatusCode() == 200;
			Log.i(LOGTAG, "log upload: " + response.getStatusLine().getStatusCode());
		}
		catch(Exception e)
		{
			Log.e(LOGTAG, "Exception: " + e);
		}
		httpclient.getConnectionManager().shutdown();
		if(ok)
		{
			synchronized(Utils.class)
			{
				String now = Prefs.getKey(context, "LogData");
				// Example: sent was "A|" and the log grew to "A|B|" meanwhile, so "B|" is kept; if
				// the log no longer starts with sent, it is left whole.
				Prefs.addKey(context, "LogData", now.startsWith(sent) ? now.substring(sent.length()) : now);
			}
		}
		return ok;
	}
}
