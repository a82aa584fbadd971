// Stand-in for JazzyViewPager's OutlineContainer, which no registry here serves: a frame around a page.
package com.hisham.jazzyviewpagerlib;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Draws no outline, unlike the library's.
 */
public class OutlineContainer extends FrameLayout {
    public OutlineContainer(Context context) {
        super(context);
    }
}
