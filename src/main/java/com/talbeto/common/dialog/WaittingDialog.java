/*
 * Shows a dialog whose only content is a ProgressBar, built when the dialog is created, over a
 * transparent window background so just the spinner appears; the constructor's flag sets whether
 * it can be cancelled.
 */
package com.talbeto.common.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.widget.ProgressBar;

/**
 * A plain waiting spinner.
 */
public class WaittingDialog extends Dialog {

    public WaittingDialog(Context context, boolean cancelable) {
        super(context);
        setCancelable(cancelable);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new ProgressBar(getContext()));
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }
}
