/*
 * Exercises the JavaScript bridge and WebView clients of GoWebApp. The tests cover link routing,
 * fallbacks to bundled pages on errors, view switching, the scanner, loyalty, photo and mail
 * flows, usage logging and location prompts. Each test starts from a fresh launch with a fixed
 * ANDROID_ID and calls the bridge or a client callback, running the main looper with idle() when
 * the call posts work. Results are read from the last URL each WebView loaded, the next started
 * intent, prefs or the shown dialogs.
 */
package com.talberel.aid220999;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

public class BridgeTest extends AppTest
{
	/**
	 * Prefix of the bundled asset pages the app falls back to.
	 */
	private static final String BUNDLED = "file:///android_asset/Content/";

	@Before
	public void start()
	{
		// Set before launch so every test starts from the same ANDROID_ID.
		setAndroidId("a1b2c3d4e5f60718");
		launch(null);
	}

	private static String url(WebView view)
	{
		// javascript: calls count as loads, so this shows the last function the app ran on a page
		// as well as the last page it loaded.
		return shadowOf(view).getLastLoadedUrl();
	}

	private void assertShows(WebView view)
	{
		// Exactly one of the main and browse views is visible, and currentView must point at that
		// one.
		for (WebView each : new WebView[] { app.mWebView, app.WebViewBrowse })
		{
			assertEquals(each == view ? View.VISIBLE : View.GONE, each.getVisibility());
		}
		assertSame(view, app.currentView);
	}

	private Intent nextStarted()
	{
		// Each call consumes one queued intent, so the calls must follow the order in which the
		// app started them.
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void linksAreRouted()
	{
		WebViewClient client = shadowOf(app.mWebView).getWebViewClient();
		// Each of these schemes and hosts is handed to another app as an ACTION_VIEW intent
		// carrying the unchanged link.
		for (String link : new String[] { "tel:5550100", "sms:5550100", "market://details?id=x", "mailto:a@b.c", "https://www.youtube.com/watch?v=1", "https://map.google.com/?q=x" })
		{
			client.shouldOverrideUrlLoading(app.mWebView, link);
			Intent intent = nextStarted();
			assertEquals(Intent.ACTION_VIEW, intent.getAction());
			assertEquals(link, intent.getDataString());
		}
		// Any other web link opens inside the app's browse view with the nav bar shown.
		client.shouldOverrideUrlLoading(app.mWebView, "https://www.example.com/");
		assertEquals("https://www.example.com/", url(app.WebViewBrowse));
		assertShows(app.WebViewBrowse);
		assertEquals(View.VISIBLE, app.WebViewNav.getVisibility());
		// The browse view carries no bridge until showScanHistory adds one.
		assertNull(shadowOf(app.WebViewBrowse).getJavascriptInterface("Android"));
		page.showScanHistory();
		idle();
		assertNotNull(shadowOf(app.WebViewBrowse).getJavascriptInterface("Android"));

		// A load error on index2.html loads the bundled page of the same name in the main view and
		// the bundled menu2.html in the menu view.
		client.onReceivedError(app.mWebView, -2, "offline", "https://www.example.com/index2.html");
		assertEquals(BUNDLED + "index2.html", url(app.mWebView));
		assertEquals(BUNDLED + "menu2.html", url(app.WebViewMenu));
		// When the bundled index page finishes with the #settingspage fragment, the app calls
		// setNotificationState() on it.
		client.onPageFinished(app.mWebView, BUNDLED + "index2.html#settingspage");
		assertEquals("javascript:setNotificationState();", url(app.mWebView));
	}

	@Test
	public void sslErrorAsksTheUser()
	{
		// An array lets the anonymous handler record the call.
		final boolean[] proceeded = { false };
		SslErrorHandler handler = new SslErrorHandler()
		{
			@Override
			public void proceed()
			{
				proceeded[0] = true;
			}
		};
		shadowOf(app.WebViewBrowse).getWebViewClient().onReceivedSslError(app.WebViewBrowse, handler,
			new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, "https://www.example.com/"));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("ssl certificate is invalid", shadowOf(dialog).getMessage());
		// The positive button continues the load through handler.proceed().
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(proceeded[0]);
	}

