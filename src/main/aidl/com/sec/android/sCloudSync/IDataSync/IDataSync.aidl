package com.sec.android.sCloudSync.IDataSync;

import com.sec.android.sCloudSync.IDataSync.DataSyncResult;

/**
 * Interface of the DataSync service to request and cancel a sync.
 */
interface IDataSync {
	DataSyncResult performSync(String accountName, String authority, in DataSyncResult dataSyncResult);
	void cancelSync();
}
