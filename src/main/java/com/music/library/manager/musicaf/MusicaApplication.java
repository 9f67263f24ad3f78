/*
 * Starts crash reporting when the process starts. AppState.DEBUG decides whether a Crashlytics kit
 * with a disabled core or a default kit is used.
 */
package com.music.library.manager.musicaf;

import android.app.Application;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.music.library.manager.musicaf.core.AppState;

import io.fabric.sdk.android.Fabric;

public class MusicaApplication extends Application {

	/** Initialize Crashlytics SDK. */
	private void initCrashlytics() {
		// (Crashlytics is disabled while the debug flag is set.)
		Log.i("MusicaApplication",
				"Debug = " + AppState.DEBUG);
		Log.i("MusicaApplication",
				"Crashlytics is " + (AppState.DEBUG ? "OFF" : "ON"));

		Crashlytics crashlyticsKit;

		// onCreate clears DEBUG just before calling this, so from there the default kit in the
		// else branch is the one registered.
		if (AppState.DEBUG) {
			CrashlyticsCore crashlyticsCore = new CrashlyticsCore.Builder()
					.disabled(AppState.DEBUG)
					.build();

			Crashlytics.Builder crashlyticsBuilder = new Crashlytics.Builder();
			crashlyticsBuilder.core(crashlyticsCore);
			crashlyticsKit =  crashlyticsBuilder.build();
		} else {
			crashlyticsKit = new Crashlytics();
		}

		// Registers the chosen kit with Fabric for this application.
		Fabric.with(this, crashlyticsKit);
	}

	@Override
	public void onCreate() {
		super.onCreate();

        AppState.DEBUG = false;
		initCrashlytics();
    }
}
