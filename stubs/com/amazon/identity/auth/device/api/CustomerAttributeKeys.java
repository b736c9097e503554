// Stand-in for the sign-in service's customer attribute key names.
package com.amazon.identity.auth.device.api;

/**
 * Keys of customer attributes: country of residence and preferred marketplace.
 */
public final class CustomerAttributeKeys {
    public static final String KEY_COR = "COR";
    public static final String KEY_PFM = "PFM";

    private CustomerAttributeKeys() {
    }
}
