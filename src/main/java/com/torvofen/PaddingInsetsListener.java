/*
 * Applies the system window insets as padding to the first child of a target ViewGroup and
 * consumes them. A target with no children is left unchanged.
 */
package com.torvofen;

import android.view.View;
import android.view.ViewGroup;

import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

public final class PaddingInsetsListener implements OnApplyWindowInsetsListener {
    public final Object target;
    public PaddingInsetsListener(Object target) { this.target = target; }
    @Override
    public WindowInsetsCompat onApplyWindowInsets(View insetView, WindowInsetsCompat windowInsets) {

        // target must be a ViewGroup, or the cast throws ClassCastException. The padding goes to
        // the target's child, not to insetView.
        ViewGroup view = (ViewGroup) target;

        Insets insets = windowInsets.getSystemWindowInsets();
        if (view.getChildCount() > 0) {
            View firstChild = view.getChildAt(0);
            if (firstChild != null) {
                firstChild.setPadding(insets.left, insets.top, insets.right, insets.bottom);
            }
        }

        // Returning CONSUMED keeps the insets from being dispatched further down the view tree.
        return WindowInsetsCompat.CONSUMED;
    }
}
