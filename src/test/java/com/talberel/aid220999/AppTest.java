package com.talberel.aid220999;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import java.time.Duration;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

// GoWebApp started as Android's launcher starts it, and its page bridge as the WebViews hold it
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest
{
	ActivityController<GoWebApp> controller;
	GoWebApp app;
	GoWebApp.NavJavaScriptInterface page;

	static void setAndroidId(String id)
	{
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, id);
	}

	GoWebApp launch(String startTab)
	{
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
			.setClass(RuntimeEnvironment.getApplication(), GoWebApp.class);
		if (startTab != null)
		{
			intent.putExtra("startTab", startTab);
		}
		controller = Robolectric.buildActivity(GoWebApp.class, intent).setup();
		app = controller.get();
		page = (GoWebApp.NavJavaScriptInterface) shadowOf(app.mWebView).getJavascriptInterface("Android");
		return app;
	}

	static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void idleFor(long millis)
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}
}
