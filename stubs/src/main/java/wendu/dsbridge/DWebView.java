/*
 * Unlike DSBridge, this stub has no callHandler overload that takes an OnReturnValue for the
 * page's reply.
 */
package wendu.dsbridge;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

import com.talbeto.common.view.HddWebView;

/**
 * Stand-in for DSBridge's DWebView (DSBridge is not served): a system WebView with the JS bridge.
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
