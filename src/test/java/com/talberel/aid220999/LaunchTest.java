/*
 * Checks what one launch leaves in place: a showing splash dialog with an image, the bundled asset
 * pages in the main, menu and nav web views, an "Android" bridge and a chrome client on all four
 * views, and the first preferences. The second test reports by hand that index2.html finished,
 * then expects the menu to show the start tab given to launch after 500 ms of looper time.
 */
package com.talberel.aid220999;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.webkit.WebView;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class LaunchTest extends AppTest
{
	private static final String BUNDLED = "file:///android_asset/Content/";

	@Test
	public void launchShowsSplashAndLoadsBundledPages()
	{
		setAndroidId("a1b2c3d4e5f60718");
		launch(null);
		Dialog splash = ShadowDialog.getLatestDialog();
		assertTrue(splash.isShowing());
		assertNotNull(((ImageView) splash.findViewById(R.id.image_splash)).getDrawable());
		assertEquals(BUNDLED + "index2.html", shadowOf(app.mWebView).getLastLoadedUrl());
		assertEquals(BUNDLED + "menu2.html", shadowOf(app.WebViewMenu).getLastLoadedUrl());
		assertEquals(BUNDLED + "navMore.html", shadowOf(app.WebViewNav).getLastLoadedUrl());
		for (WebView view : new WebView[] { app.mWebView, app.WebViewMenu, app.WebViewNav, app.WebViewBrowse })
		{
			assertNotNull(shadowOf(view).getJavascriptInterface("Android"));
			assertNotNull(shadowOf(view).getWebChromeClient());
		}
		assertEquals("On", Prefs.getKey(app, "beaconsSwitchState"));
		assertTrue(Prefs.getKey(app, "LogData").startsWith("1;;"));
		// The uuid must end with the Android id set above, and getDToken must return that stored
		// uuid unchanged.
		assertTrue(Prefs.getKey(app, "uuid").endsWith("a1b2c3d4e5f60718"));
		assertEquals(Prefs.getKey(app, "uuid"), page.getDToken());
	}

	@Test
	public void startTabIsShownOnceIndexHasLoaded()
	{
		launch("Scanner");
		shadowOf(app.mWebView).getWebViewClient().onPageFinished(app.mWebView, BUNDLED + "index2.html");
		idleFor(500);
		assertEquals("javascript:ShowViewByName('Scanner')", shadowOf(app.WebViewMenu).getLastLoadedUrl());
	}
}
