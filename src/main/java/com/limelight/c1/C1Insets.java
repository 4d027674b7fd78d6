/*
 * Turns the window insets for the system bars and the display cutout into padding on one view, so
 * its content sits inside the unobstructed area.
 */
package com.limelight.c1;

import android.graphics.Insets;
import android.os.Build;
import android.view.View;
import android.view.WindowInsets;

/** Keeps a screen's content clear of the system bars and the display cutout. */
public final class C1Insets {

    private C1Insets() {}

    /** Pad the view for the system bars and cutout, and ask for insets again once it is attached. */
    public static void apply(View target) {
        // The listener replaces any padding the view already had with the inset sizes, and it
        // returns the insets unchanged so child views still receive them.
        target.setOnApplyWindowInsetsListener((v, insets) -> {
            int left;
            int top;
            int right;
            int bottom;
            // From API 30 the typed query combines bars and cutout in one call; older versions
            // fall back to the system window insets.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Insets bars = insets.getInsets(
                        WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
                left = bars.left;
                top = bars.top;
                right = bars.right;
                bottom = bars.bottom;
            } else {
                left = insets.getSystemWindowInsetLeft();
                top = insets.getSystemWindowInsetTop();
                right = insets.getSystemWindowInsetRight();
                bottom = insets.getSystemWindowInsetBottom();
            }
            v.setPadding(left, top, right, bottom);
            return insets;
        });
        // Insets are only dispatched to attached views, so the immediate request is made only when
        // the view is already attached. The attach listener covers views attached later, and the
        // post repeats the request after the current message-loop pass.
        if (target.isAttachedToWindow()) {
            target.requestApplyInsets();
        }
        target.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                v.requestApplyInsets();
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
            }
        });
        target.post(target::requestApplyInsets);
    }
}
