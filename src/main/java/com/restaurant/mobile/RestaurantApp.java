package com.restaurant.mobile;

import android.app.Application;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.CrashManagerListener;

import timber.log.Timber;

/**
 * Custom Android Application class responsible for setting up
 * any resources the entire app will be using
 */
public class RestaurantApp extends Application {
	@Override
	public void onCreate() {
		super.onCreate();

        // Remove all planted logging trees
        Timber.uprootAll();

        // Registered on each process start; returning true sends crash reports without asking the
        // user.
        CrashManager.register(this, new CrashManagerListener() {
			
			@Override
			public void onCrashesSent() {
				Timber.d("Crash logs sent to Hockey");
			}
			
			@Override
			public boolean shouldAutoUploadCrashes() {
				
				// Automatically send crash data to Hockey
				return true;
			}
		});
	}
}
