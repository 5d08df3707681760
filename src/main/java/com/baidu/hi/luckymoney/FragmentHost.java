package com.baidu.hi.luckymoney;

import android.view.MotionEvent;

/**
 * Activity that hosts a red envelope detail fragment: it is told which fragment is shown, and
 * lets the fragment dispatch touch events through it.
 */
public interface FragmentHost {

    void setFragment(BaseDetailFragment fragment);

    boolean dispatchFragmentTouchEvent(MotionEvent event);
}
