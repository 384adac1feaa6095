/*
 * Decodes Base64 text with Base64.DEFAULT, either into a String built with the platform default
 * charset or into raw bytes; only the byte form maps null input to null.
 */
package jp.selmelor.base.io;

import android.util.Base64;

public final class Base64Codec {

    public static String decodeBase64(final String encoded) {
        return new String(Base64.decode(encoded, Base64.DEFAULT));
    }

    public static byte[] decodeBase64Bytes(final String encoded) {
        return (encoded == null ? null : Base64.decode(encoded, Base64.DEFAULT));
    }
}
