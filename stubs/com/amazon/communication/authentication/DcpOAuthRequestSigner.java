// Stand-in for the sign-in service's OAuth request signer: a bearer token named after the first account.
package com.amazon.communication.authentication;

import amazon.communication.authentication.RequestSigner;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.net.HttpURLConnection;

/**
 * Sets "Authorization" to "Bearer " + the first account's name, or "Bearer anonymous".
 */
public class DcpOAuthRequestSigner implements RequestSigner {
    private final Context mContext;

    public DcpOAuthRequestSigner(Context context) {
        mContext = context;
    }

    @Override
    public void signRequest(HttpURLConnection request, byte[] body) {
        Account[] accounts = AccountManager.get(mContext).getAccounts();
        String token = accounts.length == 0 ? "anonymous" : accounts[0].name;
        request.setRequestProperty("Authorization", "Bearer " + token);
    }
}
