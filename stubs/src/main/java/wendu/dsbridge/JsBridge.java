package wendu.dsbridge;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializeConfig;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Stand-in for DSBridge's core (DSBridge is not served), shared by both DWebViews. The page calls
 * {@link #call} (added as "_dsbridge") with {"data":arg,"_dscbstub":callbackName}; native calls
 * reach the page through window._handleMessageFromNative.
 */
public class JsBridge {
    private final Map<String, Object> objects = new HashMap<>();
    private final Consumer<String> evaluator;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private int callId = 0;

    static {
        // org.json objects (the server's answers) go to the page as their own JSON text
        SerializeConfig.getGlobalInstance().put(org.json.JSONObject.class, (serializer, object, fieldName, fieldType, features) -> serializer.getWriter().write(object.toString()));
    }

    public JsBridge(Consumer<String> evaluator) {
        this.evaluator = evaluator;
    }

    public void addJavascriptObject(Object object, String namespace) {
        objects.put(namespace == null ? "" : namespace, object);
    }

    public void evaluate(String script) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            evaluator.accept(script);
        } else {
            mainHandler.post(() -> evaluator.accept(script));
        }
    }

    public void callHandler(String method, Object[] args) {
        JSONObject msg = new JSONObject();
        msg.put("method", method);
        msg.put("callbackId", ++callId);
        msg.put("data", JSON.toJSONString(args));
        evaluate("window._handleMessageFromNative(" + msg.toJSONString() + ")");
    }

    private void answer(String stub, Object data, boolean last) {
        evaluate(String.format("window.%s(%s);%s", stub, JSON.toJSONString(data), last ? "delete window." + stub + ";" : ""));
    }

    @JavascriptInterface
    public String call(String method, String argJson) {
        int dot = method.lastIndexOf('.');
        Object object = objects.get(dot < 0 ? "" : method.substring(0, dot));
        String name = method.substring(dot + 1);
        JSONObject arg = argJson == null ? new JSONObject() : JSON.parseObject(argJson);
        String stub = arg.getString("_dscbstub");
        JSONObject ret = new JSONObject();
        ret.put("code", -1);
        for (Method m : object == null ? new Method[0] : object.getClass().getMethods()) {
            Class<?>[] types = m.getParameterTypes();
            boolean async = types.length == 2 && types[1] == CompletionHandler.class;
            // Public methods match without the @JavascriptInterface annotation that DSBridge's own
            // method lookup requires.
            if (!m.getName().equals(name) || !(types.length == 1 || async) || types[0] != Object.class) {
                continue;
            }
            try {
                if (async) {
                    m.invoke(object, arg.get("data"), new CompletionHandler<Object>() {
                        @Override
                        public void complete(Object retValue) {
                            answer(stub, retValue, true);
                        }

                        @Override
                        public void complete() {
                            answer(stub, null, true);
                        }

                        @Override
                        public void setProgressData(Object value) {
                            answer(stub, value, false);
                        }
                    });
                } else {
                    ret.put("data", m.invoke(object, arg.get("data")));
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("call " + method, e.getCause() != null ? e.getCause() : e);
            }
            ret.put("code", 0);
            break;
        }
        return ret.toJSONString();
    }
}
