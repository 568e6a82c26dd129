package com.talbeto.common.apis;

import android.app.Activity;

import com.talbeto.common.AppApplication;

public class ApiUtils {
    /** The page's index under the web host, with the registration gift when there is one. */
    public static String getMainUrl(String gift, Activity activity) {
        String url = getWebHostUrl() + "index.html";
        return gift == null ? url : url + "?gift=" + gift;
    }

    public static String getWssUrl() {
        return AppApplication.runtimeConfig.getWssUrl();
    }

    public static String getWebHostUrl() {
        return AppApplication.runtimeConfig.getWebHostUrl();
    }

    public static String getWebVerUrl() {
        return AppApplication.runtimeConfig.getWebVerUrl();
    }
}
