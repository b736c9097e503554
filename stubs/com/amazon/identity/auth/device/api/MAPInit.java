// Stand-in for the sign-in service's initializer: there is nothing to set up, so it only logs.
package com.amazon.identity.auth.device.api;

import android.content.Context;
import android.util.Log;

/**
 * Entry point that a real sign-in service would use to start; here it only logs.
 */
public class MAPInit {
    private static final String TAG = "MAPInit";

    private final Context mContext;

    private MAPInit(Context context) {
        mContext = context;
    }

    public static MAPInit getInstance(Context context) {
        return new MAPInit(context);
    }

    public void initialize() {
        Log.i(TAG, "initialize: sign-in stand-in ready for " + mContext.getPackageName());
    }
}
