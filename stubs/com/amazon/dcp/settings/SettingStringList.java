// Stand-in for the remote settings library's string list setting, read from SettingsCache on every call.
package com.amazon.dcp.settings;

import java.util.ArrayList;
import java.util.List;

/**
 * A comma-separated list remote setting, each item trimmed; empty text gives an empty list, absent the default.
 */
public class SettingStringList {
    private final String mKey;
    private final List<String> mDefaultValue;

    public SettingStringList(String key, List<String> defaultValue) {
        mKey = key;
        mDefaultValue = defaultValue;
    }

    public List<String> getValue() {
        String text = SettingsCache.getInstance().getValue(mKey);
        if (text == null) {
            return mDefaultValue;
        }
        List<String> result = new ArrayList<String>();
        if (text.trim().isEmpty()) {
            return result;
        }
        for (String item : text.split(",", -1)) {
            result.add(item.trim());
        }
        return result;
    }
}
