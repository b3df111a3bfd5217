/*
 * start shapes the device from system properties, then takes each of two launches through the same
 * steps, printing after each one. Between steps, host plays the device for a stretch of time by
 * running the main looper, each requested GCM service and one opened activity, and it feeds their
 * results back to the app. On the first launch only, pageCalls turns the remaining properties into
 * bridge calls, beacons, a link tap, a location prompt and a push message, in that order. print
 * only reads state.
 */
package com.talberel.aid220999;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import com.mali.zxing.client.android.CaptureActivity;

import java.lang.reflect.Method;
import java.net.URL;
import java.time.Duration;
import java.util.LinkedHashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLHandshakeException;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

// The app's start (not a test): Robolectric is the host. Launches GoWebApp twice as Android's launcher does and
// prints what shows; on the first launch it makes the page's bridge calls given in -Dpage, the scanner's user
// types -Dscan, -Dpush is a push message, -Dbluetooth=on turns Bluetooth LE on (none: no Bluetooth), -Dbeacon="UUID:major:minor ..."
// are advertisements seen, -Dlink a link the user taps (-Dssl=continue answers its certificate error), -Dlocation=ORIGIN a page asking for the location
// (-Dallow answers a question yes), -Dstorage=unmounted the SD card's state, -DandroidId
// the device's id. Its server is the stand-in in stubs/server (README.md).
public class Start extends AppTest
{
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void start() throws Exception
	{
		setAndroidId(System.getProperty("androidId", "a1b2c3d4e5f60718"));
		// Any AsyncTask the app starts then does its background work at once on the calling
		// thread, so its outcome is in place by the next host step.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		if ("on".equals(System.getProperty("bluetooth")))
		{
			shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
			shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		}
		ShadowEnvironment.setExternalStorageState(System.getProperty("storage", Environment.MEDIA_MOUNTED));
		// Any value but none keeps Bluetooth supported; only on also adds the LE feature and
		// enables the adapter, so an unset property gives a supported adapter without LE.
		ShadowBluetoothAdapter.setIsBluetoothSupported(!"none".equals(System.getProperty("bluetooth")));
		// The second launch makes no page calls, so its output shows what the first left behind in
		// preferences, files and LogData.
		for (int launch = 1; launch <= 2; launch++)
		{
			launch(System.getProperty("startTab"));
			print(app, "== launch " + launch + ", just started");
			host(app, 2000);
			print(app, "== launch " + launch + ", after onStart's delayed work (content update)");
			// the WebView finishes index2.html, whose onload calls the bridge
			shadowOf(app.mWebView).getWebViewClient().onPageFinished(app.mWebView, app.mWebView.getUrl());
			page.setKeyVal("MaxBeaconsAllowedKey", "5");
			page.showIndex();
			host(app, 1000);
			print(app, "== launch " + launch + ", index2.html loaded and called showIndex");
			if (launch == 1)
			{
				pageCalls();
			}
			controller.pause().stop().destroy();
			// A zero-length host step still runs started services and idles the looper, so work
			// queued by stopping the activity is done before LogData is printed.
			host(app, 0);
			System.out.println("after stop, LogData: \"" + Prefs.getKey(app, "LogData") + "\"");
		}
	}

