// Stand-in for the network optimisation service's generic implementation: a delayed broadcast on the main looper.
package com.amazon.device.nos;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

/**
 * After the criteria's delay, tells the registered component to transfer, with result code 1 when a
 * network is connected and 2 otherwise. Re-registering the same component and id replaces a pending one.
 */
public class GenericNetworkOptimizationManagerImpl implements NetworkOptimizationManager {
    private static final String ACTION_DATA_TRANSFER = "com.amazon.intent.action.NOS_DATA_TRANSFER";
    private static final String EXTRA_REGISTRATION_ID = "extra_registration_id";
    private static final String EXTRA_RESULT_CODE = "extra_result_code";
    private static final String EXTRA_DETAIL_CODE = "extra_detail_code";
    private static final int CODE_CONNECTED = 1;
    private static final int CODE_NOT_CONNECTED = 2;

    private static GenericNetworkOptimizationManagerImpl sInstance;

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Map<String, Runnable> mPending = new HashMap<String, Runnable>();

    private GenericNetworkOptimizationManagerImpl(Context context) {
        mContext = context;
    }

    public static synchronized GenericNetworkOptimizationManagerImpl getInstance(Context context) {
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // One instance per application; a new application (as in a fresh test) gets a new one.
        if (sInstance == null || sInstance.mContext != appContext) {
            sInstance = new GenericNetworkOptimizationManagerImpl(appContext);
        }
        return sInstance;
    }

    @Override
    public void register(TransferCriteria criteria) {
        final ComponentName component = criteria.getComponentName();
        final int registrationId = criteria.getRegistrationId();
        final String key = (component == null ? "" : component.flattenToString()) + "#" + registrationId;
        Runnable transfer = new Runnable() {
            @Override
            public void run() {
                synchronized (mPending) {
                    if (mPending.get(key) == this) {
                        mPending.remove(key);
                    }
                }
                int code = isNetworkConnected() ? CODE_CONNECTED : CODE_NOT_CONNECTED;
                mContext.sendBroadcast(new Intent(ACTION_DATA_TRANSFER)
                        .setComponent(component)
                        .putExtra(EXTRA_REGISTRATION_ID, registrationId)
                        .putExtra(EXTRA_RESULT_CODE, code)
                        .putExtra(EXTRA_DETAIL_CODE, code));
            }
        };
        synchronized (mPending) {
            Runnable earlier = mPending.put(key, transfer);
            if (earlier != null) {
                mHandler.removeCallbacks(earlier);
            }
        }
        mHandler.postDelayed(transfer, Math.max(0L, criteria.getMaxTransferDelayMillis()));
    }

    @SuppressWarnings("deprecation")
    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
