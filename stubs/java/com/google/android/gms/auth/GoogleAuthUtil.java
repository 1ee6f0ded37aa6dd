// Stand-in for Google Play services' GoogleAuthUtil (Google Play services can't be had here): the
// sign-in service's token issuer. A token for a Google account on the device (AccountManager, type
// "com.google") is minted once per scope and kept in the account store, where later calls find it.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;

import java.util.UUID;

public final class GoogleAuthUtil {
    private static final String ACCOUNT_TYPE = "com.google";

    private GoogleAuthUtil() {
    }

    /**
     * This may be called on the main thread, where Play services' getToken throws
     * IllegalStateException.
     */
    public static synchronized String getToken(Context context, String accountName, String scope, Bundle extras) throws GoogleAuthException {
        AccountManager accountManager = AccountManager.get(context);
        for (Account account : accountManager.getAccountsByType(ACCOUNT_TYPE)) {
            if (account.name.equals(accountName)) {
                String token = accountManager.peekAuthToken(account, scope);
                if (token == null) {
                    token = "ya29." + UUID.randomUUID();
                    accountManager.setAuthToken(account, scope, token);
                }
                return token;
            }
        }
        throw new GoogleAuthException("BadUsername");
    }
}
