/*
 * Checks beacon monitoring end to end. Each test enables LE and the adapter, launches the app and
 * sets the beacon maximum through the page bridge. It then feeds advertisements and inspects the
 * usage log, the scan modes and the answers the bridge gives.
 */
package com.talberel.aid220999;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanSettings;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

public class BeaconTest extends AppTest
{
	private static final String BEACON_UUID = "e2c56db5-dffb-48d2-b060-d0f5a71096e0";
	private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

	private ShadowBluetoothLeScanner startWithBeacons(String max)
	{
		// The feature and adapter are set before launch, because startMonitoringBeacons returns
		// early while the adapter is disabled.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(adapter).setEnabled(true);
		launch(null);
		page.setKeyVal("MaxBeaconsAllowedKey", max);
		page.showIndex();
		idle();
		assertNotNull(app.mBeaconsService);
		return shadowOf(adapter.getBluetoothLeScanner());
	}

	private int beaconEntries()
	{
		// Counts "|4;" separators; limit -1 keeps trailing parts, so "x|4;a|4;b|" splits into
		// three parts and counts two.
		return Prefs.getKey(app, "LogData").split("\\|4;", -1).length - 1;
	}

	@Test
	public void newBeaconsUpToTheMaximumAreLogged()
	{
		// With max "2", the repeated 258:7 is refused as a duplicate and 258:9 as a third key,
		// leaving two entries.
		ShadowBluetoothLeScanner scanner = startWithBeacons("2");
		assertEquals(1, scanner.getScanCallbacks().size());
		advertise(BEACON_UUID, 258, 7);
		assertTrue(Prefs.getKey(app, "LogData").contains("|4;e2c56db5-dffb-48d2-b060-d0f5a71096e0:258:7;"));
		advertise(BEACON_UUID, 258, 7);
		assertEquals(1, beaconEntries());
		advertise(BEACON_UUID, 258, 8);
		advertise(BEACON_UUID, 258, 9);
		assertEquals(2, beaconEntries());
	}

	@Test
	public void pauseResumeAndStopChangeTheScan()
	{
		ShadowBluetoothLeScanner scanner = startWithBeacons("5");
		// Pausing the activity sets background mode "On", so the running scan restarts in
		// low-power mode; resuming returns it to low latency.
		controller.pause();
		assertEquals("On", Prefs.getKey(app, "beaconsBackgroundMode"));
		assertEquals(ScanSettings.SCAN_MODE_LOW_POWER, scanner.getActiveScans().get(0).scanSettings().getScanMode());
		controller.resume();
		assertEquals(ScanSettings.SCAN_MODE_LOW_LATENCY, scanner.getActiveScans().get(0).scanSettings().getScanMode());
		// Stopping through the bridge removes the callback and turns the switch "Off"; starting
		// again registers exactly one callback.
		page.stoptMonitoringBeacons();
		assertEquals(0, scanner.getScanCallbacks().size());
		assertEquals("Off", page.getBeaconsSwitchState());
		page.startMonitoringBeacons();
		assertEquals(1, scanner.getScanCallbacks().size());
	}

	@Test
	public void bluetoothAndLeAvailabilityAreAnswered()
	{
		startWithBeacons("5");
		assertEquals("Yes", page.isLEAvailable());
		assertEquals("On", page.getBluetoothState());
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
		shadowOf(adapter).setEnabled(false);
		assertEquals("No", page.isLEAvailable());
		assertEquals("Off", page.getBluetoothState());
		// Without Bluetooth support the state is still reported as "Off".
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		assertEquals("Off", page.getBluetoothState());
	}
}
