/*
 * Checks the plan screen: the chosen plan's stored modules are listed, with a Documents row when
 * the plan has document folders. A click opens the section screen with the module and its parent
 * id. Modules are fetched online when none are held, and Back either finishes the screen or, for a
 * user on a single plan, asks before closing.
 */
package com.jalvoto.shield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import com.jalvoto.shield.app.AppData;
import com.jalvoto.shield.https.HttpsManager;
import com.jalvoto.shield.model.Section;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class PlanDetailActivityTest extends AppTestBase {

    @Test
    public void storedModulesAndDocumentsOpenTheSectionScreen() {
        PlanDetailActivity plan = headOffice();
        assertEquals("Head Office", plan.getTitle());
        ListView list = plan.findViewById(R.id.module_list);
        // Two modules plus the Documents row for the plan's folders.
        assertEquals(3, list.getCount());
        assertEquals("Evacuation", list.getItemAtPosition(0).toString());
        assertEquals("Recovery", list.getItemAtPosition(1).toString());
        assertEquals("Documents", list.getItemAtPosition(2).toString());

        list.performItemClick(null, 0, 0);
        Intent intent = nextStarted();
        assertEquals(SectionDetailActivity.class.getName(), intent.getComponent().getClassName());
        Section module = intent.getParcelableExtra("sec");
        // The module's own children travel in the "sec" extra, with the module id as "parentId".
        assertEquals("s1", module.getSections().get(0).getId());
        assertEquals("m1", intent.getStringExtra("parentId"));

        list.performItemClick(null, 2, 2);
        Section documents = nextStarted().getParcelableExtra("sec");
        assertEquals("Assembly points", documents.getSections().get(0).getHeading());
        // The Documents row's section holds the folders as children; the second of them is of type
        // DOCUMENTS.
        assertEquals(Section.SectionType.DOCUMENTS, documents.getSections().get(1).getType());

        // Warehouse's stored list of folders is empty: no Documents row, though Head Office has one.
        PlansActivity plans = open(PlansActivity.class, new Intent(app, PlansActivity.class));
        ((ListView) plans.findViewById(R.id.planlist)).performItemClick(null, 1, 1);
        list = open(PlanDetailActivity.class, nextStarted()).findViewById(R.id.module_list);
        assertEquals(1, list.getCount());
        assertEquals("Loading dock", list.getItemAtPosition(0).toString());
    }

    @Test
    public void onlineModulesAreFetchedWhenNoneAreHeld() {
        HttpsManager.listPlans(EMAIL, PASSWORD);
        // Online, with a plan whose modules are not held, so opening the screen fetches them.
        AppData.instance().setIsOnline(true);
        AppData.instance().setPlanId("p200");
        PlanDetailActivity plan = open(PlanDetailActivity.class, new Intent(app, PlanDetailActivity.class));
        ListView list = plan.findViewById(R.id.module_list);
        assertEquals(1, list.getCount());
        assertEquals("Loading dock", list.getItemAtPosition(0).toString());
    }

    @Test
    public void backLeavesTheAppOnlyWithASinglePlan() {
        PlanDetailActivity plan = headOffice();
        plan.onBackPressed();
        // With several plans, Back simply finishes the screen.
        assertTrue(plan.isFinishing());

        AppData.instance().setSinglePlan(true);
        plan = open(PlanDetailActivity.class, new Intent(app, PlanDetailActivity.class));
        plan.onBackPressed();
        // With a single plan, the screen stays and a "Closing Activity" dialog asks instead.
        assertFalse(plan.isFinishing());
        assertEquals("Closing Activity", org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }
}
