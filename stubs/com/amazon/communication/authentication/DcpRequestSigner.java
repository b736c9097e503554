// Stand-in for the sign-in service's device request signer: signs with the body's SHA-256.
package com.amazon.communication.authentication;

import amazon.communication.authentication.RequestSigner;

import android.content.Context;

import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Sets "X-Dcp-Signature" to the lowercase hex SHA-256 of the body.
 */
public class DcpRequestSigner implements RequestSigner {
    /**
     * The context is not needed: the signature depends only on the body.
     */
    public DcpRequestSigner(Context context) {
    }

    @Override
    public void signRequest(HttpURLConnection request, byte[] body) {
        byte[] digest;
        try {
            digest = MessageDigest.getInstance("SHA-256").digest(body == null ? new byte[0] : body);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            hex.append(String.format("%02x", b));
        }
        request.setRequestProperty("X-Dcp-Signature", hex.toString());
    }
}
