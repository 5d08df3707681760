/*
 * Returns the text before the first '@' of an email address, or null when the address is empty or
 * null.
 */
package com.baidu.hi.email.store;

import android.text.TextUtils;

class AddressUtils {

    public static String getLocalPart(String emailAddress) {
        if (TextUtils.isEmpty(emailAddress)) {
            return null;
        }
        final String [] parts = emailAddress.split("@", 0);
        return parts[0];
    }
}
