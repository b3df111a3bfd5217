/*
 * Shared base for the Robolectric tests. Each launch drives GoWebApp through startup with a
 * launcher intent and keeps the controller, the activity and the JavaScript bridge registered as
 * "Android" on its main WebView. The static helpers set the device's ANDROID_ID and feed a beacon
 * advertisement to every registered scan callback. They also run the main looper so work posted to
 * the UI thread takes effect before the assertions run.
 */
package com.talberel.aid220999;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.UUID;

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
		// setup() runs the activity through create, start and resume until it is visible.
		controller = Robolectric.buildActivity(GoWebApp.class, intent).setup();
		app = controller.get();
		page = (GoWebApp.NavJavaScriptInterface) shadowOf(app.mWebView).getJavascriptInterface("Android");
		return app;
	}

	// an iBeacon advertisement given to the running scans: Apple's manufacturer data, type 0x02 0x15, UUID, major, minor, power
	static void advertise(String uuid, int major, int minor)
	{
		UUID id = UUID.fromString(uuid);
		// 27 bytes: six header bytes, the 16-byte UUID, major and minor as shorts, and one power
		// byte; major 258 goes out as 0x01 0x02 and the service reads it back as 258.
		ByteBuffer ad = ByteBuffer.allocate(27).put(new byte[] { 0x1A, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15 })
			.putLong(id.getMostSignificantBits()).putLong(id.getLeastSignificantBits())
			.putShort((short) major).putShort((short) minor).put((byte) 0xC5);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		ScanResult result = new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"), ScanRecord.parseFromBytes(ad.array()), -60, 0L);
		// The callbacks are called directly, so an advertisement is seen only if the app has
		// started a scan.
		for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())
		{
			callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
		}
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
