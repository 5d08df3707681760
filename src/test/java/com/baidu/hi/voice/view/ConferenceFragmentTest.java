package com.baidu.hi.voice.view;

import static com.baidu.hi.voice.CallServer.route;
import static com.baidu.hi.voice.CallServer.seqOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.entity.Friend;
import com.baidu.hi.logic.ContactManager;
import com.baidu.hi.logic.CoreHost;
import com.baidu.hi.voice.CallServer;
import com.baidu.hi.voice.entities.ConferenceMember;
import com.baidu.hi.voice.presenter.InCallPresenter;
import com.baidu.hi.voice.presenter.VoiceController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ConferenceFragmentTest {

    private static final long ALICE = 2009L;
    private static final long CARL = 2010L;

    /**
     * The user calls Bob and Alice together; once the server has created the conference, the call
     * screen shows the three members in its grid, and still does once the media engine's network
     * probe has answered (its second good answer, 3 s after the first, ends the probe).
     */
    @Test
    public void aThreeMemberConferenceShowsItsGrid() throws Exception {
        Application app = CallServer.signIn("convener");
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        CallServer.awaitEngine();
        long me = AccountUtil.getInstance().getImid();
        ContactManager.getInstance().saveFriends(Arrays.asList(friend(CallServer.BOB, "Bob Chen"), friend(ALICE, "Alice Wu")));

        // from the call history, as the user starts a call
        CallServer.openHistory();
        InCallPresenter.getInstance().createMultiCall(Arrays.asList(CallServer.BOB, ALICE), null, 0);
        CallServer.inNoConference(me);
        assertTrue(CoreHost.await(() -> seqOf("create") > 0, 10));
        InCallActivity screen = Robolectric.buildActivity(InCallActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().visible().get();

        String members = "<member_set><member imid=\"" + CallServer.BOB + "\" lid=\"bob\" name=\"Bob Chen\" state=\"0\" />"
                + "<member imid=\"" + ALICE + "\" lid=\"alice\" name=\"Alice Wu\" state=\"0\" /></member_set>";
        route("multimedia 1.0 A " + seqOf("create") + "\r\nmethod:create\r\ncode:200\r\ncid:124\r\ntype:0"
                + "\r\nrelay_id:12346\r\norder_conf:1\r\nid:0\r\nuid:" + me + "\r\nplat:android"
                + "\r\ncontent-type:text\r\ncontent-length:" + members.length(), members);

        GridView grid = (GridView) screen.findViewById(R.id.gridview);
        assertTrue(CoreHost.await(() -> grid.isShown() && grid.getAdapter().getCount() == 3, 10));
        // the grid laid out on a screen of its own (on the call screen here, the call card above
        // takes all the height and leaves the grid's container none)
        grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 480, 800);
        assertEquals(3, grid.getChildCount());

        Field voice = InCallPresenter.class.getDeclaredField("voiceController");
        voice.setAccessible(true);
        Field probing = VoiceController.class.getDeclaredField("probeThread");
        probing.setAccessible(true);
        Thread probe = (Thread) probing.get(voice.get(InCallPresenter.getInstance()));
        // (null: this call's controller has started no probe)
        assertTrue(CoreHost.runUntil(() -> probe == null || !probe.isAlive()));
        // what the probe's answer posted to the screen runs
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, grid.getAdapter().getCount());
        CallServer.stopEngine();
    }

    /**
     * A conference of three: Bob joins first (the server then lists him in and the others called),
     * Alice joins next and Bob leaves. The grid follows the notices: Alice is drawn in, Bob "Left",
     * and the count reads 3/4, then 2/4.
     */
    @Test
    public void aJoinerShowsInAndALeaverLeft() throws Exception {
        Application app = CallServer.signIn("host");
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        CallServer.awaitEngine();
        long me = AccountUtil.getInstance().getImid();
        ContactManager.getInstance().saveFriends(Arrays.asList(friend(CallServer.BOB, "Bob Chen"),
                friend(ALICE, "Alice Wu"), friend(CARL, "Carl Li")));

        CallServer.openHistory();
        InCallPresenter.getInstance().createMultiCall(Arrays.asList(CallServer.BOB, ALICE, CARL), null, 0);
        CallServer.inNoConference(me);
        assertTrue(CoreHost.await(() -> seqOf("create") > 0, 10));
        InCallActivity screen = Robolectric.buildActivity(InCallActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().visible().get();
        String members = "<member_set>" + member(CallServer.BOB, "Bob Chen", "state=\"0\"")
                + member(ALICE, "Alice Wu", "state=\"0\"") + member(CARL, "Carl Li", "state=\"0\"") + "</member_set>";
        route("multimedia 1.0 A " + seqOf("create") + "\r\nmethod:create\r\ncode:200\r\ncid:125\r\ntype:0"
                + "\r\nrelay_id:12347\r\norder_conf:1\r\nid:0\r\nuid:" + me + "\r\nplat:android"
                + "\r\ncontent-type:text\r\ncontent-length:" + members.length(), members);

        // Bob joins: the call turns active and the app asks the server who is in
        joinNotify(CallServer.BOB, "Bob Chen");
        assertTrue(CoreHost.await(() -> seqOf("get_member") > 0, 10));
        String listed = "<member_set>" + member(me, "me", "status=\"4\"") + member(CallServer.BOB, "Bob Chen", "status=\"4\"")
                + member(ALICE, "Alice Wu", "status=\"1\"") + member(CARL, "Carl Li", "status=\"1\"") + "</member_set>";
        route("multimedia 1.0 A " + seqOf("get_member") + "\r\nmethod:get_member\r\ncode:200\r\ncid:125"
                + "\r\ntimestamp:1\r\nstatus:0\r\ncontent-type:text\r\ncontent-length:" + listed.length(), listed);
        TextView count = screen.findViewById(R.id.incall_all_member_count);
        assertTrue(CoreHost.await(() -> "2/4".equals(count.getText().toString()), 10));

        // Alice joins: she is drawn in (no cover) and counted
        joinNotify(ALICE, "Alice Wu");
        assertTrue(CoreHost.await(() -> "3/4".equals(count.getText().toString()), 10));
        GridView grid = (GridView) screen.findViewById(R.id.gridview);
        assertEquals(View.GONE, cell(grid, ALICE).findViewById(R.id.header_status_cover).getVisibility());

        // Bob leaves: he keeps his place, drawn "Left", and is no longer counted
        String leave = "multimedia 1.0 N 0\r\nmethod:leave_notify\r\nuid:" + CallServer.BOB + "\r\ns_basemsgid:"
                + System.nanoTime() + "\r\ntype:0\r\nid:0\r\ncid:125\r\nalive_num:2\r\nplat:mac\r\nreason:1";
        route(leave, "");
        assertTrue(CoreHost.await(() -> "2/4".equals(count.getText().toString()), 10));
        View bob = cell(grid, CallServer.BOB);
        assertEquals(View.VISIBLE, bob.findViewById(R.id.header_status_cover).getVisibility());
        assertEquals(screen.getString(R.string.multi_conf_header_status_leaved),
                ((TextView) bob.findViewById(R.id.header_status_cover_text)).getText().toString());
        CallServer.stopEngine();
    }

    private static String member(long imid, String name, String status) {
        return "<member imid=\"" + imid + "\" lid=\"" + imid + "\" name=\"" + name + "\" " + status + " />";
    }

    /** The server tells that the member joined the conference (cid 125). */
    private static void joinNotify(long imid, String name) {
        String joined = "<join_notify><member imid=\"" + imid + "\" lid=\"" + imid + "\" name=\"" + name + "\" /></join_notify>";
        route("multimedia 1.0 N 0\r\nmethod:join_notify\r\nuid:" + imid + "\r\ns_basemsgid:" + System.nanoTime()
                + "\r\ntype:0\r\ncid:125\r\nid:0\r\nplat:mac\r\ncontent-type:text\r\ncontent-length:"
                + joined.length(), joined);
    }

    /** The grid's cell of the member, as the adapter draws it. */
    private static View cell(GridView grid, long imid) {
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (((ConferenceMember) grid.getAdapter().getItem(i)).imid == imid) {
                return grid.getAdapter().getView(i, null, grid);
            }
        }
        throw new AssertionError("no cell for " + imid);
    }

    private static Friend friend(long imid, String name) {
        Friend friend = new Friend(imid);
        friend.name = name;
        friend.nickname = name;
        friend.validated = 1;
        friend.setIdentity(1);
        return friend;
    }
}
