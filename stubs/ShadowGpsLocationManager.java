package com.pelnevan.M6;

import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.LocationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the GPS receiver's legacy status API, a Robolectric shadow of LocationManager:
 * keeps GpsStatus listeners as a device does for an app that targets SDK 4 (Robolectric's own
 * shadow refuses them above SDK 30), returns the last simulated satellite status from
 * getGpsStatus and announces it to those listeners as GPS_EVENT_SATELLITE_STATUS.
 */
@Implements(LocationManager.class)
public class ShadowGpsLocationManager extends ShadowLocationManager
{
	private final List<GpsStatus.Listener> listeners = new ArrayList<GpsStatus.Listener>();
	private GnssStatus status = new GnssStatus.Builder().build();

	@Implementation
	@Override
	protected boolean addGpsStatusListener(GpsStatus.Listener listener)
	{
		return listeners.add(listener);
	}

	@Implementation
	@Override
	protected void removeGpsStatusListener(GpsStatus.Listener listener)
	{
		listeners.remove(listener);
	}

	/**
	 * This ignores the passed GpsStatus and reports time to first fix 0, while Android refills a
	 * given one.
	 */
	@Implementation
	protected GpsStatus getGpsStatus(GpsStatus unused)
	{
		return GpsStatus.create(status, 0);
	}

	@Override
	public void simulateGnssStatus(GnssStatus gnssStatus)
	{
		super.simulateGnssStatus(gnssStatus);
		status = gnssStatus;
		for (GpsStatus.Listener listener : new ArrayList<GpsStatus.Listener>(listeners))
		{
			listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
		}
	}
}
