/*
 * Checks addresses, trimmed first and null rejected, against Android's e-mail pattern.
 */
package com.zentetix.miacore.utils;

import android.util.Patterns;

public class EmailUtils {

    public static boolean isValidAddress(String address) {
        return address != null && Patterns.EMAIL_ADDRESS.matcher(address.trim()).matches();
    }
}
