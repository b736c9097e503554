/*
 * Supplies device and account details for metrics: device type, serial number or a salted
 * anonymous substitute, country of residence, preferred marketplace, RSM group setting and device
 * mode. Each value is cached in a volatile field that background tasks fill in. The constructor
 * builds five single-thread executors with one-slot queues, registers itself as an observer of the
 * demo-mode secure setting on a separate thread, and primes the caches. Most getters return the
 * cached value at once and start a refresh only while it is still null, so early calls can see
 * null; fetchDeviceType instead waits for its task. Setting changes re-run the mode fetch, and
 * shutdown unregisters the observer and stops every executor.
 */
package com.amazon.device.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Base64;

import com.amazon.dcp.settings.SettingBoolean;
import com.amazon.dcp.settings.SettingString;
import com.amazon.dp.logger.DPLogger;
import com.amazon.identity.auth.device.api.CustomerAttributeKeys;
import com.amazon.identity.auth.device.api.CustomerAttributeStore;
import com.amazon.identity.auth.device.api.DeviceDataStore;
import com.amazon.identity.auth.device.api.DeviceDataStoreException;
import com.amazon.identity.auth.device.api.MAPAccountManager;
import com.amazon.identity.auth.device.api.MAPCallbackErrorException;
import com.amazon.identity.auth.device.api.MAPFuture;

