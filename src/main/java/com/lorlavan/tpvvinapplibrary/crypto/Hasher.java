package com.lorlavan.tpvvinapplibrary.crypto;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class Hasher {
    /** The Base64 text of the SHA-256 digest of the UTF-8 text. */
    public static String hash(String text) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        return Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(text.getBytes("UTF-8")), Base64.NO_WRAP);
    }
}
