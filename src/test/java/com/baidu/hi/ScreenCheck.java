package com.baidu.hi;

import android.app.Activity;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.design.widget.Snackbar;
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

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/**
 * What a person can't see or tap on a screen laid out as a phone lays it out (Robolectric's default
 * display): each shown view that listens to taps has a size, lies on screen or in a scrolling parent,
 * and shows a word, an image or a colour, itself or through the views it holds (the theme's default
 * button background alone shows nothing); and no two shown texts lie over each other by a quarter of
 * the smaller one or more.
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
        List<TextView> texts = new ArrayList<>();
        collect(root, unseen, texts);
        for (int i = 0; i < texts.size(); i++) {
            for (int j = i + 1; j < texts.size(); j++) {
                Rect a = onScreen(texts.get(i)), b = onScreen(texts.get(j));
                long smaller = Math.min((long) a.width() * a.height(), (long) b.width() * b.height());
                if (a.intersect(b) && (long) a.width() * a.height() * 4 >= smaller) {
                    unseen.add(name(texts.get(i)) + " \"" + texts.get(i).getText() + "\": lies over " + name(texts.get(j)) + " \"" + texts.get(j).getText() + "\"");
                }
            }
        }
        return unseen;
    }

    private static void collect(View view, List<String> unseen, List<TextView> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && view.getWidth() > 0 && view.getHeight() > 0 && hasWord((TextView) view)) {
            texts.add((TextView) view);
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
            // a snackbar is a passing notice that lies over the screen by design
            List<TextView> inside = view instanceof Snackbar.SnackbarLayout ? new ArrayList<TextView>() : texts;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), unseen, inside);
            }
        }
    }

    private static boolean shows(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (view.getBackground() != null && !themeButtonBackground(view)
                || view instanceof TextView && (hasWord((TextView) view) || hasCompoundImage((TextView) view))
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

    /** The text shows a word, its own or its hint. */
    public static boolean hasWord(TextView text) {
        return !(TextUtils.isEmpty(text.getText()) && TextUtils.isEmpty(text.getHint()));
    }

    private static boolean hasCompoundImage(TextView text) {
        for (Drawable d : text.getCompoundDrawables()) {
            if (d != null) {
                return true;
            }
        }
        return false;
    }

    /** The view's background is the one the theme gives every button (the framework's or the support library's button style). */
    private static boolean themeButtonBackground(View view) {
        int background = Shadows.shadowOf(view.getBackground()).getCreatedFromResId();
        Resources.Theme theme = view.getContext().getTheme();
        for (int styleAttr : new int[]{android.R.attr.buttonStyle, android.support.v7.appcompat.R.attr.buttonStyle}) {
            TypedArray a = theme.obtainStyledAttributes(null, new int[]{android.R.attr.background}, styleAttr, 0);
            int themeBackground = a.getResourceId(0, 0);
            a.recycle();
            if (background != 0 && background == themeBackground) {
                return true;
            }
        }
        return false;
    }

    /** The part of the view on screen that its parents leave shown. */
    private static Rect onScreen(View view) {
        Rect shown = bounds(view);
        for (ViewParent p = view.getParent(); p instanceof View; p = p.getParent()) {
            if (!shown.intersect(bounds((View) p))) {
                shown.setEmpty();
            }
        }
        return shown;
    }

    private static Rect bounds(View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        return new Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight());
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
