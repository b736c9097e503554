/*
 * Getters for the device's type, serial number, country, marketplace, language, modes, group name
 * and credential, each returned as a string, plus a flag telling whether the reported serial
 * number is the anonymous one.
 */
package com.amazon.device.utils;

/**
 * Facts about the device that each metrics batch carries.
 */
public interface DeviceUtil {
    String fetchDeviceType();

    String fetchDeviceSerialNumber();

    String fetchDeviceSerialNumberOrAnonymous();

    String fetchCountryOfResidence();

    String fetchPreferredMarketplace();

    String fetchDeviceLanguage();

    String fetchDeviceMode();

    String fetchWANSupportedDeviceMode();

    String fetchRsmGroupName();

    String fetchStaticCredential();

    boolean isDeviceSerialNumberAnonymous();
}
