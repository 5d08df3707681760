/*
 * Checks that OpenFileUtil.getCachePath, when a file of that name already exists, appends "(1)"
 * before the extension, even when the name holds a ")" ahead of a "(".
 */
package com.baidu.hi.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class OpenFileUtilTest {

    @Test
    public void aTakenNameWithAClosingBracketBeforeAnOpeningOneGetsANumber() throws Exception {
        File first = new File(OpenFileUtil.getCachePath("1", "plan) draft (v2", "txt"));
        // mkdirs returns false when the folder already exists, so isDirectory covers that case.
        assertTrue(first.getParentFile().mkdirs() || first.getParentFile().isDirectory());
        assertTrue(first.createNewFile());
        assertEquals(new File(first.getParent(), "plan) draft (v2(1).txt").getPath(),
                OpenFileUtil.getCachePath("1", "plan) draft (v2", "txt"));
    }
}
