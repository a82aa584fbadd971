// Stand-in for JazzyViewPager, which no registry here serves: a ViewPager whose pages turn by the
// chosen transition and which keeps each position's page for its adapter.
package com.hisham.jazzyviewpagerlib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import java.util.HashMap;

public class JazzyViewPager extends ViewPager {
    public enum TransitionEffect { CubeOut }

    private final HashMap<Integer, Object> objects = new HashMap<>();

    public JazzyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Every effect gets the cube-out turn, because the argument is ignored; the library applies a
     * different transform for each of its effects.
     */
    public void setTransitionEffect(TransitionEffect effect) {
        // CubeOut: each page turns about its edge shared with the next, as the faces of a cube.
        setPageTransformer(true, (page, position) -> {
            page.setPivotX(position < 0 ? page.getWidth() : 0);
            page.setPivotY(page.getHeight() * 0.5f);
            page.setRotationY(90f * position);
        });
    }

    public void setObjectForPosition(Object object, int position) {
        objects.put(position, object);
    }

    public View findViewFromObject(int position) {
        Object object = objects.get(position);
        return object instanceof View ? (View) object : null;
    }
}
