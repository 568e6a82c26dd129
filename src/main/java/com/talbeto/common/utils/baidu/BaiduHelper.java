/*
 * Sends OCR and text-filter requests to backend endpoints and reports each answer's data, or null
 * on failure, through a DbHelper.OpComplete callback. ocr reads the image file and sends it
 * base64-encoded; a read failure reports null at once, on the calling thread. Both requests share
 * one Response adapter, which passes on the result data on success and logs the error and gives
 * null on failure.
 */
package com.talbeto.common.utils.baidu;

import android.content.Context;

import com.talbeto.common.apis.BaseApi;
import com.talbeto.common.apis.Response;
import com.talbeto.common.apis.ResponseResult;
import com.talbeto.common.db.DbHelper;
import com.talbeto.common.utils.Logger;
import com.yanzhenjie.andserver.util.IOUtils;

import org.bouncycastle.util.encoders.Base64;

import java.io.FileInputStream;
import java.io.InputStream;

/**
 * OCR and content filter through the backend (/geeputao/ocr, /geeputao/filter). Callbacks come on
 * the main looper; null means the request failed.
 */
public class BaiduHelper {
    private static final String TAG = "BaiduHelper";

    /**
     * Only logs; neither argument is used.
     */
    public static void init(Context context, Object listener) {
        Logger.trace(TAG, "init");
    }

    public static void ocr(String imagePath, DbHelper.OpComplete<String> cb) {
        String image;
        try (InputStream in = new FileInputStream(imagePath)) {
            image = Base64.toBase64String(IOUtils.toByteArray(in));
        } catch (Exception e) {
            Logger.error(TAG, "ocr read:" + e.getMessage());
            cb.complete(null);
            return;
        }
        // An anonymous subclass with an instance initializer fills the request body before it is
        // sent.
        new BaseApi<String>("/geeputao/ocr", String.class) {{
            body.put("image", image);
        }}.sendRequest(answer(cb));
    }

    public static void contentFilter(String text, DbHelper.OpComplete<Boolean> cb) {
        new BaseApi<Boolean>("/geeputao/filter", Boolean.class) {{
            body.put("text", text);
        }}.sendRequest(answer(cb));
    }

    private static <T> Response<T> answer(DbHelper.OpComplete<T> cb) {
        return new Response<T>() {
            @Override
            public void onSuccess(ResponseResult<T> result) {
                cb.complete(result.getData());
            }

            @Override
            public void onError(Integer code, String msg) {
                Logger.error(TAG, "error " + code + ":" + msg);
                cb.complete(null);
            }
        };
    }
}
