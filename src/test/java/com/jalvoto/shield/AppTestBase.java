package com.jalvoto.shield;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.jalvoto.shield.app.AppData;
import com.jalvoto.shield.sync.Sync;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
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
        // 512 * 1024 * 1024 = 536,870,912 bytes, a device-like figure for code that reads
        // MemoryInfo.
        memory.availMem = 512L * 1024 * 1024;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        // Each AsyncTask's background work runs on the calling thread at once. Tests that need to
        // hold that work back override the executor again.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Clearing and then recreating AppData gives every test a fresh instance, so state set in
        // one test does not carry into the next.
        AppData.clear();
        AppData.instance();
    }

    /** Stores the user's plans on the device as the background sync does. */
    protected void sync(String email, String password) {
        Account account = new Account(email, SignInActivity.ACCOUNT_TYPE);
        // The password is stored only through AccountManager; Sync.perform is handed just the
        // account.
        AccountManager.get(app).addAccountExplicitly(account, password, null);
        Sync.perform(app, account);
    }

    /** Pat's plans stored, and the plans list shown as it is offline. */
    protected PlansActivity storedPlans() {
        sync(EMAIL, PASSWORD);
        PlansActivity plans = Robolectric.setupActivity(PlansActivity.class);
        // Results are posted to the main looper, so the list has no rows until it idles.
        idle();
        return plans;
    }

    /** Opens Head Office from the stored plans list, offline. */
    protected PlanDetailActivity headOffice() {
        ListView list = storedPlans().findViewById(R.id.planlist);
        // Position 0 is the first plan in sorted order, which is Head Office.
        list.performItemClick(null, 0, 0);
        // The click only records the intent. The activity is built from that intent here.
        return Robolectric.buildActivity(PlanDetailActivity.class, nextStarted()).setup().get();
    }

    /** The Evacuation module of Head Office, opened from the plan screen. */
    protected SectionDetailActivity evacuation() {
        ((ListView) headOffice().findViewById(R.id.module_list)).performItemClick(null, 0, 0);
        return open(SectionDetailActivity.class, nextStarted());
    }

    /** Opens the section at the position of the screen's list. */
    protected SectionDetailActivity child(SectionDetailActivity screen, int position) {
        ((ListView) screen.findViewById(R.id.section_list)).performItemClick(null, position, position);
        return open(SectionDetailActivity.class, nextStarted());
    }

    protected static <T extends Activity> T open(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    protected static void idle() {
        // Runs everything queued on the main looper, including results that background tasks
        // posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected Intent nextStarted() {
        // Each call takes one recorded intent, so a second call returns the next one, or null if
        // there is none.
        return shadowOf(app).getNextStartedActivity();
    }
}
