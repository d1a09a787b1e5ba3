package com.sec.android.sCloudSyncCalendar;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ComponentName;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.sec.android.sCloudSync.IDataSync.DataSyncResult;
import com.sec.android.sCloudSync.IDataSync.IDataSync;

/**
 * Proxy sync adapter that forwards calendar sync requests to the DataSync service.
 */
public class SyncAdapter extends AbstractThreadedSyncAdapter {

	private static final String TAG = "SyncAdapter-Calendar-Proxy"; // Log tag.
	private static final String BIND_INTENT = "com.sec.android.sCloudSync.Calendar"; //The name of the intent to bind service.	
	public static final String META_NAME = "SyncMetaDataCalendar"; //The name of the meta to indicate first sync request.
	/**
	 * Static, so every SyncAdapter instance shares it; a notify from one adapter's connection can
	 * wake a thread waiting in another.
	 */
	private static final Object sServiceLock = new Object(); //Service lock to waiting during binding to cloud service.
	
	private IDataSync mService = null; //Interface of external cloud service to request sync.
	private boolean mBound = false; //Whether the service binding is held and is to be released.
	private Context mContext = null; //Context used for preferences and service binding.

	//Connection to the external cloud service used to request sync.
	private ServiceConnection mDataSyncConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			mService = IDataSync.Stub.asInterface(binder);