import java.security.MessageDigest;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class AmazonDeviceUtil extends AbstractDeviceUtil implements DeviceUtil {
    private static final String TAG = "AmazonDeviceUtil";
    private static final DPLogger log = new DPLogger();

    /**
     * Bound on waiting for the customer attribute bundle: 15000 ms, i.e. 15 s per lookup.
     */
    private static final int CUSTOMER_ATTRIBUTE_FETCH_TIMEOUT_MS = 15000;
    /**
     * Secure-setting name read as an int; only the value 1 selects DEMO mode.
     */
    private static final String DEMO_MODE_FLAG_URI = "retail_demo_mode";
    /**
     * These three secure settings must all equal 1 for the device to be treated as KET mode.
     */
    private static final String KIDS_EDITION_DEVICE_KEY = "IS_KIDS_EDITION";
    private static final String KIDS_EDITION_ACCOUNT_REGISTERED_KEY = "IS_KIDS_EDITION_SUPPORTED";
    private static final String KIDS_EDITION_SUBSCRIPTION_CLAIMED_KEY = "SUBSCRIPTION_CLAIMED";

    private static final String DEFAULT_ANONYMOUS_ID_NAME = "anonymousUUID";
    /**
     * Prefixed to ANDROID_ID before hashing, so the stored ID is not a plain hash of that
     * identifier.
     */
    private static final String ANONYMOUS_ID_SALT = "Anonymous_Id_Salt$1.";
    // If the sha1 hash starts with this anonymous ID, it's basically useless,
    // as all anonymous IDs should be unique.  Use a UUID instead.
    private static final String BAD_ANONYMOUS_ID = "n9xNCbSQGAhA6xbZa3hVDFsUfFw=";

    private static final String ENG = "eng";
    private static final String USERDEBUG = "userdebug";
    /**
     * Key of the SettingBoolean that can force the physical serial number; it is read only once
     * loaded in the background.
     */
    private static final String USE_REAL_DSN_KEY = "AmazonDeviceUtilUseRealDSN";
    private static final Boolean USE_REAL_DSN_KEY_DEFAULT = false;

    private static final String DEVICE_RSM_GROUP_NAME_KEY = "DeviceGroupName";
    private static final String DEFAULT_RSM_GROUP_NAME = null;

    /**
     * Volatile because pool threads write these fields and caller threads read them. Null means
     * not loaded yet.
     */
    protected volatile String mCachedDeviceType = null;
    protected volatile String mCachedAnonymousDeviceSerialNumber = null;
    protected volatile String mCountryOfResidence = null;
    protected volatile String mPreferredMarketplace = null;
    /**
     * Null until the group-name task builds the SettingString; after that fetchRsmGroupName reads
     * its value through it.
     */
    protected volatile SettingString mRsmGroupName;
    /**
     * Null until the first mode fetch finishes; onChange refreshes it whenever the observed
     * setting changes.
     */
    protected volatile DeviceMode mDeviceMode = null;
    /**
     * Shares the RSM group executor for loading; null until that task runs.
     */
    protected volatile SettingBoolean mShouldUseRealDSN = null;

    private final Context mContext;
    private final MAPAccountManager mMAPAccountManager;
    /**
     * Each pool has one core thread and one queue slot, so at most two tasks are pending. For
     * example, three quick fetchCountryOfResidence calls while a lookup blocks give one running
     * task, one queued task and one RejectedExecutionException, which is caught and yields a null
     * Future. The 1000 ms keep-alive has no effect because the only thread is a core thread.
     */
    private final ThreadPoolExecutor mFetchDeviceTypeThreadPool;
    private final ThreadPoolExecutor mFetchDeviceCORThreadPool;
    private final ThreadPoolExecutor mFetchDevicePFMThreadPool;
    private final ThreadPoolExecutor mFetchRsmGroupThreadPool;
    private final ThreadPoolExecutor mFetchDeviceModeThreadPool;

    public AmazonDeviceUtil(Context context) {
        super(context);

        mContext = context;
        mMAPAccountManager = new MAPAccountManager(mContext);

        // Runs on its own thread, so the constructor continues without waiting. A failure is only
        // logged, and then onChange never fires, leaving the mode at its last fetched value.
        final Thread registerContentObserverThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    log.debug(TAG, "Register for content observer");
                    final ContentResolver cr = mContext.getContentResolver();
                    // Passing false watches only this exact URI, not URIs beneath it.
                    cr.registerContentObserver(
                            Settings.Secure.getUriFor(DEMO_MODE_FLAG_URI),
                            false,
                            AmazonDeviceUtil.this
                            );
                } catch (final Exception e){
                    log.debug(TAG, "Exception registering for content observer", e);
                }
            }
        });
        registerContentObserverThread.start();

        mFetchDeviceTypeThreadPool = new ThreadPoolExecutor(
                1, 1, 1000, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>(1), mBackgroundThreadFactory
        );
        mFetchDeviceCORThreadPool = new ThreadPoolExecutor(
                1, 1, 1000, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>(1), mBackgroundThreadFactory
        );
        mFetchDevicePFMThreadPool = new ThreadPoolExecutor(
                1, 1, 1000, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>(1), mBackgroundThreadFactory
        );
        mFetchRsmGroupThreadPool = new ThreadPoolExecutor(
                1, 1, 1000, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>(1), mBackgroundThreadFactory
        );
        mFetchDeviceModeThreadPool = new ThreadPoolExecutor(
                1, 1, 1000, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>(1), mBackgroundThreadFactory
        );

        // Priming must come after all five pools are created, because each fetch submits to one of
        // them.
        this.primeCachedItems();
    }

    /**
     * Unlike the other getters, this one blocks the caller until the background DeviceDataStore
     * lookup finishes. A store exception in the task yields null.
     */
    @Override
    public String fetchDeviceType() {
        // if the device type isn't known, try to fetch it
        if (mCachedDeviceType == null) {
            try {
                Future<String> fetchDeviceType = fetchDeviceTypeAsync();
                // A rejected fetch gives no Future; the cached value is returned instead.
                if (fetchDeviceType != null) {
                    return fetchDeviceType.get();
                }
            } catch (ExecutionException e) {
                log.error(TAG, "Error fetching device type in background", e);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and falls through to return whatever value is
                // cached, possibly null.
                Thread.currentThread().interrupt();
            }
        }

        return mCachedDeviceType;
    }

    @Override
    public String fetchDeviceSerialNumber() {
        return Build.SERIAL;
    }

    @Override
    public String fetchDeviceSerialNumberOrAnonymous() {
        String deviceSerialNumber;

        // Decided on each call, because the mode and the real-DSN setting can change or finish
        // loading later.
        if (useRealDeviceSerialNumber()) {
            deviceSerialNumber = fetchDeviceSerialNumber();
        } else {
            // Two threads can both see null here. The init method is synchronized and the second
            // caller reads the ID the first one committed, so both get the same value.
            if (mCachedAnonymousDeviceSerialNumber == null) {
               initalizeAnonymousDeviceSerialNumber();
            }
            deviceSerialNumber = mCachedAnonymousDeviceSerialNumber;
        }

        return deviceSerialNumber;
    }

    @Override
    public String fetchCountryOfResidence() {
        //If the CoR isn't known, try to fetch it
        if (mCountryOfResidence == null) {
            // The returned Future is discarded, so the first call usually returns null and later
            // calls see the value once the task has stored it.
            fetchCountryOfResidenceAsync();
        }
        return mCountryOfResidence;
    }

    @Override
    public String fetchPreferredMarketplace() {
        if (mPreferredMarketplace == null) {
            fetchPreferredMarketplaceAsync();
        }
        return mPreferredMarketplace;
    }

    /**
     * Fetch the current local device spoken/written language
     *
     * @return The current language of the device.
     */
    @Override
    public String fetchDeviceLanguage() {
        String language = Locale.getDefault().getLanguage();
        // A blank language tag is reported as null rather than as an empty or whitespace string.
        if (language == null || language.trim().length() == 0) {
            return null;
        }
        return language;
    }

    /**
     * Fetch the device in supported mode.
     *
     * @return device mode in supported mode
     */
    @Override
    public String fetchDeviceMode() {
        // A null mode starts a fetch and returns null, and NORMAL also returns null. Only DEMO or
        // KET produce a name.
        if (mDeviceMode == null) {
            fetchDeviceModeAsync();
        } else if (!DeviceMode.NORMAL.equals(mDeviceMode)) {
            return mDeviceMode.getName();
        }

        return null;
    }

    @Override
    public String fetchWANSupportedDeviceMode() {
        // Always returns the DEMO name, whatever mode the device is currently in.
        return DeviceMode.DEMO.getName();
    }


    @Override
    public String fetchRsmGroupName() {
        if (mRsmGroupName == null) {
            // Group name setting isn't loaded yet; load it in the background and return null for now
            fetchDefaultRsmGroupNameAsync();

            return null;
        } else {
            return mRsmGroupName.getValue();
        }
    }

    private Boolean fetchShouldUseRealDSN() {
        if (mShouldUseRealDSN == null) {
            // Setting isn't loaded yet; load it in the background and default to false for now
            fetchShouldUseRealDSNAsync();
            return false;
        } else {
            // Once loaded, each call reads the current setting value through the SettingBoolean.
            return mShouldUseRealDSN.getValue();
        }
    }

    /**
     * @return a static, empty string.
     */
    @Override
    public String fetchStaticCredential() {
        return "";
    }

    @Override
    public boolean isDeviceSerialNumberAnonymous() {
        return !useRealDeviceSerialNumber();
    }

    /**
     * A null mDeviceMode counts as not demo. Because the check short-circuits, the setting is
     * looked up, and its load possibly started, only when the build-type and demo checks all fail.
     */
    protected boolean useRealDeviceSerialNumber() {
        // On eng/userdebug builds, demo devices or when enabled by setting, use the physical DSN.  Otherwise use anonymousId.
        return Build.TYPE.equals(ENG) || Build.TYPE.equals(USERDEBUG)
                || DeviceMode.DEMO.equals(mDeviceMode)
                || fetchShouldUseRealDSN();
    }

    /**
     * Returns null when the pool rejects the task. The task may block for up to 15 s inside
     * getCustomerAttribute while one more request waits in the queue.
     */
    protected Future<String> fetchCountryOfResidenceAsync() {
        Future<String> fetchDeviceCOR = null;

        try {
            fetchDeviceCOR = mFetchDeviceCORThreadPool.submit(new Callable<String>() {
                @Override
                public String call() throws Exception {
                    // A null attribute keeps the field null, so the next getter call starts
                    // another lookup.
                    mCountryOfResidence = getCustomerAttribute(CustomerAttributeKeys.KEY_COR);
                    return mCountryOfResidence;
                }
            });
        } catch (RejectedExecutionException ree) {
            log.debug(TAG, "Fetch Country of Residence rejected new task. This is probably expected.", ree);
        }

        return fetchDeviceCOR;
    }

    protected Future<String> fetchPreferredMarketplaceAsync() {
        Future<String> fetchPreferredMarketplace = null;

        try {
            fetchPreferredMarketplace = mFetchDevicePFMThreadPool.submit(new Callable<String>() {
                @Override
                public String call() throws Exception {
                    // A null result leaves mPreferredMarketplace null, so
                    // fetchPreferredMarketplace keeps retrying on later calls.
                    mPreferredMarketplace = getCustomerAttribute(CustomerAttributeKeys.KEY_PFM);
                    return mPreferredMarketplace;
                }
            });
        } catch (RejectedExecutionException ree) {
            log.debug(TAG, "Fetch preferred marketplace rejected new task. This is probably expected.", ree);
        }

        return fetchPreferredMarketplace;
    }

    protected Future<SettingString> fetchDefaultRsmGroupNameAsync() {
        Future<SettingString> fetchRsmGroupName = null;

        try {
            fetchRsmGroupName = mFetchRsmGroupThreadPool.submit(new Callable<SettingString>() {
                @Override
                public SettingString call() throws Exception {
                    // The value is not read here; callers read it later through getValue.
                    mRsmGroupName = new SettingString(DEVICE_RSM_GROUP_NAME_KEY, DEFAULT_RSM_GROUP_NAME);
                    return mRsmGroupName;
                }
            });
        } catch (RejectedExecutionException ex) {
            log.debug(TAG, "Set default Rsm group rejected new task. This is probably expected.", ex);
        }

        return fetchRsmGroupName;
    }

    protected Future<SettingBoolean> fetchShouldUseRealDSNAsync() {
        Future<SettingBoolean> fetchUseRealDSN = null;

        try {
            // Uses the RSM group executor, so this load competes with the group-name load for one
            // thread and one queue slot. While both are pending, further real-DSN loads are
            // rejected and fetchShouldUseRealDSN keeps returning false.
            fetchUseRealDSN = mFetchRsmGroupThreadPool.submit(
                new Callable<SettingBoolean>() {
                    @Override
                    public SettingBoolean call() throws Exception {
                        mShouldUseRealDSN = new SettingBoolean(USE_REAL_DSN_KEY, USE_REAL_DSN_KEY_DEFAULT);
                        return mShouldUseRealDSN;
                    }
                }
            );
        } catch (RejectedExecutionException ex) {
            log.debug(TAG, "fetchMetricUseRealDSNAsync rejected new task. This is probably expected.", ex);
        }

        return fetchUseRealDSN;
    }

    protected Future<String> fetchDeviceTypeAsync() {
        Future<String> fetchDeviceType = null;

        try {
            fetchDeviceType = mFetchDeviceTypeThreadPool.submit(new Callable<String>() {
                @Override
                public String call() throws Exception {
                    try {
                        log.debug(TAG, "Calling to fetch DeviceType", "DeviceType", mCachedDeviceType);
                        // If the store throws, this assignment is skipped, so the cached field
                        // keeps its previous value while the task returns null.
                        mCachedDeviceType = DeviceDataStore.getInstance(mContext).getValue("DeviceType");
                        log.debug(TAG, "FetchedDeviceType", "DeviceType", mCachedDeviceType);

                        return mCachedDeviceType;
                    } catch(DeviceDataStoreException e) {
                        log.error(TAG, "Unable to retrieve the deviceType", e);
                        return null;
                    }
                }
            });
        } catch (RejectedExecutionException ree) {
            log.debug(TAG, "Fetch device type rejected new task. This is probably expected.", ree);
        }

        return fetchDeviceType;
    }

    protected Future<DeviceMode> fetchDeviceModeAsync() {
        Future<DeviceMode> fetchDeviceMode = null;

        try {
            fetchDeviceMode = mFetchDeviceModeThreadPool.submit(new Callable<DeviceMode>() {
                @Override
                public DeviceMode call() throws Exception {
                    final ContentResolver cr = mContext.getContentResolver();
                    // A setting that is absent reads as the default 0, i.e. the flag is off.
                    boolean demoFlagValue = Settings.Secure.getInt(cr, DEMO_MODE_FLAG_URI, 0) == 1;
                    boolean kidsEditionFlagValue = Settings.Secure.getInt(cr, KIDS_EDITION_DEVICE_KEY, 0) == 1
                            && Settings.Secure.getInt(cr, KIDS_EDITION_ACCOUNT_REGISTERED_KEY, 0) == 1
                            && Settings.Secure.getInt(cr, KIDS_EDITION_SUBSCRIPTION_CLAIMED_KEY, 0) == 1;

                    log.debug("syncDeviceMode", "Demo flag value:", demoFlagValue);
                    log.debug("syncDeviceMode", "KET flag value:", kidsEditionFlagValue);

                    // Demo takes precedence: with both the demo and KET flags set, the mode is
                    // DEMO.
                    if (demoFlagValue){
                        mDeviceMode = DeviceMode.DEMO;
                    } else {
                        if (kidsEditionFlagValue){
                            mDeviceMode = DeviceMode.KET;
                        } else {
                            mDeviceMode = DeviceMode.NORMAL;
                        }
                    }
                    return mDeviceMode;
                }
            });
        } catch (RejectedExecutionException ex) {
            log.debug(TAG, "Fetch device mode rejected new task. This is probably expected.", ex);
        }

        return fetchDeviceMode;
    }

    @Override
    public void onChange(final boolean selfChange) {
        // Any change to the observed URI re-reads all flags; the refresh is dropped if two mode
        // tasks are already pending.
        fetchDeviceModeAsync();
    }

    /**
     * Logic that retrieves the anonymous id used for metrics tracking and assigns it to a field.
     */
    private synchronized void initalizeAnonymousDeviceSerialNumber() {
        // The ID persists across runs in shared preferences, so it is generated only when none is
        // stored or the stored one is rejected.
        String anonymousID = mSharedPrefs.getString(DEFAULT_ANONYMOUS_ID_NAME, null);

        // A stored ID with the rejected prefix is discarded and replaced, not reused.
        if (anonymousID == null || anonymousID.startsWith(BAD_ANONYMOUS_ID)) {
            // If there is no valid anonymous ID stored, create one.
            log.verbose(TAG, "No existing anonymous DSN found, generating a new UUID");
            anonymousID = null;

            try {
                // Derivation: SHA-1 over the UTF-8 bytes of salt plus ANDROID_ID gives 20 bytes.
                // Base64 without wrapping turns that into 28 characters ending in one '='.
                final String androidId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
                if (androidId != null && androidId.length() > 0) {
                    final MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
                    final byte[] sha1Bytes = (ANONYMOUS_ID_SALT + androidId).getBytes("UTF-8");
                    sha1.update(sha1Bytes);
                    anonymousID = Base64.encodeToString(sha1.digest(), Base64.NO_WRAP);
                    // A hash with the rejected prefix is dropped, so the finally block supplies a
                    // random UUID instead.
                    if (anonymousID.startsWith(BAD_ANONYMOUS_ID)) {
                        anonymousID = null;
                    }
                }
            } catch (final Exception e) {
                log.error(TAG, "Failed to generate an anonymous ID. Falling back to UUID.");
            } finally {
                if (anonymousID == null) {
                    anonymousID = UUID.randomUUID().toString();
                }
            }

            // commit writes synchronously, so a later call that reads shared preferences already
            // sees the new ID.
            final SharedPreferences.Editor editor = mSharedPrefs.edit();
            editor.putString(DEFAULT_ANONYMOUS_ID_NAME, anonymousID);
            editor.commit();
        }
        mCachedAnonymousDeviceSerialNumber = anonymousID;
    }

    /**
     * Returns null when there is no primary account, no attribute store, an error bundle, a
     * timeout or any other exception. Only a successful lookup returns a value.
     */
    protected String getCustomerAttribute(final String attribute) {

        final String primaryAccount = mMAPAccountManager.getPrimaryAccount();

        if (primaryAccount == null) {
            log.debug(TAG, "Primary account is null. Returning null customer attribute.");
            return null;
        }

        final CustomerAttributeStore customerAttStore = CustomerAttributeStore.getInstance(mContext);
        if(customerAttStore == null) {
            log.debug(TAG, "CustomerAttributeStore is null. Returning null customer attribute.");
            return null;
        }

        try {
            MAPFuture<Bundle> attFuture = customerAttStore.getAttribute(primaryAccount, attribute, null);
            // Waits at most 15 s for the bundle; a timeout is caught by the generic handler below
            // and yields null.
            Bundle result = attFuture.get(CUSTOMER_ATTRIBUTE_FETCH_TIMEOUT_MS, TimeUnit.MILLISECONDS);
            return CustomerAttributeStore.getValueOrAttributeDefault(result);
        } catch(MAPCallbackErrorException e) {
            final Bundle errorBundle = e.getErrorBundle();
            // A bundle without the key gives -1 and reaches the default branch. Codes 2 and 4 are
            // logged at info level, 1 and the rest at error level.
            final int errorCode = errorBundle.getInt("error_code_key", -1);
            switch (errorCode) {
                case 1:
                    log.error(TAG, "encountered error on customer attribute lookup", "attribute", attribute, "error code", "ERROR_CODE_GENERIC_INTERNAL_ERROR");
                    break;
                case 2:
                    log.info(TAG, "encountered error on customer attribute lookup", "attribute", attribute, "error code", "ERROR_CODE_KEY_NOT_FOUND");
                    break;
                case 4:
                    log.info(TAG, "encountered error on customer attribute lookup", "attribute", attribute, "error code", "ERROR_CODE_UNABLE_TO_GET_ATTRIBUTE_ERROR");
                    break;
                default:
                    log.error(TAG, "Unknown error code found, while looking up attribute", "attribute", attribute);
                    break;
            }
        } catch (final Exception e) {
            // Also catches timeout and interruption from the blocking get, so a lookup never
            // throws to its caller.
            log.error(TAG, "Unknown Exception thrown while looking up for attribute", "attribute", attribute, "exception", e);
        }

        return null;
    }

    /**
     * Starts each fetch and ignores the returned Futures. The real-DSN setting is not primed here;
     * it loads on first use.
     */
    protected void primeCachedItems() {
        this.fetchDeviceTypeAsync();
        this.fetchCountryOfResidenceAsync();
        this.fetchPreferredMarketplaceAsync();
        this.fetchDefaultRsmGroupNameAsync();
        this.fetchDeviceModeAsync();
    }

    @Override
    public void shutdown() {
        // The superclass shuts down first, then the observer registered in the constructor is
        // removed.
        super.shutdown();

        final ContentResolver cr = mContext.getContentResolver();
        cr.unregisterContentObserver(this);

        try {
            if(mFetchDeviceTypeThreadPool != null) {
                // shutdownNow interrupts running tasks and drops queued ones. Later submissions
                // are rejected, so getters return their last cached values.
                mFetchDeviceTypeThreadPool.shutdownNow();
            }
            if(mFetchDeviceCORThreadPool != null) {
                mFetchDeviceCORThreadPool.shutdownNow();
            }
            if(mFetchDevicePFMThreadPool != null) {
                mFetchDevicePFMThreadPool.shutdownNow();
            }
            if(mFetchRsmGroupThreadPool != null) {
                mFetchRsmGroupThreadPool.shutdownNow();
            }
            if(mFetchDeviceModeThreadPool != null){
                mFetchDeviceModeThreadPool.shutdownNow();
            }
        } catch (final Exception e) {
            log.error("shutdown", "Failed to shutdown device util.", e);
        }
    }
}
