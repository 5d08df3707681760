/*
 * Checks that tips synced for a corp member are shown when the Setting screen is drawn. setUp
 * starts the core host and uses reflection to drop LowReqManager's config for TutorialLogic's URL
 * and to clear TutorialLogic's static instance. It then signs in with corp 77 and serves one tip
 * list for every path. The test syncs, waits until TargetManager holds a result for Setting,
 * builds and draws that activity, then reads the title and text from the latest alert dialog.
 */
package com.baidu.hi.eapp.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.activities.Setting;
import com.baidu.hi.database.SignedInUser;
import com.baidu.hi.j.lowreq.LowReqManager;
import com.baidu.hi.logic.CoreHost;
import com.baidu.hi.utils.HostMappedService;
import com.baidu.hi.widget.showcase.target.TargetManager;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The guide tips the server lists for a corp member are drawn on the screens they hook. */
@RunWith(RobolectricTestRunner.class)
public class TutorialLogicTest {

    private HostMappedService service;

    @Before
    public void setUp() throws Exception {
        CoreHost.start();
        // a new process: the tips' request has its whole daily count of failures again (the
        // sign-ins of earlier tests in this JVM, with no tips server, may have used it up)
        Field configs = LowReqManager.class.getDeclaredField("configs");
        Field url = TutorialLogic.class.getDeclaredField("URL");
        Field instance = TutorialLogic.class.getDeclaredField("instance");
        configs.setAccessible(true);
        url.setAccessible(true);
        instance.setAccessible(true);
        ((Map<?, ?>) configs.get(LowReqManager.getInstance())).remove(url.get(null));
        // Sets the static instance to null, so no TutorialLogic left by an earlier test is reused.
        instance.set(null, null);
        SignedInUser.signIn(6801L).setCorpId(77L);
        // One tip whose resource title and first text are the strings the dialog must show.
        service = new HostMappedService(path -> "{\"code\":200,\"md5\":\"m1\",\"timestamp\":7,\"tutorials\":["
                + "{\"buryId\":\"A4,4,2\",\"uniqueId\":\"u1\",\"startTime\":1,\"endTime\":4102444800000,"
                + "\"frequency\":3,\"type\":3,\"needResource\":1,\"timestamp\":6,"
                + "\"resource\":{\"title\":\"Settings\",\"texts\":[\"Security settings moved here\"]}}]}");
    }

    @After
    public void tearDown() throws Exception {
        service.stop();
    }

    @Test
    public void aTipIsDrawnOnTheSettingScreen() throws Exception {
        TutorialLogic.getInstance().syncIfCorpMember();
        // runUntil waits until the sync has stored a target result for Setting; the first request
        // path recorded must be the tip list.
        assertTrue(CoreHost.runUntil(() -> TargetManager.getInstance().getTargetResult(Setting.class) != null));
        assertEquals("/tutorial/api/burypoint/list", service.called.get(0));

        Setting setting = Robolectric.buildActivity(Setting.class).setup().get();
        View screen = setting.getWindow().getDecorView();
        // Drawing the decor view onto a bitmap of its own size is the step after which the test
        // expects the tip dialog to be showing.
        screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));

        AlertDialog tip = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(tip);
        assertTrue(tip.isShowing());
        assertEquals("Settings", ((TextView) tip.findViewById(R.id.title)).getText().toString());
        assertEquals("Security settings moved here", ((TextView) tip.findViewById(R.id.content)).getText().toString());
    }
}
