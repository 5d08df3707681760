package com.baidu.hi.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.baidu.hi.R;
import com.baidu.hi.database.SettingDbUtil;
import com.baidu.hi.database.SignedInUser;
import com.baidu.hi.entity.NotifySettings;
import com.baidu.hi.logic.CoreHost;
import com.baidu.hi.widget.Switch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingTest {

    private Application app;

    @Before
    public void signIn() throws Exception {
        app = CoreHost.start();
        SignedInUser.signIn(6101L);
    }

    /** The settings screen's notification row opens the notification settings. */
    @Test
    public void theNotificationRowOpensTheNotificationSettings() throws Exception {
        Setting setting = Robolectric.buildActivity(Setting.class).setup().get();
        setting.findViewById(R.id.setting_msg_notification_layout).performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(MsgNotificationSettings.class.getName(), next.getComponent().getClassName());
    }

    /** The version row opens the about screen. */
    @Test
    public void theVersionRowOpensTheAboutScreen() throws Exception {
        Setting setting = Robolectric.buildActivity(Setting.class).setup().get();
        setting.findViewById(R.id.setting_version_title).performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(About.class.getName(), next.getComponent().getClassName());
    }

    /** Turning the sound switch off is stored in the user's settings and reads back off. */
    @Test
    public void theSoundSwitchTurnedOffIsStored() throws Exception {
        assertTrue(SettingDbUtil.getInstance().getSetting().sound);
        MsgNotificationSettings screen = Robolectric.buildActivity(MsgNotificationSettings.class).setup().get();
        final Switch sound = (Switch) screen.findViewById(R.id.setting_sound);
        CoreHost.runUntil(() -> sound.isChecked());
        assertTrue(sound.isChecked());

        sound.performClick();
        CoreHost.runUntil(() -> !SettingDbUtil.getInstance().getSetting().sound);

        assertFalse(SettingDbUtil.getInstance().getSetting().sound);
        assertTrue(SettingDbUtil.getInstance().getSetting().shock);
    }

    /** The push, message-details and vibration switches are each stored on their own, the others keep their values. */
    @Test
    public void eachNotificationSwitchIsStoredOnItsOwn() throws Exception {
        MsgNotificationSettings screen = Robolectric.buildActivity(MsgNotificationSettings.class).setup().get();
        final Switch push = (Switch) screen.findViewById(R.id.setting_message_push);
        CoreHost.runUntil(() -> push.isChecked());

        push.performClick();
        CoreHost.runUntil(() -> !SettingDbUtil.getInstance().getSetting().push);
        NotifySettings stored = SettingDbUtil.getInstance().getSetting();
        assertFalse(stored.push);
        assertTrue(stored.sound);
        assertTrue(stored.shock);

        final boolean details = stored.showDetail;
        screen.findViewById(R.id.setting_show_message_details).performClick();
        CoreHost.runUntil(() -> SettingDbUtil.getInstance().getSetting().showDetail != details);
        assertEquals(!details, SettingDbUtil.getInstance().getSetting().showDetail);

        screen.findViewById(R.id.setting_shock).performClick();
        CoreHost.runUntil(() -> !SettingDbUtil.getInstance().getSetting().shock);
        stored = SettingDbUtil.getInstance().getSetting();
        assertFalse(stored.shock);
        assertFalse(stored.push);
        assertTrue(stored.sound);
    }
}
