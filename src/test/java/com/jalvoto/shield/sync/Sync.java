package com.jalvoto.shield.sync;

import android.accounts.Account;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

/** Runs one background sync for the account, as the system runs SyncService's adapter. */
public final class Sync {
    public static void perform(Context context, Account account) {
        new SyncAdapter(context).onPerformSync(account, Bundle.EMPTY, "com.jalvoto.shield.provider", null, new SyncResult());
    }
}
