package com.baidu.hi.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.database.SettingDbUtil;
import com.baidu.hi.database.SignedInUser;
import com.baidu.hi.entity.NotifySettings;
import com.baidu.hi.logic.CoreHost;
import com.baidu.hi.ui.MainActivity;
import com.baidu.hi.widget.Switch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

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

    /**
     * Font and language, Language: "Chinese" restarts the main screen with its tabs and the
     * settings screens in Chinese, "English" brings English back, and "Follow system" takes the
     * system's language, Chinese and (after the system changes it) English.
     */
    @Test
    public void theChosenLanguageIsTheLanguageOfTheScreens() throws Exception {
        Locale system = Locale.getDefault();
        try {
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            assertTabs(main, "Messages", "Contacts", "Apps", "Me");

            main = chooseLanguage(main, 1, "Font and language", "Follow system", "Language");
            assertTabs(main, "消息", "联系人", "应用", "我的");

            main = chooseLanguage(main, 2, "字体与语言", "中文", "语言");
            assertTabs(main, "Messages", "Contacts", "Apps", "Me");

            systemLanguage(Locale.CHINA);
            main = chooseLanguage(main, 0, "Font and language", "English", "Language");
            assertTabs(main, "消息", "联系人", "应用", "我的");

            // the system's language turns English: the screen it restarts is in English
            systemLanguage(Locale.US);
            main = Robolectric.buildActivity(MainActivity.class).setup().get();
            assertTabs(main, "Messages", "Contacts", "Apps", "Me");
        } finally {
            systemLanguage(system);
        }
    }

    /**
     * With Chinese chosen, the chat's voice and send buttons and its voice send modes, the contacts
     * tab's entries, the status choices, the guide's start button and the network details' settings
     * button are in Chinese.
     */
    @Test
    public void withChineseChosenTheChatsButtonsAndTheListedTextsAreChinese() throws Exception {
        List<ActivityController<Chat>> chats = new ArrayList<>();
        try {
            final MainActivity main = chooseLanguage(Robolectric.buildActivity(MainActivity.class).setup().get(), 1,
                    "Font and language", "Follow system", "Language");
            main.findViewById(R.id.fragment_contact).performClick();
            CoreHost.runUntil(() -> main.getTabFragment(MainActivity.TAB_CONTACT).getView() != null);
            View contacts = main.getTabFragment(MainActivity.TAB_CONTACT).getView();
            assertEquals("好友 群聊 服务号", texts(contacts, R.id.friend_enter, R.id.topic_enter, R.id.public_enter));
            main.findViewById(R.id.fragment_person).performClick();
            CoreHost.runUntil(() -> main.getTabFragment(MainActivity.TAB_PERSON).getView() != null);
            main.getTabFragment(MainActivity.TAB_PERSON).getView().findViewById(R.id.change_user_status).performClick();
            assertEquals("在线 隐身", texts(shadowOf(app).getLatestPopupWindow().getContentView(),
                    R.id.online_button, R.id.hide_button));
            Chat chat = ChatScreenTest.openVoiceChat(chats, ChatFragment.CHAT_TYPE_SINGLE, 6201L);
            chat.findViewById(R.id.audio_mode_switch).performClick();
            assertEquals("语音 发送 语音和文字 语音 文字", texts(chat.getWindow().getDecorView(), R.id.chat_voice_switch,
                    R.id.chat_send, R.id.audio_send_mode_mix, R.id.audio_send_mode_audio, R.id.audio_send_mode_text));
            assertEquals("立即使用", texts(Robolectric.buildActivity(Guide.class).setup().get().getWindow().getDecorView(),
                    R.id.btn_usernow));
            assertEquals("设置", texts(Robolectric.buildActivity(NetworkDetails.class).setup().get().getWindow().getDecorView(),
                    R.id.network_details_settings));
        } finally {
            ChatScreenTest.closeAll(chats);
            // the language chosen outlives the test in this process: back to following the system
            PreferenceUtil.setLanguageIndex(0);
            HiApplication.refreshAppLocale();
        }
    }

    /** The texts of the views with these ids, a row's by its first child, one space between. */
    private static String texts(View root, int... ids) {
        List<String> texts = new ArrayList<>();
        for (int id : ids) {
            View view = root.findViewById(id);
            texts.add(((TextView) (view instanceof TextView ? view : ((ViewGroup) view).getChildAt(0))).getText().toString());
        }
        return String.join(" ", texts);
    }

    /**
     * From the main screen's Me tab to Setting, Font and language and its Language dialog, whose
     * texts are checked on the way; the row chosen restarts the main screen, returned.
     */
    private MainActivity chooseLanguage(MainActivity main, int row, String fontRow, String current,
            String dialogTitle) throws Exception {
        main.findViewById(R.id.fragment_person).performClick();
        CoreHost.runUntil(() -> main.getTabFragment(MainActivity.TAB_PERSON).getView() != null);
        main.getTabFragment(MainActivity.TAB_PERSON).getView().findViewById(R.id.setting_rl).performClick();
        Setting setting = open(Setting.class);
        assertEquals(fontRow, ((TextView) setting.findViewById(R.id.setting_font_title)).getText().toString());
        setting.findViewById(R.id.setting_font_language_layout).performClick();
        FontAndLanguageSettings fonts = open(FontAndLanguageSettings.class);
        assertEquals(current, ((TextView) fonts.findViewById(R.id.setting_menu_multilanguage_value)).getText().toString());

        fonts.findViewById(R.id.multi_language_layout).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(dialogTitle, ((TextView) dialog.findViewById(R.id.dialog_title)).getText().toString());
        ListView rows = (ListView) dialog.findViewById(R.id.dialog_list);
        rows.performItemClick(rows.getAdapter().getView(row, null, rows), row, row);
        assertTrue(main.isFinishing());
        return open(MainActivity.class);
    }

    private <T extends Activity> T open(Class<T> screen) {
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    private static void assertTabs(MainActivity main, String... texts) {
        int[] tabs = {R.id.fragment_conversation, R.id.fragment_contact, R.id.fragment_app, R.id.fragment_person};
        for (int i = 0; i < tabs.length; i++) {
            assertEquals(texts[i], ((TextView) main.findViewById(tabs[i])).getText().toString());
        }
    }

    /** The system's language is changed: the process takes it as its default and is told. */
    private void systemLanguage(Locale locale) throws Exception {
        Locale.setDefault(locale);
        app.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        assertTrue(CoreHost.runUntil(() -> locale.equals(HiApplication.getSystemLocale())));
    }
}
