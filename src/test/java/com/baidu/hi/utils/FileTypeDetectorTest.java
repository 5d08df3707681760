/*
 * Checks that FileTypeDetector takes an image's type from the leading bytes of the file, and its
 * extension from the last path segment alone, in lower case.
 */
package com.baidu.hi.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;


import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class FileTypeDetectorTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Creates a fresh temporary file whose whole content is head.
     */
    private File write(String name, byte[] head) throws Exception {
        File file = folder.newFile(name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(head);
        }
        return file;
    }

    @Test
    public void imageTypeComesFromTheFileHeaderNotItsName() throws Exception {
        // Each file's name suggests a different type than its header, so the results show the name
        // is ignored: for example, "a.jpg" starting with "GIF89a" reads as gif.
        assertEquals("gif", FileTypeDetector.getFileType(write("a.jpg", "GIF89a....".getBytes("US-ASCII"))));
        assertEquals("png", FileTypeDetector.getFileType(write("b", new byte[]{(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10})));
        assertEquals("jpg", FileTypeDetector.getFileType(write("c.png", new byte[]{(byte) 0xff, (byte) 0xd8, (byte) 0xff, 0})));
        // Text with no known header gives null, as does a file that was never created.
        assertNull(FileTypeDetector.getFileType(write("d.gif", "hello".getBytes("US-ASCII"))));
        assertNull(FileTypeDetector.getFileType(new File(folder.getRoot(), "missing")));
    }

    @Test
    public void extensionIsLowerCaseAndIgnoresDotsInDirectories() {
        assertEquals("gif", FileTypeDetector.getExtension("/sdcard/a.b/IMG.GIF"));
        // The dot in the directory "a.b" does not count, so a file name without a dot has no
        // extension, and a name ending in a dot gives an empty one.
        assertEquals("", FileTypeDetector.getExtension("/sdcard/a.b/IMG"));
        assertEquals("", FileTypeDetector.getExtension("name."));
    }
}
