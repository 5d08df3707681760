/*
 * Contract Showcase drives every drawer through: sizing, per-frame drawing that reports whether
 * anything is visible, the target to record on close, and touch hit tests.
 */
package com.baidu.hi.widget.showcase.drawer;

import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

import com.baidu.hi.widget.showcase.target.ShowcaseTarget;

public interface ShowcaseDrawer {

    void prepare(int width, int height, View view);

    boolean draw(Canvas canvas, boolean show);

    ShowcaseTarget getTarget();

    boolean onInsideTouch(MotionEvent event);

    boolean onOutsideTouch(MotionEvent event);
}
