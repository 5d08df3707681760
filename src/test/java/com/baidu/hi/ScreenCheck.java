package com.baidu.hi;

import android.app.Activity;
import android.graphics.Rect;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/**
 * What a person can't see or tap on a screen laid out as a phone lays it out (Robolectric's default
 * display): each shown view that listens to taps has a size, lies on screen or in a scrolling parent,
 * and shows a word, an image or a colour, itself or through the views it holds.
 */
public final class ScreenCheck {

    private ScreenCheck() {
    }

    /** The controls of the activity's window that fail, one line each ("name: why"); empty when all show. */
    public static List<String> unseenControls(Activity activity) {
        ShadowLooper.idleMainLooper();
        return unseenControls(activity.getWindow().getDecorView());
    }

    public static List<String> unseenControls(View root) {
        List<String> unseen = new ArrayList<>();
        collect(root, unseen);
        return unseen;
    }

    private static void collect(View view, List<String> unseen) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view.hasOnClickListeners()) {
            String why = view.getWidth() <= 0 || view.getHeight() <= 0 ? "no size " + view.getWidth() + "x" + view.getHeight()
                    : !shows(view) ? "shows no word, image or colour"
                    : !inReach(view) ? "off screen" : null;
            if (why != null) {
                unseen.add(name(view) + ": " + why);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), unseen);
            }
        }
    }

    private static boolean shows(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (view.getBackground() != null
                || view instanceof TextView && !(TextUtils.isEmpty(((TextView) view).getText()) && TextUtils.isEmpty(((TextView) view).getHint()))
                || view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            return true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (shows(group.getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean inReach(View view) {
        for (ViewParent p = view.getParent(); p instanceof View; p = p.getParent()) {
            if (p instanceof ScrollView || p instanceof NestedScrollView || p instanceof HorizontalScrollView
                    || p instanceof AbsListView || p instanceof RecyclerView || p instanceof ViewPager) {
                return true;
            }
        }
        Rect shown = new Rect();
        return view.getGlobalVisibleRect(shown) && !shown.isEmpty();
    }

    private static String name(View view) {
        String id = view.getId() == View.NO_ID ? "(no id)" : view.getResources().getResourceEntryName(view.getId());
        return view.getClass().getSimpleName() + " " + id;
    }
}
