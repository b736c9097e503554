package com.amazon.device.utils;

/**
 * Modes a device runs in: normal, retail demo, or kids edition.
 */
public enum DeviceMode {
    NORMAL("normal"),
    DEMO("demo"),
    KET("ket");

    private final String mName;

    DeviceMode(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }
}
