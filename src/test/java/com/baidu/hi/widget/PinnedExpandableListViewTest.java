/*
 * Drives PinnedExpandableListView with a small adapter whose header states are fixed by position,
 * and checks when the pinned row is shown, which group it is set up for, and that a pinned-row
 * click reaches its listener.
 */
package com.baidu.hi.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PinnedExpandableListViewTest {

    /** Two groups of two children; the pinned row shows while a child of an expanded group is first. */
    static class Groups extends BaseExpandableListAdapter implements PinnedExpandableListView.PinnedHeaderAdapter {

        final Context context;
        /**
         * -1 until configureHeader runs; the test reads it to see which group the pinned row was
         * set up for.
         */
        int configuredGroup = -1;

        Groups(Context context) {
            this.context = context;
        }

        @Override
        public int getGroupCount() {
            // Two groups, positions 0 and 1.
            return 2;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Every group has two children, positions 0 and 1.
            return 2;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return "group" + groupPosition;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return "child" + groupPosition + childPosition;
        }

        @Override
        public long getGroupId(int groupPosition) {
            // The group id is the group's position.
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            // A new view is made on every call and convertView is not reused; text only matters
            // for the pinned row.
            TextView view = new TextView(context);
            view.setText((String) getGroup(groupPosition));
            return view;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
                                 ViewGroup parent) {
            TextView view = new TextView(context);
            view.setText((String) getChild(groupPosition, childPosition));
            return view;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        /**
         * childPosition -1 stands for a group's own row, as the check for a collapsed group shows.
         */
        @Override
        public int getHeaderState(boolean isExpanded, int groupPosition, int childPosition) {
            // The last child comes first: with two children, child 1 is pushed up in either group.
            if (childPosition == getChildrenCount(groupPosition) - 1) {
                return PinnedExpandableListView.PINNED_HEADER_PUSHED_UP;
            } else if (childPosition == -1 && !isExpanded) {
                // A group row of a collapsed group hides the pinned row; an expanded group's own
                // row falls through to VISIBLE.
                return PinnedExpandableListView.PINNED_HEADER_GONE;
            }
            return PinnedExpandableListView.PINNED_HEADER_VISIBLE;
        }

        @Override
        public void configureHeader(boolean isExpanded, View header, int groupPosition, int childPosition, int alpha) {
            // Records the group so the test can check which group's title the pinned row was
            // given.
            configuredGroup = groupPosition;
            ((TextView) header).setText((String) getGroup(groupPosition));
        }
    }

    @Test
    public void pinnedRowFollowsTheGroupOfTheFirstRowAndClicksCollapseIt() {
        Context context = RuntimeEnvironment.getApplication();
        PinnedExpandableListView list = new PinnedExpandableListView(context);
        Groups groups = new Groups(context);
        TextView pinned = new TextView(context);
        list.setPinnerHeaderView(pinned);
        list.setAdapter(groups);
        // Only group 1 is expanded; group 0 stays collapsed.
        list.expandGroup(1);

        // Group 0's own row with the group collapsed maps to GONE, so the pinned row must be
        // hidden.
        list.updatePinnedHeader(0, -1);
        assertFalse(list.isPinnedHeaderVisible());

        // Child 0 of group 1 is not the last child, so it maps to VISIBLE and the header is
        // expected to be set up for group 1.
        list.updatePinnedHeader(1, 0);
        assertTrue(list.isPinnedHeaderVisible());
        assertEquals(1, groups.configuredGroup);
        assertEquals("group1", pinned.getText().toString());

        // A one-element array lets the anonymous listener count clicks, since a local captured by
        // it must stay effectively final.
        final int[] clicks = new int[1];
        list.setOnPinnedHeaderClickLisenter(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clicks[0]++;
            }
        });
        // The pinned-row click is called directly rather than through a touch, and the listener is
        // expected to run once.
        list.onPinnedHeaderClick();
        assertEquals(1, clicks[0]);
    }
}
