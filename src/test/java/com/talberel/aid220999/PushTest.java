/*
 * Tests push registration through the GCM registrar and service: the app asks the system to start
 * GCMIntentService, and runStartedService does the host's part by running that request, so each
 * check follows one registration answer. The cases are registering and unregistering from the
 * page, a notification for an empty device id and for each received message, registering on launch
 * again only after versionNum changes, and no further start after three failed answers.
 */
package com.talberel.aid220999;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class PushTest extends AppTest
{
	// the host starts the service that the app asked for
	private static Intent runStartedService()
	{
		// Null means the app started no service, which lets callers assert that a launch did not
		// register; a started intent naming any other class fails the test.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		if (intent != null)
		{
			assertEquals(GCMIntentService.class.getName(), intent.getComponent().getClassName());
			Robolectric.buildService(GCMIntentService.class, intent).create().startCommand(0, 1);
		}
		return intent;
	}

	private static List<String> notificationTexts()
	{
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		List<String> texts = new ArrayList<String>();
		for (Notification notification : shadowOf(nm).getAllNotifications())
		{
			texts.add(notification.extras.getString(Notification.EXTRA_TEXT));
		}
		return texts;
	}

	@Test
	public void pageRegistersAndUnregisters()
	{
		setAndroidId("a1b2c3d4e5f60718");
		launch(null);
		runStartedService();
		assertEquals("yes", page.isRegForNotifications());
		assertEquals("3", Prefs.getKey(app, "notifocationInit"));
		page.unregisterNotifications();
		idle();
		runStartedService();
		assertEquals("no", page.isRegForNotifications());
		page.registerNotifications();
		idle();
		runStartedService();
		assertEquals("yes", page.isRegForNotifications());
	}

	@Test
	public void userIsToldOfMissingDeviceIdAndOfMessages()
	{
		// With an empty Android id the launch starts no registration, and the page's later
		// register call only posts the missing-id notification.
		setAndroidId("");
		launch(null);
		assertNull(runStartedService());
		page.registerNotifications();
		idle();
		assertEquals(Arrays.asList("DeviceID Missing, contact support"), notificationTexts());
		Robolectric.buildService(GCMIntentService.class, new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "Your car is ready"))
			.create().startCommand(0, 2);
		assertTrue(notificationTexts().contains("Your car is ready"));
	}

	@Test
	public void launchRegistersAgainOnlyAfterAnUpdate()
	{
		setAndroidId("a1b2c3d4e5f60718");
		launch(null);
		runStartedService();
		controller.pause().stop().destroy();
		launch(null);
		assertNull(runStartedService());
		// Setting the stored versionNum to 0 makes it differ from the app's version, which is what
		// starts registration on the next launch.
		Prefs.addKey(app, "versionNum", "0");
		launch(null);
		assertNotNull(runStartedService());
	}

	@Test
	public void failedRegistrationIsRetriedThreeTimes()
	{
		setAndroidId("a1b2c3d4e5f60718");
		Intent error = new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("error", "SERVICE_NOT_AVAILABLE");
		// Each launch gets SERVICE_NOT_AVAILABLE back; after three such answers the fourth launch
		// must start no service, so the failure count lasts across launches.
		for (int launch = 0; launch < 3; launch++)
		{
			launch(null);
			assertEquals(GCMIntentService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
			Robolectric.buildService(GCMIntentService.class, error).create().startCommand(0, 1);
		}
		launch(null);
		assertNull(shadowOf(app).getNextStartedService());
	}
}
