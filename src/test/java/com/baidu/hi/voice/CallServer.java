package com.baidu.hi.voice;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import com.baidu.hi.HiApplication;
import com.baidu.hi.bean.response.BaseResponse;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.eapp.entity.EmployeeEntity;
import com.baidu.hi.entity.Friend;
import com.baidu.hi.entity.UserAccount;
import com.baidu.hi.logic.ContactManager;
import com.baidu.hi.logic.CoreHost;
import com.baidu.hi.logic.LoginLogic;
import com.baidu.hi.net.NetManager;
import com.baidu.hi.voice.entities.ConferenceCall;
import com.baidu.hi.voice.interactor.CallHandler;
import com.baidu.hi.voice.interactor.VoiceEngine;
import com.baidu.hi.voice.presenter.InCallPresenter;
import com.baidu.hi.voice.record.VoipRecordActivity;
import com.baidu.hi.voice.utils.VoiceDaemonThread;
import com.baidu.hi.voice.view.InCallActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Test set-up: the server's side of the call signalling. What the app posted is read from the chat
 * core's stand-in (which keeps the packets it was given); the server's answers are routed the way
 * the app routes every packet from the chat core.
 */
public final class CallServer {

    public static final long BOB = 2008L;
    private static final long CID = 123L;
    /** Packets of earlier tests (the stand-in's sessions outlive a test), by identity. */
    private static final Set<Object> SEEN = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * The call histories a test opened, closed by its stopEngine: one left open would keep
     * redrawing its rows on later tests' events, with its dead test's context.
     */
    private static final List<ActivityController<VoipRecordActivity>> HISTORIES = new ArrayList<>();

    private CallServer() {
    }

