// Stand-in for the sign-in service's customer attribute store: attributes are AccountManager user data.
package com.amazon.identity.auth.device.api;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;

/**
 * Reads customer attributes from the user data of the named account.
 */
public class CustomerAttributeStore {
    private static final String KEY_VALUE = "value_key";
    private static final String KEY_ERROR_CODE = "error_code_key";
    private static final int ERROR_CODE_KEY_NOT_FOUND = 2;

    private final Context mContext;

    /**
     * Callback for asynchronous results; unused here since results are ready at once.
     */
    public interface Callback {
    }

    private CustomerAttributeStore(Context context) {
        mContext = context;
    }

    public static CustomerAttributeStore getInstance(Context context) {
        return new CustomerAttributeStore(context);
    }

    /**
     * A completed future with the value under "value_key", or a failed one with error code 2 when absent.
     */
    public MAPFuture<Bundle> getAttribute(String accountName, String key, Callback callback) {
        AccountManager accountManager = AccountManager.get(mContext);
        for (Account account : accountManager.getAccounts()) {
            if (account.name.equals(accountName)) {
                String value = accountManager.getUserData(account, key);
                if (value != null) {
                    Bundle result = new Bundle();
                    result.putString(KEY_VALUE, value);
                    return MAPFuture.completed(result);
                }
                break;
            }
        }
        Bundle error = new Bundle();
        error.putInt(KEY_ERROR_CODE, ERROR_CODE_KEY_NOT_FOUND);
        return MAPFuture.failed(new MAPCallbackErrorException(error));
    }

    public static String getValueOrAttributeDefault(Bundle bundle) {
        return bundle.getString(KEY_VALUE);
    }
}
