/*
 * Runs the content update and the usage-log upload against AppServer on port 18080, which serves a
 * temporary folder where sid 220999 holds version 2 and one text body per content file. A newer
 * server version must replace the bundled pages with downloaded copies in the files folder. An
 * equal version or a missing file must leave the bundled pages in place. Stopping the activity
 * must upload LogData and clear it, or keep it while the server is down.
 */
package com.talberel.aid220999;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import appserver.AppServer;

public class UpdateTest extends AppTest
{
	/**
	 * An update is taken only when every one of these files can be fetched; the second test
	 * removes Home.jpg to show that one missing file blocks it.
	 */
	private static final String[] FILES = { "index2.html", "menu2.html", "Main.jpg", "S2image1.jpg", "Home.jpg" };
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private File sid;
	private HttpServer server;

	@Before
	public void serve() throws Exception
	{
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		setAndroidId("a1b2c3d4e5f60718");
		sid = folder.newFolder("220999");
		Files.writeString(new File(sid, "version").toPath(), "2\n");
		for (String name : FILES)
		{
			Files.writeString(new File(sid, name).toPath(), "v2 " + name);
		}
		server = AppServer.start(18080, folder.getRoot());
	}

	@After
	public void stopServer()
	{
		server.stop(0);
	}

	private void startAndUpdate()
	{
		launch(null);
		// 1500 ms of looper time lets the delayed update check, download and reload finish before
		// any assertion.
		idleFor(1500);
	}

	@Test
	public void newerVersionIsDownloadedAndLoaded() throws Exception
	{
		startAndUpdate();
		for (String name : FILES)
		{
			assertEquals("v2 " + name, Files.readString(new File(app.getFilesDir(), name).toPath()));
		}
		String path = "file:///data/data/com.talberel.aid220999/files/";
		assertEquals(path, Prefs.getKey(app, "dataPath"));
		assertEquals(path + "index2.html", shadowOf(app.mWebView).getLastLoadedUrl());
		assertEquals(path + "menu2.html", shadowOf(app.WebViewMenu).getLastLoadedUrl());
		assertEquals("Yes", Prefs.getKey(app, "beaconRunAfterUpdate"));
	}

	@Test
	public void sameVersionOrMissingFileKeepsBundledPages() throws Exception
	{
		// A stored version equal to the server's 2 means nothing is fetched, so dataPath stays
		// unset and the files folder stays empty.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("curr_ver_num", 2).commit();
		startAndUpdate();
		assertNull(Prefs.getKey(app, "dataPath"));
		assertEquals(0, app.getFilesDir().list().length);

		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("curr_ver_num", 1).commit();
		new File(sid, "Home.jpg").delete();
		startAndUpdate();
		assertNull(Prefs.getKey(app, "dataPath"));
		assertEquals("file:///android_asset/Content/index2.html", shadowOf(app.mWebView).getLastLoadedUrl());
		Files.writeString(new File(sid, "Home.jpg").toPath(), "v2 Home.jpg");
		startAndUpdate();
		assertEquals("file:///data/data/com.talberel.aid220999/files/", Prefs.getKey(app, "dataPath"));
	}

	@Test
	public void stopUploadsUsageLog() throws Exception
	{
		startAndUpdate();
		page.logEvent("Tab: Beacons");
		controller.pause().stop();
		idle();
		String log = Files.readString(new File(sid, "log.txt").toPath());
		// AppServer writes each upload as the uuid, a space, then the data, so the line starts
		// with the stored uuid; the entry from logEvent shows as |5;;.
		assertTrue(log, log.startsWith(Prefs.getKey(app, "uuid") + " 1;;") && log.contains("|5;;"));
		assertEquals("", Prefs.getKey(app, "LogData"));
	}

	@Test
	public void usageLogIsKeptWhileServerIsDown()
	{
		// With the server stopped before launch, both the update and the upload fail, so LogData
		// keeps its entries and no log.txt is written.
		server.stop(0);
		startAndUpdate();
		controller.pause().stop();
		idle();
		assertTrue(Prefs.getKey(app, "LogData").startsWith("1;;"));
		assertTrue(Arrays.asList(sid.list()).indexOf("log.txt") < 0);
	}
}