	private void pageCalls() throws Exception
	{
		// -Dpage holds calls split at ';', such as
		// setKeyVal('MaxBeaconsAllowedKey',5);showIndex(); an entry that does not match name(args)
		// is skipped without notice.
		for (String call : System.getProperty("page", "").split(";"))
		{
			Matcher m = Pattern.compile("\\s*(\\w+)\\((.*)\\)\\s*").matcher(call);
			if (!m.matches())
			{
				continue;
			}
			// Arguments are split at every comma, quoted or not; blank parentheses give no
			// arguments, so only methods without parameters match.
			String[] args = m.group(2).trim().isEmpty() ? new String[0] : m.group(2).split(",");
			for (Method method : page.getClass().getMethods())
			{
				// Every public method with that name and argument count is invoked, inherited ones
				// included, so overloads of equal count all run.
				if (method.getName().equals(m.group(1)) && method.getParameterCount() == args.length)
				{
					Object[] values = new Object[args.length];
					for (int i = 0; i < args.length; i++)
					{
						// One leading and one trailing quote are dropped: '5' gives 5 for an int
						// parameter, and every other parameter type gets the string; a void
						// method's result prints as null.
						String arg = args[i].trim().replaceAll("^'|'$", "");
						values[i] = method.getParameterTypes()[i] == int.class ? (Object) Integer.parseInt(arg) : arg;
					}
					System.out.println("page: " + call.trim() + " -> " + method.invoke(page, values));
					host(app, 1000);
					print(app, "");
				}
			}
		}
		// Beacons are sent only when the app holds a beacon service; each space-separated entry
		// such as X:1:2 becomes advertise(X, 1, 2).
		if (System.getProperty("beacon") != null && app.mBeaconsService != null)
		{
			for (String beacon : System.getProperty("beacon").split(" "))
			{
				String[] parts = beacon.split(":");
				advertise(parts[0], Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
			}
			System.out.println("beacons seen, LogData: \"" + Prefs.getKey(app, "LogData") + "\"");
		}
		String link = System.getProperty("link");
		if (link != null)
		{
			// the user taps the link in the main view; the browse view loads it, then the user presses back
			shadowOf(app.mWebView).getWebViewClient().shouldOverrideUrlLoading(app.mWebView, link);
			WebViewClient browse = shadowOf(app.WebViewBrowse).getWebViewClient();
			// The browse view's events are replayed only when the tap left the link as that view's
			// URL; otherwise only the print and the back key follow.
			if (link.equals(app.WebViewBrowse.getUrl()))
			{
				browse.onPageStarted(app.WebViewBrowse, link, null);
				try
				{
					// The link is really fetched to learn its certificate status: a handshake
					// failure becomes the web view's SSL error, and any other failure becomes a
					// connect error.
					new URL(link).openStream().close();
					browse.onPageFinished(app.WebViewBrowse, link);
				}
				catch (SSLHandshakeException e)
				{
					browse.onReceivedSslError(app.WebViewBrowse, new SslErrorHandler()
					{
						public void proceed() { System.out.println("ssl: proceed"); }

						public void cancel() { System.out.println("ssl: cancel"); }
					}, new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, link));
					print(app, "ssl error");
					AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
					// The latest alert dialog is taken as the certificate question; -Dssl=continue
					// presses its positive button, and any other value or none presses the
					// negative one.
					ask.getButton("continue".equals(System.getProperty("ssl")) ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
				}
				catch (Exception e)
				{
					browse.onReceivedError(app.WebViewBrowse, WebViewClient.ERROR_CONNECT, e.toString(), link);
				}
			}
			host(app, 1000);
			print(app, "link tapped: " + link);
			app.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			print(app, "back key pressed");
		}
		String location = System.getProperty("location");
		if (location != null)
		{
			shadowOf(app.mWebView).getWebChromeClient().onGeolocationPermissionsShowPrompt(location.isEmpty() ? "file://" : location,
				(origin, allow, retain) -> System.out.println("location for " + origin + ": allowed " + allow + ", kept " + retain));
			print(app, "location asked");
			AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
			if (ask != null && ask.isShowing())
			{
				// Any -Dallow value, even an empty one, answers yes.
				ask.getButton(System.getProperty("allow") != null ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
				host(app, 0);
			}
		}
		if (System.getProperty("push") != null)
		{
			Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", System.getProperty("push"));
			// The message goes straight to a new service instance as a RECEIVE intent, the path
			// that reaches the app's onMessage.
			Robolectric.buildService(GCMIntentService.class, message).create().startCommand(0, 1);
			print(app, "push message delivered");
		}
	}

	// what the device does meanwhile: runs the main looper, the GCM service the app starts, and the scanner it opens
	private void host(GoWebApp app, long millis)
	{
		// Advances the main looper clock by millis and runs every task due by then.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		Intent service;
		// All requested services are drained, but only GCMIntentService requests are run; any
		// other kind is dropped.
		while ((service = shadowOf(app).getNextStartedService()) != null)
		{
			if (service.getComponent().getClassName().equals(GCMIntentService.class.getName()))
			{
				Robolectric.buildService(GCMIntentService.class, service).create().startCommand(0, 1);
			}
		}
		Intent started = shadowOf(app).getNextStartedActivity();
		if (started != null && started.getComponent() != null && CaptureActivity.class.getName().equals(started.getComponent().getClassName()))
		{
			CaptureActivity scanner = Robolectric.buildActivity(CaptureActivity.class, started).setup().get();
			// The scanner's layout holds the code field first and the Scan button second; only one
			// started activity is answered per call.
			ViewGroup views = (ViewGroup) ((ViewGroup) scanner.findViewById(android.R.id.content)).getChildAt(0);
			if (System.getProperty("scan") != null)
			{
				((EditText) views.getChildAt(0)).setText(System.getProperty("scan"));
				views.getChildAt(1).performClick();
			}
			System.out.println("scanner: " + (System.getProperty("scan") == null ? "back" : "typed " + System.getProperty("scan")));
			// Without -Dscan the scanner never sets a result, so the Activity default
			// RESULT_CANCELED is sent, as a back press would give.
			shadowOf(app).receiveResult(started, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
		}
		else if (started != null)
		{
			System.out.println("started: " + started + " " + started.getExtras());
			if (Intent.ACTION_CHOOSER.equals(started.getAction()))
			{
				// the picture chooser's user presses back
				shadowOf(app).receiveResult(started, Activity.RESULT_CANCELED, null);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void print(GoWebApp app, String title)
	{
		System.out.println(title);
		for (WebView view : new WebView[] { app.WebViewNav, app.mWebView, app.WebViewBrowse, app.WebViewMenu })
		{
			// An invisible view is listed as gone too; [Android] marks a view that has the bridge.
			System.out.println(app.getResources().getResourceEntryName(view.getId()) + (view.getVisibility() == View.VISIBLE ? " (shows)" : " (gone)")
				+ ": " + shadowOf(view).getLastLoadedUrl() + (shadowOf(view).getJavascriptInterface("Android") == null ? "" : " [Android]"));
		}
		// The set drops a dialog listed twice while keeping the list's order; any showing dialog
		// that is not an AlertDialog is printed as the splash.
		for (Dialog dialog : new LinkedHashSet<Dialog>(ShadowDialog.getShownDialogs()))
		{
			if (dialog.isShowing())
			{
				System.out.println("dialog: " + (dialog instanceof AlertDialog ? shadowOf((AlertDialog) dialog).getMessage() : "splash"));
			}
		}
		for (Notification notification : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
		{
			System.out.println("notification: " + notification.extras.getString(Notification.EXTRA_TEXT));
		}
		System.out.println("files: " + String.join(", ", app.getFilesDir().list()) + "; dataPath: " + Prefs.getKey(app, "dataPath")
			+ "; uuid: " + Prefs.getKey(app, "uuid") + "; deviceRegistrationID: " + Prefs.getKey(app, "deviceRegistrationID"));
	}
}
