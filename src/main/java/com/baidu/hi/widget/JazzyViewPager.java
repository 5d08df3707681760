package com.baidu.hi.widget;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;

/**
 * A view pager that animates the change of page with a transition effect.
 */
public class JazzyViewPager extends ViewPager {

    private static final float ZOOM_MAX = 0.5f;

    public enum TransitionEffect {
        Standard,
        ZoomIn
    }

    private final SparseArray<View> pageViews = new SparseArray<>();
    private TransitionEffect effect = TransitionEffect.Standard;

    public JazzyViewPager(Context context) {
        this(context, null);
    }

    public JazzyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setPageTransformer(false, new PageTransformer() {
            @Override
            public void transformPage(@NonNull View page, float position) {
                animatePage(page, position);
            }
        });
    }

    public void setTransitionEffect(TransitionEffect effect) {
        this.effect = effect == null ? TransitionEffect.Standard : effect;
    }

    public TransitionEffect getTransitionEffect() {
        return effect;
    }

    /**
     * Remembers the view shown for a position, so that an adapter can find it again.
     */
    public void addPageView(View view, int position) {
        pageViews.put(position, view);
    }

    public View getPageView(int position) {
        return pageViews.get(position);
    }

    /**
     * @param position -1 for the page left of the centre, 0 centred, 1 right of it
     */
    void animatePage(View page, float position) {
        if (effect == TransitionEffect.ZoomIn && position >= -1 && position <= 1) {
            float scale = 1 - ZOOM_MAX * Math.abs(position);
            page.setPivotX(page.getWidth() * 0.5f);
            page.setPivotY(page.getHeight() * 0.5f);
            page.setScaleX(scale);
            page.setScaleY(scale);
        } else {
            page.setScaleX(1f);
            page.setScaleY(1f);
        }
    }
}
