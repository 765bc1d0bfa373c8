/*
 * Stand-in for the loading indicator library, which no registry here serves: the platform's
 * indeterminate progress spinner, which animates while it is visible.
 */
package com.wang.avi;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class AVLoadingIndicatorView extends ProgressBar {

    public AVLoadingIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
