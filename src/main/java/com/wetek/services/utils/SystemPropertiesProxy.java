/*
 * Wraps the hidden platform SystemProperties.set so callers need no direct reference to it.
 */
package com.wetek.services.utils;

import android.os.SystemProperties;

/**
 * Access to the platform's system properties.
 */
public class SystemPropertiesProxy {

    public static void set(String key, String value) {
        SystemProperties.set(key, value);
    }
}
