/*
 * Tests AmazonDeviceUtil under Robolectric. It reads the device type from secure settings, country
 * and marketplace from account user data, language from the default locale and the settings group
 * from "remote_settings" preferences. It also tests the mode taken from secure flags and the
 * serial number, which on a user build outside demo mode is replaced by an anonymous id that
 * survives new instances. Async fetches are awaited with get() before the matching synchronous
 * getter is read. Every util comes from newUtil so tearDown can shut each one down.
 */
package com.amazon.device.utils;

import static org.junit.Assert.*;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ContentResolver;
import android.os.Build;
import android.provider.Settings;

import com.amazon.dcp.settings.SettingsCache;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class AmazonDeviceUtilTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    private final ContentResolver mResolver = mApp.getContentResolver();
    /**
     * Includes utils already shut down inside a test; they are shut down again in tearDown.
     */
    private final List<AmazonDeviceUtil> mUtils = new ArrayList<>();

    @Before
    public void setUp() {
        // Robolectric's Build.TYPE is "unknown"; pinned to a release build's, where the id is anonymous.
        ShadowBuild.setType("user");
        SettingsCache.setContext(mApp);
        // A known serial lets tests tell the real serial from the anonymous id.
        ReflectionHelpers.setStaticField(Build.class, "SERIAL", "DSN42");
    }

    @After
    public void tearDown() {
        for (AmazonDeviceUtil util : mUtils) {
            util.shutdown();
        }
    }

    private AmazonDeviceUtil newUtil() {
        AmazonDeviceUtil util = new AmazonDeviceUtil(mApp);
        mUtils.add(util);
        return util;
    }

    private void setGroup(String name) {
        // commit() writes synchronously, so the next fetch already sees the new name.
        mApp.getSharedPreferences("remote_settings", 0).edit().putString("DeviceGroupName", name).commit();
    }

    @Test
    public void readsDeviceTypeAccountAttributesLanguageAndSettingsGroup() throws Exception {
        // Device type not known yet and the fetch rejected after shutdown: no value, no crash.
        AmazonDeviceUtil stopped = newUtil();
        stopped.shutdown();
        // Shut down before any fetch, so the device type read yields null and nothing is thrown.
        assertNull(stopped.fetchDeviceType());

        // All inputs are set before the second util is built.
        Settings.Secure.putString(mResolver, "DeviceType", "A1TYPE");
        AccountManager accounts = AccountManager.get(mApp);
        Account account = new Account("user@example.com", "com.example.account");
        accounts.addAccountExplicitly(account, null, null);
        accounts.setUserData(account, "COR", "DE");
        accounts.setUserData(account, "PFM", "MARKETPLACE-DE");
        setGroup("beta");
        // fetchDeviceLanguage gives only the language part, "de" from de_DE.
        Locale.setDefault(Locale.GERMANY);

        AmazonDeviceUtil util = newUtil();
        // Each load must finish before its getter is read.
        util.fetchCountryOfResidenceAsync().get();
        util.fetchPreferredMarketplaceAsync().get();
        util.fetchDefaultRsmGroupNameAsync().get();
        assertEquals("A1TYPE", util.fetchDeviceType());
        assertEquals("DE", util.fetchCountryOfResidence());
        assertEquals("MARKETPLACE-DE", util.fetchPreferredMarketplace());
        assertEquals("de", util.fetchDeviceLanguage());
        assertEquals("beta", util.fetchRsmGroupName());
        setGroup("gamma");
        // The new group is seen without another async fetch.
        assertEquals("gamma", util.fetchRsmGroupName());
    }

    @Test
    public void anonymousIdIsPersistedOutsideDemoMode() throws Exception {
        AmazonDeviceUtil util = newUtil();
        // The mode is loaded first because it decides between the real serial and the anonymous
        // id.
        util.fetchDeviceModeAsync().get();
        String id = util.fetchDeviceSerialNumberOrAnonymous();
        assertNotNull(id);
        // Build type "user" and no demo mode, so the serial is anonymous.
        assertNotEquals("DSN42", id);
        assertTrue(util.isDeviceSerialNumberAnonymous());
        // Derived again rather than kept, the id would change with ANDROID_ID.
        Settings.Secure.putString(mResolver, Settings.Secure.ANDROID_ID, "other");
        // A new instance after ANDROID_ID changed still returns the same id.
        assertEquals(id, newUtil().fetchDeviceSerialNumberOrAnonymous());
        ShadowBuild.setType("userdebug");
        // The same util returns the real serial once the build type changes, so the type is
        // checked on each call.
        assertEquals("DSN42", util.fetchDeviceSerialNumberOrAnonymous());
    }

    @Test
    public void modeIsKetWithAllThreeFlagsAndDemoUsesTheRealSerial() throws Exception {
        Settings.Secure.putInt(mResolver, "IS_KIDS_EDITION", 1);
        Settings.Secure.putInt(mResolver, "IS_KIDS_EDITION_SUPPORTED", 1);
        AmazonDeviceUtil util = newUtil();
        util.fetchDeviceModeAsync().get();
        // Two of the three flags are not enough: the mode stays null.
        assertNull(util.fetchDeviceMode());

        Settings.Secure.putInt(mResolver, "SUBSCRIPTION_CLAIMED", 1);
        util.fetchDeviceModeAsync().get();
        // With all three flags set the mode becomes "ket", and the serial stays anonymous.
        assertEquals("ket", util.fetchDeviceMode());
        assertTrue(util.isDeviceSerialNumberAnonymous());

        // Observed: the mode reloads by itself.
        Settings.Secure.putInt(mResolver, "retail_demo_mode", 1);
        // Polls like await(): up to 250 tries at 20 ms, since no fetch is called here.
        for (int i = 0; i < 250 && !"demo".equals(util.fetchDeviceMode()); i++) {
            Thread.sleep(20);
        }
        assertEquals("demo", util.fetchDeviceMode());
        // In demo mode the real serial is returned and is not reported as anonymous.
        assertEquals("DSN42", util.fetchDeviceSerialNumberOrAnonymous());
        assertFalse(util.isDeviceSerialNumberAnonymous());
    }
}