	@Test
	public void browseViewDrivesTheNavBar()
	{
		page.ShowView(1);
		idle();
		WebViewClient client = shadowOf(app.WebViewBrowse).getWebViewClient();
		app.WebViewBrowse.loadUrl("https://www.example.com/");
		// Page start and page finish on the browse view toggle the nav bar's progress bar through
		// its scripts.
		client.onPageStarted(app.WebViewBrowse, "https://www.example.com/", null);
		assertShows(app.WebViewBrowse);
		assertEquals("javascript:showProgressBar()", url(app.WebViewNav));
		client.onPageFinished(app.WebViewBrowse, "https://www.example.com/");
		assertEquals("javascript:hideProgressBar()", url(app.WebViewNav));
		// The shadow holds no back history here, so the finished page reports showCanGoBack(0).
		page.goBack();
		idle();
		client.onPageFinished(app.WebViewBrowse, "https://www.example.com/");
		assertEquals("javascript:showCanGoBack(0)", url(app.WebViewNav));

		// A browse load error swaps in the bundled error page.
		client.onReceivedError(app.WebViewBrowse, -2, "offline", "https://www.example.com/");
		assertEquals(BUNDLED + "errorPage.html", url(app.WebViewBrowse));
		// Pages under Notifications.aspx hide the nav bar.
		client.shouldOverrideUrlLoading(app.WebViewBrowse, "https://www.example.com/myapp/Notifications.aspx?SID=220999");
		client.onPageStarted(app.WebViewBrowse, "https://www.example.com/myapp/Notifications.aspx?SID=220999", null);
		assertEquals(View.GONE, app.WebViewNav.getVisibility());
	}

