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

        View view = ((ViewGroup)((View)target));
        int paddingbottombottom = PreferencesGeneral.DEFAULT_VALUE;

        Insets insets = windowInsets.getSystemWindowInsets();
        // Insets overwrite all four paddings of the first child only. With no children nothing is
        // padded.
        if (((ViewGroup)view).getChildCount() > 0) {
            View viewT2_2 = ((ViewGroup)view).getChildAt(0);
            if (viewT2_2 != null) {
                viewT2_2.setPadding(insets.left, insets.top, insets.right, insets.bottom);
            }
        }

        return WindowInsetsCompat.CONSUMED;
    }
}
