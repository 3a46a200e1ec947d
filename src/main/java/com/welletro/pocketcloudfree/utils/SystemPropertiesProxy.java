package com.welletro.pocketcloudfree.utils;

import android.content.Context;

import java.lang.reflect.Method;

/**
 * Reads Android system properties through the hidden android.os.SystemProperties class, which
 * the SDK does not expose.
 */
public class SystemPropertiesProxy {

    /**
     * The value of the system property key, or "" when it is not set.
     *
     * @throws Exception when the class or its get method cannot be reached
     */
    public static String get(Context context, String key) throws Exception {
        ClassLoader loader = context.getClassLoader();
        Class<?> systemProperties = loader.loadClass("android.os.SystemProperties");
        Method get = systemProperties.getMethod("get", String.class);
        return (String) get.invoke(systemProperties, key);
    }
}
