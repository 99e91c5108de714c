/*
 * Frame that shows exactly one child. pushView drops whatever was shown, keeps no back stack, and
 * links the pushed view back to this frame.
 */
package com.zalmerel.spine.huspine;

import android.content.Context;
import android.widget.FrameLayout;

/** Shows the account screen's views one at a time: a pushed view takes the place of the last. */
class MINavigationView extends FrameLayout {
    public MINavigationView(Context context) {
        super(context);
    }

    public void pushView(MINavigatedView view) {
        view.navigationView = this;
        removeAllViews();
        addView(view);
    }
}
