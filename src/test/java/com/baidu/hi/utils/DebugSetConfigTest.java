/*
 * Checks DebugSetConfig, which keeps server settings in a properties file. Without the file it
 * gives local defaults; saving writes the file, so a new instance reads the values back; deleting
 * the file returns to the defaults. A port that does not parse as a number is refused, and no file
 * is written.
 */
package com.baidu.hi.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DebugSetConfigTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void serverAddressesPointAtThisMachineUntilAConfigFileIsSaved() throws Exception {
        // The "BaiduHi" subfolder does not exist in the temporary folder, so saving has to create
        // it.
        File file = new File(folder.getRoot(), "BaiduHi/debug_set.properties");
        DebugSetConfig config = new DebugSetConfig(file);
        assertFalse(config.hasConfigFile());
        assertEquals("127.0.0.1", config.getServerUrl());
        assertTrue(config.getEappUrl().startsWith("http://127.0.0.1/"));

        assertTrue(config.saveServerConfig("10.1.2.3", "8000", "passport.local"));
        assertTrue(config.hasConfigFile());
        // A second instance over the same file shows the values were written to the file, not only
        // kept in memory.
        DebugSetConfig reloaded = new DebugSetConfig(file);
        assertEquals("10.1.2.3", reloaded.getServerUrl());
        assertEquals(8000, reloaded.getServerPort());
        assertEquals("passport.local", reloaded.getPassDomain());

        assertTrue(reloaded.deleteConfigFile());
        assertEquals("127.0.0.1", reloaded.getServerUrl());
    }

    @Test
    public void aPortThatIsNotANumberIsNotSaved() {
        DebugSetConfig config = new DebugSetConfig(new File(folder.getRoot(), "debug_set.properties"));
        assertFalse(config.saveServerConfig("10.1.2.3", "80a", null));
        assertFalse(config.hasConfigFile());
        // The port stays at the default constant because the refused save changed nothing.
        assertEquals(DebugSetConfig.DEFAULT_SERVER_PORT, config.getServerPort());
    }
}
