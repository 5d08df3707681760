package com.baidu.hi.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.ScreenCheck;
import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.logic.CoreHost;
import com.baidu.hi.ui.MainActivity;
import com.baidu.hi.utils.HostMappedService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.Collections;
import java.util.concurrent.CountDownLatch;

/** The sticker market (Me → Stickers). */
@RunWith(RobolectricTestRunner.class)
public class ExpressionMarketTest {

    /**
     * With one package on the sticker server, its row shows the package's name, description and
     * Download on a phone's screen; a tap on Download asks the file server for the pack, and while
     * the pack comes the row shows Downloading… in place of the button.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void aServedPackageIsListedAndItsDownloadButtonStartsTheDownload() throws Exception {
        Application app = CoreHost.start();
        CoreHost.signIn("13800138085");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // the server told of new stickers, so the market asks for its list
        PreferenceUtil.putNotificationInt("me_list_item_emotion", 1);
        String packages = "{\"emotions\":[{\"emo_id\":41,\"name\":\"Happy cats\",\"desc\":\"Twelve cats at play\","
                + "\"storepath\":\"emotion/41.zip\",\"subimgpath\":\"\",\"price\":\"0\",\"rank\":1}]}";
        HostMappedService stickers = new HostMappedService("files.chat.example", path -> packages);
        ActivityController<ExpressionMarket> controller;
        ListView list;
        try {
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
            main.findViewById(R.id.fragment_person).performClick();
            assertTrue(CoreHost.runUntil(() -> main.getTabFragment(MainActivity.TAB_PERSON).getView() != null));
            main.getTabFragment(MainActivity.TAB_PERSON).getView().findViewById(R.id.sticker).performClick();
            controller = Robolectric.buildActivity(ExpressionMarket.class, shadowOf(app).getNextStartedActivity());
            list = controller.setup().visible().get().findViewById(R.id.expression_market_list);
            ListView rows = list;
            assertTrue(CoreHost.runUntil(() -> rows.getChildCount() == 1 && shows(rows, R.id.express_name, "Happy cats")));
            assertEquals(Collections.singletonList("/emotions/list"), stickers.called);
        } finally {
            stickers.stop();
        }
        CountDownLatch held = new CountDownLatch(1);
        HostMappedService files = new HostMappedService("files.example", path -> {
            try {
                held.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return "";
        });
        try {
            assertTrue(shows(list, R.id.express_description, "Twelve cats at play"));
            assertTrue(shows(list, R.id.express_download_btn, app.getString(R.string.download_download)));
            assertEquals(Collections.emptyList(), ScreenCheck.unseenControls(controller.get()));

            list.getChildAt(0).findViewById(R.id.express_download_btn).performClick();
            assertTrue(CoreHost.runUntil(() -> shows(list, R.id.express_download_info, app.getString(R.string.download_downloading))));
            // the row shows Downloading… as the worker starts; its request reaches the server after
            CoreHost.runUntil(() -> !files.called.isEmpty());
            assertEquals(Collections.singletonList("/emotion/41.zip"), files.called);
            assertTrue(list.getChildAt(0).findViewById(R.id.express_download_progress).isShown());
            assertTrue(!list.getChildAt(0).findViewById(R.id.express_download_btn).isShown());
            assertEquals(Collections.emptyList(), ScreenCheck.unseenControls(controller.get()));
        } finally {
            held.countDown();
            files.stop();
            controller.pause().stop().destroy();
        }
    }

    /** Whether the list's first row shows the text in its view of that id, laid out. */
    private static boolean shows(ListView list, int id, String text) {
        TextView view = list.getChildAt(0).findViewById(id);
        return view.isShown() && view.getWidth() > 0 && view.getHeight() > 0 && text.equals(view.getText().toString());
    }
}
