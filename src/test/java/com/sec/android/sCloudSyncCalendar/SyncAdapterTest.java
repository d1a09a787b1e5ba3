/*
 * Robolectric tests of the calendar SyncAdapter forwarding a sync to the DataSync service it binds
 * with BIND_INTENT. register tells the shadow application which component and binder answer that
 * intent, and DataSyncService's static fields record what performSync received and how often
 * cancelSync ran. The tests expect an adapter's first run to forward nothing and only request a
 * sync, so most of them run sync once before the case they check.
 */
package com.sec.android.sCloudSyncCalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.content.ComponentName;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SearchRecentSuggestionsProvider;
import android.content.SyncResult;
import android.content.SyncStats;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Process;
import android.os.RemoteException;

import com.sec.android.sCloudSync.DataSyncService;
import com.sec.android.sCloudSync.IDataSync.DataSyncResult;
import com.sec.android.sCloudSync.IDataSync.IDataSync;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowInstrumentation;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class SyncAdapterTest {

	private static final String AUTHORITY = "com.android.calendar";
	private static final Account ACCOUNT = new Account("user", "com.sec.android.sCloudSync");
	private static final Intent BIND_INTENT = new Intent("com.sec.android.sCloudSync.Calendar").setPackage("com.sec.android.sCloudSync");
	private static final ComponentName DATA_SYNC = new ComponentName("com.sec.android.sCloudSync", DataSyncService.class.getName());

	/**
	 * The DataSyncService fields are static and outlive a test, so they are reset before each one;
	 * a fresh sResult also drops the values syncsThroughSyncService sets on it.
	 */
	@Before
	public void resetStandIn() {
		DataSyncService.sAccountName = null;
		DataSyncService.sAuthority = null;
		DataSyncService.sExtras = null;
		DataSyncService.sResult = new SyncResult();
		DataSyncService.sCancels = 0;
	}

	/**
	 * bindService for BIND_INTENT then connects to DATA_SYNC with the given binder; with no binder
	 * registered the connection gets null.
	 */
	private void register(IBinder binder) {
		shadowOf(getApplication()).setComponentNameAndServiceForBindServiceForIntent(BIND_INTENT, DATA_SYNC, binder);
	}

	//One sync as the sync thread runs it, with a fresh SyncResult.
	private SyncResult sync(SyncAdapter adapter) {
		SyncResult result = new SyncResult();
		adapter.onPerformSync(ACCOUNT, new Bundle(), AUTHORITY, null, result);
		return result;
	}

	@Test
	public void dataSyncResultCrossesParcel() {
		Bundle extras = new Bundle();
		extras.putString("key", "value");
		SyncResult syncResult = new SyncResult();
		syncResult.stats.numInserts = 3;
		DataSyncResult sent = DataSyncResult.CREATOR.createFromParcel(null);
		sent.setBundle(extras);
		sent.setSyncResult(syncResult);
		Parcel parcel = Parcel.obtain();
		sent.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		DataSyncResult received = DataSyncResult.CREATOR.createFromParcel(parcel);
		assertEquals("value", received.getBundle().getString("key"));
		// SyncResult is compared by its text form, which carries the stats set above.
		assertEquals(syncResult.toString(), received.getSyncResult().toString());
	}

	@Test(timeout = 30000)
	public void syncsThroughSyncService() throws Exception {
		// Android's calendar provider isn't here; the sync thread only needs some provider for the authority.
		ShadowContentResolver.registerProviderInternal(AUTHORITY, new SearchRecentSuggestionsProvider());
		// Binder calls made from this thread count as coming from the system uid, as the sync
		// manager's would.
		ShadowBinder.setCallingUid(Process.SYSTEM_UID);
		register(new DataSyncService().onBind(null));
		IBinder[] binder = new IBinder[1];
		// In INSTRUMENTATION_TEST mode the main looper has its own thread, so the service is set
		// up there while the test thread waits.
		ShadowInstrumentation.getInstrumentation().runOnMainSync(() -> binder[0] = Robolectric.setupService(SyncService.class).onBind(null));
		ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(binder[0]);
		// onFinished is called from the sync thread; the queue lets the test thread block until
		// each run reports its result.
		LinkedBlockingQueue<SyncResult> finished = new LinkedBlockingQueue<>();
		ISyncContext context = new ISyncContext.Stub() {
			@Override
			public void sendHeartbeat() {
			}

			@Override
			public void onFinished(SyncResult result) {
				finished.add(result);
			}
		};
		Bundle extras = new Bundle();
		extras.putString("key", "value");

		adapter.startSync(context, AUTHORITY, ACCOUNT, extras);
		// The first run makes one sync request and never reaches performSync.
		finished.take();
		assertEquals(1, ShadowContentResolver.getStatus(ACCOUNT, AUTHORITY).syncRequests);
		assertNull(DataSyncService.sAccountName);

		SyncResult cloud = DataSyncService.sResult;
		SyncStats stats = cloud.stats;
		// Every flag and counter gets a distinct non-default value, so the final toString match
		// shows each one came back from the service.
		cloud.databaseError = cloud.fullSyncRequested = cloud.moreRecordsToGet = cloud.partialSyncUnavailable = cloud.tooManyDeletions = cloud.tooManyRetries = true;
		cloud.delayUntil = 1; stats.numAuthExceptions = 2; stats.numConflictDetectedExceptions = 3; stats.numDeletes = 4; stats.numEntries = 5;
		stats.numInserts = 6; stats.numIoExceptions = 7; stats.numParseExceptions = 8; stats.numSkippedEntries = 9; stats.numUpdates = 10;
		SyncResult result;
		// A start refused because the earlier thread is still alive finishes with
		// syncAlreadyInProgress, so it is repeated until a real run ends.
		do {
			// Started again while the first run's thread is still leaving, as the sync manager would.
			adapter.startSync(context, AUTHORITY, ACCOUNT, extras);
			result = finished.take();
		} while (result.syncAlreadyInProgress);
		assertEquals("user", DataSyncService.sAccountName);
		assertEquals(AUTHORITY, DataSyncService.sAuthority);
		assertEquals("value", DataSyncService.sExtras.getString("key"));
		assertEquals(cloud.toString(), result.toString());
		// One unbind over both runs: the forwarded sync released its binding once.
		assertEquals(1, shadowOf(getApplication()).getUnboundServiceConnections().size());
	}

	@Test(timeout = 30000)
	public void refusedBindForwardsNothing() {
		shadowOf(getApplication()).declareActionUnbindable(BIND_INTENT.getAction());
		SyncAdapter adapter = new SyncAdapter(getApplication(), true);
		sync(adapter);
		// The second run, which would otherwise forward, leaves its SyncResult at the defaults.
		assertEquals(new SyncResult().toString(), sync(adapter).toString());
	}

	@Test(timeout = 30000)
	public void cancelEndsWaitForBinding() throws Exception {
		SyncAdapter adapter = new SyncAdapter(getApplication(), true);
		sync(adapter);
		// No binder for the intent: onServiceConnected gets null and the sync waits for a cancel.
		Thread syncThread = new Thread(() -> sync(adapter));
		syncThread.start();
		// Cancels only while the thread sits in an untimed wait and checks again every 100 ms; the
		// test passes when that cancel lets the sync thread end before the timeout.
		while (syncThread.isAlive()) {
			if (syncThread.getState() == Thread.State.WAITING) {
				adapter.onSyncCanceled();
			}
			syncThread.join(100);
		}
	}

	@Test(timeout = 30000)
	public void connectionJustBeforeWaitIsNotLost() throws Exception {
		SyncAdapter adapter = new SyncAdapter(getApplication(), true);
		sync(adapter);
		// Reflection reaches the adapter's private static lock and its ServiceConnection, so the
		// test can hold the one and call the other.
		Field lock = SyncAdapter.class.getDeclaredField("sServiceLock");
		Field connection = SyncAdapter.class.getDeclaredField("mDataSyncConnection");
		lock.setAccessible(true);
		connection.setAccessible(true);
		Thread syncThread = new Thread(() -> sync(adapter));
		// Holding the lock keeps the sync thread from reaching its wait, so the connection below
		// is delivered before that wait begins.
		synchronized (lock.get(null)) {
			syncThread.start();
			// Connects once the sync thread is past the bind and blocked on the lock held here.
			while (ManagementFactory.getThreadMXBean().getThreadInfo(syncThread.getId()).getLockOwnerId() != Thread.currentThread().getId()) {
				Thread.sleep(10);
			}
			// Lets the main looper handle what the bind posted before the connection is delivered
			// by hand.
			ShadowInstrumentation.getInstrumentation().waitForIdleSync();
			((ServiceConnection) connection.get(adapter)).onServiceConnected(DATA_SYNC, new DataSyncService().onBind(null));
		}
		syncThread.join();
		// performSync ran, so the connection made before the wait was still seen once the lock was
		// released.
		assertEquals("user", DataSyncService.sAccountName);
	}

	@Test(timeout = 30000)
	public void cancelDuringRemoteCallUnbindsOnce() {
		SyncAdapter adapter = new SyncAdapter(getApplication(), true);
		IDataSync standIn = IDataSync.Stub.asInterface(new DataSyncService().onBind(null));
		register(new IDataSync.Stub() {
			@Override
			public DataSyncResult performSync(String accountName, String authority, DataSyncResult dataSyncResult) throws RemoteException {
				// The cancel arrives while performSync is still in progress.
				adapter.onSyncCanceled();
				return standIn.performSync(accountName, authority, dataSyncResult);
			}

			@Override
			public void cancelSync() throws RemoteException {
				standIn.cancelSync();
			}
		});
		sync(adapter);
		sync(adapter);
		// The cancel reached cancelSync once, and the binding was released only once.
		assertEquals(1, DataSyncService.sCancels);
		assertEquals(1, shadowOf(getApplication()).getUnboundServiceConnections().size());
	}
}
