/*
 * Checks the sign-in screen: the required-field toasts, and a successful sign-in that stores the
 * plans list and each plan's role, saves the account and opens the plans list. It also covers a
 * failed sign-in that shows an error, the guest tour, automatic sign-in with a saved account, and
 * the offer of stored plans when there is no network. Sign-in requests go through an AsyncTask, so
 * most tests idle the main looper before checking what was started.
 */
package com.jalvoto.shield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;

import com.jalvoto.shield.utils.InternalStorageHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

public class SignInActivityTest extends AppTestBase {

    /**
     * Only fills in the fields; signIn also clicks and then runs the posted work.
     */
    private SignInActivity filledIn(String email, String password) {
        SignInActivity activity = Robolectric.setupActivity(SignInActivity.class);
        ((EditText) activity.findViewById(R.id.emailInput)).setText(email);
        ((EditText) activity.findViewById(R.id.passwordInput)).setText(password);
        return activity;
    }

    private SignInActivity signIn(String email, String password) {
        SignInActivity activity = filledIn(email, password);
        activity.findViewById(R.id.sign_in).performClick();
        idle();
        return activity;
    }

    @Test
    public void emptyEmailThenEmptyPasswordShowTheirToasts() {
        // The email is checked first, so a filled password alone still fails on email.
        signIn("", "x");
        assertEquals("Email is a required field", ShadowToast.getTextOfLatestToast());
        signIn(EMAIL, "");
        // Once an email is filled in, an empty password gets its own message.
        assertEquals("Password is a required field", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void signInStoresPlansAndRolesSavesTheAccountAndOpensThePlans() throws Exception {
        // The click hands the request to the background and returns without waiting for it.
        List<Runnable> background = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        SignInActivity activity = filledIn(EMAIL, PASSWORD);
        long start = System.currentTimeMillis();
        activity.findViewById(R.id.sign_in).performClick();
        // The click must return well within five seconds, because the request has only been
        // queued.
        assertTrue(System.currentTimeMillis() - start < 5000);
        // Running the queued task and then idling the looper completes the sign-in.
        background.get(0).run();
        idle();
        Intent next = nextStarted();
        assertEquals(PlansActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        JSONArray plans = new JSONArray(InternalStorageHelper.readFile(app, "plans"));
        assertEquals(2, plans.length());
        // Each plan's role is stored in a file under that plan's id.
        assertEquals("editor", InternalStorageHelper.readFile(app, "p100/r"));
        // The password is kept with the saved account.
        assertEquals(PASSWORD, AccountManager.get(app).getPassword(
                AccountManager.get(app).getAccountsByType(SignInActivity.ACCOUNT_TYPE)[0]));
    }

    @Test
    public void wrongPasswordShowsInvalidLogin() {
        signIn(EMAIL, "wrong");
        assertEquals("Invalid login", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // No screen is started after a failed sign-in.
        assertEquals(null, nextStarted());
    }

    @Test
    public void aPasswordOutsideLatin1SignsIn() throws Exception {
        // The first user in the service's data gets a password with characters outside Latin-1, so
        // sign-in must carry them intact.
        stub.data().getJSONArray("users").getJSONObject(0).put("password", "\u017c\u00f3\u0142w");
        signIn(EMAIL, "\u017c\u00f3\u0142w");
        assertEquals(PlansActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void takeTheTourSignsInAsTheGuest() throws Exception {
        SignInActivity activity = Robolectric.setupActivity(SignInActivity.class);
        activity.findViewById(R.id.take_tour).performClick();
        idle();
        assertEquals(PlansActivity.class.getName(), nextStarted().getComponent().getClassName());
        // The stored plans are the guest's.
        assertEquals("p300", new JSONArray(InternalStorageHelper.readFile(app, "plans")).getJSONObject(0).getString("id"));
    }

    @Test
    public void savedAccountSignsInAtOnceAndASavedGuestIsRemoved() {
        AccountManager accounts = AccountManager.get(app);
        Account guest = new Account("demo.user@mail.example", SignInActivity.ACCOUNT_TYPE);
        accounts.addAccountExplicitly(guest, "x", null);
        Robolectric.setupActivity(SignInActivity.class);
        // A saved guest account is removed when the screen opens, and nothing is started.
        assertEquals(0, accounts.getAccountsByType(SignInActivity.ACCOUNT_TYPE).length);
        assertEquals(null, nextStarted());

        accounts.addAccountExplicitly(new Account(EMAIL, SignInActivity.ACCOUNT_TYPE), PASSWORD, null);
        SignInActivity activity = Robolectric.setupActivity(SignInActivity.class);
        idle();
        // A saved regular account fills in its email and opens the plans list without a click.
        assertEquals(EMAIL, ((EditText) activity.findViewById(R.id.emailInput)).getText().toString());
        assertEquals(PlansActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void noConnectionOffersTheStoredPlans() {
        // With no active network, sign-in offers the stored plans instead of contacting the
        // service.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        SignInActivity activity = signIn(EMAIL, PASSWORD);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No connection", shadowOf(dialog).getTitle());
        // The form is hidden while the dialog offers the stored plans.
        assertEquals(View.GONE, activity.findViewById(R.id.emailInput).getVisibility());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(PlansActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
