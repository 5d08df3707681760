/*
 * Checks that BatchRegionView, given an activity whose content holds views with the batch ids,
 * makes its container visible on show and forwards clicks on the delete, notes and forward buttons
 * to its BatchActionListener. The listener writes each call into one string, so the order and
 * number of calls are checked by a single comparison.
 */
package com.baidu.hi.common.chat.viewstub;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.baidu.hi.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BatchRegionViewTest {

    /**
     * Listener calls in the order they arrive, one token followed by a semicolon per call.
     */
    private final StringBuilder calls = new StringBuilder();

    private final BatchActionListener listener = new BatchActionListener() {
        @Override
        public void deleteMsgForSure() {
            calls.append("delete;");
        }

        @Override
        public void toSaveNotes() {
            calls.append("notes;");
        }

        @Override
        public void forwardMsgForSure() {
            calls.append("forward;");
        }
    };

    /**
     * Sets the id before adding so the region's lookups by id find the view; returns it so the
     * caller can click it or cast it.
     */
    private static View add(LinearLayout parent, View view, int id) {
        view.setId(id);
        parent.addView(view);
        return view;
    }

    @Test
    public void theButtonsOfTheBatchRegionReachTheListener() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout root = new LinearLayout(activity);
        View container = add(root, new LinearLayout(activity), R.id.chat_batch_region_container);
        // Hidden first, so the VISIBLE check below proves show made it visible.
        container.setVisibility(View.GONE);
        View delete = add(root, new View(activity), R.id.chat_delete_btn);
        // Kept as an ImageView so the drawable it shows after disabling can be inspected.
        ImageView deleteIcon = (ImageView) add(root, new ImageView(activity), R.id.chat_delete_btn_image);
        View notes = add(root, new View(activity), R.id.chat_notes_btn);
        add(root, new ImageView(activity), R.id.chat_notes_btn_image);
        View forward = add(root, new View(activity), R.id.chat_forward_btn);
        add(root, new ImageView(activity), R.id.chat_forward_btn_image);
        activity.setContentView(root);

        BatchRegionView region = new BatchRegionView(listener);
        region.show(activity);
        delete.performClick();
        notes.performClick();
        forward.performClick();

        assertEquals(View.VISIBLE, container.getVisibility());
        assertEquals("delete;notes;forward;", calls.toString());

        // Disabling only swaps the icon; the button still reaches the listener.
        region.disableDeleteNotes();
        // getCreatedFromResId reports which resource the drawable was loaded from, identifying the
        // icon without comparing pixels.
        assertEquals(R.drawable.msg_batch_delete_disable,
                shadowOf(deleteIcon.getDrawable()).getCreatedFromResId());
        delete.performClick();
        assertEquals("delete;notes;forward;delete;", calls.toString());
    }
}
