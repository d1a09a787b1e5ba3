package com.sec.android.sCloudSync;

import android.app.Service;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.IBinder;

import com.sec.android.sCloudSync.IDataSync.DataSyncResult;
import com.sec.android.sCloudSync.IDataSync.IDataSync;

/**
 * Stand-in for the DataSync app, which syncs with its cloud and can't be had here. It keeps what
 * performSync is handed and answers with sResult, which stands for what the cloud reports.
 */
public class DataSyncService extends Service {

	public static String sAccountName = null; //Account name of the last performSync.
	public static String sAuthority = null; //Authority of the last performSync.
	public static Bundle sExtras = null; //Extras of the last performSync.
	public static SyncResult sResult = new SyncResult(); //What the cloud reports.
	public static int sCancels = 0; //Calls of cancelSync.

	private final IDataSync.Stub mBinder = new IDataSync.Stub() {
		@Override
		public DataSyncResult performSync(String accountName, String authority, DataSyncResult dataSyncResult) {
			sAccountName = accountName;
			sAuthority = authority;
			sExtras = dataSyncResult.getBundle();
			DataSyncResult result = DataSyncResult.CREATOR.createFromParcel(null);
			result.setBundle(sExtras);
			result.setSyncResult(sResult);
			return result;
		}

		@Override
		public void cancelSync() {
			sCancels++;
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
}
