package com.baidu.hi.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import com.baidu.hi.BaseBridgeActivity;
import com.baidu.hi.R;
import com.baidu.hi.task.models.ToDoDialogEntry;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Collections;

/**
 * The plain Application class is used instead of the app's own.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ToDoDialogManagerTest {

    /**
     * A concrete activity that Robolectric can build from BaseBridgeActivity.
     */
    public static class Screen extends BaseBridgeActivity {
    }

    /**
     * Every callback is empty; the test checks only the dialogs that are shown.
     */
    private final ToDoDialogManager.ToDoDialogCallback callback = new ToDoDialogManager.ToDoDialogCallback() {
        @Override
        public void onFinish() {
        }

        @Override
        public void onLookup() {
        }

        @Override
        public void onCancel() {
        }

        @Override
        public void onUpdateTime() {
        }
    };

    /**
     * The manager's static fields and the activity list outlive a test, so they are cleared after
     * each one.
     */
    @After
    public void tearDown() {
        ToDoDialogManager.currentDialog = null;
        ToDoDialogManager.currentCallback = null;
        ToDoDialogManager.pendingEntries = null;
        // The list is cleared while holding its own lock.
        synchronized (BaseBridgeActivity.activities) {
            BaseBridgeActivity.activities.clear();
        }
    }

    /** A reminder that comes after the list was closed with the back key is shown on its own. */
    @Test
    public void aReminderAfterTheListWasClosedWithBackIsShown() {
        // A built and resumed activity is needed for the dialogs to be shown from.
        Robolectric.buildActivity(Screen.class).setup();
        ToDoDialogManager.show(Arrays.asList(new ToDoDialogEntry(1, "a", "", 1, 0),
                new ToDoDialogEntry(2, "b", "", 1, 0)), callback);
        // Closes the dialog showing the first two reminders with the back key.
        ShadowDialog.getLatestDialog().onBackPressed();
        // Runs the work posted to the main looper so the close takes effect before the next show.
        shadowOf(Looper.getMainLooper()).idle();

        ToDoDialogManager.show(Collections.singletonList(new ToDoDialogEntry(3, "c", "", 1, 0)), callback);

        Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue(shown.isShowing());
        // The title of the newest dialog must be that of the third reminder alone.
        assertEquals("c", ((TextView) shown.findViewById(R.id.text_title)).getText().toString());
    }
}
