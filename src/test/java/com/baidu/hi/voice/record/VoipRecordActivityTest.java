package com.baidu.hi.voice.record;

import static com.baidu.hi.voice.CallServer.route;
import static com.baidu.hi.voice.CallServer.seqOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.logic.CoreHost;
import com.baidu.hi.voice.CallServer;
import com.baidu.hi.voice.interactor.CallHandler;
import com.baidu.hi.voice.record.detail.VoipRecordDetailActivity;
import com.baidu.hi.voice.record.logic.VoipRecordLogic;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class VoipRecordActivityTest {

    /**
     * The call history asks the server for the conferences of the last day; one the user was
     * invited to is still going on, and the history shows its bar.
     */
    @Test
    public void theCallHistoryShowsTheBarOfAConferenceInProgress() throws Exception {
        VoipRecordActivity history = historyWithAConferenceInProgress("historian");
        assertEquals(history.getString(R.string.voip_notifiation_bar_style2),
                ((TextView) history.findViewById(R.id.message)).getText().toString());
        CallServer.stopEngine();
    }

    /**
     * Tapping the bar opens the conference's members panel: it asks the server who is in and
     * shows them, and the user is not in the call until he taps join.
     */
    @Test
    public void theBarsPanelAsksWhoIsInWithoutJoining() throws Exception {
        VoipRecordActivity history = historyWithAConferenceInProgress("onlooker");
        long me = AccountUtil.getInstance().getImid();
        history.findViewById(R.id.layout_message_bar).performClick();

        assertTrue(CoreHost.await(() -> seqOf("get_member") > 0, 10));
        String listed = "<member_set><member imid=\"8244786\" lid=\"bob\" name=\"Bob Chen\" status=\"4\" />"
                + "<member imid=\"" + me + "\" lid=\"onlooker\" name=\"onlooker\" status=\"1\" /></member_set>";
        route("multimedia 1.0 A " + seqOf("get_member") + "\r\nmethod:get_member\r\ncode:200\r\ncid:126772"
                + "\r\ntimestamp:1\r\nstatus:0\r\ncontent-type:text\r\ncontent-length:" + listed.length(), listed);
        View grid = history.findViewById(R.id.layout_avatar);
        String title = history.getString(R.string.void_record_dialog_title, 2);
        assertTrue(CoreHost.await(() -> title.equals(((TextView) grid.findViewById(R.id.title)).getText().toString()), 10));
        assertNull(CallHandler.getInstance().getCurrentCall());
        CallServer.stopEngine();
    }

    /**
     * The call history of user, open, after it asked the server for the conferences of the last
     * day: one the user was invited to is still going on, and the history shows its bar.
     */
    private static VoipRecordActivity historyWithAConferenceInProgress(String user) throws Exception {
        CallServer.signIn(user);
        CallServer.awaitEngine();
        long me = AccountUtil.getInstance().getImid();

        VoipRecordActivity history = CallServer.openHistory().visible().get();
        assertTrue(CoreHost.await(() -> seqOf("query_conf_list") > 0, 10));

        String notifyBody = "<conference>\n    <inviter imid=\"8244786\" lid=\"bob\" name=\"Bob Chen\" />\n"
                + "    <member_set>\n        <member imid=\"" + me + "\" lid=\"historian\" name=\"historian\" state=\"0\" />\n"
                + "    </member_set>\n</conference>\n";
        String notify = "multimedia 1.0 N 48\r\ncid:126772\r\ncontent-length:" + notifyBody.length()
                + "\r\ncontent-type:text\r\nid:5020761715\r\nmethod:create_notify\r\norder_conf:0\r\nplat:android\r\n"
                + "ring:1\r\ns_basemsgid:1540179484333834240\r\ntype:0\r\nuid:8244786\r\n\r\n" + notifyBody;
        String list = "<conflist>\r\n<conf flag=\"1\" data=\""
                + Base64.encodeToString(notify.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP) + "\" />\r\n</conflist>\r\n";
        route("multimedia 1.0 A " + seqOf("query_conf_list") + "\r\nmethod:query_conf_list\r\nuid:" + me
                + "\r\ncode:200\r\nindex:0\r\nlimit:20\r\ntime:0\r\nplat:android\r\ncontent-type:text\r\ncontent-length:"
                + list.length(), list);

        // The server says the conference is still going on.
        assertTrue(CoreHost.await(() -> seqOf("query_confsta") > 0, 10));
        String state = "<conflist>\r\n<conf cid=\"126772\" status=\"1\" />\r\n</conflist>\r\n";
        route("multimedia 1.0 A " + seqOf("query_confsta") + "\r\nmethod:query_confsta\r\nuid:" + me
                + "\r\ncode:200\r\nplat:android\r\ncontent-type:text\r\ncontent-length:" + state.length(), state);

        View bar = history.findViewById(R.id.layout_message_bar);
        assertTrue(CoreHost.await(() -> bar.getVisibility() == View.VISIBLE, 10));
        return history;
    }

    /** The detail of a call that has no records left still fills in: without a chat row. */
    @Test
    public void theDetailOfACallWithoutRecordsFillsInWithoutAChatRow() throws Exception {
        CallServer.signIn("detailer");
        Intent intent = new Intent().putExtra("member_string", String.valueOf(CallServer.BOB))
                .putExtra("member_phone", "").putExtra("member_roomId", "");
        VoipRecordDetailActivity detail = Robolectric.buildActivity(VoipRecordDetailActivity.class, intent).setup().get();

        View chat = detail.findViewById(R.id.layout_chat);
        assertTrue(CoreHost.await(() -> chat.getVisibility() == View.GONE, 10));
        CallServer.stopEngine();
    }

    /** Two calls on record: the history lists both, and tapping a row opens its call-back sheet. */
    @Test
    public void theCallHistoryListsTheRecordsAndARowOpensItsCallBackSheet() throws Exception {
        CallServer.signIn("redialer");
        CallServer.awaitEngine();
        VoipRecordLogic.recordSystemCall(CallServer.BOB, null);
        VoipRecordLogic.recordSystemCall(0L, "13800138000");

        VoipRecordActivity history = CallServer.openHistory().visible().get();
        assertTrue(CoreHost.await(() -> history.findViewById(R.id.list) != null
                && ((RecyclerView) history.findViewById(R.id.list)).getChildCount() == 2, 10));

        RecyclerView list = (RecyclerView) history.findViewById(R.id.list);
        list.getChildAt(0).findViewById(R.id.layout_item).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        assertNotNull(sheet.findViewById(R.id.text_item_voip));
        CallServer.stopEngine();
    }
}
