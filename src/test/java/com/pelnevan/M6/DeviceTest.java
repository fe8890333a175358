/*
 * Drives Papago under Robolectric from a normal launch and checks which device events reach the
 * engine, read back as the engine's logged calls and as the fields PapagoJNI exposes. Each test
 * starts with an orientation sensor registered and the launch calls already drained. It then feeds
 * location fixes, GNSS status, battery broadcasts, sensor readings, vibration and call requests,
 * or life-cycle steps, and compares the expected call lines or the state of the system services.
 */
package com.pelnevan.M6;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.Vibrator;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.util.Collections;

/** GPS, sensors, battery, vibration, calls and the life cycle, from Papago's start. */
@RunWith(RobolectricTestRunner.class)
public class DeviceTest
{
	Application app = RuntimeEnvironment.getApplication();
	LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
	SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
	NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	/**
	 * Registered with the shadow SensorManager before Papago launches, so the activity finds an
	 * orientation sensor to listen to.
	 */
	Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
	@Rule
	public PapagoRun run = new PapagoRun();
	Papago papago;

	@Before
	public void start()
	{
		// Must come before run.start(); the life-cycle test expects exactly one sensor listener
		// once Papago is resumed.
		shadowOf(sm).addSensor(orientation);
		papago = run.start();
		// Drains the calls made during launch, so each test compares only the calls caused by its
		// own steps.
		run.newCalls();
	}

	@Test
	public void gpsFixesAndProviderStatusReachEngine()
	{
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(25.033964);
		fix.setLongitude(121.564468);
		fix.setTime(1234567L);
		fix.setSpeed(10);
		fix.setBearing(90);
		fix.setAltitude(12);
		fix.setAccuracy(5);
		shadowOf(lm).simulateLocation(fix);
		// Fixes arrive through the main looper, so the test steps it until the single expected
		// call appears.
		PapagoRun.until(() -> run.newCalls().equals(asList("updateLocationInfo 65")));
		// Expected conversions: degrees become millionths (25.033964 gives 25033964), and 10 m/s
		// becomes 36 km/h (10 × 3.6).
		assertEquals(asList(25033964, 121564468, 36, 90, 12, 5), asList(PapagoJNI.latitude, PapagoJNI.longitude,
				PapagoJNI.speedkm, PapagoJNI.angle, PapagoJNI.altitude, PapagoJNI.accuracy));
		assertEquals(1234567L, PapagoJNI.utctime);

		Location bare = new Location(LocationManager.GPS_PROVIDER);
		bare.setLatitude(25);
		// This fix sets only a latitude; speed, bearing, altitude and accuracy are expected to
		// keep the previous fix's values.
		shadowOf(lm).simulateLocation(bare);
		PapagoRun.until(() -> PapagoJNI.latitude == 25000000);
		assertEquals(asList(36, 90, 12, 5), asList(PapagoJNI.speedkm, PapagoJNI.angle, PapagoJNI.altitude, PapagoJNI.accuracy));

		// Status 1 and then 0 through the same listener; the expected list below also holds the
		// call from the bare fix, which the latitude wait left undrained.
		PapagoJNI.gpsListener.onStatusChanged(LocationManager.GPS_PROVIDER, 1, null);
		PapagoJNI.gpsListener.onStatusChanged(LocationManager.GPS_PROVIDER, 0, null);
		assertEquals(asList("updateLocationInfo 65", "updateLocationInfo 86", "updateLocationInfo 0"), run.newCalls());
		// After status 0, every position field is expected back at zero, and the stored location
		// has lost its accuracy.
		assertEquals(asList(0, 0, 0, 0, 0, 0), asList(PapagoJNI.latitude, PapagoJNI.longitude, PapagoJNI.speedkm,
				PapagoJNI.angle, PapagoJNI.altitude, PapagoJNI.accuracy));
		assertFalse(PapagoJNI.location.hasAccuracy());
	}

