// Stand-in for the remote settings library's boolean setting, read from SettingsCache on every call.
package com.amazon.dcp.settings;

/**
 * A boolean remote setting: "true"/"false" in any case; anything else gives the default.
 */
public class SettingBoolean {
    private final String mKey;
    private final boolean mDefaultValue;

    public SettingBoolean(String key, boolean defaultValue) {
        mKey = key;
        mDefaultValue = defaultValue;
    }

    public boolean getValue() {
        String text = SettingsCache.getInstance().getValue(mKey);
        if (text == null) {
            return mDefaultValue;
        }
        text = text.trim();
        if ("true".equalsIgnoreCase(text)) {
            return true;
        }
        if ("false".equalsIgnoreCase(text)) {
            return false;
        }
        return mDefaultValue;
    }
}
