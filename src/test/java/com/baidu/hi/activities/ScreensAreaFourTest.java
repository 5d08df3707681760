package com.baidu.hi.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.RadioButton;

import com.baidu.hi.R;
import com.baidu.hi.ScreenCheck;
import com.baidu.hi.database.SignedInUser;
import com.baidu.hi.eapp.view.AllEappActivity;
import com.baidu.hi.logic.DialogLogic;
import com.baidu.hi.utils.permission.PermissionGroups;
import com.baidu.hi.voicecontrol.activities.VoiceActivity;
import com.baidu.hi.webapp.core.webview.views.HiAppActivity_;
import com.baidu.hi.widget.showcase.drawer.DialogDrawer;
import com.baidu.hi.widget.showcase.target.DialogTarget;
import com.baidu.hi.widget.showcase.target.ShowcaseTarget;
import com.baidu.hi.widget.showcase.target.TargetResult;
import com.baidu.searchbox.aps.center.ui.center.PluginCenterActivity;
import com.baidu.searchbox.aps.base.utils.ResourceUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Issue 67: the web app page, the web view, the app center, the plugin center, the voice assistant,
 * the developer server screen and the common dialogs, laid out at a phone's size, show each control
 * that listens to taps with a word or a shape, and a tap on it does what the code makes it do.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensAreaFourTest {

    @Before
    public void signIn() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionGroups.storagePermissions);
        SignedInUser.signIn(2100067L);
    }

    /** What the screens and dialogs shown so far don't show, each line led by its screen. */
    private final List<String> unseen = new ArrayList<>();

    /** The screens a test opened, closed after it (the web app page stops listening to the app's events). */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @After
    public void closeScreens() {
        ChatScreenTest.closeAll(opened);
    }

    private <T extends Activity> T shown(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup().visible();
        opened.add(controller);
        T activity = controller.get();
        for (String control : ScreenCheck.unseenControls(activity)) {
            unseen.add(screen.getSimpleName() + " " + control);
        }
        return activity;
    }

    private void shown(String name, Dialog dialog) {
        ShadowLooper.idleMainLooper();
        assertTrue(name, dialog.isShowing());
        for (String control : ScreenCheck.unseenControls(dialog.getWindow().getDecorView())) {
            unseen.add(name + " " + control);
        }
    }

    @Test
    public void screensShowTheirControlsAndTheBackAndCloseWork() {
        Intent app = new Intent().putExtra(HiAppActivity_.HI_APP_URL_EXTRA, "http://127.0.0.1/app/index.html")
                .putExtra(HiAppActivity_.HI_APP_TITLE_EXTRA, "App");
        HiAppActivity_ page = shown(HiAppActivity_.class, app);
        Intent web = new Intent().putExtra(CommonWebView.COMMON_WEBVIEW_INTENT_URL, "http://127.0.0.1/page.html");
        CommonWebView webView = shown(CommonWebView.class, web);
        shown(AllEappActivity.class, new Intent());
        PluginCenterActivity plugins = shown(PluginCenterActivity.class, new Intent());
        VoiceActivity voice = shown(VoiceActivity.class, new Intent());
        // a voice message's text while the server converts it: its cancel button closes it
        Intent asr = new Intent().putExtra("md5", "0123456789abcdef").putExtra("fid", 7L).putExtra("d", 2000L);
        TextDetailActivity voiceText = shown(TextDetailActivity.class, asr);
        DebugConfigActivity_ debug = shown(DebugConfigActivity_.class, new Intent());
        assertEquals(Collections.emptyList(), unseen);

        RadioButton qa = (RadioButton) debug.findViewById(R.id.debug_config_passport_qa_domain_rb);
        assertEquals(debug.getString(R.string.debug_config_passport_qa), qa.getText().toString());
        qa.performClick();
        assertTrue(qa.isChecked());
        plugins.findViewById(ResourceUtils.getHostIdId("back")).performClick();
        assertTrue(plugins.isFinishing());
        voice.findViewById(R.id.parent).performClick();
        assertTrue(voice.isFinishing());
        voiceText.findViewById(R.id.asr_cancel_button).performClick();
        assertTrue(voiceText.isFinishing());
        webView.findViewById(R.id.navibar_layout).findViewById(R.id.back_btn).performClick();
        assertTrue(webView.isFinishing());
        page.findViewById(R.id.closeView).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(page.isFinishing());
    }

    @Test
    public void commonDialogsShowTheirButtons() {
        Activity screen = Robolectric.buildActivity(About.class).setup().visible().get();
        Dialog twoButtons = DialogLogic.getInstance().showTwoButtonDialog("Title", "Message",
                screen.getString(R.string.cancel), screen.getString(R.string.ok), null);
        shown("custom_dialog", twoButtons);
        twoButtons.findViewById(R.id.dialog_right_bt).performClick();
        assertFalse(twoButtons.isShowing());

        Dialog bottom = DialogLogic.getInstance().showIconDialog(screen, "Title", R.drawable.custom_bottom_dialog_success,
                "Message", screen.getString(R.string.ok), null, true);
        shown("custom_bottom_dialog", bottom);
        bottom.findViewById(R.id.dialog_left_bt).performClick();
        assertFalse(bottom.isShowing());

        DialogTarget target = new DialogTarget(About.class, "k", 1, "Title", new String[]{"Content"}, 0, 1, 0, Long.MAX_VALUE);
        final boolean[] closed = new boolean[1];
        DialogDrawer drawer = new DialogDrawer(screen, new TargetResult(TargetResult.Type.DIALOG,
                Collections.<ShowcaseTarget>singletonList(target)), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closed[0] = true;
            }
        });
        drawer.draw(null, true);
        Dialog guide = ShadowDialog.getLatestDialog();
        shown("layout_dialog", guide);
        assertEquals(Collections.emptyList(), unseen);
        guide.findViewById(R.id.ok).performClick();
        assertTrue(closed[0]);
    }
}