			if (mService == null) {
				LOG.f(TAG, "onServiceConnected : There is BindingService Error.");
			} else {
				synchronized (sServiceLock) {
					// Sent only after mService holds a usable interface.
					sServiceLock.notify();
				}				
				LOG.f(TAG, "onServiceConnected : Binded.");				
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Cleared so later null checks skip the remote calls; the binding stays until unbindService.
			mService = null;			
			LOG.f(TAG, "onServiceDisconnected");			
		}

	};
	
	/**
	 * Constructor to initialize.
	 * @param context : context
	 * @param autoInitialize : autoInitialize
	 */
	public SyncAdapter(Context context, boolean autoInitialize) {
		super(context, autoInitialize);
		mContext = context;
	}

	/**
	 * Checks whether this is the first sync request for the authority and records it.
	 * @param authority : authority first.
	 * @return : true - request is first. false - normal.
	 */
	protected synchronized boolean syncRequestControl(String authority) {
		SharedPreferences syncMeta = mContext.getSharedPreferences(META_NAME, Context.MODE_PRIVATE);
		// A missing key counts as true, so for each authority only the first call returns true;
		// commit() writes the false flag before returning.
		boolean firstRequest = syncMeta.getBoolean(authority, true);
		if (firstRequest) {			
			LOG.f(TAG, "First request");			
			syncMeta.edit().putBoolean(authority, false).commit();
		}

		return firstRequest;
	}

	/**
	 * Called by the Android system in response to a request to run the sync adapter. The work
	 * is done in a separate thread managed by Android.
	 */
	@Override
	public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
		LOG.f(TAG, "onPerformSync - started.");
		
		//The first request is not forwarded; it is requested again instead.
		boolean firstRequest = syncRequestControl(authority);	
		if (firstRequest) {
			// Same account, authority and extras; the rescheduled run reads the stored false flag
			// and is forwarded.
			ContentResolver.requestSync(account, authority, extras);
			LOG.f(TAG, "onPerformSync - ignored and finished.");
			return;
		}

		// Binding service for external cloud service to request sync.
		Intent bindIntent = new Intent(BIND_INTENT);
		bindIntent.setPackage("com.sec.android.sCloudSync"); //Explicit intent to the DataSync app.
		// On failure nothing is forwarded and syncResult is left as the framework passed it.
		if (!mContext.bindService(bindIntent, mDataSyncConnection, Context.BIND_AUTO_CREATE)) {
			LOG.f(TAG, "bind DataSync service is FAILED.");
			return;
		}
		mBound = true;

		//Wrap the extras and sync result to pass to the external service.
		DataSyncResult dataSyncResult = DataSyncResult.CREATOR.createFromParcel(null);
		dataSyncResult.setBundle(extras);
		dataSyncResult.setSyncResult(syncResult);

		//Service lock to waiting during binding to cloud service.
		synchronized (sServiceLock) {
			// Waits with no timeout; only the notify in onServiceConnected or onSyncCanceled, or
			// an interrupt, ends it. The check is made under the lock, so a connection that
			// arrived before it needs no wait and one after it finds the thread waiting.
			if (mService == null) {
				try {
					sServiceLock.wait();
				} catch (InterruptedException e) {	
					// After an interrupt mService may still be null; the check below then skips
					// the request.
					LOG.f(TAG, "onPerformSync - interrupted.");
				}
			}
		}

		try {
			//Request the sync from the external cloud service.
			if (mService != null) {
				// Blocking remote call; the framework reads the syncResult it passed in, hence the
				// field-by-field copy below.
				SyncResult syncResultfromDataSync = mService.performSync(account.name, authority, dataSyncResult).getSyncResult();

				// Copy the returned result fields back into the caller's SyncResult.
				syncResult.databaseError = syncResultfromDataSync.databaseError;
				syncResult.delayUntil = syncResultfromDataSync.delayUntil;
				syncResult.fullSyncRequested = syncResultfromDataSync.fullSyncRequested;
				syncResult.moreRecordsToGet = syncResultfromDataSync.moreRecordsToGet;
				syncResult.partialSyncUnavailable = syncResultfromDataSync.partialSyncUnavailable;
				syncResult.stats.numAuthExceptions = syncResultfromDataSync.stats.numAuthExceptions;
				syncResult.stats.numConflictDetectedExceptions = syncResultfromDataSync.stats.numConflictDetectedExceptions;
				syncResult.stats.numDeletes = syncResultfromDataSync.stats.numDeletes;
				syncResult.stats.numEntries = syncResultfromDataSync.stats.numEntries;
				syncResult.stats.numInserts = syncResultfromDataSync.stats.numInserts;
				syncResult.stats.numIoExceptions = syncResultfromDataSync.stats.numIoExceptions;
				syncResult.stats.numParseExceptions = syncResultfromDataSync.stats.numParseExceptions;
				syncResult.stats.numSkippedEntries = syncResultfromDataSync.stats.numSkippedEntries;
				syncResult.stats.numUpdates = syncResultfromDataSync.stats.numUpdates;
				syncResult.tooManyDeletions = syncResultfromDataSync.tooManyDeletions;
				syncResult.tooManyRetries = syncResultfromDataSync.tooManyRetries;

				unbindService();
			} else {
				LOG.f(TAG, "DATA SYNC service is not connected.");
				unbindService();
			}
		} catch (RemoteException e) {
			LOG.f(TAG, "onPerformSync: FAILED - IDataSync.");
			syncResult.stats.numIoExceptions++; //Reported as a soft error, so the sync is retried.
			unbindService();
		}

		LOG.f(TAG, "onPerformSync - finished.");
	}

	/**
	 * Called to service unbinding.
	 */
	private synchronized void unbindService() {
		// Guarded and synchronized so the calls from onPerformSync and onSyncCanceled unbind at
		// most once per binding.
		if (mBound) {
			mContext.unbindService(mDataSyncConnection);
			mBound = false;
			mService = null;
		}
	}
	/**
	 * Called by the Android system in response to a request to cancel the current sync.
	 */	
	@Override
	public void onSyncCanceled() {		
		// The base implementation interrupts the sync thread, which can end the wait in
		// onPerformSync.
		super.onSyncCanceled();
		
		LOG.f(TAG, "onSyncCanceled - started.");

		try {
			//Cancel the sync at the external cloud service if connected.
			if (mService != null) {
				mService.cancelSync();

				unbindService();
			} else {
				//Wake up a sync waiting for the service binding.
				synchronized (sServiceLock) {
					// With no thread waiting, this notify has no effect.
					sServiceLock.notify();
				}
			}

		} catch (RemoteException e) {
			LOG.f(TAG, "onSyncCanceled: FAILED - IDataSync.");
		}
		
		LOG.f(TAG, "onSyncCanceled - finished.");		
	}

}
