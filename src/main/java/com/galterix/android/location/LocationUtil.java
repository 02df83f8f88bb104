/*
 * Keeps one process-wide location service that registers a shared listener with both the proxy
 * location manager and the platform LocationManager, and lets worker threads block until a fix is
 * available. startService must run before getService or waitForLocation. startLocationService and
 * stopLocationService are reference-counted, so updates are requested once and removed when the
 * last caller stops. Callers block in waitForLocation on their own lock object, which is parked in
 * a shared list, and any location update or stopService wakes every parked lock. Registered
 * LocationSwitcher callbacks hear when the listed providers all go off or come back on.
 */
package com.galterix.android.location;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.norlemex.android.wc.MainApp;
import com.mapabc.mapapi.location.LocationManagerProxy;
import com.pellator.android.swiper.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LocationUtil {

	private static final boolean DBG = false;

	public interface LocationSwitcher {
		void onLocationDeviceSwitch(boolean on);
	}

	private static LocationUtil instance = null;
	
	/**
	 * Creates the singleton only once; later calls, even with another context, keep the first
	 * instance.
	 */
	public static void startService(MainApp context){
		if(instance == null){
			instance = new LocationUtil(context);
		}
	}
	
	/**
	 * Wakes every thread blocked in waitForLocation before tearing down, so each returns at once
	 * and re-reads the last known fix instead of sleeping out its timeout. It then drops all locks
	 * and switchers, unregisters the shared listener from both managers and releases the proxy.
	 */
	public static void stopService(MainApp context){
		if(instance != null){
			notifyAllLocks();
			locks.clear();
			switchers.clear();
			instance.mLocationManager.removeUpdates(mLocationListener);
			instance.mGoogleLocationManager.removeUpdates(mLocationListener);
			instance.mLocationManager.destory();
			instance = null;
		}
	}

	/**
	 * Must call startService first 
	 * @return
	 */
	public static LocationUtil getService() {
		 if(instance == null) throw new RuntimeException("location service not started");
		 return instance;
	}
	
	private LocationManagerProxy mLocationManager;

	private static List<String> providers = null;

	/**
	 * Monitors of threads currently blocked in waitForLocation; the list is synchronized because
	 * waiting threads add and remove entries while the listener notifies.
	 */
	private static List<Object> locks = Collections.synchronizedList(new ArrayList<Object>());

	/**
	 * One static listener serves every provider on both managers, so a single removeUpdates call
	 * on each manager unregisters everything.
	 */
	private static final LocationListener mLocationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			if(location != null)notifyAllLocks();
		}

		@Override
		public void onProviderDisabled(String provider) {
			// Switchers are told off only when no provider left in the list is enabled, not
			// whenever a single provider goes away.
			boolean on = instance.isEnabled();
			if(!on)notifySwitcher(false);
		}

		@Override
		public void onProviderEnabled(String provider) {
			boolean on = instance.isEnabled();
			if(on)notifySwitcher(true);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
    	}
	};
		
    private LocationManager mGoogleLocationManager;
	
	private LocationUtil(Context context){
		mLocationManager = LocationManagerProxy.getInstance(context, context.getString(R.string.maps_api_key));
		mGoogleLocationManager = (android.location.LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		providers = mLocationManager.getAllProviders();
		int i = 0;
		int lbsIdx = -1;
		int passiveIdx = -1;
		boolean delete = false;
		// drop the passive provider when a network provider is also present
		for(; i < providers.size(); i++){
			String pr = providers.get(i);
			if(pr.equals(android.location.LocationManager.PASSIVE_PROVIDER)){
				passiveIdx = i;
				if(lbsIdx > -1){
					delete = true;
					break;
				}
			}else if(pr.equals(android.location.LocationManager.NETWORK_PROVIDER)){
				lbsIdx = i;
				if(passiveIdx > -1){
					delete = true;
					break;
				}
			}else if(pr.equals("lbs")){
				lbsIdx = i;
				if(passiveIdx > -1){
					delete = true;
					break;
				}
			}
		}
		// passiveIdx is an int, so this removes by index. Example: providers gps, passive, network
		// give passiveIdx 1 and lbsIdx 2, leaving gps and network; a list with passive but no
		// network or "lbs" keeps passive.
		if(delete) providers.remove(passiveIdx);
		
		for(String p : providers){
			System.out.println("location provider name: " + p);
		}
	}
	
	private static List<LocationSwitcher> switchers = new ArrayList<LocationSwitcher>();

	/**
	 * True as soon as the platform manager reports any provider in the filtered list enabled; an
	 * empty list gives false.
	 */
	public boolean isEnabled() {
		for (String provider : providers) {
			if (mGoogleLocationManager.isProviderEnabled(provider)){
				return true;
			}
		}
		return false;
	}
	
	private int count = 0;
	
	/**
	 * count is per instance while switchers is static. Only the first start (count reaches 1)
	 * registers every provider at 1000 ms and 10 m, sending "lbs" to the proxy and the rest to the
	 * platform manager, so nested starts never register twice.
	 */
	public void startLocationService(LocationSwitcher switcher){
    	if(switcher != null) switchers.add(switcher);
    	count++;
    	if(count <= 1){
			for (String provider : providers){
				if(isMapAbcProvider(provider)){
					mLocationManager.requestLocationUpdates(provider, 1000L, 10.0f, mLocationListener);
				}else{
					mGoogleLocationManager.requestLocationUpdates(provider, 1000L, 10.0f, mLocationListener);
				}
			}
		}
	}
	
	private static boolean isMapAbcProvider(String provider) {
		return "lbs".equals(provider);
	}

	public void stopLocationService(LocationSwitcher switcher){
		if(switcher != null && switchers.contains(switcher)){
			switchers.remove(switcher);
		}
    	// Updates stay registered until every start has been matched by a stop.
    	count--;
    	if(count <= 0){
    		mLocationManager.removeUpdates(mLocationListener);
    		mGoogleLocationManager.removeUpdates(mLocationListener);
    	}
	}
	
	public static void openLocationSetting(Activity act, int requestCode) {
		act.startActivityForResult(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS), requestCode);
	}
	
	private static void notifyAllLocks(){
		Object[] mirrorlock = locks.toArray(); // the synchronized list copies under its lock
		for(Object lock : mirrorlock){
			// notifyAll requires holding the lock's monitor, hence the synchronized block around
			// each one.
			synchronized (lock) {
				lock.notifyAll();
			}
		}
	}
	
	private static void notifySwitcher(boolean on){
		for(LocationSwitcher s : switchers){
			s.onLocationDeviceSwitch(on);
		}
	}
	
	/**
	 * Picks among the providers' last known fixes the one with the smallest accuracy radius among
	 * those that report accuracy, and only when none reports accuracy, the newest by time.
	 * Example: gps at 30 m and network at 500 m yield gps; two fixes without accuracy yield the
	 * later one. Returns null when no provider has a fix.
	 */
	private Location getLocation(){
		Location best = null;
		Location betterLastTime = null;
		for(String provider : providers){
			Location l;
			if(isMapAbcProvider(provider)){
				l = mLocationManager.getLastKnownLocation(provider);
			}else{
				l = mGoogleLocationManager.getLastKnownLocation(provider);
			}
	        if(l != null){
	        	if(l.hasAccuracy()){
		        	if(best == null){
		        		best = l;
		        	}else{
		        		if(l.getAccuracy() < best.getAccuracy()){
		        			best = l;
		        		}
		        	}
	        	}else if(best == null){
	        		if(betterLastTime == null){
	        			betterLastTime = l;
	        		}else{
	        			if(l.getTime() > betterLastTime.getTime()){
	        				betterLastTime = l;
	        			}
	        		}
	        	}
	        }
		}
		if(best == null) best = betterLastTime;
		return best;
	}
	
	/**
	 * 
	 * @param lock
	 * @param miliseconds
	 * @return null if can't get location in timeout
	 */
	public static Location waitForLocation(Object lock, long miliseconds){
		// Returns at once when a fix already exists or no lock is given. Otherwise it parks the
		// lock, waits up to the timeout and reads again, so a location update, stopService or the
		// caller notifying the lock all end the wait early. An interrupt is swallowed and treated
		// like a timeout. Requires startService to have run.
		Location l = instance.getLocation();
        if(l == null && lock != null){
        	locks.add(lock);
        	synchronized(lock){
        		try {
					lock.wait(miliseconds);
				} catch (InterruptedException e) {	}
        	}
        	locks.remove(lock);
			l = instance.getLocation();
        }
		return l;
	}
	
}
