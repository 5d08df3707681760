/*
 * Drives `FShareActivity` under Robolectric for a finished, downloaded file. The file is handed to
 * the screen through the static `setFShareFile` before the activity is built. `CoreHost` is
 * started first, and `CoreHost.await` polls for results that arrive asynchronously. The first test
 * clicks the file button and inspects the chooser dialog. The second lets the screen open its own
 * file, then posts a lookup event for a different file id and checks that nothing else is started.
 */
package com.baidu.hi.file.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.database.SignedInUser;
import com.baidu.hi.file.bos.FILE_STATUS;
import com.baidu.hi.file.fileshare.FShareFile;
import com.baidu.hi.file.otto.FileGetFileListItemFromDBEvent;
import com.baidu.hi.logic.CoreHost;
import com.baidu.hi.utils.permission.PermissionGroups;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FShareActivityTest {

    /**
     * A downloaded .docx opened from its file screen offers the chooser between the app's viewer
     * and another app, with the row that keeps the choice.
     */
    @Test
    public void openingADownloadedDocumentOffersTheViewerChooser() throws Exception {
        CoreHost.start();
        // Storage permission is granted up front, before the screen is built.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionGroups.storagePermissions);
        SignedInUser.signIn(3501L);
        File document = new File(RuntimeEnvironment.getApplication().getFilesDir(), "plan.docx");
        Files.write(document.toPath(), new byte[]{'P', 'K', 3, 4});
        FShareFile file = new FShareFile();
        file.fileId = "f-3501";
        file.fileName = "plan.docx";
        file.filePath = document.getPath();
        file.fileSize = document.length();
        file.status = FILE_STATUS.FINISHED;
        // The file is passed statically, so it must be set before `buildActivity` creates the
        // screen.
        FShareActivity.setFShareFile(file);
        FShareActivity screen = Robolectric.buildActivity(FShareActivity.class).setup().get();

        screen.findViewById(R.id.file_button).performClick();
        // The dialog appears asynchronously, so the test polls for a dialog that is showing, with
        // a limit of 10.
        assertTrue(CoreHost.await(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing(), 10));

        Dialog chooser = ShadowDialog.getLatestDialog();
        ListView choices = (ListView) chooser.findViewById(R.id.dialog_list);
        // The chooser shows one row per entry of the `plugin_click_item` string array.
        assertEquals(screen.getResources().getStringArray(R.array.plugin_click_item).length,
                choices.getAdapter().getCount());
        // The parent of `not_remind` is the row being checked, so its visibility is what counts.
        assertEquals(View.VISIBLE, ((View) chooser.findViewById(R.id.not_remind).getParent()).getVisibility());
    }

    /**
     * The file screen opens its own finished file once; a record looked up for another file does
     * not open it again.
     */
    @Test
    public void anotherFilesRecordDoesNotOpenThisFile() throws Exception {
        CoreHost.start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionGroups.storagePermissions);
        SignedInUser.signIn(3502L);
        File data = new File(RuntimeEnvironment.getApplication().getFilesDir(), "dump.bin");
        Files.write(data.toPath(), new byte[]{1, 2, 3});
        FShareFile file = new FShareFile();
        file.fileId = "f-3502";
        file.fileName = "dump.bin";
        file.filePath = data.getPath();
        file.fileSize = data.length();
        file.status = FILE_STATUS.FINISHED;
        FShareActivity.setFShareFile(file);
        FShareActivity screen = Robolectric.buildActivity(FShareActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(screen);
        // With status `FINISHED`, the screen opens `dump.bin` by itself after setup. The test
        // waits for that first started activity.
        assertTrue(CoreHost.await(() -> shadow.peekNextStartedActivity() != null, 10));
        // Consumes the first start, so the final check sees only starts caused by the event.
        shadow.getNextStartedActivity();

        // The event names `f-9999`, not this screen's `f-3502`.
        HiApplication.getInstance().postBusEvent(new FileGetFileListItemFromDBEvent("f-9999", null));
        // Idling the main looper delivers the posted event before the assertion.
        shadowOf(Looper.getMainLooper()).idle();

        // Null means the event started no further activity.
        assertNull(shadow.getNextStartedActivity());
    }
}
