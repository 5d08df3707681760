/*
 * Launches `FileSendChooser` with intent extras like those a web page or input bar passes, and
 * checks the int code that `addFileElement` returns for one picked file. One test sets an
 * input-bar size limit, and the other sets a web-app accepted-type list and rebuilds the screen
 * first. After each test, `tearDown` winds the controller down and clears the `FileSelectionCache`
 * singleton so a selection cannot carry into the next test.
 */
package com.baidu.hi.file.view;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.baidu.hi.database.SignedInUser;
import com.baidu.hi.file.local.FileSelectionCache;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * A web page opens the file chooser with its own limits: the picked files go back to the page
 * under the page's rules.
 */
@RunWith(RobolectricTestRunner.class)
public class FileSendChooserTest {

    private ActivityController<FileSendChooser> controller;

    @After
    public void tearDown() {
        // The controller is null if a test failed before building the activity.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        FileSelectionCache.getInstance().clear();
    }

    /**
     * Writes a two-byte file under the app's files directory and returns its path; only the name,
     * and so the extension, differs between tests.
     */
    private static String file(String name) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        Files.write(file.toPath(), new byte[]{'h', 'i'});
        return file.getPath();
    }

    /** A 4096 MB input-bar limit lets a small file through. */
    @Test
    public void aSmallFileFitsAFourGigabyteInputBarLimit() throws Exception {
        SignedInUser.signIn(4801L);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileSendChooser.class)
                .putExtra("isInputBar", true).putExtra("inputbarFileMaxSize", 4096);
        controller = Robolectric.buildActivity(FileSendChooser.class, intent);
        FileSendChooser chooser = controller.setup().get();

        // 21 is the code `addFileElement` returns here for the two-byte `.pdf`.
        assertEquals(21, chooser.addFileElement(file("notes.pdf")));
    }

    /** After the screen is rebuilt, the page's accepted types still apply. */
    @Test
    public void aRebuiltChooserKeepsThePagesAcceptedTypes() throws Exception {
        SignedInUser.signIn(4802L);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileSendChooser.class)
                .putExtra("isWebApp", true)
                .putStringArrayListExtra("accept", new ArrayList<>(Arrays.asList("pdf")));
        controller = Robolectric.buildActivity(FileSendChooser.class, intent).setup();
        // `recreate` rebuilds the activity, so the `accept` list must still apply afterwards.
        controller.recreate();

        // `.txt` is not in the accepted list of `pdf`. 27 is the code returned for it after the
        // rebuild.
        assertEquals(27, controller.get().addFileElement(file("notes.txt")));
    }
}
