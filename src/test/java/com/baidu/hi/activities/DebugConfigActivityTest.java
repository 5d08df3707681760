package com.baidu.hi.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.baidu.hi.R;
import com.baidu.hi.logic.CoreHost;
import com.baidu.hi.utils.DebugSetConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DebugConfigActivityTest {

    /** A new process has no developer server: later tests' main screens show no notice of one. */
    @After
    public void removeConfig() {
        DebugSetConfig.getInstance().deleteConfigFile();
    }

    /** The developer server screen shows a saved port as a plain number and saves it again unchanged. */
    @Test
    public void aSavedServerShowsItsPortAndSavesAgainUnchanged() throws Exception {
        assertTrue(DebugSetConfig.getInstance().saveServerConfig("127.0.0.1", "1863", "online"));
        DebugConfigActivity activity = Robolectric.buildActivity(DebugConfigActivity_.class).setup().get();
        final EditText port = (EditText) activity.findViewById(R.id.debug_config_port_edit);
        assertTrue(CoreHost.runUntil(() -> port.getText().length() > 0));
        assertEquals("1863", port.getText().toString());

        activity.findViewById(R.id.debug_config_connect_btn).performClick();
        final String saved = RuntimeEnvironment.getApplication().getString(R.string.debug_config_connect_set_success);
        assertTrue(CoreHost.runUntil(() -> saved.equals(ShadowToast.getTextOfLatestToast())));
    }
}
