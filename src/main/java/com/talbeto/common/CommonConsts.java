/*
 * Shared constants: a broadcast action name, the Activity classes used for web screens, and enums
 * for ad positions and payment results.
 */
package com.talbeto.common;

import android.app.Activity;

import com.talbeto.common.activity.NewWebActivity;
import com.talbeto.common.activity.WebViewActivity;

public class CommonConsts {
    /** Broadcast action, and its String extra, carrying the WeChat sign-in code. */
    public static final String WX_CODE = "com.talbeto.geeputao.WX_CODE";
    /**
     * Not final, so code elsewhere may assign another Activity class.
     */
    public static Class<? extends Activity> WebViewClass = WebViewActivity.class;
    public static Class<? extends Activity> NewWebClass = NewWebActivity.class;

    public enum AdPosition {
        Pos_Red_Banner, Pos_Red_Info, Pos_Red_Hint_Complete;

        /**
         * The key is the constant's name, e.g. Pos_Red_Banner gives "Pos_Red_Banner".
         */
        public String getKey() {
            return name();
        }
    }

    public enum PayResult {
        /**
         * Each result carries an explicit int key, so reordering the constants does not change it.
         */
        Unknown(0), Succeed(1), Failed(2);

        private final int key;

        PayResult(int key) {
            this.key = key;
        }

        public int getKey() {
            return key;
        }
    }
}
