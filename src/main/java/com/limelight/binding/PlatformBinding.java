/*
 * Gives the rest of the app its client certificate and key, stored under the app's private files
 * directory and kept across runs.
 */
package com.limelight.binding;

import android.content.Context;

import com.limelight.binding.crypto.AndroidCryptoProvider;

public class PlatformBinding {

    /** The client's identity for talking to streaming hosts, made once and kept in the app's files. */
    public static AndroidCryptoProvider getCryptoProvider(Context c) {
        return AndroidCryptoProvider.get(c.getFilesDir());
    }
}
