package com.jalvoto.shield;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.jalvoto.shield.app.AppData;
import com.jalvoto.shield.sync.Sync;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import service.StandInService;

/**
 * The app against the stand-in service, with a device-like amount of free memory, and AsyncTasks
 * run as soon as they are started.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static final String EMAIL = "pat.lee@mail.example";
    protected static final String PASSWORD = "correct-horse";

    protected StandInService stub;
    protected Application app;

    @Before
    public void setUpApp() throws Exception {
        stub = StandInService.start();
        app = RuntimeEnvironment.getApplication();
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.availMem = 512L * 1024 * 1024;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        AppData.clear();
        AppData.instance();
    }

    /** Stores Pat's plans on the device as the background sync does. */
    protected Account syncPat() {
        Account account = new Account(EMAIL, SignInActivity.ACCOUNT_TYPE);
        AccountManager.get(app).addAccountExplicitly(account, PASSWORD, null);
        Sync.perform(app, account);
        return account;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }
}
