/*
 * Holds one SyncAdapter per process in a static field, created on the first onCreate with the
 * application context, and returns its binder to every client that binds.
 */
package com.jalvoto.shield.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Service for SyncAdapter.
 */
public class SyncService extends Service {
    private static SyncAdapter mSyncAdapter = null;

    @Override
    public void onCreate() {
        if (mSyncAdapter == null) {
            mSyncAdapter = new SyncAdapter(getApplicationContext());
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mSyncAdapter.getSyncAdapterBinder();
    }
}
