// Stand-in for the sign-in service's account manager, over Android's AccountManager.
package com.amazon.identity.auth.device.api;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

/**
 * Reports the device's first account as the primary one.
 */
public class MAPAccountManager {
    private final Context mContext;

    public MAPAccountManager(Context context) {
        mContext = context;
    }

    /**
     * The name of the first account, or null when there is none.
     */
    public String getPrimaryAccount() {
        Account[] accounts = AccountManager.get(mContext).getAccounts();
        return accounts.length == 0 ? null : accounts[0].name;
    }
}
