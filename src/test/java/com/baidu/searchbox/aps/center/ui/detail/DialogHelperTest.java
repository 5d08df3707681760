/*
 * Shows the processing dialog on a bare activity, lets the fragment transaction commit, then
 * recreates the activity and looks for the dialog fragment again under its fixed tag.
 */
package com.baidu.searchbox.aps.center.ui.detail;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DialogHelperTest {

    /** The page that shows the progress dialog is recreated, as on a rotation: the dialog comes back. */
    @Test
    public void progressDialogSurvivesRecreation() {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        DialogHelper.showProcessingDialog(controller.get(), true, "Installing");
        // Without this drain the fragment isn't added yet, and recreation would have nothing to
        // restore.
        shadowOf(Looper.getMainLooper()).idle();

        controller.recreate();
        assertTrue(controller.get().getFragmentManager().findFragmentByTag(
                "com.baidu.searchbox.plugins.kernels.KernelPluginView.ProcessingDialog") instanceof DialogHelper.ProcessingDialog);
    }
}
