/*
 * Answers AccountManager for this app's account type. Adding an account returns an Intent for
 * SignInActivity, which AccountManager passes back to the caller to start. Every other request
 * throws UnsupportedOperationException.
 */
package com.jalvoto.shield.sync;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.jalvoto.shield.SignInActivity;

/**
 * Authenticator for accounts of SignInActivity.ACCOUNT_TYPE. Those accounts are made by signing
 * in, so adding one opens SignInActivity; nothing else is offered.
 */
public class ShieldAuthenticator extends AbstractAccountAuthenticator {
    /**
     * Kept only to build the SignInActivity Intent in addAccount.
     */
    private final Context mContext;

    public ShieldAuthenticator(Context context) {
        super(context);
        mContext = context;
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType,
                             String authTokenType, String[] requiredFeatures, Bundle options) {
        // A result that holds KEY_INTENT makes AccountManager start that activity rather than take
        // an account from this bundle; the account type, token type, features and options passed
        // in are not read.
        Bundle result = new Bundle();
        result.putParcelable(AccountManager.KEY_INTENT, new Intent(mContext, SignInActivity.class));
        return result;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account,
                                     Bundle options) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account,
                               String authTokenType, Bundle options) {
        // Tokens are never issued here, so a getAuthToken call for these accounts ends in this
        // exception rather than a result bundle.
        throw new UnsupportedOperationException();
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account,
                                    String authTokenType, Bundle options) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account,
                              String[] features) {
        throw new UnsupportedOperationException();
    }
}
