/*
 * Runnable that, when run, scrolls its ScrollView all the way to the bottom using FOCUS_DOWN.
 */
package com.torvofen;

import android.view.View;
import android.widget.ScrollView;

final class ScrollToBottomTask implements Runnable {
    final ScrollView scrollView;

    ScrollToBottomTask(ScrollView scrollView) { this.scrollView = scrollView; }

    @Override
    public final void run() { scrollView.fullScroll(View.FOCUS_DOWN); }
}
