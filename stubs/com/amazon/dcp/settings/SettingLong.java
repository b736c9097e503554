// Stand-in for the remote settings library's long setting, read from SettingsCache on every call.
package com.amazon.dcp.settings;

/**
 * A long remote setting; absent or unparsable gives the default.
 */
public class SettingLong {
    private final String mKey;
    private final long mDefaultValue;

    public SettingLong(String key, long defaultValue) {
        mKey = key;
        mDefaultValue = defaultValue;
    }

    public long getValue() {
        String text = SettingsCache.getInstance().getValue(mKey);
        if (text == null) {
            return mDefaultValue;
        }
        try {
            return Long.parseLong(text.trim());
        } catch (NumberFormatException e) {
            return mDefaultValue;
        }
    }
}
