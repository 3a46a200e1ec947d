/*
 * Holds the base addresses of the server environments as public string constants; nothing here
 * chooses between them.
 */
package com.welletro.halo.utils;

/**
 * Base URLs of the server environments
 *
 */
public class ServerEnvironment {
    public static final String CA_Dev = "http://dev-ca.example:8080";
    public static final String US_Dev1 = "http://dev-us1.example:8080";
    public static final String US_Dev2 = "http://dev-us2.example";
    public static final String US_Dev3 = "http://10.200.240.101:8080";
}
