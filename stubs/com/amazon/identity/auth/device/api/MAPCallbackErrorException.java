// Stand-in for the sign-in service's callback error: carries an error bundle.
package com.amazon.identity.auth.device.api;

import android.os.Bundle;

/**
 * Failure of a sign-in service call; the bundle holds "error_code_key".
 */
public class MAPCallbackErrorException extends Exception {
    private static final long serialVersionUID = 1L;

    private final Bundle mErrorBundle;

    public MAPCallbackErrorException(Bundle errorBundle) {
        super("MAP callback error: " + errorBundle);
        mErrorBundle = errorBundle;
    }

    public Bundle getErrorBundle() {
        return mErrorBundle;
    }
}
