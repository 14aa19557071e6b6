package com.jalvoto.shield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.content.Intent;
import android.widget.EditText;

import com.jalvoto.shield.utils.InternalStorageHelper;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class SignInActivityTest extends AppTestBase {

    private SignInActivity signIn(String email, String password) {
        SignInActivity activity = Robolectric.setupActivity(SignInActivity.class);
        ((EditText) activity.findViewById(R.id.emailInput)).setText(email);
        ((EditText) activity.findViewById(R.id.passwordInput)).setText(password);
        activity.findViewById(R.id.sign_in).performClick();
        idle();
        return activity;
    }

    @Test
    public void emptyEmailThenEmptyPasswordShowTheirToasts() {
        signIn("", "x");
        assertEquals("Email is a required field", ShadowToast.getTextOfLatestToast());
        signIn(EMAIL, "");
        assertEquals("Password is a required field", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void signInStoresPlansAndRolesSavesTheAccountAndOpensThePlans() throws Exception {
        SignInActivity activity = signIn(EMAIL, PASSWORD);
        Intent next = nextStarted();
        assertEquals(PlansActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        JSONArray plans = new JSONArray(InternalStorageHelper.readFile(app, "plans"));
        assertEquals(2, plans.length());
        assertEquals("editor", InternalStorageHelper.readFile(app, "p100/r"));
        assertEquals(PASSWORD, AccountManager.get(app).getPassword(
                AccountManager.get(app).getAccountsByType(SignInActivity.ACCOUNT_TYPE)[0]));
    }
}
