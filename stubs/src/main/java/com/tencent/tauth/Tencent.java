package com.tencent.tauth;

/** Stand-in for Tencent's QQ sign-in SDK (a sign-in service not served here). */
public class Tencent {
    public static volatile boolean permissionGranted;

    public static void setIsPermissionGranted(boolean granted) {
        permissionGranted = granted;
    }
}
