package com.jalvoto.shield.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.Process;

import com.jalvoto.shield.AppTestBase;
import com.jalvoto.shield.SignInActivity;
import com.jalvoto.shield.utils.InternalStorageHelper;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBinder;

public class SyncTest extends AppTestBase {
    private static final String AUTHORITY = "com.jalvoto.shield.provider";
    private Account account;

    @Before
    public void saveTheAccount() {
        account = new Account(EMAIL, SignInActivity.ACCOUNT_TYPE);
        AccountManager.get(app).addAccountExplicitly(account, PASSWORD, null);
    }

    private String stored(String name) throws Exception {
        return InternalStorageHelper.readFile(app, name);
    }

    private JSONObject stubPlan(String id) throws Exception {
        return stub.data().getJSONObject("plans").getJSONObject(id);
    }

    @Test
    public void theSyncServiceStoresEveryPlan() throws Exception {
        ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(
                Robolectric.buildService(SyncService.class).create().get().onBind(null));
        CountDownLatch finished = new CountDownLatch(1);
        // The sync manager, which only the system runs, starts it.
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        adapter.startSync(new ISyncContext.Stub() {
            @Override
            public void sendHeartbeat() {
            }

            @Override
            public void onFinished(SyncResult result) {
                finished.countDown();
            }
        }, AUTHORITY, account, new Bundle());
        assertTrue(finished.await(60, TimeUnit.SECONDS));

        assertEquals(2, new JSONArray(stored("plans")).length());
        assertTrue(Long.parseLong(stored("lst")) > 0);
        assertEquals(2, new JSONObject(stored("p100/modules")).getJSONArray("majorModules").length());
        assertTrue(new JSONObject(stored("p100/m1/s1")).getString("content").contains("car park"));
        assertEquals("Sam Ortiz", new JSONObject(stored("p100/m1/s2")).getJSONArray("contacts").getJSONObject(0).getString("name"));
        assertEquals(2, new JSONObject(stored("p100/documents")).getJSONArray("folders").length());
        assertTrue(new File(app.getFilesDir(), "p100/Floor_Plans/level2.txt").exists());
        assertEquals("l1", new JSONArray(stored("p100/dbr_l")).getJSONObject(0).getString("adj?kmns"));
        assertEquals(1, new JSONArray(stored("p100/db100")).length());
        assertEquals("editor", stored("p100/r"));
        assertEquals("viewer", stored("p200/r"));

        // Purging removes the plans' folders with all they hold.
        InternalStorageHelper.purgeDeviceStorage(app);
        assertFalse(new File(app.getFilesDir(), "p100").exists());
    }

    @Test
    public void laterSyncsFetchChangesDropAndAddPlansAndRefetchOnANewRole() throws Exception {
        SyncAdapter adapter = new SyncAdapter(app);
        // A table the service has no answer for is passed over.
        stubPlan("p200").getJSONObject("tables").remove("dbr_l");
        adapter.onPerformSync(account, Bundle.EMPTY, AUTHORITY, null, new SyncResult());
        assertEquals("viewer", stored("p200/r"));

        // With the last sync time sent, only changed modules' sections are fetched again.
        JSONObject sections = stubPlan("p100").getJSONObject("sections");
        sections.getJSONObject("s1").put("content", "moved");
        sections.getJSONObject("s3").put("content", "reworded");
        stubPlan("p100").getJSONArray("majorModules").getJSONObject(0).getJSONArray("minorModules")
                .getJSONObject(0).put("changed", System.currentTimeMillis());
        Thread.sleep(5);
        adapter.onPerformSync(account, Bundle.EMPTY, AUTHORITY, null, new SyncResult());
        assertEquals("moved", new JSONObject(stored("p100/m1/s1")).getString("content"));
        assertTrue(new JSONObject(stored("p100/m2/s3")).getString("content").contains("Check power"));
        assertEquals(2, new JSONObject(stored("p100/modules")).getJSONArray("majorModules").length());

        // A plan no longer listed is dropped; a changed role removes the plan, which is then
        // fetched in full.
        JSONArray held = stub.data().getJSONArray("users").getJSONObject(0).getJSONArray("plans");
        held.remove(0);
        held.getJSONObject(0).put("role", "viewer");
        adapter.onPerformSync(account, Bundle.EMPTY, AUTHORITY, null, new SyncResult());
        assertFalse(new File(app.getFilesDir(), "p200").exists());
        assertEquals("viewer", stored("p100/r"));
        assertEquals("reworded", new JSONObject(stored("p100/m2/s3")).getString("content"));
        assertEquals(1, new JSONArray(stored("plans")).length());

        // A plan new to the device, after a stored one, gets all its documents.
        stubPlan("p200").getJSONArray("folders").put(new JSONObject()
                .put("name", "Dock").put("documents", new JSONArray().put(new JSONObject()
                        .put("name", "bays.txt").put("text", "Bay 4 is closed."))));
        held.put(new JSONObject().put("id", "p200").put("role", "viewer"));
        adapter.onPerformSync(account, Bundle.EMPTY, AUTHORITY, null, new SyncResult());
        assertTrue(new File(app.getFilesDir(), "p200/Dock/bays.txt").exists());
    }
}
