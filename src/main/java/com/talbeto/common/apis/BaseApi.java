/*
 * Generic request base. Subclasses fill the protected body in their constructors and fix the path
 * and answer type. sendRequest posts asynchronously through one shared OkHttp client, adding uid
 * and token headers from the stored settings. The response callback parses the envelope into a
 * ResponseResult and converts data to the requested type. answer then moves to the main thread
 * before calling the Response.
 */
package com.talbeto.common.apis;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.talbeto.common.AppApplication;
import com.talbeto.common.config.AppConfig;
import com.talbeto.common.utils.Logger;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * POSTs the request fields as JSON to runtimeConfig.apiUrl + path and answers on the main looper:
 * code 200 to onSuccess, any other code to onError(code, msg), a failed request to onError(null, msg).
 */
public class BaseApi<T> {
    private static final String TAG = "BaseApi";
    /**
     * One client serves every subclass, so connections and threads are pooled across all requests.
     */
    private static final OkHttpClient client = new OkHttpClient();
    private static final MediaType JSON_TYPE = MediaType.get("application/json; charset=utf-8");

    /**
     * Filled by subclass constructors or initializer blocks and serialized at each send, so later
     * edits affect only later sends.
     */
    protected final JSONObject body = new JSONObject();
    private final String path;
    private final Class<T> type;

    protected BaseApi(String path, Class<T> type) {
        this.path = path;
        this.type = type;
    }

    public void sendRequest(Response<T> cb) {
        sendRequest(path, cb);
    }

    /**
     * This overload lets a subclass built with no fixed path choose the endpoint per call. The
     * path is appended to apiUrl unchanged, e.g. apiUrl plus "/geeputao/seq".
     */
    public void sendRequest(String path, Response<T> cb) {
        Request.Builder builder = new Request.Builder().url(AppApplication.runtimeConfig.getApiUrl() + path)
                .post(RequestBody.create(body.toJSONString(), JSON_TYPE));
        // For an unsaved uid or token AppConfig returns an empty string, so neither header goes
        // out before sign-in.
        if (!TextUtils.isEmpty(AppConfig.getUid())) {
            builder.header("uid", AppConfig.getUid());
        }
        if (!TextUtils.isEmpty(AppConfig.getToken())) {
            builder.header("token", AppConfig.getToken());
        }
        client.newCall(builder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.error(TAG, path + " failed: " + e.getMessage());
                answer(cb, null, null, e.getMessage());
            }

            @Override
            public void onResponse(Call call, okhttp3.Response response) {
                // try-with-resources closes the response, releasing the connection even when
                // parsing throws.
                try (okhttp3.Response r = response) {
                    JSONObject obj = JSON.parseObject(r.body().string());
                    ResponseResult<T> result = new ResponseResult<>();
                    // getIntValue yields 0 when code is absent, which answer then treats as an
                    // error.
                    result.setCode(obj.getIntValue("code"));
                    result.setMsg(obj.getString("msg"));
                    Object data = obj.get("data");
                    // org.json.JSONObject is not a fastjson bean, so data is written back to text
                    // and parsed by org.json. Every other type, fastjson's JSONObject included,
                    // goes through getObject.
                    if (data != null && type == org.json.JSONObject.class) {
                        result.setData(type.cast(new org.json.JSONObject(JSON.toJSONString(data))));
                    } else {
                        result.setData(obj.getObject("data", type));
                    }
                    answer(cb, result, result.getCode(), result.getMsg());
                } catch (Exception e) {
                    Logger.error(TAG, path + " bad answer: " + e.getMessage());
                    answer(cb, null, null, e.getMessage());
                }
            }
        });
    }

    /**
     * Returns without posting when no callback was given, as in the triggerEvent overloads without
     * one.
     */
    private void answer(Response<T> cb, ResponseResult<T> result, Integer code, String msg) {
        if (cb == null) {
            return;
        }
        // OkHttp calls back on its own thread; posting to the main looper lets callbacks touch
        // views.
        new Handler(Looper.getMainLooper()).post(() -> {
            // code is compared only when result is non-null, and then it comes from result, so it
            // is never null there. Success needs exactly 200, e.g. 401 goes to onError(401, msg).
            if (result != null && code == 200) {
                cb.onSuccess(result);
            } else {
                cb.onError(code, msg);
            }
        });
    }
}
