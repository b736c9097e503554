// Stand-in for the remote settings library's string setting, read from SettingsCache on every call.
package com.amazon.dcp.settings;

/**
 * A string remote setting; absent gives the default.
 */
public class SettingString {
    private final String mKey;
    private final String mDefaultValue;

    public SettingString(String key, String defaultValue) {
        mKey = key;
        mDefaultValue = defaultValue;
    }

    public String getValue() {
        String text = SettingsCache.getInstance().getValue(mKey);
        return text == null ? mDefaultValue : text;
    }
}
