/*
 * Signs the user in against the server and keeps the credentials in an Android account, so that
 * later launches sign in by themselves. On start, onCreate reuses the stored account and runs
 * authenticate with its saved name and password, removes a leftover guest account, or waits for
 * input; the tour button signs in with fixed guest credentials. AuthenticateTask fetches the
 * user's plans in the background and stores them, with each plan's role, on the device. Back on
 * the main thread it reports an invalid login, offers to continue offline, or opens PlansActivity,
 * dismissing the shared progress dialog in pd first.
 */
package com.jalvoto.shield;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.jalvoto.shield.app.AppData;
import com.jalvoto.shield.https.HttpsManager;
import com.jalvoto.shield.utils.InternalStorageHelper;
import com.jalvoto.shield.utils.UiHelper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Activity which displays a login screen to the user.
 */
public class SignInActivity extends Activity {
    /**
     * The same type is used both to create the account and to find it again in onCreate.
     */
    public final static String ACCOUNT_TYPE = "portal.vendor.example";
    /**
     * Credentials for the tour; an account stored under this name is removed on the next launch.
     */
    private final static String GUEST_USERNAME = "demo.user@mail.example";
    private static final String GUEST_PASSWORD = "GUEST_PASSWORD_PLACEHOLDER";
    private static final String DIALOG_NO_CONNECTION_TITLE = "No connection";
    private static final String DIALOG_NO_CONNECTION_MESSAGE = "With no connectivity, this device is unable to Sync " +
            "with Shield.  As a result, you may not be viewing the most up-to-date version of your " +
            "plan.";
    private static final String DIALOG_NO_CONNECTION_POSITIVE_BUTTON = "Proceed";
    private static final String DIALOG_NO_CONNECTION_NEGATIVE_BUTTON = "QUIT";

    /**
     * Shared by the activity and AuthenticateTask; showDialog replaces it only when it is not
     * already showing.
     */
    private ProgressDialog pd;

