/*
 * Base layout for the views that MINavigationView shows; navigationView stays null until pushView
 * sets it. The second constructor lets the view be inflated from XML.
 */
package com.zalmerel.spine.huspine;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/** A view of the account screen; it holds the navigation view that it was pushed onto. */
class MINavigatedView extends LinearLayout {
    MINavigationView navigationView;

    public MINavigatedView(Context context) {
        super(context);
    }

    public MINavigatedView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
