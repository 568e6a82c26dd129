/*
 * Holds the app's start-up settings as one mutable object reached through
 * AppApplication.runtimeConfig. Lombok's @Data generates the getters and setters that ApiUtils,
 * WeixinHelper and the tests use, and TestEnv rewrites the server addresses through those setters.
 */
package com.talbeto.common.config;

import lombok.Data;

/**
 * Settings read from assets/runtime_config.json. The server addresses point at the backend.
 */
@Data
public class RuntimeConfig {
    private String apiUrl = "";
    private String wssUrl = "";
    /**
     * ApiUtils.getMainUrl appends "index.html" straight onto this value with no separator, so it
     * must end with a slash, as TestEnv's base + "/h5/" does.
     */
    private String webHostUrl = "";
    private String webVerUrl = "";
    private String application_id = "";
    /**
     * Also names the root folder, which is ".hdd_" followed by this value under the files dir.
     */
    private String gtype = "";
    private Boolean screenPortrait = true;
    private Boolean fullScreen = false;
    private Boolean debug = false;
    private Boolean showLoading = true;
    private Boolean autoLogin = true;
    private Boolean userMMKV = false;
    private Float bannerRation = 6.4f;
    private Integer bannerBottomMargin = 0;
    private Integer bannerTopMargin = 0;
    private String protocolUrl = "";
    private String policyUrl = "";
    private String trackingioKey = "";
    private String toponId = "";
    private String toponKey = "";
    private String weiXin_Appid = "";
    private String weiXin_Appkey = "";
    private String QQ_Appid = "";
    private String QQ_Appkey = "";
    private String sina_Appid = "";
    private String sina_Appkey = "";
    private String umengAppKey = "";
    private String upushMessageSecret = "";
}
