/*
 * Bound service that runs a Bluetooth LE scan and decodes each advertisement whose manufacturer
 * data under APPLE_ID has the expected layout into a "uuid:major:minor" key. Each new key is
 * logged with code 4 until "MaxBeaconsAllowedKey" distinct keys have been seen. Scanning starts
 * only while the "beaconsSwitchState" pref is "On", and a non-null scanner field marks a running
 * scan. The "beaconsBackgroundMode" pref picks low-power or low-latency mode, and pause or resume
 * restarts the scan to apply it.
 */
package com.talberel.aid220999;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

// Monitors iBeacon advertisements with a Bluetooth LE scan and writes each new beacon to the usage log
public class BeaconMonitorService extends Service
{
	private static final String LOGTAG = "BeaconMonitorService";
	private static final int APPLE_ID = 0x004C;
	private final IBinder mBinder = new LocalBinder();
	/**
	 * Keys logged since the last start; the set is cleared on each start, so beacons are logged
	 * again after a restart.
	 */
	private final Set<String> seenBeacons = new HashSet<String>();
	private BluetoothLeScanner scanner;

	public class LocalBinder extends Binder
	{
		public BeaconMonitorService getBeaconMonitorServiceInstance()
		{
			return BeaconMonitorService.this;
		}
	}

	private final ScanCallback scanCallback = new ScanCallback()
	{
		@Override
		public void onScanResult(int callbackType, ScanResult result)
		{
			ScanRecord record = result.getScanRecord();
			byte[] data = record == null ? null : record.getManufacturerSpecificData(APPLE_ID);
			// 22 bytes is the two-byte prefix plus 16 bytes of UUID plus the two shorts read
			// below.
			if(data == null || data.length < 22 || data[0] != 0x02 || data[1] != 0x15)
			{
				return;
			}
			ByteBuffer buffer = ByteBuffer.wrap(data, 2, 20);
			// Major and minor are unsigned: & 0xFFFF turns a raw short of -1 into 65535.
			String beacon = new UUID(buffer.getLong(), buffer.getLong()) + ":" + (buffer.getShort() & 0xFFFF) + ":" + (buffer.getShort() & 0xFFFF);
			String max = Prefs.getKey(getApplicationContext(), "MaxBeaconsAllowedKey");
			// Without a max pref nothing is logged. Size is checked before add, so the set never
			// grows past max. With max "2", a repeated key is refused by add and a third new key
			// by the size check.
			if(max != null && seenBeacons.size() < Integer.parseInt(max.trim()) && seenBeacons.add(beacon))
			{
				Log.i(LOGTAG, "beacon: " + beacon);
				Utils.WriteLogData(getApplicationContext(), "4", beacon);
			}
		}
	};

	@Override
	public void onCreate()
	{
		super.onCreate();
		if("On".equals(Prefs.getKey(getApplicationContext(), "beaconsSwitchState")))
		{
			startMonitoringBeacons();
		}
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return mBinder;
	}

	@Override
	public void onDestroy()
	{
		stopMonitoringBeacons();
		super.onDestroy();
	}

	public void startMonitoringBeacons()
	{
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if(scanner != null || adapter == null || !adapter.isEnabled() || !"On".equals(Prefs.getKey(getApplicationContext(), "beaconsSwitchState")))
		{
			return;
		}
		seenBeacons.clear();
		// The scanner can be null when Bluetooth is unavailable; the field then stays null, so a
		// later call can try again.
		scanner = adapter.getBluetoothLeScanner();
		if(scanner != null)
		{
			startScan();
		}
	}

	public void stopMonitoringBeacons()
	{
		if(scanner != null)
		{
			scanner.stopScan(scanCallback);
			scanner = null;
		}
	}

	public String verifyBluetooth()
	{
		return getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) ? "Yes" : "No";
	}

	public void setPause()
	{
		setBackgroundMode("On");
	}

	public void setResume()
	{
		setBackgroundMode("Off");
	}

	private void setBackgroundMode(String mode)
	{
		Prefs.addKey(getApplicationContext(), "beaconsBackgroundMode", mode);
		// Only a running scan is restarted; otherwise the stored mode is picked up by the next
		// startScan.
		if(scanner != null)
		{
			scanner.stopScan(scanCallback);
			startScan();
		}
	}

	private void startScan()
	{
		int mode = "On".equals(Prefs.getKey(getApplicationContext(), "beaconsBackgroundMode")) ? ScanSettings.SCAN_MODE_LOW_POWER : ScanSettings.SCAN_MODE_LOW_LATENCY;
		scanner.startScan(null, new ScanSettings.Builder().setScanMode(mode).build(), scanCallback);
		Log.i(LOGTAG, "scanning, mode " + mode);
	}
}
