package wendu.x5dsbridge;

import android.content.Context;
import android.util.AttributeSet;

import com.talbeto.common.view.HddWebView;
import com.tencent.smtt.sdk.WebView;

import wendu.dsbridge.JsBridge;

/**
 * Stand-in for the X5 variant of DSBridge's DWebView (not served): an X5 WebView with the JS
 * bridge.
 */
public class DWebView extends WebView implements HddWebView {
    private final JsBridge bridge = new JsBridge(script -> evaluateJavascript(script, null));

    public DWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getSettings().setJavaScriptEnabled(true);
        addJavascriptInterface(bridge, "_dsbridge");
    }

    public void addJavascriptObject(Object object, String namespace) {
        bridge.addJavascriptObject(object, namespace);
    }

    @Override
    public void callHandler(String method, Object[] args) {
        bridge.callHandler(method, args);
    }
}