    /**
     * Lets go of an earlier test's call engine and call (singletons bound to that test's
     * application and user), as a new process starts without them, so that the app starts the
     * engine anew once this test's user is online. Called before signing in: ending the earlier
     * call would need the earlier user's database, so its thread is stopped and its objects dropped.
     */
    public static void stopEngine() throws ReflectiveOperationException {
        for (ActivityController<VoipRecordActivity> history : HISTORIES) {
            history.pause().stop().destroy();
        }
        HISTORIES.clear();
        if (VoiceEngine.getInstance().isStarted()) {
            CallHandler.getInstance().unregisterUiEvents();
            VoiceDaemonThread.getInstance().quit();
        }
        for (Class<?> kept : Arrays.asList(VoiceEngine.class, CallHandler.class, InCallPresenter.class)) {
            for (Field field : kept.getDeclaredFields()) {
                if (field.getType() == kept && Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
    }

    /**
     * The app started (CoreHost.start), an earlier test's call engine let go (stopEngine), then the
     * user named name signed in through the chat core.
     */
    public static Application signIn(String name) throws Exception {
        Application app = CoreHost.start();
        // an earlier test's histories belonged to its application, which is gone
        HISTORIES.clear();
        stopEngine();
        CoreHost.signIn(name);
        return app;
    }

    /**
     * As signIn, the user a colleague of the official corp with a desk phone (010-5555), who may
     * record audio, once the app has started the call engine.
     */
    public static Application signInWithDeskPhone(String name) throws Exception {
        Application app = signIn(name);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        UserAccount now = AccountUtil.getInstance().getNowUser();
        now.setCorpId(1L);
        now.setCorpAuthed(true);
        now.setBeepAuthed(true);
        EmployeeEntity employee = new EmployeeEntity();
        employee.setAttr("[{\"name\":\"\u5ea7\u673a\",\"values\":[\"010-5555\"]}]");
        now.setEmployeeInfo(employee);
        awaitEngine();
        return app;
    }

    /** The call history, opened as the user opens it; stopEngine closes it. */
    public static ActivityController<VoipRecordActivity> openHistory() {
        ActivityController<VoipRecordActivity> history = Robolectric.buildActivity(VoipRecordActivity.class).setup();
        HISTORIES.add(history);
        return history;
    }

    /**
     * Waits for the call engine that the app starts once the user is online and its messages are
     * synced; what the app posted so far belongs to the set-up.
     */
    public static void awaitEngine() throws InterruptedException {
        if (!CoreHost.await(() -> VoiceEngine.getInstance().isStarted(), 10)) {
            throw new AssertionError("the app did not start the call engine (first sync handled: "
                    + LoginLogic.getInstance().syncHandled.get() + ")");
        }
        SEEN.clear();
        Collections.addAll(SEEN, rawPackets().toArray());
    }

    /**
     * The user calls the colleague Bob Chen (2008, a stored friend) from the call history: the
     * server finds the user in no conference, creates the call (the call screen opens as it starts)
     * and reports Bob's phone ringing, so the call is connected.
     */
    public static ActivityController<InCallActivity> callBob(Application app) throws Exception {
        long me = storeBob(app);
        openHistory();
        InCallPresenter.getInstance().createDoubleCallById(BOB, 0);
        inNoConference(me);
        if (!CoreHost.await(() -> seqOf("create") > 0, 10)) {
            ConferenceCall call = CallHandler.getInstance().getCurrentCall();
            throw new AssertionError("no create (call " + (call == null ? null : call.getState())
                    + ", online " + HiApplication.isOnline() + ", engine " + VoiceEngine.getInstance().isStarted()
                    + ", posted " + posted().stream().map(p -> p.split("\r\n", 2)[0]).toList() + ")");
        }
        ActivityController<InCallActivity> screen = Robolectric.buildActivity(InCallActivity.class,
                shadowOf(app).getNextStartedActivity()).setup();
        created(BOB, "Bob Chen");
        return screen;
    }

    /**
     * The server creates the 1:1 call that the app asked for with the user (peer, name) and reports
     * the peer's phone ringing, so the call is connected.
     */
    public static void created(long peer, String name) throws InterruptedException {
        created(peer, name, peer, name);
    }

    /**
     * As created(peer, name), the answer's member set listing first (first, firstName), then the
     * peer when the two differ.
     */
    public static void created(long first, String firstName, long peer, String name) throws InterruptedException {
        if (!CoreHost.await(() -> seqOf("create") > 0, 10)) {
            throw new AssertionError("no create");
        }
        String members = "<member_set><member imid=\"" + first + "\" lid=\"\" name=\"" + firstName + "\" state=\"0\" />"
                + (first == peer ? "" : "<member imid=\"" + peer + "\" lid=\"\" name=\"" + name + "\" state=\"0\" />")
                + "</member_set>";
        route("multimedia 1.0 A " + seqOf("create") + "\r\nmethod:create\r\ncode:200\r\ncid:" + CID + "\r\ntype:1"
                + "\r\nrelay_id:12345\r\norder_conf:1\r\nid:" + peer + "\r\nuid:" + AccountUtil.getInstance().getImid()
                + "\r\nplat:android\r\ncontent-type:text\r\ncontent-length:" + members.length(), members);
        awaitState(ConferenceCall.CallState.CONNECTED);
    }

    /**
     * Bob Chen (2008, a stored friend) calls the user: the server notifies the call, and the app
     * opens the call screen, ringing.
     */
    public static ActivityController<InCallActivity> bobCalls(Application app) throws Exception {
        long me = storeBob(app);
        String conference = "<conference><inviter imid=\"" + BOB + "\" lid=\"bob\" name=\"Bob Chen\" />"
                + "<member_set><member imid=\"" + me + "\" lid=\"me\" name=\"me\" state=\"0\" /></member_set></conference>";
        route("multimedia 1.0 N 0\r\nmethod:create_notify\r\nuid:" + BOB + "\r\ns_basemsgid:" + System.nanoTime()
                + "\r\ntype:1\r\nid:" + me + "\r\ncid:" + CID + "\r\nring:1\r\nplat:mac\r\nversion:3.0\r\ncontent-type:text"
                + "\r\ncontent-length:" + conference.length(), conference);
        awaitState(ConferenceCall.CallState.INCOMING);
        return Robolectric.buildActivity(InCallActivity.class, shadowOf(app).getNextStartedActivity()).setup();
    }

    /** The server finds the user in no other conference and accepts the join: the call is active. */
    public static void joined() throws InterruptedException {
        inNoConference(AccountUtil.getInstance().getImid());
        if (!CoreHost.await(() -> seqOf("join") > 0, 10)) {
            throw new AssertionError("no join");
        }
        route("multimedia 1.0 A " + seqOf("join") + "\r\nmethod:join\r\ncode:200\r\ntype:1\r\ncid:" + CID
                + "\r\nrelay_id:123\r\nkeepalive:0", "");
        awaitState(ConferenceCall.CallState.ACTIVE);
    }

    /** The server finds the user (me) in no conference. */
    public static void inNoConference(long me) throws InterruptedException {
        if (!CoreHost.await(() -> seqOf("query_usrconf") > 0, 10)) {
            throw new AssertionError("no conference query");
        }
        route("multimedia 1.0 A " + seqOf("query_usrconf") + "\r\nmethod:query_usrconf\r\nuid:" + me
                + "\r\ncid:0\r\ncode:200\r\nstatus:0\r\nplat:android\r\ncontent-type:text\r\ncontent-length:14",
                "<conf_set />\r\n");
    }

    private static long storeBob(Application app) throws InterruptedException {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        awaitEngine();
        Friend bob = new Friend(BOB);
        bob.name = "Bob Chen";
        bob.nickname = "Bob Chen";
        bob.validated = 1;
        bob.setIdentity(1);
        ContactManager.getInstance().saveFriends(Collections.singletonList(bob));
        return AccountUtil.getInstance().getImid();
    }

    /** Bob answers: the server tells that he joined, and the call is active. */
    public static void bobAnswers() throws InterruptedException {
        String joined = "<join_notify>\r\n    <member imid=\"" + BOB + "\" lid=\"bob\" name=\"Bob Chen\" />\r\n</join_notify>";
        route("multimedia 1.0 N 0\r\nmethod:join_notify\r\nuid:" + BOB + "\r\ns_basemsgid:" + System.nanoTime()
                + "\r\ntype:1\r\ncid:" + CID + "\r\nid:" + BOB + "\r\nplat:mac\r\nkeepalive:0\r\ncontent-type:text\r\ncontent-length:"
                + joined.length(), joined);
        awaitState(ConferenceCall.CallState.ACTIVE);
    }

    private static void awaitState(ConferenceCall.CallState state) throws InterruptedException {
        if (!CoreHost.await(() -> CallHandler.getInstance().getCurrentCall() != null
                && CallHandler.getInstance().getCurrentCall().getState() == state, 10)) {
            throw new AssertionError("the call did not get " + state);
        }
    }

    /** What the app posted since its call engine started in this test. */
    public static List<String> posted() {
        List<String> packets = new ArrayList<>();
        for (Object bytes : rawPackets()) {
            if (!SEEN.contains(bytes)) {
                packets.add(new String((byte[]) bytes, StandardCharsets.UTF_8));
            }
        }
        return packets;
    }

    private static List<Object> rawPackets() {
        try {
            Field sessions = Class.forName("com.baidu.hi.hicore.sessionJNI").getDeclaredField("SESSIONS");
            sessions.setAccessible(true);
            List<Object> packets = new ArrayList<>();
            for (Object session : ((Map<?, ?>) sessions.get(null)).values()) {
                Field outbox = session.getClass().getDeclaredField("outbox");
                outbox.setAccessible(true);
                synchronized (session) {
                    packets.addAll((List<?>) outbox.get(session));
                }
            }
            return packets;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The seq of the latest call packet posted with this method, or 0. */
    public static int seqOf(String method) {
        int seq = 0;
        for (String packet : posted()) {
            String[] head = packet.split("\r\n", 2)[0].split("\n");
            if (head[0].startsWith("multimedia ") && Arrays.asList(head).contains("method:" + method)) {
                seq = Math.max(seq, Integer.parseInt(head[0].split(" ")[3]));
            }
        }
        return seq;
    }

    public static void route(String head, String body) {
        String packet = head + "\r\n\r\n" + body;
        NetManager.getInstance().getResponseRouter()
                .buildResponse(BaseResponse.parse(packet.getBytes(StandardCharsets.UTF_8)), null);
    }
}
