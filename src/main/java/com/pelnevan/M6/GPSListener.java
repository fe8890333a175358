/*
 * Copies each location fix into PapagoJNI's static fields and reports the provider as available.
 * Provider status changes are forwarded to PapagoJNI.UpdateGPSStatus.
 */
package com.pelnevan.M6;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationProvider;
import android.os.Bundle;

class GPSListener implements LocationListener
{

	@Override
	public void onLocationChanged(Location location)
	{
		PapagoJNI.location = location;
		// Degrees become integer microdegrees: 25.033964 gives 25033964.
		PapagoJNI.latitude = (int) (location.getLatitude()*1e6);
		PapagoJNI.longitude = (int)(location.getLongitude()*1e6);
		PapagoJNI.utctime = location.getTime();

		// Optional values are written only when the fix has them; otherwise the previous value
		// stays.
		if(location.hasBearing())
		{
			PapagoJNI.angle = (int) location.getBearing();
		}

		if(location.hasAltitude())
		{
			PapagoJNI.altitude = (int) location.getAltitude();      	
		}

		if(location.hasSpeed())
		{
			// Converts meters per second to km/h: 10 m/s gives 36.
			PapagoJNI.speedkm = (int) (location.getSpeed() * 3.6 );      			
		}

		if(location.hasAccuracy())
		{
			PapagoJNI.accuracy = (int) location.getAccuracy();      	
		}

		PapagoJNI.UpdateGPSStatus(LocationProvider.AVAILABLE);      
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		PapagoJNI.UpdateGPSStatus(status);
	}
}
