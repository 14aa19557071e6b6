/*
 * Checks the plans list: stored plans show sorted by heading, and a click records the plan id and
 * opens its detail screen. Plans loaded on a background task reach the list only once the main
 * looper runs. A user with exactly one plan is sent straight into it, and Back asks before
 * quitting.
 */
package com.jalvoto.shield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;

import com.jalvoto.shield.app.AppData;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public class PlansActivityTest extends AppTestBase {

    @Test
    public void storedPlansAreSortedAndAClickOpensThePlan() {
        ListView list = storedPlans().findViewById(R.id.planlist);
        assertEquals(2, list.getCount());
        assertEquals("Head Office", list.getItemAtPosition(0).toString());
        assertEquals("Warehouse", list.getItemAtPosition(1).toString());
        // Offline, the stored modules are put into AppData.
        AppData.instance().setPlanId("p200");
        assertEquals("Loading dock", AppData.instance().getModules().get(0).getHeading());

        list.performItemClick(null, 1, 1);
        Intent intent = nextStarted();
        assertEquals(PlanDetailActivity.class.getName(), intent.getComponent().getClassName());
        // The heading travels in the intent as "planHeading", while the id is kept in AppData.
        assertEquals("Warehouse", intent.getStringExtra("planHeading"));
        assertEquals("p200", AppData.instance().getPlanId());
    }

    @Test
    public void plansReadInTheBackgroundReachTheBoundListOnTheUiThread() {
        sync(EMAIL, PASSWORD);
        List<Runnable> background = new ArrayList<>();
        // Background work is queued instead of run, so the test decides when it runs.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        ListView list = Robolectric.setupActivity(PlansActivity.class).findViewById(R.id.planlist);
        background.get(0).run();
        // The task's work has run, but its result is posted to the main thread, so the adapter
        // stays empty until the looper idles.
        assertEquals(0, list.getAdapter().getCount());
        idle();
        assertEquals(2, list.getCount());
    }

    @Test
    public void exactlyOnePlanOpensAtOnce() {
        // This account has a single plan.
        sync("demo.user@mail.example", "GUEST_PASSWORD_PLACEHOLDER");
        PlansActivity plans = Robolectric.setupActivity(PlansActivity.class);
        idle();
        Intent intent = nextStarted();
        assertEquals(PlanDetailActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("Demo plan", intent.getStringExtra("planHeading"));
        assertTrue(AppData.instance().userIsOnSinglePlan());
        // The list finishes once it has handed over to the plan.
        assertTrue(plans.isFinishing());
    }

    @Test
    public void backAsksToQuit() {
        PlansActivity plans = storedPlans();
        plans.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure you want to quit?", shadowOf(dialog).getMessage());
        // The positive button confirms quitting.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(plans.isFinishing());
    }
}
