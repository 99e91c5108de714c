/*
 * Help view that inflates the app's mispine_tools layout when it is built, and fills its text only
 * when toggleView is called.
 */
package com.zalmerel.spine.huspine;

import android.app.Activity;
import android.widget.TextView;

import com.zalmerel.spine.huvendor.MIUtils;

/** The account screen's help view. */
class MIToolsView extends MINavigatedView {
    private Activity context;

    public MIToolsView(Activity context) {
        super(context);
        this.context = context;
        // The layout is found by name in the host app's R class and added as this view's only
        // child.
        addView(inflate(context, MIUtils.getResourceIdByName(context.getPackageName(), "layout", "mispine_tools"), null));
    }

    public void toggleView() {
        // Both the text view and its string are resolved by name at runtime, so they must exist in
        // the host app's resources.
        TextView text = (TextView) findViewById(MIUtils.getResourceIdByName(context.getPackageName(), "id", "mispine_tools_text"));
        text.setText(context.getString(MIUtils.getResourceIdByName(context.getPackageName(), "string", "mispine_help_text")));
    }
}
