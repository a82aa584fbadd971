// Stand-in for FishBun's TouchImageView, which no registry here serves: the ImageView that
// ViewImageActivity's pages show their image in.
package com.sangcomz.fishbun.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * No pinch zoom or panning, unlike FishBun's.
 */
public class TouchImageView extends ImageView {
    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
    }
}
