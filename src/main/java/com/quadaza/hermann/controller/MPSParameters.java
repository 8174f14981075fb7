/*
 * Holds shared static constants: two distinct integer request codes and one base URL string.
 */
package com.quadaza.hermann.controller;

public class MPSParameters {
    public static final int RequestPermissionCodeContact = 1;
    public static final int RequestPermissionCodeTelephone = 2;

    public static final String URL = "http://app-host.example/service/";
}
