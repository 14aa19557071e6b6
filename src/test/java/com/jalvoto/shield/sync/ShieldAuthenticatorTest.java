package com.jalvoto.shield.sync;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.content.Intent;
import android.os.Bundle;

import com.jalvoto.shield.AppTestBase;
import com.jalvoto.shield.SignInActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ShieldAuthenticatorTest extends AppTestBase {

    @Test
    public void addingAnAccountThroughTheServiceOpensSignIn() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
        IAccountAuthenticator authenticator = IAccountAuthenticator.Stub.asInterface(
                Robolectric.buildService(ShieldAuthenticatorService.class).create().get()
                        .onBind(new Intent("android.accounts.AccountAuthenticator")));
        Bundle[] result = new Bundle[1];
        authenticator.addAccount(new IAccountAuthenticatorResponse.Stub() {
            @Override
            public void onResult(Bundle value) {
                result[0] = value;
            }

            @Override
            public void onRequestContinued() {
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
            }
        }, SignInActivity.ACCOUNT_TYPE, null, null, new Bundle());
        Intent intent = result[0].getParcelable(AccountManager.KEY_INTENT);
        assertEquals(SignInActivity.class.getName(), intent.getComponent().getClassName());
    }
}
