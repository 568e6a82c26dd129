package com.talbeto.common.view;

/**
 * What the app asks of either bridge WebView (system or X5).
 */
public interface HddWebView {
    void callHandler(String method, Object[] args);

    void loadUrl(String url);
}
