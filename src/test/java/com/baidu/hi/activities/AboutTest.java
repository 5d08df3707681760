/*
 * Robolectric tests of the about screen's version label and its update button. The host is started
 * and a user signed in before each test. The second test writes the recorded update version and
 * download address into preferences. It builds a fresh screen after each change, because the
 * button text is checked right after setup.
 */
package com.baidu.hi.activities;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.database.SignedInUser;
import com.baidu.hi.logic.CoreHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    @Before
    public void signIn() throws Exception {
        CoreHost.start();
        SignedInUser.signIn(6501L);
    }

    /** The about screen shows the installed version; with no newer version known its button checks for updates. */
    @Test
    public void showsTheVersionAndOffersAnUpdateCheck() {
        About about = Robolectric.buildActivity(About.class).setup().get();
        String version = ((TextView) about.findViewById(R.id.version_text)).getText().toString();
        assertEquals("V 7.6.2.0" + about.getString(R.string.app_ver_tag), version);
        assertEquals(about.getString(R.string.check_version_info),
                ((TextView) about.findViewById(R.id.check_update)).getText().toString());
    }

    /**
     * A newer version recorded with its download address turns the button into "update to"; an
     * older or equal one, or one without an address, leaves the update check.
     */
    @Test
    public void theUpdateButtonOffersOnlyANewerVersionWithAnAddress() {
        PreferenceUtil.putVersionRecordString("update_version_code", "7.7.0.0");
        PreferenceUtil.putVersionRecordString("update_url", "http://127.0.0.1/hi.apk");
        About about = Robolectric.buildActivity(About.class).setup().get();
        assertEquals(about.getString(R.string.update_to, "7.7.0.0"),
                ((TextView) about.findViewById(R.id.check_update)).getText().toString());

        // It is the same newer version, but with an empty address the button falls back to the
        // update check.
        PreferenceUtil.putVersionRecordString("update_url", "");
        about = Robolectric.buildActivity(About.class).setup().get();
        assertEquals(about.getString(R.string.check_version_info),
                ((TextView) about.findViewById(R.id.check_update)).getText().toString());

        // A version equal to the installed one is not offered, even with an address.
        PreferenceUtil.putVersionRecordString("update_version_code", "7.6.2.0");
        PreferenceUtil.putVersionRecordString("update_url", "http://127.0.0.1/hi.apk");
        about = Robolectric.buildActivity(About.class).setup().get();
        assertEquals(about.getString(R.string.check_version_info),
                ((TextView) about.findViewById(R.id.check_update)).getText().toString());
    }
}