	@Test
	public void backKeyGoesBackThenToTheMainView()
	{
		shadowOf(app.mWebView).getWebViewClient().shouldOverrideUrlLoading(app.mWebView, "https://www.example.com/");
		// With back history, the back key is consumed and calls goBack once; without it, the key
		// returns to the main view and hides the nav bar.
		shadowOf(app.WebViewBrowse).setCanGoBack(true);
		assertTrue(app.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(1, shadowOf(app.WebViewBrowse).getGoBackInvocations());
		shadowOf(app.WebViewBrowse).setCanGoBack(false);
		app.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertShows(app.mWebView);
		assertEquals(View.GONE, app.WebViewNav.getVisibility());
	}

	@Test
	public void pageSwitchesViews()
	{
		page.showIndex();
		idle();
		// After showIndex, the first dialog shown since launch is no longer showing.
		assertFalse(ShadowDialog.getShownDialogs().get(0).isShowing());
		assertEquals(View.VISIBLE, app.WebViewMenu.getVisibility());
		page.hideMenu();
		idle();
		assertEquals(View.GONE, app.WebViewMenu.getVisibility());
		page.showMenu();
		// showMenu and ShowView(3) both run in one idle. ShowView(3) flips the main page, hides
		// the nav header, blanks the browse view, records 3 and clears the main history.
		page.ShowView(3);
		idle();
		assertEquals(View.VISIBLE, app.WebViewMenu.getVisibility());
		assertEquals("javascript:ShowViewAndFlip(3)", url(app.mWebView));
		assertEquals("javascript:hideMoreHeader()", url(app.WebViewNav));
		assertEquals("about:blank", url(app.WebViewBrowse));
		assertEquals(3, app.currentViewInt);
		assertTrue(shadowOf(app.mWebView).wasClearHistoryCalled());
		// These three bridge calls forward to scripts of the same names, and goBackToMore also
		// flips the main page to view 5.
		page.ClickViewByName("Beacons");
		page.showMoreHeaderHome("Offers");
		page.goBackToMore();
		idle();
		assertEquals("javascript:ClickViewByName('Beacons')", url(app.WebViewMenu));
		assertEquals("javascript:showMoreHeaderHome('Offers')", url(app.WebViewNav));
		assertEquals("javascript:ShowViewAndFlip(5)", url(app.mWebView));
		page.showMoreHeader("Services");
		idle();
		assertEquals("javascript:showMoreHeader('Services')", url(app.WebViewNav));

		shadowOf(app.mWebView).getWebViewClient().shouldOverrideUrlLoading(app.mWebView, "https://www.example.com/");
		shadowOf(app.WebViewBrowse).pushEntryToHistory("https://www.example.com/");
		shadowOf(app.WebViewBrowse).pushEntryToHistory("https://www.example.com/offers");
		// With the browse view showing, goBack, goForward and reload each reach it exactly once.
		page.goBack();
		page.goForward();
		page.reload();
		page.hideNavMore();
		idle();
		assertEquals(1, shadowOf(app.WebViewBrowse).getGoBackInvocations());
		assertEquals(1, shadowOf(app.WebViewBrowse).getGoForwardInvocations());
		assertEquals(1, shadowOf(app.WebViewBrowse).getReloadInvocations());
		page.flipView();
		idle();
		assertShows(app.mWebView);
		shadowOf(app.mWebView).getWebViewClient().shouldOverrideUrlLoading(app.mWebView, "https://www.example.com/");
		// goBackToWebApp followed by clearBrowser shows the main view and blanks the browse view.
		page.goBackToWebApp();
		page.clearBrowser();
		idle();
		assertShows(app.mWebView);
		assertEquals("about:blank", url(app.WebViewBrowse));
	}

	@Test
	public void scannerResultOpensScannerAction()
	{
		page.barcodeScanner();
		idle();
		Intent scan = nextStarted();
		assertEquals("com.mali.zxing.client.android.CaptureActivity", scan.getComponent().getClassName());
		// '+' becomes " plus " and spaces are then percent-encoded, so "A+B C" gives
		// "A%20plus%20B%20C".
		shadowOf(app).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "A+B C"));
		assertEquals(BUNDLED + "ScannerAction.html", url(app.WebViewBrowse));
		assertEquals("scannval=A%20plus%20B%20C", page.getScannerActionParams());
		// A cancelled scan passes the retry text without encoding.
		shadowOf(app).receiveResult(scan, Activity.RESULT_CANCELED, null);
		assertEquals("scannval=Please try again", page.getScannerActionParams());
		page.showScanHistory();
		idle();
		// Opening the history asks the page for it, with NaN as the scanned value.
		assertEquals("getHistory=1&scannval=NaN", page.getScannerActionParams());
		page.setScanAsJson("[{\"value\":\"A\"}]");
		assertEquals("[{\"value\":\"A\"}]", page.getScanAsJson());
	}

	@Test
	public void loyaltyCardOfThisAppIsAddedOthersRefused()
	{
		page.loyaltyScanner();
		idle();
		Intent scan = nextStarted();
		assertEquals(846, shadowOf(app).getNextStartedActivityForResult().requestCode);
		// A code with the 220999 prefix is stored starting with the code and a colon and ending
		// with '|', and the page is told to reload its loyalty data.
		shadowOf(app).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "220999:CARD-1"));
		assertTrue(page.getLoyalty().startsWith("220999:CARD-1:"));
		assertTrue(page.getLoyalty().endsWith("|"));
		assertEquals("javascript:loadLoyaltyData()", url(app.mWebView));
		String kept = page.getLoyalty();
		for (String other : new String[] { "1234:CARD-2", "CARD-3" })
		{
			// A code with a foreign prefix or no prefix is refused: the page gets
			// notValidLoyaltyQR() and the stored value stays as it was.
			shadowOf(app).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", other));
			assertEquals("javascript:notValidLoyaltyQR()", url(app.mWebView));
		}
		assertEquals(kept, page.getLoyalty());
	}

	@Test
	public void vinFormIsFilledInTheMainView()
	{
		shadowOf(app.mWebView).getWebViewClient().shouldOverrideUrlLoading(app.mWebView, "https://www.example.com/");
		// The arguments are quoted into the script run on the main view, which is brought back in
		// front of the browse view.
		page.setVinDetailsForm("Ford", "Focus", "2012", "1FAHP3");
		idle();
		assertEquals("javascript:setVinDetailsForm('Ford', 'Focus', '2012', '1FAHP3')", url(app.mWebView));
		assertShows(app.mWebView);
	}

	// the device's media store: the file path of each picture, and a content Uri for a scanned file
	public static class MediaProvider extends ContentProvider
	{
		/**
		 * The path every query answers with, whatever Uri is asked.
		 */
		static final String PICKED = "/sdcard/DCIM/Camera/picked.jpg";

		@Override
		public Bundle call(String method, String arg, Bundle extras)
		{
			// Any call gets the same content Uri back, which the test then expects as the camera
			// intent's EXTRA_OUTPUT.
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/2"));
			return out;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order)
		{
			// A single row in the DATA column, so Utils.getPath turns any content Uri into PICKED.
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			cursor.addRow(new Object[] { PICKED });
			return cursor;
		}

		@Override
		public boolean onCreate() { return true; }

		@Override
		public String getType(Uri uri) { return null; }

		@Override
		public Uri insert(Uri uri, ContentValues values) { return null; }

		@Override
		public int delete(Uri uri, String selection, String[] args) { return 0; }

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@Test
	public void photoFromCameraOrGallery() throws Exception
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Registered under the media store authority, so the app's media lookups reach
		// MediaProvider.
		Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
		ResolveInfo camera = new ResolveInfo();
		camera.activityInfo = new ActivityInfo();
		camera.activityInfo.packageName = "com.example.camera";
		camera.activityInfo.name = "com.example.camera.Capture";
		// One camera activity resolves for image capture, so the chooser should offer exactly one
		// camera intent.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
		page.setKeyVal("CurrentPhotoName", "photo1");
		page.addLocationPictureToMail(1);
		idle();
		Intent chooser = nextStarted();
		assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		Parcelable[] cameras = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
		assertEquals(1, cameras.length);
		assertEquals("com.example.camera", ((Intent) cameras[0]).getComponent().getPackageName());
		assertEquals("content://media/external/images/media/2", ((Intent) cameras[0]).getParcelableExtra(MediaStore.EXTRA_OUTPUT).toString());
		// The photo name picks the target file: "photo1.jpg" in the GoWebApp album under DCIM.
		assertTrue(Prefs.getKey(app, "CurrentPhotoPath").endsWith("/DCIM/GoWebApp/photo1.jpg"));
		shadowOf(app).receiveResult(chooser, Activity.RESULT_CANCELED, null);
		assertFalse(url(app.mWebView).contains("loadCurrImg"));

		// OK with no data means the camera wrote the photo. With data, the Uri is a gallery pick,
		// resolved by path directly for file Uris and through the provider for content Uris.
		shadowOf(app).receiveResult(chooser, Activity.RESULT_OK, null);
		assertEquals("javascript:loadCurrImg();", url(app.mWebView));
		File picked = new File(app.getCacheDir(), "picked.jpg");
		shadowOf(app).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		assertEquals(picked.getPath(), Prefs.getKey(app, "CurrentPhotoPathGal"));
		assertEquals("javascript:loadCurrImgFromGal();", url(app.mWebView));
		shadowOf(app).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/1")));
		assertEquals(MediaProvider.PICKED, Prefs.getKey(app, "CurrentPhotoPathGal"));

		// Unmounted storage leaves the chooser without camera intents, so only the gallery is
		// offered.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		page.addLocationPictureToMail(1);
		idle();
		assertEquals(0, nextStarted().getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS).length);
	}

	@Test
	public void mailIsSentWithBodyLinesAndPhoto()
	{
		// With no photo name set, the mail carries no attachment.
		page.sendEmailWithImage("Service", "no photo yet", "service@example.com");
		idle();
		assertNull(nextStarted().getParcelableExtra(Intent.EXTRA_STREAM));
		page.setKeyVal("CurrentPhotoName", "photo1");
		page.setKeyVal("AppointmentPhotoPath", "file:///sdcard/DCIM/GoWebApp/photo1.jpg");
		// The parts of the body separated by ';' become lines joined by the platform line
		// separator, and the stored photo path is attached.
		page.sendEmailWithImage("Service", "make: Ford;vin: 1FAHP3", "service@example.com");
		idle();
		Intent mail = nextStarted();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] { "service@example.com" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Service", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("make: Ford" + System.lineSeparator() + "vin: 1FAHP3", mail.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals(Uri.parse("file:///sdcard/DCIM/GoWebApp/photo1.jpg"), mail.getParcelableExtra(Intent.EXTRA_STREAM));
		// An empty name also counts as having no photo.
		page.setKeyVal("CurrentPhotoName", "");
		page.sendEmailWithImage("Service", "no photo", "service@example.com");
		idle();
		assertNull(nextStarted().getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void tabEventsAddUsageEntries()
	{
		String before = Prefs.getKey(app, "LogData");
		// Home adds nothing, while Notifications and Beacons add codes 3 and 5 with empty data,
		// giving "3;;time|5;;time|".
		page.logEvent("Tab: Home");
		assertEquals(before, Prefs.getKey(app, "LogData"));
		page.logEvent("Tab: Notifications");
		page.logEvent("Tab: Beacons");
		String added = Prefs.getKey(app, "LogData").substring(before.length());
		assertTrue(added, added.matches("3;;[^|]+\\|5;;[^|]+\\|"));
	}

	@Test
	public void keyValueStoreAndDeviceFacts()
	{
		// Unset keys read as null, and getDToken mirrors the "uuid" pref.
		assertNull(page.getValByKey("color"));
		page.setKeyVal("color", "red");
		assertEquals("red", page.getValByKey("color"));
		assertEquals(Prefs.getKey(app, "uuid"), page.getDToken());
		assertEquals(Locale.getDefault().getLanguage(), page.getISO2Language());
		assertEquals(1, page.getMarketVerNum());
	}

	@Test
	public void locationIsGrantedToOwnPagesAndAskedForOthers()
	{
		final Object[] answer = new Object[3];
		shadowOf(app.mWebView).getWebChromeClient().onGeolocationPermissionsShowPrompt("file://", (origin, allow, retain) -> {
			answer[0] = origin;
			answer[1] = allow;
			answer[2] = retain;
		});
		assertArrayEquals(new Object[] { "file://", true, false }, answer);
		// Any other origin gets a dialog naming it, and the negative button denies the request.
		shadowOf(app.WebViewBrowse).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://www.example.com", (origin, allow, retain) -> answer[1] = allow);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("https://www.example.com wants to use your location", shadowOf(ask).getMessage());
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals(false, answer[1]);
	}
}