    private static void createSyncAccount(Context context, String email, String token) {
        Account newAccount = new Account(
                email, SignInActivity.ACCOUNT_TYPE);
        AccountManager accountManager =
                (AccountManager) context.getSystemService(
                        ACCOUNT_SERVICE);
        // The token is saved as the account password. A new account gets automatic sync plus a
        // periodic sync every 60*60*24*10 = 864,000 seconds (ten days); an existing one only has
        // its password replaced.
        if(accountManager.addAccountExplicitly(newAccount, token, null)) {
            /* Turn on automatic syncing for the account and authority */
            ContentResolver.setSyncAutomatically(newAccount, "com.jalvoto.shield.provider", true);
            ContentResolver.addPeriodicSync(newAccount, "com.jalvoto.shield.provider", Bundle.EMPTY,60L * 60L * 24L * 10L);
        } else {
            // The account already exists, so only its password is updated
            accountManager.setPassword(newAccount, token);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AccountManager manager = (AccountManager) this.getSystemService(ACCOUNT_SERVICE);
        Account[] accounts = manager.getAccountsByType(ACCOUNT_TYPE);

        setContentView(R.layout.activity_sign_in);

        Button takeTour = findViewById(R.id.take_tour);

        takeTour.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SignInActivity.this.showDialog();
                createSyncAccount(v.getContext(), GUEST_USERNAME, GUEST_PASSWORD);
                AuthenticateTask at = new AuthenticateTask();
                at.execute(GUEST_USERNAME, GUEST_PASSWORD);
            }
        });


        // Only the first account of this type is considered.
        if (accounts != null && accounts.length > 0) {
            Account a = accounts[0];
            if(GUEST_USERNAME.equals(a.name)){
                // The guest account is dropped, so a tour sign-in is never reused and the empty
                // form shows instead.
                manager.removeAccount(a, null, null);
            } else {
                UiHelper.setTextForEdit(this, R.id.emailInput, a.name);
                final String userToken = manager.getPassword(a);
                // The saved token is placed in the password field, and sign-in then runs as if the
                // user had submitted the form.
                UiHelper.setTextForEdit(this, R.id.passwordInput, userToken);
                authenticate(getWindow().getDecorView().findViewById(android.R.id.content));
            }
        } else {

            final EditText emailInput = findViewById(R.id.emailInput);
            // Leaving the field hides the cursor and moves the caret to the start, so a long
            // address shows from its beginning.
            emailInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                @Override
                public void onFocusChange(View v, boolean hasFocus) {

                    if (!hasFocus) {
                        emailInput.setCursorVisible(false);
                        emailInput.setSelection(0);
                    } else {
                        emailInput.setCursorVisible(true);
                    }

                }
            });
        }
    }

    public void authenticate(View v) {
        // Connectivity is checked on the device before any request is made.
        AppData.instance().setIsOnline(HttpsManager.isOnline(this));
        if(!AppData.instance().isOnline()){
            findViewById(R.id.emailInput).setVisibility(View.GONE);

            if (pd != null) {
                pd.dismiss();
            }
            new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setCancelable(false)
                    .setTitle(DIALOG_NO_CONNECTION_TITLE)
                    .setMessage(DIALOG_NO_CONNECTION_MESSAGE)
                    .setPositiveButton(DIALOG_NO_CONNECTION_POSITIVE_BUTTON, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // "Proceed" closes this screen and opens the plans with whatever data
                            // is already stored.
                            finish();
                            Intent intent = new Intent(SignInActivity.this, PlansActivity.class);
                            startActivity(intent);
                        }
                    })
                    .setNegativeButton(DIALOG_NO_CONNECTION_NEGATIVE_BUTTON, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .show();
        }
        else {
            String email = UiHelper.getText(this, R.id.emailInput);
            String password = UiHelper.getText(this, R.id.passwordInput);
            // Email is checked before password, so only one message shows at a time.
            if (email.length() <= 0) {
                Toast.makeText(this, "Email is a required field", Toast.LENGTH_LONG).show();
            } else if (password.length() <= 0) {
                Toast.makeText(this, "Password is a required field", Toast.LENGTH_LONG).show();
            } else {
                // onPreExecute calls showDialog again, but the showing check stops a second dialog
                // from being created.
                showDialog();
                AuthenticateTask task = new AuthenticateTask();
                task.execute(email, password);
            }
        }

    }


    private void showDialog() {
        if (pd == null || !pd.isShowing()) {
            pd = new ProgressDialog(this);
            pd.setTitle("Loading");
            pd.setMessage("Please wait...");
            pd.setCancelable(false);
            pd.setIndeterminate(true);
            pd.show();
        }
    }

    @Override
    protected void onDestroy() {
        if (pd != null) {
            pd.dismiss();
        }
        super.onDestroy();
    }

    /**
     * This method is used for offline flow. It hides the fields used for sign in.
     */
    private void toggleView() {
        // INVISIBLE hides the form but keeps its space in the layout.
        findViewById(R.id.loginMain).setVisibility(View.INVISIBLE);
    }

    private class AuthenticateTask extends AsyncTask<String, String, String> {

        private String email;
        private String password;
        /**
         * Set only when the server can be reached, then read in onPostExecute.
         */
        private boolean isGuest;

        @Override
        protected void onPreExecute() {
            SignInActivity.this.showDialog();
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            String token = null;
            // An unreachable server gives "offline" without sending the credentials; a null result
            // means the plans request returned nothing, which onPostExecute reports as an invalid
            // login.
            if(!HttpsManager.canPingServer()){
                token = "offline";
            }
            else {
                AppData.instance().setIsOnline(HttpsManager.isOnline(SignInActivity.this));

                email = params[0];
                password = params[1];
                isGuest = GUEST_USERNAME.equals(email);
                JSONArray plans = HttpsManager.listPlans(email, password);

                if (plans != null) {
                    listModules(plans);
                    // Plans are saved under "plans" only after each plan's role has been written.
                    InternalStorageHelper.writeToFile(SignInActivity.this, "plans",
                            plans.toString());
                    token = "success";
                }
            }
            return token;
        }

        private void listModules(JSONArray plans) {
            String planId;
            // Every plan is sent the same parameters; only the plan id changes between requests.
            Map<String, String> requestParams = new HashMap<String, String>();
            requestParams.put("exbia", "true");
            requestParams.put("extoc", "true");
            requestParams.put("inc", "m2m3m4m5m7");
            for (int i = 0; i < plans.length(); i++) {
                // The try sits inside the loop, so a plan entry without an id is skipped and the
                // rest are still processed.
                try {
                    planId = plans.getJSONObject(i).getString("id");
                    // The trimmed role reply is written to file "r" inside that plan's folder.
                    String role = HttpsManager.sendPostRequest("json/getrole", requestParams,
                            planId).trim();
                    InternalStorageHelper.makeFileInFolderAndWrite(SignInActivity.this, planId, "r",
                            role);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // "Retry" has no listener, so it only closes the dialog and leaves the fields as they
            // were.
            if (result == null) {
                if (pd != null) {
                    pd.dismiss();
                }
                new AlertDialog.Builder(SignInActivity.this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setMessage("Invalid login")
                        .setPositiveButton("Retry", null)
                        .setNegativeButton("Quit", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                SignInActivity.this.finish();
                            }
                        })
                        .show();
            } else if (result.length() > 0) {
                // Unlike the offline path in authenticate, "Proceed" here opens the plans without
                // finishing this screen, so it stays on the back stack.
                if(result.equals("offline")){
                    SignInActivity.this.toggleView();
                    if(pd != null){
                        pd.dismiss();
                    }
                    new AlertDialog.Builder(SignInActivity.this)
                            .setCancelable(false)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle(DIALOG_NO_CONNECTION_TITLE)
                            .setMessage(DIALOG_NO_CONNECTION_MESSAGE)
                            .setPositiveButton(DIALOG_NO_CONNECTION_POSITIVE_BUTTON, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    Intent intent = new Intent(SignInActivity.this, PlansActivity.class);
                                    startActivity(intent);

                                }
                            })
                            .setNegativeButton(DIALOG_NO_CONNECTION_NEGATIVE_BUTTON, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            })
                            .show();

                }
                else {
                    // Guest sign-ins get no account here; the tour button creates the guest
                    // account before the task starts.
                    if (!isGuest) {
                        createSyncAccount(SignInActivity.this,
                                UiHelper.getText(SignInActivity.this, R.id.emailInput),
                                UiHelper.getText(SignInActivity.this, R.id.passwordInput));
                    }
                    super.onPostExecute(result);
                    Intent intent = new Intent(SignInActivity.this, PlansActivity.class);
                    if (pd != null) {
                        pd.dismiss();
                    }
                    // This screen finishes before PlansActivity starts, so Back does not return to
                    // the sign-in form.
                    SignInActivity.this.finish();
                    SignInActivity.this.startActivity(intent);
                }
            }
        }
    }
}
