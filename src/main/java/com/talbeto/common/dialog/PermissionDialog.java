/*
 * Runs a permission flow through static state. goWithPermission either runs the already-granted
 * action at once, or stores the activity, callbacks and permissions and asks the system. The host
 * must forward onRequestPermissionsResult, and onActivityResult after the settings screen, both
 * filtered by BaseActivity.REQUEST_PERMISSION_CODE. finish picks one callback, clears the stored
 * activity and callbacks, then runs it. A second goWithPermission before the first ends replaces
 * the stored callbacks.
 */
package com.talbeto.common.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.talbeto.common.activity.BaseActivity;
import com.talbeto.common.utils.Logger;

/**
 * Runs an action once its runtime permissions are granted: asks for the missing ones, and when they
 * stay refused offers the settings screen before giving up.
 */
public class PermissionDialog {
    private static final String TAG = "PermissionDialog";
    private static Activity activity;
    private static Runnable grantedNow, denied;
    private static String[] permissions;
    private static AlertDialog goSetting;

    /**
     * alreadyGranted runs synchronously; the other two run later, from the result handlers.
     */
    public static void goWithPermission(Activity act, Runnable alreadyGranted, Runnable grantedNowCb, Runnable deniedCb, String... perms) {
        if (allGranted(act, perms)) {
            alreadyGranted.run();
            return;
        }
        activity = act;
        grantedNow = grantedNowCb;
        denied = deniedCb;
        permissions = perms;
        ActivityCompat.requestPermissions(act, perms, BaseActivity.REQUEST_PERMISSION_CODE);
    }

    private static boolean allGranted(Activity act, String[] perms) {
        for (String p : perms) {
            if (ContextCompat.checkSelfPermission(act, p) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static void onRequestPermissionsResult(int requestCode, String[] perms, int[] grantResults) {
        // A null activity means no flow is pending, e.g. after finish, so stray results are
        // ignored.
        if (requestCode != BaseActivity.REQUEST_PERMISSION_CODE || activity == null) {
            return;
        }
        // Stops at the first refusal. If the system would still show a rationale, the user can be
        // asked again, so this is a plain denial. Otherwise the request can no longer prompt, and
        // the settings dialog is offered instead.
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                Logger.trace(TAG, "refused:" + perms[i]);
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, perms[i])) {
                    finish(false);
                } else {
                    showGoSetting();
                }
                return;
            }
        }
        // An empty result array, which the system gives when the request is interrupted, counts as
        // denied.
        finish(grantResults.length > 0);
    }

    private static void showGoSetting() {
        // Not cancelable, so the user must pick a button. The settings screen reports back through
        // onActivityResult with the same request code, and dismissal clears goSetting.
        goSetting = new AlertDialog.Builder(activity)
                .setMessage("缺少必要的权限，请在设置中开启")
                .setCancelable(false)
                .setPositiveButton("去设置", (d, w) -> activity.startActivityForResult(
                        new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + activity.getPackageName())),
                        BaseActivity.REQUEST_PERMISSION_CODE))
                .setNegativeButton("取消", (d, w) -> finish(false))
                .setOnDismissListener(d -> goSetting = null)
                .show();
    }

    /**
     * Dismisses a showing settings dialog; its dismiss listener then clears goSetting.
     */
    public static void removeGoSetting() {
        if (goSetting != null) {
            goSetting.dismiss();
        }
    }

    /**
     * Back from the settings screen.
     */
    public static void onActivityResult() {
        if (activity != null) {
            // Rechecks every stored permission, since the user may have changed any of them in
            // settings.
            finish(allGranted(activity, permissions));
        }
    }

    private static void finish(boolean granted) {
        // The callback is read and the fields cleared before it runs, so a callback that starts a
        // new flow keeps that flow's state.
        Runnable cb = granted ? grantedNow : denied;
        activity = null;
        grantedNow = denied = null;
        cb.run();
    }
}
