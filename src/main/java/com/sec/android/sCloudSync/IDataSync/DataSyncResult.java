/*
 * Parcelable pair of a sync request's extras Bundle and its SyncResult, so both pass through
 * IDataSync as one object. writeToParcel writes the Bundle and then the SyncResult, and CREATOR
 * reads them back in that same order. A null parcel gives an instance with both fields null, which
 * callers then fill through the setters.
 */
package com.sec.android.sCloudSync.IDataSync;

import android.content.SyncResult;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Carries the sync request's extras and its SyncResult across the binder to the DataSync service.
 */
public class DataSyncResult implements Parcelable {

	private Bundle mBundle = null; //Extras of the sync request.
	private SyncResult mSyncResult = null; //Result of the sync.

	//Creates an empty result from a null parcel, otherwise reads what writeToParcel wrote.
	public static final Parcelable.Creator<DataSyncResult> CREATOR = new Parcelable.Creator<DataSyncResult>() {
		@Override
		public DataSyncResult createFromParcel(Parcel in) {
			DataSyncResult result = new DataSyncResult();
			if (in != null) {
				result.mBundle = in.readBundle(DataSyncResult.class.getClassLoader());
				// readTypedObject pairs with writeTypedObject's presence marker, so a null
				// mSyncResult comes back as null.
				result.mSyncResult = in.readTypedObject(SyncResult.CREATOR);
			}
			return result;
		}

		@Override
		public DataSyncResult[] newArray(int size) {
			return new DataSyncResult[size];
		}
	};

	public Bundle getBundle() {
		return mBundle;
	}

	public void setBundle(Bundle bundle) {
		mBundle = bundle;
	}

	public SyncResult getSyncResult() {
		return mSyncResult;
	}

	public void setSyncResult(SyncResult syncResult) {
		mSyncResult = syncResult;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeBundle(mBundle);
		dest.writeTypedObject(mSyncResult, flags);
	}
}
