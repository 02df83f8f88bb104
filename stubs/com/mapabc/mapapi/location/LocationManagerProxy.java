/*
 * Stand-in, not the real map SDK's location manager: written from the calls in LocationUtil.
 * It hands every call on to Android's LocationManager. Its own provider "lbs" (the SDK's
 * network positioning) is served by Android's network provider.
 */
package com.mapabc.mapapi.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocationManagerProxy {
	private static final String LBS = "lbs";
	private static LocationManagerProxy instance;

	private final LocationManager manager;
	/** The caller's listeners and the ones registered for them with Android's manager. */
	private final Map<LocationListener, LocationListener> listeners = new HashMap<LocationListener, LocationListener>();

	private LocationManagerProxy(Context context) {
		manager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
	}

	/** The one manager of the process; the key is the SDK's licence key, which the stand-in does not check. */
	public static synchronized LocationManagerProxy getInstance(Context context, String key) {
		if (instance == null) {
			instance = new LocationManagerProxy(context);
		}
		return instance;
	}

	/** Android's providers, plus "lbs" when Android has a network provider. The list may be changed by the caller. */
	public List<String> getAllProviders() {
		List<String> all = new ArrayList<String>(manager.getAllProviders());
		if (all.contains(LocationManager.NETWORK_PROVIDER)) {
			all.add(LBS);
		}
		return all;
	}

	public synchronized void requestLocationUpdates(String provider, long minTime, float minDistance,
			LocationListener listener) {
		LocationListener forward = listeners.get(listener);
		if (forward == null) {
			forward = new Forwarder(listener);
			listeners.put(listener, forward);
		}
		manager.requestLocationUpdates(toAndroid(provider), minTime, minDistance, forward);
	}

	public synchronized void removeUpdates(LocationListener listener) {
		LocationListener forward = listeners.remove(listener);
		if (forward != null) {
			manager.removeUpdates(forward);
		}
	}

	public Location getLastKnownLocation(String provider) {
		return manager.getLastKnownLocation(toAndroid(provider));
	}

	/** Stops every update this manager asked for and drops the instance. */
	public void destory() {
		synchronized (this) {
			for (LocationListener forward : listeners.values()) {
				manager.removeUpdates(forward);
			}
			listeners.clear();
		}
		synchronized (LocationManagerProxy.class) {
			if (instance == this) instance = null;
		}
	}

	private static String toAndroid(String provider) {
		return LBS.equals(provider) ? LocationManager.NETWORK_PROVIDER : provider;
	}

	/** Passes Android's callbacks on, naming the network provider "lbs". */
	private static class Forwarder implements LocationListener {
		private final LocationListener target;

		Forwarder(LocationListener target) {
			this.target = target;
		}

		@Override
		public void onLocationChanged(Location location) {
			target.onLocationChanged(location);
		}

		@Override
		public void onProviderDisabled(String provider) {
			target.onProviderDisabled(fromAndroid(provider));
		}

		@Override
		public void onProviderEnabled(String provider) {
			target.onProviderEnabled(fromAndroid(provider));
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			target.onStatusChanged(fromAndroid(provider), status, extras);
		}

		private static String fromAndroid(String provider) {
			return LocationManager.NETWORK_PROVIDER.equals(provider) ? LBS : provider;
		}
	}
}
