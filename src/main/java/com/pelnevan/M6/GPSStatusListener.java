package com.pelnevan.M6;

import android.location.GpsSatellite;
import android.location.GpsStatus;

/**
 * Passes each satellite of a status update to native code while it asks for them.
 */
class GPSStatusListener implements GpsStatus.Listener
{
	@Override
	public void onGpsStatusChanged(int event)
	{
		// Status events of other kinds, or any while native code hasn't asked for satellites, are
		// dropped before the status is read.
		if(event != GpsStatus.GPS_EVENT_SATELLITE_STATUS || !PapagoJNI.m_bEnableReadSatellite)
		{
			return;
		}

		Iterable<GpsSatellite> satellites = PapagoJNI.locationManager.getGpsStatus(null).getSatellites();
		// Every call carries the total, so the satellites are counted in a first pass and sent in
		// a second over the same Iterable.
		int count = 0;
		for(GpsSatellite satellite : satellites)
		{
			count++;
		}

		int index = 0;
		for(GpsSatellite satellite : satellites)
		{
			PapagoJNI.updateGpsSatellite(count, index++, satellite.getPrn(), (int) satellite.getElevation(),
					(int) satellite.getAzimuth(), (int) satellite.getSnr());
		}
	}
}