	@Test
	public void satellitesReachEngineOnlyWhileEnabled()
	{
		// After the constellation, the builder takes id, signal strength, elevation and azimuth,
		// so the first satellite is id 5, strength 30.5, elevation 45.7, azimuth 120.2.
		GnssStatus status = new GnssStatus.Builder()
				.addSatellite(GnssStatus.CONSTELLATION_GPS, 5, 30.5f, 45.7f, 120.2f, true, true, true, false, 0, false, 0)
				.addSatellite(GnssStatus.CONSTELLATION_GPS, 9, 22f, 10f, 300f, true, true, false, false, 0, false, 0)
				.build();
		PapagoJNI.EnableGpsSatellite(1);
		// Drains whatever EnableGpsSatellite caused itself, leaving only the satellite calls.
		run.newCalls();
		shadowOf(lm).simulateGnssStatus(status);
		// Each line carries count, index, id, elevation, azimuth and strength, with fractions
		// dropped: 45.7 gives 45, 120.2 gives 120, 30.5 gives 30.
		assertEquals(asList("updateGpsSatellite 2 0 5 45 120 30", "updateGpsSatellite 2 1 9 10 300 22"), run.newCalls());

		PapagoJNI.EnableGpsSatellite(0);
		run.newCalls();
		shadowOf(lm).simulateGnssStatus(status);
		// With reading turned off, the same status must produce no call at all.
		assertEquals(Collections.emptyList(), run.newCalls());
	}

	@Test
	public void batteryStatusMapsHealthLevelAndPlug()
	{
		int good = BatteryManager.BATTERY_HEALTH_GOOD;
		// Expected status: a good battery at level 19 sends 0, at 49 sends 1 and at 50 sends 2. A
		// dead or over-voltage battery sends 0 and an overheated one 4. Any plugged case sends 3,
		// even with a dead battery.
		int[][] cases = { // health, level, plugged, status sent
				{good, 19, 0, 0}, {good, 49, 0, 1}, {good, 50, 0, 2},
				{BatteryManager.BATTERY_HEALTH_DEAD, 90, 0, 0}, {BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE, 90, 0, 0},
				{BatteryManager.BATTERY_HEALTH_OVERHEAT, 90, 0, 4},
				{good, 10, BatteryManager.BATTERY_PLUGGED_AC, 3}, {BatteryManager.BATTERY_HEALTH_DEAD, 10, BatteryManager.BATTERY_PLUGGED_USB, 3}};
		for (int[] c : cases)
		{
			app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_HEALTH, c[0])
					.putExtra(BatteryManager.EXTRA_LEVEL, c[1]).putExtra(BatteryManager.EXTRA_PLUGGED, c[2]));
			// Broadcasts are delivered through the main looper, so each case waits for exactly its
			// one call.
			PapagoRun.until(() -> run.newCalls().equals(asList("updateBatteryStatus " + c[3])));
		}
	}

	@Test
	public void orientationReadingSetsSensorX()
	{
		// the legacy API smooths the yaw over its last readings
		for (long i = 1; i <= 20; i++)
		{
			shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(orientation, new float[] {123.4f, 5, 6})
					.setTimestamp(i * 20000000L).build());
		}
		// Twenty equal readings of 123.4 leave 123, with the fraction dropped.
		assertEquals(123, PapagoJNI.sensor_orientation_x);
	}

	@Test
	public void vibratesPatternOnceAndCalls()
	{
		PapagoJNI.SimulateButtonVibrate();
		Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
		// The expected pattern is alternating off and on times in milliseconds; a repeat of -1
		// means it plays once.
		assertArrayEquals(new long[] {1, 1, 40, 41}, shadowOf(vibrator).getPattern());
		assertEquals(-1, shadowOf(vibrator).getRepeat());

		PapagoJNI.MakeCall("0912345678");
		Intent call = shadowOf(papago).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:0912345678", call.getDataString());
	}

	@Test
	public void pauseStopResumeAndDestroy()
	{
		run.controller.pause();
		// Pausing is expected to post notification 54, remove the location listener and unregister
		// every receiver; sensor listeners are checked only after stop.
		assertNotNull(shadowOf(nm).getNotification(54));
		assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
		assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
		// Lets the work posted by the pause finish before stop runs.
		PapagoRun.until(() -> shadowOf(Looper.getMainLooper()).isIdle());
		run.controller.stop();
		assertTrue(shadowOf(sm).getListeners().isEmpty());

		run.controller.restart().resume();
		assertNull(shadowOf(nm).getNotification(54));
		assertEquals(1, shadowOf(lm).getLocationUpdateListeners().size());
		assertEquals(1, shadowOf(app).getRegisteredReceivers().size());
		assertEquals(1, shadowOf(sm).getListeners().size());
		// After resume, the main looper is expected to have work left after running one task.
		shadowOf(Looper.getMainLooper()).runOneTask();
		assertFalse(shadowOf(Looper.getMainLooper()).isIdle());

		run.controller.pause().stop().destroy();
		// Cleared so the rule's after step does not pause and destroy the activity a second time.
		run.controller = null;
		assertNull(shadowOf(nm).getNotification(54));
		// Destroying must end the engine with jniExit as its only call.
		assertEquals(asList("jniExit"), run.newCalls());
	}
}
