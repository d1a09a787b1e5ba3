/*
 * Builds one SyncAdapter from the application context when the service is created and returns that
 * adapter's binder from every bind, so all bound clients drive the same adapter.
 */
package com.sec.android.sCloudSyncCalendar;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Service that the sync manager binds to run the calendar SyncAdapter.
 */
public class SyncService extends Service {

	private SyncAdapter mSyncAdapter = null; //The one adapter this service hands out.

	@Override
	public void onCreate() {
		super.onCreate();
		mSyncAdapter = new SyncAdapter(getApplicationContext(), true);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mSyncAdapter.getSyncAdapterBinder();
	}
}
