/*
 * Flips the quiet-hours switch on and then off, checking the per-user "dont_disturb" preference
 * and whether the time span is shown after each tap.
 */
package com.baidu.hi.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.database.SignedInUser;
import com.baidu.hi.logic.CoreHost;
import com.baidu.hi.logic.SettingLogic;
import com.baidu.hi.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DontDisturbTest {

    /** Quiet hours turned on are stored and shown with their default span, 22:00 to 08:00; turned off, the span is hidden. */
    @Test
    public void quietHoursTurnedOnAreStoredAndShowTheirSpan() throws Exception {
        CoreHost.start();
        // Signs in first because the setting is stored per user, through getUserBoolean.
        SignedInUser.signIn(6701L);
        // Forces the setting off so the screen always opens unchecked, whatever state an earlier
        // test left.
        SettingLogic.getInstance().setDoNotDisturb(false);
        DontDisturb screen = Robolectric.buildActivity(DontDisturb.class).setup().get();
        Switch quiet = (Switch) screen.findViewById(R.id.dont_disturb_switch);
        View span = screen.findViewById(R.id.dont_disturb_time);
        assertFalse(quiet.isChecked());
        assertEquals(View.GONE, span.getVisibility());

        quiet.performClick();

        // The default is false, so a true result proves the value was actually stored.
        assertTrue(PreferenceUtil.getUserBoolean("dont_disturb", false));
        assertEquals(View.VISIBLE, span.getVisibility());
        assertEquals("22:00", ((TextView) screen.findViewById(R.id.dont_disturb_start_time)).getText().toString());
        assertEquals("08:00", ((TextView) screen.findViewById(R.id.dont_disturb_end_time)).getText().toString());

        quiet.performClick();
        // The default is true here, so false proves that false was stored rather than the key
        // missing.
        assertFalse(PreferenceUtil.getUserBoolean("dont_disturb", true));
        assertEquals(View.GONE, span.getVisibility());
    }
}
