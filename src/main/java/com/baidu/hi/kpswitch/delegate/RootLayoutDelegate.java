package com.baidu.hi.kpswitch.delegate;

import android.view.View;
import android.view.ViewGroup;

import com.baidu.hi.kpswitch.KPSwitchPanel;

/**
 * Logic of a root layout: a shrinking height means the keyboard came up, so the panel below goes
 * away; a growing height means it left, so a panel that was asked for shows.
 */
public class RootLayoutDelegate {

    private final View rootView;

    private int oldHeight = -1;

    private KPSwitchPanel panel;

    public RootLayoutDelegate(View rootView) {
        this.rootView = rootView;
    }

    public void onMeasureSize(int width, int height) {
        if (oldHeight < 0) {
            oldHeight = height;
            return;
        }
        final int offset = oldHeight - height;
        if (offset == 0) {
            return;
        }
        oldHeight = height;
        final KPSwitchPanel panelLayout = getPanel(rootView);
        if (panelLayout == null) {
            return;
        }
        if (offset > 0) {
            panelLayout.hidePanel();
        } else if (panelLayout.isVisible() && !panelLayout.isPanelShowing()) {
            panelLayout.showPanel();
        }
    }

    private KPSwitchPanel getPanel(View view) {
        if (panel == null) {
            panel = findPanel(view);
        }
        return panel;
    }

    private static KPSwitchPanel findPanel(View view) {
        if (view instanceof KPSwitchPanel) {
            return (KPSwitchPanel) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                KPSwitchPanel found = findPanel(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
