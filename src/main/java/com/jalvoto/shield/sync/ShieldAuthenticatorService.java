/*
 * Creates one ShieldAuthenticator when the service starts and returns its binder to each client
 * that binds, so the system reaches the authenticator through this service.
 */
package com.jalvoto.shield.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Service for ShieldAuthenticator.
 */
public class ShieldAuthenticatorService extends Service {
    private ShieldAuthenticator mAuthenticator;

    @Override
    public void onCreate() {
        mAuthenticator = new ShieldAuthenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mAuthenticator.getIBinder();
    }
}
