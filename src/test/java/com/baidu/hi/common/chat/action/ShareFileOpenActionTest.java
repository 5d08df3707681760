/*
 * Makes a finished shared file that exists on disk, attaches it to a chat message, and checks that
 * clicking the message's open action starts the FileOpenExcess activity from the chat activity.
 */
package com.baidu.hi.common.chat.action;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.file.bos.FILE_STATUS;
import com.baidu.hi.file.fileshare.FShareFile;
import com.baidu.hi.file.view.FileOpenExcess;
import com.baidu.hi.logic.CoreHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ShareFileOpenActionTest {

    /** The open button of a shared file that is on the phone opens the file. */
    @Test
    public void openButtonOpensTheFile() throws Exception {
        CoreHost.start();
        File data = new File(RuntimeEnvironment.getApplication().getFilesDir(), "dump.bin");
        // The file is written first, so its path names a real file holding three bytes.
        Files.write(data.toPath(), new byte[]{1, 2, 3});
        FShareFile file = new FShareFile();
        file.fileName = "dump.bin";
        file.filePath = data.getPath();
        // The shared file is marked finished and given the path of the written file.
        file.status = FILE_STATUS.FINISHED;
        ChatInformation message = new ChatInformation();
        message.setDisplayMsgType(38);
        message.setFileShareFile(file);
        Activity chat = Robolectric.buildActivity(Activity.class).setup().get();

        new ShareFileOpenAction(chat, message).onClick();

        // Only the class of the next started activity is checked, not the extras it was given.
        assertEquals(FileOpenExcess.class.getName(), shadowOf(chat).getNextStartedActivity().getComponent().getClassName());
    }
}
