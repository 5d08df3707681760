/*
 * Shows a horizontal row of tabs that each take an equal share of the width, and tracks which one
 * is selected. setTabData rebuilds all tab views and keeps currentTab. A tap either reselects the
 * current tab or selects a new one, and the listener is told which.
 */
package com.baidu.hi.file.fragment;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of equal tabs, one a {@link RoundTextConfig}. A tap on another tab selects it and tells
 * the listener onTabSelect; a tap on the selected tab tells it onTabReselect.
 */
public class CommonTabLayout extends LinearLayout {

    private final List<RoundTextView> tabViews = new ArrayList<>();
    private TabSelectListener listener;
    /**
     * Index into tabViews; it is not checked against the number of tabs, so an index past the end
     * leaves every tab unselected.
     */
    private int currentTab = 0;

    public CommonTabLayout(Context context) {
        this(context, null);
    }

    public CommonTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    /**
     * Clears both the child views and tabViews before building new ones, so the two lists keep the
     * same indexes.
     */
    public void setTabData(ArrayList<RoundTextConfig> tabs) {
        removeAllViews();
        tabViews.clear();
        for (int i = 0; i < tabs.size(); i++) {
            // Each click handler keeps its own index, so the tap reports the tab it belongs to.
            final int position = i;
            RoundTextView tabView = new RoundTextView(getContext());
            tabView.setText(tabs.get(i).getLabel());
            tabView.setGravity(Gravity.CENTER);
            tabView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (position == currentTab) {
                        if (listener != null) {
                            listener.onTabReselect(position);
                        }
                    } else {
                        // Selection is updated before the listener runs, so getCurrentTab already
                        // returns the new index inside onTabSelect.
                        setCurrentTab(position);
                        if (listener != null) {
                            listener.onTabSelect(position);
                        }
                    }
                }
            });
            // Width 0 with weight 1 gives each tab the same width, for example three tabs each get
            // a third.
            addView(tabView, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
            tabViews.add(tabView);
        }
        // Applies currentTab to the new views, which is kept from before the rebuild.
        updateTabSelection();
    }

    void setOnTabSelectListener(TabSelectListener listener) {
        this.listener = listener;
    }

    /**
     * Does not call the listener; only taps do that.
     */
    public void setCurrentTab(int position) {
        currentTab = position;
        updateTabSelection();
    }

    public int getCurrentTab() {
        return currentTab;
    }

    private void updateTabSelection() {
        for (int i = 0; i < tabViews.size(); i++) {
            tabViews.get(i).setSelected(i == currentTab);
        }
    }
}
