/*
 * Listens to global layout changes of one view. While the visible window frame has shrunk by more
 * than a quarter of the root view's height, it sets the view's height to the frame's bottom;
 * otherwise it restores MATCH_PARENT.
 */
package com.talbeto.common.utils;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

/**
 * Resizes the given web view to the visible area when the soft keyboard shows, where
 * adjustResize does not apply (full-screen windows).
 */
public class MyAndroidBug5497Workaround {
    private final View mChildOfContent;
    private int usableHeightPrevious;

    public static void assistActivity(View view) {
        // The new object needs no reference kept, because the layout listener registered in the
        // constructor holds it.
        new MyAndroidBug5497Workaround(view);
    }

    private MyAndroidBug5497Workaround(View view) {
        mChildOfContent = view;
        view.getViewTreeObserver().addOnGlobalLayoutListener(this::possiblyResizeChildOfContent);
    }

    private void possiblyResizeChildOfContent() {
        Rect r = new Rect();
        mChildOfContent.getWindowVisibleDisplayFrame(r);
        int usableHeightNow = r.bottom;
        if (usableHeightNow != usableHeightPrevious && usableHeightNow > 0) {
            int heightSansKeyboard = mChildOfContent.getRootView().getHeight();
            ViewGroup.LayoutParams params = mChildOfContent.getLayoutParams();
            // For example, a root of 2000 px with a visible bottom of 1200 px gives 800 > 500, so
            // the view becomes 1200 px; a bottom of 1800 px gives 200, so the view fills its
            // parent again.
            if (heightSansKeyboard - usableHeightNow > heightSansKeyboard / 4) {
                params.height = usableHeightNow;
            } else {
                params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            }
            mChildOfContent.requestLayout();
            usableHeightPrevious = usableHeightNow;
        }
    }
}
