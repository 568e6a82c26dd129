/*
 * Builds its form in code: a vertical layout with a hint, name and ID fields and a submit button.
 * It cannot be cancelled, so it stays until verification succeeds. Submitting posts the trimmed
 * values through an anonymous BaseApi subclass. Success stores the adult flag with RealNameHelper,
 * closes the dialog and notifies the listener through the given handler; an error re-enables the
 * button and shows a toast.
 */
package com.talbeto.common.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.talbeto.common.apis.BaseApi;
import com.talbeto.common.apis.Response;
import com.talbeto.common.apis.ResponseResult;
import com.talbeto.common.utils.Logger;
import com.talbeto.common.utils.RealNameHelper;

/** Asks for the real name and ID number, checks them with the server and stores the result. */
public class RealNameDialog extends Dialog {
    private static final String TAG = "RealNameDialog";

    public interface RealNameDialogListener {
        void onSuccessAuth();
    }

    public RealNameDialog(Context context, Handler handler, RealNameDialogListener listener) {
        super(context);
        setTitle("实名认证");
        setCancelable(false);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        // 16 dp in pixels, e.g. density 2.0 gives 32 px of padding on each side.
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        layout.setPadding(pad, pad, pad, pad);
        TextView tip = new TextView(context);
        tip.setText("根据国家防沉迷相关规定，请完成实名认证");
        EditText name = new EditText(context);
        name.setHint("真实姓名");
        EditText idNo = new EditText(context);
        idNo.setHint("身份证号码");
        Button submit = new Button(context);
        submit.setText("提交");
        layout.addView(tip);
        layout.addView(name);
        layout.addView(idNo);
        layout.addView(submit);
        setContentView(layout);
        submit.setOnClickListener(v -> {
            // Disabled while the request is in flight so repeated taps send no duplicate checks;
            // onError enables it again.
            submit.setEnabled(false);
            // The double-brace block fills body inside the subclass's initializer, since body is
            // protected and reachable only from a subclass.
            new BaseApi<JSONObject>("/geeputao/realname", JSONObject.class) {{
                body.put("name", name.getText().toString().trim());
                body.put("idno", idNo.getText().toString().trim());
            }}.sendRequest(new Response<JSONObject>() {
                @Override
                public void onSuccess(ResponseResult<JSONObject> result) {
                    Logger.trace(TAG, "verified:" + result.getData());
                    // getBooleanValue gives false when adult is missing.
                    RealNameHelper.saveRealName(result.getData().getBooleanValue("adult"));
                    dismiss();
                    // Posted through the caller's handler, so the listener runs on that handler's
                    // thread after the dialog is dismissed.
                    handler.post(listener::onSuccessAuth);
                }

                @Override
                public void onError(Integer code, String msg) {
                    submit.setEnabled(true);
                    // A null code means sending or parsing failed, so a generic network message
                    // replaces the server's msg.
                    Toast.makeText(context, code == null ? "网络异常，请重试" : msg, Toast.LENGTH_SHORT).show();
                }
            });
        });
    }
}
