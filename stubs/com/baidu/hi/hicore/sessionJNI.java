// Stand-in for com.baidu.hi.hicore.sessionJNI, the JNI side of the chat core (native library
// hicore-jni), which does not run on the JVM. This one keeps everything in memory and answers
// only from what the app gave it:
// - the SWIG structs (login info and result, messages, risk parameters) are field maps behind
//   their pointers; a struct set into another is copied, as C copies a struct member;
// - an environment makes sessions; a session counts its sequence numbers and log ids, keeps its
//   callbacks and its login state, and tells the state callback each change (on one callback
//   thread, as the native core does): login reports LS_LOGGING and then LS_LOGGEDIN with code 200
//   (success, as the app reads it) and a result echoing the account, tokens and uid of the login
//   info (an account and password login, which carries no uid and no sign-in token, gets an id
//   made from the account and a new token); logout and cancelLogin report
//   LS_UNLOGIN, goOffline and a lost network LS_OFFLINE; once the logged-in app posts login_ready
//   the notify callback gets the event that the native core raises after a login (onError code 1000006);
// - posted messages are kept in the session's outbox and accepted only when logged in; a chat
//   message (msg_request, tmsg_request) is delivered: it leaves the outbox and its ack goes to
//   notify (code 200, the message's number in its chat and a server message id made from the
//   server time, see answerMessageRequest), and the delivered message is held (the server's
//   store, shared by all sessions) and pushed as msg_notify to the sessions logged in as its receiver;
//   get_list_change is answered from what is held: for the latest contacts (list type 7) the
//   user's chats as change_set/info with unread counts and latest messages, paged (code 210
//   while more pages follow), for the friend list (list type 1) from the friendships it keeps,
//   for the group, topic and other lists nothing changed (the stand-in holds none); the timestamp
//   query (timestamp user) answers the friendships' time for the friends and teams and 0 for the
//   other lists for the same reason, the teams (friend get_team) from the friendships and the
//   latest topics (topic get_latest_topics) with an empty list; the friendships are those that
//   friend add, add_ack and delete make or end between the accounts signed in to it, each told to
//   both users (friend_change), see answerFriendship; a chat's history (batch_get_diff_msgs) is answered with the page of its held
//   messages that the request asks for; imagesvr is answered with the image relay's address when
//   the settings name its ports (hi.image.server.ports; the host hi.image.server, by default this
//   machine); a keep-alive is answered with its ack (onError code 1000005); a contact query
//   is answered with the asked users that signed in to it (their accounts as names, and the
//   nickname and signature each set with user set, which is kept) and with the file helper, the
//   account that the server holds for every user (see SERVER_ACCOUNTS), else refused;
//   a read ack (msg_read_ack) keeps the user's read position in each acked chat (its unread in
//   get_list_change counts from there), is answered (code 200) and goes to his other sessions
//   as msg_read_ack_notify; a receipt's ack names those of its receivers who haven't read it
//   (a single chat's other end, a group's or topic's other members: those who posted to it), and
//   each one's first read of it (msg_receipt_ack) is told to the sender with those left
//   (msg_receipt_ack_notify);
//   forcesendfail fails every kept message
//   back through onError with the bytes that were sent; a user query for the "key" field, sent
//   while logged in, is answered with the user database key as the core hands it over (onError
//   code 1000020: first keyC, type 1, then keyB, type 0), keyB derived from the uid that the query
//   names (the same user always gets the same key) and keyC being keyB ciphered as text, which
//   decryptUserKey turns back into keyB;
// - a message delete (msg_delete) and recall (msg_cancel) are answered from what is held (see
//   answerDeleteOrCancel): a delete leaves the deleting user's history and his sessions are told,
//   a recall of one's own message leaves the store and both ends' sessions are told;
// - the ciphers are AES with a key of the stand-in's own (decrypting what it encrypted gives the
//   input back), user codes are the user id in base 36, and pinyin comes from pinyin4j;
// - there is no network: a name looked up resolves to nothing, a network check fails.
package com.baidu.hi.hicore;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class sessionJNI {
    /** onError code of a keep-alive ack. */
    public static final long ERR_KEEP_ALIVE_ACK = 1000005L;
    /** onError code of a message that was failed by forcesendfail. */
    public static final long ERR_SEND_FAILED = 1000001L;
    /** onError code that hands over the user database key (the type says keyC 1 or keyB 0). */
    public static final long ERR_USER_KEY = 1000020L;
    /** Code of a successful login, with LS_LOGGEDIN and as the result's ack code. */
    public static final long LOGIN_OK = 200L;
    /** Code of a delivered chat message in its ack. */
    public static final int ACK_OK = 200;
    /** onError code that the core raises once a login is through (the app's XPLogin success). */
    public static final long EVT_LOGIN_SUCCESS = 1000006L;
    /** Code of a list-change answer that has more pages to follow. */
    public static final int LIST_MORE = 210;

    private static final AtomicLong NEXT_POINTER = new AtomicLong(0x1000);
    /** The newest message id given out: ids rise across all sessions, as the server's do. */
    private static final AtomicLong LAST_MSG_ID = new AtomicLong();
    private static final ExecutorService CALLBACKS = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "hicore-stand-in");
        t.setDaemon(true);
        return t;
    });

    // ---- structs ----

    private static final class Struct {
        final Map<String, Object> fields = new HashMap<>();
    }

    private static final Map<Long, Struct> STRUCTS = new ConcurrentHashMap<>();
    private static final Map<Struct, Long> EMBEDDED = new IdentityHashMap<>();

    private static long newPointer() {
        return NEXT_POINTER.getAndAdd(16);
    }

    private static long newStruct() {
        long ptr = newPointer();
        STRUCTS.put(ptr, new Struct());
        return ptr;
    }

    private static Struct struct(long ptr) {
        Struct s = STRUCTS.get(ptr);
        if (s == null) {
            throw new NullPointerException("no struct at " + ptr);
        }
        return s;
    }

    private static void deleteStruct(long ptr) {
        Struct s = STRUCTS.remove(ptr);
        if (s != null) {
            forgetEmbedded(s);
        }
    }

    private static void forgetEmbedded(Struct s) {
        synchronized (EMBEDDED) {
            for (Object v : s.fields.values()) {
                if (v instanceof Struct) {
                    Long p = EMBEDDED.remove(v);
                    if (p != null) {
                        STRUCTS.remove(p);
                    }
                    forgetEmbedded((Struct) v);
                }
            }
        }
    }

    private static Object copy(Object value) {
        if (value instanceof byte[]) {
            return ((byte[]) value).clone();
        }
        if (value instanceof Struct) {
            Struct c = new Struct();
            for (Map.Entry<String, Object> e : ((Struct) value).fields.entrySet()) {
                c.fields.put(e.getKey(), copy(e.getValue()));
            }
            return c;
        }
        return value;
    }

    private static void setField(long ptr, String field, Object value) {
        Struct s = struct(ptr);
        synchronized (s) {
            s.fields.put(field, copy(value));
        }
    }

    private static Object getField(long ptr, String field) {
        Struct s = struct(ptr);
        synchronized (s) {
            return copy(s.fields.get(field));
        }
    }

    /** Copies the struct at valuePtr into the member (0 clears it). */
    private static void setStructField(long ptr, String field, long valuePtr) {
        Struct s = struct(ptr);
        Struct value = valuePtr == 0 ? null : (Struct) copy(struct(valuePtr));
        synchronized (s) {
            Object old = s.fields.put(field, value);
            if (old instanceof Struct) {
                synchronized (EMBEDDED) {
                    Long p = EMBEDDED.remove(old);
                    if (p != null) {
                        STRUCTS.remove(p);
                    }
                }
            }
        }
    }

    /** The address of the member struct, made empty on first use, as a C member always exists. */
    private static long structField(long ptr, String field) {
        Struct s = struct(ptr);
        Struct member;
        synchronized (s) {
            member = (Struct) s.fields.get(field);
            if (member == null) {
                member = new Struct();
                s.fields.put(field, member);
            }
        }
        synchronized (EMBEDDED) {
            Long p = EMBEDDED.get(member);
            if (p == null) {
                p = newPointer();
                EMBEDDED.put(member, p);
                STRUCTS.put(p, member);
            }
            return p;
        }
    }

    private static Object memberField(Struct s, String member, String field) {
        Object m = s.fields.get(member);
        return m instanceof Struct ? ((Struct) m).fields.get(field) : null;
    }

    // ---- callbacks (director objects) ----

    private static final Map<Long, Object> DIRECTORS = new ConcurrentHashMap<>();

    private static long newDirector() {
        return newPointer();
    }

    private static void connect(Object self, long ptr) {
        DIRECTORS.put(ptr, self);
    }

    public static long new_ILoginCallback() {
        return newDirector();
    }

    public static void delete_ILoginCallback(long jarg1) {
        DIRECTORS.remove(jarg1);
    }

    public static void ILoginCallback_director_connect(ILoginCallback obj, long cptr, boolean mem_own, boolean weak_global) {
        connect(obj, cptr);
    }

    public static void ILoginCallback_change_ownership(ILoginCallback obj, long cptr, boolean take_or_release) {
    }

    public static long ILoginCallback_SWIGUpcast(long jarg1) {
        return jarg1;
    }

    /** The base class's notify does nothing; the app's subclass gets the calls. */
    public static void ILoginCallback_notify__SWIG_0(long jarg1, ILoginCallback jarg1_, int jarg2, long jarg3, long jarg4, LoginResult_T jarg4_) {
    }

    public static void ILoginCallback_notify__SWIG_1(long jarg1, ILoginCallback jarg1_, int jarg2, long jarg3) {
    }

    public static long new_ILogCallback() {
        return newDirector();
    }

    public static void delete_ILogCallback(long jarg1) {
        DIRECTORS.remove(jarg1);
    }

    public static void ILogCallback_director_connect(ILogCallback obj, long cptr, boolean mem_own, boolean weak_global) {
        connect(obj, cptr);
    }

    public static void ILogCallback_change_ownership(ILogCallback obj, long cptr, boolean take_or_release) {
    }

    public static void ILogCallback_d(long jarg1, ILogCallback jarg1_, byte[] jarg2, int jarg3) {
    }

    public static void ILogCallback_i(long jarg1, ILogCallback jarg1_, byte[] jarg2, int jarg3) {
    }

    public static void ILogCallback_w(long jarg1, ILogCallback jarg1_, byte[] jarg2, int jarg3) {
    }

    public static void ILogCallback_e(long jarg1, ILogCallback jarg1_, byte[] jarg2, int jarg3) {
    }

    public static long new_IEvtCallback() {
        return newDirector();
    }

    public static void delete_IEvtCallback(long jarg1) {
        DIRECTORS.remove(jarg1);
    }

    public static void IEvtCallback_director_connect(IEvtCallback obj, long cptr, boolean mem_own, boolean weak_global) {
        connect(obj, cptr);
    }

    public static void IEvtCallback_change_ownership(IEvtCallback obj, long cptr, boolean take_or_release) {
    }

    public static long IEvtCallback_SWIGUpcast(long jarg1) {
        return jarg1;
    }

    public static void IEvtCallback_notify(long jarg1, IEvtCallback jarg1_, byte[] jarg2, int jarg3, long jarg4) {
    }

    public static void IEvtCallback_onError(long jarg1, IEvtCallback jarg1_, long jarg2, int jarg3, byte[] jarg4, int jarg5) {
    }

    public static void IEvtCallback_onRiskInfoRequired(long jarg1, IEvtCallback jarg1_, long jarg2, risk_params jarg2_) {
    }

    public static void IEvtCallback_onDnsLookup(long jarg1, IEvtCallback jarg1_, byte[] jarg2, int jarg3, int jarg4) {
    }

    /** The base class knows no APN. */
    public static String IEvtCallback_onApnInfo(long jarg1, IEvtCallback jarg1_) {
        return "";
    }

    public static void delete_IHiCoreCallback(long jarg1) {
        DIRECTORS.remove(jarg1);
    }

    public static long new_IHiCoreNetDetectCallback() {
        return newDirector();
    }

    public static void delete_IHiCoreNetDetectCallback(long jarg1) {
        DIRECTORS.remove(jarg1);
    }

    public static void IHiCoreNetDetectCallback_director_connect(IHiCoreNetDetectCallback obj, long cptr, boolean mem_own, boolean weak_global) {
        connect(obj, cptr);
    }

    public static void IHiCoreNetDetectCallback_change_ownership(IHiCoreNetDetectCallback obj, long cptr, boolean take_or_release) {
    }

    public static void IHiCoreNetDetectCallback_reportNetStatus(long jarg1, IHiCoreNetDetectCallback jarg1_, String jarg2) {
    }

    // ---- environment and sessions ----

    private static final class Env {
        boolean initialized;
        String path;
        int logLevel;
        ILogCallback logCallback;
    }

    private static final class Session {
        final String config;
        boolean initialized;
        long seq;
        long logid;
        LoginState_T state = LoginState_T.LS_UNLOGIN;
        ILoginCallback stateCallback;
        IEvtCallback notifyCallback;
        boolean networkUp = true;
        boolean ipV6;
        String apn;
        String lastConnectInfo = "";
        long lastKeepAlive;
        long acks;
        /** The user id that the session is logged in as (null when not logged in). */
        String uid;
        final List<byte[]> outbox = new ArrayList<>();
        /** The messages this session sent, by the seq of the request that sent them (a resend of one is the same message). */
        final Map<String, HeldMessage> sent = new HashMap<>();

        Session(String config) {
            this.config = config;
        }
    }

    private static final Map<Long, Env> ENVS = new ConcurrentHashMap<>();
    private static final Map<Long, Session> SESSIONS = new ConcurrentHashMap<>();

    public static long new_HiCoreEnv() {
        long ptr = newPointer();
        ENVS.put(ptr, new Env());
        return ptr;
    }

    public static void delete_HiCoreEnv(long jarg1) {
        ENVS.remove(jarg1);
    }

    private static Env env(long ptr) {
        Env e = ENVS.get(ptr);
        if (e == null) {
            throw new NullPointerException("no environment at " + ptr);
        }
        return e;
    }

    public static boolean HiCoreEnv_initEnv(long jarg1, HiCoreEnv jarg1_, String jarg2) {
        Env e = env(jarg1);
        synchronized (e) {
            e.path = jarg2;
            e.initialized = true;
        }
        return true;
    }

    public static boolean HiCoreEnv_deinitEnv(long jarg1, HiCoreEnv jarg1_) {
        Env e = env(jarg1);
        synchronized (e) {
            boolean was = e.initialized;
            e.initialized = false;
            return was;
        }
    }

    public static void HiCoreEnv_set_log_callback(long jarg1, HiCoreEnv jarg1_, long jarg2, ILogCallback jarg2_) {
        env(jarg1).logCallback = jarg2_;
    }

    public static void HiCoreEnv_enableLog(long jarg1, HiCoreEnv jarg1_, int jarg2) {
        env(jarg1).logLevel = jarg2;
    }

    /** A new session for the config; 0 when the environment is not initialized. */
    public static long HiCoreEnv_createSession(long jarg1, HiCoreEnv jarg1_, String jarg2) {
        if (!env(jarg1).initialized) {
            return 0;
        }
        long ptr = newPointer();
        SESSIONS.put(ptr, new Session(jarg2));
        return ptr;
    }

    public static void HiCoreEnv_destroySession(long jarg1, HiCoreEnv jarg1_, long jarg2, HiCoreSession jarg2_) {
        SESSIONS.remove(jarg2);
    }

    public static long HiCoreSession_SWIGUpcast(long jarg1) {
        return jarg1;
    }

    public static void delete_HiCoreSession(long jarg1) {
        SESSIONS.remove(jarg1);
    }

    public static void delete_IHiCoreSession(long jarg1) {
        SESSIONS.remove(jarg1);
    }

    private static Session session(long ptr) {
        Session s = SESSIONS.get(ptr);
        if (s == null) {
            throw new NullPointerException("no session at " + ptr);
        }
        return s;
    }

    public static boolean IHiCoreSession_initSession(long jarg1, IHiCoreSession jarg1_) {
        Session s = session(jarg1);
        synchronized (s) {
            s.initialized = true;
        }
        return true;
    }

    public static boolean IHiCoreSession_deinitSession(long jarg1, IHiCoreSession jarg1_) {
        Session s = session(jarg1);
        synchronized (s) {
            boolean was = s.initialized;
            s.initialized = false;
            s.state = LoginState_T.LS_UNLOGIN;
            s.outbox.clear();
            return was;
        }
    }

    public static void IHiCoreSession_set_state_callback(long jarg1, IHiCoreSession jarg1_, long jarg2, ILoginCallback jarg2_) {
        Session s = session(jarg1);
        synchronized (s) {
            s.stateCallback = jarg2_;
        }
    }

    public static void IHiCoreSession_set_notify_callback(long jarg1, IHiCoreSession jarg1_, long jarg2, IEvtCallback jarg2_) {
        Session s = session(jarg1);
        synchronized (s) {
            s.notifyCallback = jarg2_;
        }
    }

    public static long IHiCoreSession_seq(long jarg1, IHiCoreSession jarg1_) {
        Session s = session(jarg1);
        synchronized (s) {
            return ++s.seq;
        }
    }

    public static long IHiCoreSession_next_logid(long jarg1, IHiCoreSession jarg1_) {
        Session s = session(jarg1);
        synchronized (s) {
            return ++s.logid;
        }
    }

    /** Remembers the APN to connect through; the answer is the log id of the request. */
    public static long IHiCoreSession_relocate_ip(long jarg1, IHiCoreSession jarg1_, String jarg2) {
        Session s = session(jarg1);
        synchronized (s) {
            s.apn = jarg2;
            return ++s.logid;
        }
    }

    private static void tell(final ILoginCallback cb, final LoginState_T state, final long err, final LoginResult_T result) {
        if (cb == null) {
            return;
        }
        // Always the overload with the result (null when there is none): it is the one that the
        // app's callback (push.hicore.a.LoginCallback) overrides.
        CALLBACKS.execute(() -> cb.notify(state, err, result));
    }

    /** The login result of a login: what the login info said, echoed back. */
    private static LoginResult_T resultOf(Struct info, long logid) {
        LoginResult_T result = new LoginResult_T();
        long r = LoginResult_T.getCPtr(result);
        Struct res = struct(r);
        synchronized (info) {
            res.fields.put("ack_code", LOGIN_OK);
            res.fields.put("logid", logid);
            res.fields.put("imid", imidOf(info));
            res.fields.put("server_time", String.valueOf(System.currentTimeMillis() / 1000));
            Struct ack = new Struct();
            ack.fields.put("account", info.fields.get("account"));
            ack.fields.put("stoken", memberField(info, "ext", "stoken"));
            ack.fields.put("ptoken", memberField(info, "ext", "ptoken"));
            ack.fields.put("hi_uss", memberField(info, "ext", "hiuss"));
            ack.fields.put("bduss_login", bdussOf(info));
            ack.fields.put("lidtype", memberField(info, "ext", "lidtype"));
            ack.fields.put("cache_ip", memberField(info, "ext", "cache_ip"));
            ack.fields.put("cache_port", memberField(info, "ext", "cache_port"));
            byte[] sessionId = new byte[16];
            new SecureRandom().nextBytes(sessionId);
            ack.fields.put("sessionid", sessionId);
            ack.fields.put("sessionidlength", sessionId.length);
            res.fields.put("ext", ack);
        }
        return result;
    }

    /**
     * The user id of a login: the uid that the info carries (a Passport login), else, for an
     * account and password login, a number made from the account (the same account always gets
     * the same id).
     */
    private static String imidOf(Struct info) {
        Object uid = memberField(info, "ext", "uid");
        if (uid instanceof String && !((String) uid).isEmpty()) {
            return (String) uid;
        }
        Object account = info.fields.get("account");
        if (!(account instanceof String) || ((String) account).isEmpty()) {
            return (String) uid;
        }
        BigInteger n = new BigInteger(1, digest("hicore stand-in imid " + account));
        return n.mod(BigInteger.valueOf(1000000000L)).add(BigInteger.ONE).toString();
    }

    /**
     * The sign-in token of a login: the one that the info carries (a Passport login), else, for an
     * account and password login, a new one for this session.
     */
    private static Object bdussOf(Struct info) {
        Object bduss = memberField(info, "ext", "bduss_login");
        if ((bduss instanceof String && !((String) bduss).isEmpty()) || info.fields.get("account") == null) {
            return bduss;
        }
        byte[] token = new byte[24];
        new SecureRandom().nextBytes(token);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(token);
    }

    /** Starts a login with this info: false when the session isn't initialized, has no info or is logged in. */
    public static boolean IHiCoreSession_login(long jarg1, IHiCoreSession jarg1_, long jarg2, LoginInfo_T jarg2_, long jarg3, ILoginCallback jarg3_) {
        Session s = session(jarg1);
        if (jarg2 == 0) {
            return false;
        }
        Struct info = (Struct) copy(struct(jarg2));
        ILoginCallback cb;
        long logid;
        synchronized (s) {
            if (!s.initialized || s.state == LoginState_T.LS_LOGGEDIN || s.state == LoginState_T.LS_LOGGING) {
                return false;
            }
            if (jarg3_ != null) {
                s.stateCallback = jarg3_;
            }
            cb = s.stateCallback;
            logid = ++s.logid;
            s.state = LoginState_T.LS_LOGGING;
        }
        tell(cb, LoginState_T.LS_LOGGING, 0, null);
        synchronized (s) {
            if (s.state != LoginState_T.LS_LOGGING) {
                return true;
            }
            if (!s.networkUp) {
                s.state = LoginState_T.LS_OFFLINE;
                tell(cb, LoginState_T.LS_OFFLINE, 0, null);
                return true;
            }
            s.state = LoginState_T.LS_LOGGEDIN;
            s.uid = imidOf(info);
            if (info.fields.get("account") instanceof String) {
                USERS.put(s.uid, (String) info.fields.get("account"));
            }
            s.lastConnectInfo = "account=" + info.fields.get("account") + ";logid=" + logid;
        }
        tell(cb, LoginState_T.LS_LOGGEDIN, LOGIN_OK, resultOf(info, logid));
        return true;
    }

    private static boolean moveTo(long ptr, LoginState_T target, LoginState_T... from) {
        Session s = session(ptr);
        ILoginCallback cb;
        synchronized (s) {
            boolean allowed = false;
            for (LoginState_T f : from) {
                allowed |= s.state == f;
            }
            if (!allowed) {
                return false;
            }
            s.state = target;
            if (target == LoginState_T.LS_UNLOGIN) {
                s.outbox.clear();
                s.uid = null;
            }
            cb = s.stateCallback;
        }
        tell(cb, target, 0, null);
        return true;
    }

    public static boolean IHiCoreSession_logout(long jarg1, IHiCoreSession jarg1_) {
        return moveTo(jarg1, LoginState_T.LS_UNLOGIN, LoginState_T.LS_LOGGEDIN, LoginState_T.LS_OFFLINE, LoginState_T.LS_LOGGING);
    }

    public static boolean IHiCoreSession_cancelLogin(long jarg1, IHiCoreSession jarg1_) {
        return moveTo(jarg1, LoginState_T.LS_UNLOGIN, LoginState_T.LS_LOGGING);
    }

    public static boolean IHiCoreSession_goOffline(long jarg1, IHiCoreSession jarg1_) {
        return moveTo(jarg1, LoginState_T.LS_OFFLINE, LoginState_T.LS_LOGGEDIN, LoginState_T.LS_LOGGING);
    }

    public static void IHiCoreSession_networkChanged(long jarg1, IHiCoreSession jarg1_, int jarg2) {
        Session s = session(jarg1);
        synchronized (s) {
            s.networkUp = jarg2 == NetworkChange_T.NW_CONNECTED.swigValue();
        }
        if (jarg2 == NetworkChange_T.NW_DISCONNECTED.swigValue()) {
            moveTo(jarg1, LoginState_T.LS_OFFLINE, LoginState_T.LS_LOGGEDIN, LoginState_T.LS_LOGGING);
        }
    }

    /** Keeps the bytes in the outbox: true when logged in and there is something to send. */
    private static boolean post(long ptr, byte[] data, long length) {
        return post(ptr, data, length, 0);
    }

    private static boolean post(long ptr, byte[] data, long length, long logid) {
        Session s = session(ptr);
        if (data == null || length <= 0) {
            return false;
        }
        byte[] bytes = new byte[(int) Math.min(length, data.length)];
        System.arraycopy(data, 0, bytes, 0, bytes.length);
        synchronized (s) {
            if (s.state != LoginState_T.LS_LOGGEDIN) {
                return false;
            }
            s.outbox.add(bytes);
        }
        answerKeyQuery(s, bytes);
        // The login is done once the app says it is ready (its user database open): the native
        // core then raises its login event on the notify callback.
        final IEvtCallback events;
        synchronized (s) {
            events = s.notifyCallback;
        }
        if (events != null && new String(bytes, StandardCharsets.UTF_8).matches("(?s)user [^\\r]*\\nmethod:login_ready\\n.*")) {
            CALLBACKS.execute(() -> events.onError(EVT_LOGIN_SUCCESS, 0, null, 0));
        }
        answerMessageRequest(s, bytes, logid);
        answerQuery(s, bytes, logid);
        answerDeleteOrCancel(s, bytes, logid);
        return true;
    }

    // ---- what the server holds: the chats delivered through it ----

    /**
     * A chat message that was delivered: its chat, ends, server ids (sessionId its s_msgid2, the
     * message's number in its chat) and body.
     */
    private static final class HeldMessage {
        final String version;
        final String seq;
        final int type;
        final String from;
        final String to;
        final BigInteger sessionId;
        final long baseMsgId;
        final String body;
        /** A receipt message's receipt mode as its sender wrote it, else null. */
        String receipt;
        /** A receipt's receivers who haven't read it (msg_receipt_ack) yet, by id (guarded by HELD). */
        java.util.Set<String> unread;

        HeldMessage(String version, String seq, int type, String from, String to, BigInteger sessionId,
                long baseMsgId, String body) {
            this.version = version;
            this.seq = seq;
            this.type = type;
            this.from = from;
            this.to = to;
            this.sessionId = sessionId;
            this.baseMsgId = baseMsgId;
            this.body = body;
        }

        /** The chat as the user sees it: the other end of a single chat, else the group or topic. */
        String chatOf(String uid) {
            return type == 1 && uid.equals(to) ? from : to;
        }

        /** The server time in seconds. */
        long seconds() {
            return (baseMsgId >> 20) / 1000;
        }

        /** As the server pushes it to the receiver (msg_notify), with the ids it gave it. */
        byte[] notifyPacket() {
            byte[] content = body.getBytes(StandardCharsets.UTF_8);
            String head = "msg " + version + " N " + seq + "\r\n"
                    + "method:msg_notify\r\n"
                    + "type:" + type + "\r\n"
                    + "from:" + from + "\r\n"
                    + "to:" + to + "\r\n"
                    + "msgid:" + seq + "\r\n"
                    + "time:" + (baseMsgId >> 20) + "\r\n"
                    + "basemsgid:" + baseMsgId + "\r\n"
                    + "s_basemsgid:" + baseMsgId + "\r\n"
                    + "s_msgid2:" + sessionId + "\r\n"
                    + (receipt == null ? "" : "receipt:" + receipt + "\r\n")
                    + "content-length:" + content.length + "\r\n"
                    + "content-type:text\r\n"
                    + "\r\n";
            byte[] h = head.getBytes(StandardCharsets.UTF_8);
            byte[] packet = Arrays.copyOf(h, h.length + content.length);
            System.arraycopy(content, 0, packet, h.length, content.length);
            return packet;
        }
    }

    /**
     * A single chat's message goes to the sessions logged in as its receiver as the server pushes
     * it (msg_notify).
     */
    private static void pushToReceiver(Session sender, HeldMessage m) {
        if (m.type != 1) {
            return;
        }
        final byte[] packet = m.notifyPacket();
        for (Session s : SESSIONS.values()) {
            final IEvtCallback cb;
            synchronized (s) {
                cb = s != sender && s.state == LoginState_T.LS_LOGGEDIN && m.to.equals(s.uid) ? s.notifyCallback : null;
            }
            if (cb != null) {
                CALLBACKS.execute(() -> cb.notify(packet, packet.length, 0));
            }
        }
    }

    /** Every chat message delivered, in the order delivered (the server's store, shared by all sessions). */
    private static final List<HeldMessage> HELD = new ArrayList<>();

    /** The messages delivered in each chat so far (guarded by HELD). */
    private static final Map<String, Long> CHAT_COUNTS = new HashMap<>();

    /** A request as the app writes it: first line, headers up to the CRLF line, then its body. */
    private static final class Request {
        String[] first;
        final Map<String, String> headers = new HashMap<>();
        String body = "";
    }

    private static Request parseRequest(byte[] bytes) {
        String text = new String(bytes, StandardCharsets.UTF_8);
        int end = text.indexOf("\r\n");
        if (end < 0) {
            return null;
        }
        String[] lines = text.substring(0, end).split("\n");
        Request r = new Request();
        r.first = lines[0].trim().split(" ");
        if (r.first.length != 4 || !"R".equals(r.first[2])) {
            return null;
        }
        for (int i = 1; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            if (colon > 0) {
                r.headers.put(lines[i].substring(0, colon).trim(), lines[i].substring(colon + 1).trim());
            }
        }
        r.body = text.substring(end + 2);
        return r;
    }

    private static long headerLong(Request r, String name, long otherwise) {
        return parseLong(r.headers.get(name), otherwise);
    }

    /**
     * The queries that the server answers from what it holds: the list changes (get_list_change)
     * and the list timestamps (timestamp user); the teams and latest topics, of which it holds
     * none, as empty lists (the friend list, its times and the teams: answerFriendship); the
     * user's reads (msg_read_ack). Each answer goes to notify with the request's seq.
     */
    private static void answerQuery(Session s, byte[] bytes, long logid) {
        Request r = parseRequest(bytes);
        if (r == null) {
            return;
        }
        if (answerFriendship(s, r, logid)) {
            return;
        }
        String method = r.headers.get("method");
        String answer;
        if ("query".equals(r.first[0]) && "get_list_change".equals(method)) {
            answer = listChange(r);
        } else if ("timestamp".equals(r.first[0]) && "user".equals(method)) {
            answer = listTimestamps(r);
        } else if ("friend".equals(r.first[0]) && "get_team".equals(method)
                || "topic".equals(r.first[0]) && "get_latest_topics".equals(method)) {
            answer = answerOf(r, ACK_OK, new HashMap<>(), "<" + method + "/>");
        } else if ("query".equals(r.first[0]) && "batch_get_diff_msgs".equals(method)) {
            answer = diffMessages(r);
        } else if ("imagesvr".equals(r.first[0]) && System.getProperty("hi.image.server.ports") != null) {
            answer = imageServer(r);
        } else if ("contact".equals(r.first[0]) && "query".equals(method)) {
            answer = contactQuery(r);
        } else if ("msg".equals(r.first[0]) && "msg_read_ack".equals(method)) {
            answer = readAck(s, r);
        } else if ("msg".equals(r.first[0]) && "msg_receipt_ack".equals(method)) {
            answer = receiptAck(s, r);
        } else if ("user".equals(r.first[0]) && "set".equals(method)) {
            answer = profileSet(s, r);
        } else {
            return;
        }
        final IEvtCallback cb;
        synchronized (s) {
            cb = s.notifyCallback;
        }
        if (cb != null) {
            final byte[] packet = answer.getBytes(StandardCharsets.UTF_8);
            CALLBACKS.execute(() -> cb.notify(packet, packet.length, logid));
        }
    }

    private static String answerOf(Request r, int code, Map<String, String> headers, String body) {
        StringBuilder a = new StringBuilder();
        a.append(r.first[0]).append(' ').append(r.first[1]).append(" A ").append(r.first[3]).append("\r\n");
        if (r.headers.containsKey("method")) {
            a.append("method:").append(r.headers.get("method")).append("\r\n");
        }
        a.append("code:").append(code).append("\r\n");
        for (Map.Entry<String, String> h : headers.entrySet()) {
            a.append(h.getKey()).append(':').append(h.getValue()).append("\r\n");
        }
        a.append("content-length:").append(body.getBytes(StandardCharsets.UTF_8).length).append("\r\n");
        a.append("content-type:text\r\n\r\n").append(body);
        return a.toString();
    }

    /**
     * The user's chats that the server holds, newest first: the single chats he is an end of, and
     * the groups and topics he posted to (the only members that the stand-in knows).
     */
    private static Map<String, List<HeldMessage>> chatsOf(String uid) {
        Map<String, List<HeldMessage>> chats = new java.util.LinkedHashMap<>();
        synchronized (HELD) {
            for (int i = HELD.size() - 1; i >= 0; i--) {
                HeldMessage m = HELD.get(i);
                if ((m.type == 1 ? uid.equals(m.from) || uid.equals(m.to) : uid.equals(m.from)) && !deletedBy(uid, m)) {
                    chats.computeIfAbsent(m.type + ":" + m.chatOf(uid), k -> new ArrayList<>()).add(m);
                }
            }
        }
        return chats;
    }

    /**
     * get_list_change: for the latest contacts (list type 7) the user's chats changed since the
     * request's timestamp (all of them for 0, mode list), a page from page_start of page_size, each
     * an info with its unread count (the messages from others after the user's read position in
     * it or his own last message, whichever is later), the
     * last read and last received server ids and its latest messages (latest_msg_count, newest
     * first) as the server pushes them; code 210 while more pages follow. The timestamp is the
     * time of the user's newest chat. Groups, topics and the other lists: the stand-in holds none,
     * so nothing changed (mode change, the request's timestamp); friends: answerFriendship.
     */
    private static String listChange(Request r) {
        String uid = r.headers.get("uid");
        String listType = r.headers.get("list_type");
        long since = headerLong(r, "timestamp", 0);
        Map<String, String> headers = new java.util.LinkedHashMap<>();
        headers.put("list_type", listType);
        if (!"7".equals(listType) || uid == null) {
            headers.put("timestamp", String.valueOf(since));
            headers.put("mode", "change");
            return answerOf(r, 200, headers, "<change_set></change_set>");
        }
        long newest = 0;
        List<List<HeldMessage>> changed = new ArrayList<>();
        for (List<HeldMessage> chat : chatsOf(uid).values()) {
            newest = Math.max(newest, chat.get(0).seconds());
            if (since <= 0 || chat.get(0).seconds() > since) {
                changed.add(chat);
            }
        }
        int start = (int) Math.max(0, headerLong(r, "page_start", 0));
        int size = (int) Math.max(1, headerLong(r, "page_size", changed.size() + 1));
        int perChat = (int) Math.max(1, headerLong(r, "latest_msg_count", 1));
        StringBuilder body = new StringBuilder("<change_set>");
        for (int i = start; i < Math.min(changed.size(), start + size); i++) {
            List<HeldMessage> chat = changed.get(i);
            HeldMessage last = chat.get(0);
            long lastRead = readPosition(uid, last.type + ":" + last.chatOf(uid));
            int unread = 0;
            for (HeldMessage m : chat) {
                if (uid.equals(m.from) || m.baseMsgId <= lastRead) {
                    lastRead = Math.max(lastRead, m.baseMsgId);
                    break;
                }
                unread++;
            }
            body.append("<info id=\"").append(last.chatOf(uid)).append("\" type=\"").append(last.type)
                    .append("\" unread_count=\"").append(unread)
                    .append("\" last_read=\"").append(lastRead)
                    .append("\" last_recv=\"").append(last.baseMsgId)
                    .append("\" last_recv_time=\"").append(last.seconds()).append("\">");
            for (int j = 0; j < Math.min(perChat, chat.size()); j++) {
                body.append("<latest_msg body=\"")
                        .append(Base64.getEncoder().encodeToString(chat.get(j).notifyPacket())).append("\"/>");
            }
            body.append("</info>");
        }
        body.append("</change_set>");
        headers.put("timestamp", String.valueOf(newest));
        headers.put("mode", since <= 0 ? "list" : "change");
        headers.put("count", String.valueOf(changed.size()));
        return answerOf(r, start + size < changed.size() ? LIST_MORE : ACK_OK, headers, body.toString());
    }

    /** How far each user has read each chat: the s_basemsgid read, by user and chat (guarded by HELD). */
    private static final Map<String, Long> READS = new HashMap<>();

    /** The s_basemsgid up to which the user has read the chat ("type:chat id"), 0 for none. */
    private static long readPosition(String uid, String chat) {
        synchronized (HELD) {
            Long read = READS.get(uid + "|" + chat);
            return read != null ? read : 0;
        }
    }

    /**
     * msg_read_ack: the user read each acked chat (ack type and chat_id) up to its message
     * (s_basemsgid; a read position never goes back); his other sessions are told
     * (msg_read_ack_notify with the same acks).
     */
    private static String readAck(Session s, Request r) {
        final String uid;
        synchronized (s) {
            uid = s.uid;
        }
        StringBuilder acks = new StringBuilder();
        java.util.regex.Matcher ack = java.util.regex.Pattern.compile("<ack\\b[^>]*>").matcher(r.body);
        while (ack.find() && uid != null) {
            Map<String, String> a = new HashMap<>();
            java.util.regex.Matcher attr = java.util.regex.Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(ack.group());
            while (attr.find()) {
                a.put(attr.group(1), attr.group(2));
            }
            long read = parseLong(a.get("s_basemsgid"), 0);
            synchronized (HELD) {
                READS.merge(uid + "|" + a.get("type") + ":" + a.get("chat_id"), read, Math::max);
            }
            acks.append("<ack type=\"").append(a.get("type")).append("\" chat_id=\"").append(a.get("chat_id"))
                    .append("\" s_msgid2=\"").append(a.get("s_msgid2")).append("\" s_basemsgid=\"").append(read)
                    .append("\"/>");
        }
        if (acks.length() > 0) {
            String body = "<msg_read_ack_notify>" + acks + "</msg_read_ack_notify>";
            final byte[] packet = ("msg " + r.first[1] + " N 0\r\nmethod:msg_read_ack_notify\r\ncode:" + ACK_OK
                    + "\r\ncontent-length:" + body.getBytes(StandardCharsets.UTF_8).length
                    + "\r\ncontent-type:text\r\n\r\n" + body).getBytes(StandardCharsets.UTF_8);
            for (Session other : SESSIONS.values()) {
                final IEvtCallback cb;
                synchronized (other) {
                    cb = other != s && other.state == LoginState_T.LS_LOGGEDIN && uid.equals(other.uid)
                            ? other.notifyCallback : null;
                }
                if (cb != null) {
                    CALLBACKS.execute(() -> cb.notify(packet, packet.length, 0));
                }
            }
        }
        return answerOf(r, ACK_OK, new HashMap<>(), "");
    }

    /**
     * msg_receipt_ack: the user read the receipt that its ack names (type, chat_id as he sees the
     * chat, s_msgid2, s_basemsgid); answered with code 200, 404 when no such receipt is held. The
     * first read by one of its receivers is told to the sender's sessions (msg_receipt_ack_notify
     * from the reader, the chat as the sender sees it, and unread_count, those left to read it).
     */
    private static String receiptAck(Session s, Request r) {
        final String uid;
        synchronized (s) {
            uid = s.uid;
        }
        Map<String, String> a = new HashMap<>();
        java.util.regex.Matcher ack = java.util.regex.Pattern.compile("<ack\\b([^>]*)/?>").matcher(r.body);
        java.util.regex.Matcher attr = java.util.regex.Pattern.compile("(\\w+)=\"([^\"]*)\"")
                .matcher(ack.find() ? ack.group(1) : "");
        while (attr.find()) {
            a.put(attr.group(1), attr.group(2));
        }
        HeldMessage m;
        int unread;
        synchronized (HELD) {
            m = uid == null ? null : heldFor(uid, a.get("type"), a.get("chat_id"), parseLong(a.get("s_basemsgid"), -1));
            if (m == null || m.unread == null) {
                return answerOf(r, 404, new HashMap<>(), "");
            }
            unread = m.unread.remove(uid) ? m.unread.size() : -1;
        }
        if (unread >= 0) {
            String body = "<msg_receipt_ack_notify><ack type=\"" + m.type + "\" chat_id=\"" + m.chatOf(m.from)
                    + "\" s_msgid2=\"" + m.sessionId + "\" s_basemsgid=\"" + m.baseMsgId + "\" msg_sender=\"" + m.from
                    + "\" unread_count=\"" + unread + "\"/></msg_receipt_ack_notify>";
            tellSessions(sessionsOf(m.from), "msg " + r.first[1] + " N 0\r\nmethod:msg_receipt_ack_notify\r\nfrom:" + uid
                    + "\r\ns_basemsgid:" + m.baseMsgId + "\r\ncontent-length:" + body.getBytes(StandardCharsets.UTF_8).length
                    + "\r\ncontent-type:text\r\n\r\n" + body, 0);
        }
        return answerOf(r, ACK_OK, new HashMap<>(), "");
    }

    /**
     * batch_get_diff_msgs: a page of a chat's messages that the server holds (the body's contact:
     * chat_type, chat_id, limit_count, start_s_basemsgid and stop_s_basemsgid, 0 for none), oldest
     * first, as the server pushes them. Forward (header is_forward 1) the newest ones up to the stop
     * id, else the oldest ones from the start id, the ids themselves included; result 210 while
     * more lie beyond the page, with the id of the page's far end as next_s_basemsgid. With the
     * header fromuid (a search by member) only that member's messages.
     */
    private static String diffMessages(Request r) {
        String uid = r.headers.get("uid");
        String fromUid = r.headers.get("fromuid");
        Map<String, String> contact = new HashMap<>();
        java.util.regex.Matcher a = java.util.regex.Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(r.body);
        while (a.find()) {
            contact.put(a.group(1), a.group(2));
        }
        String chatId = contact.get("chat_id");
        String type = contact.get("chat_type");
        boolean forward = "1".equals(r.headers.get("is_forward"));
        long start = parseLong(contact.get("start_s_basemsgid"), 0);
        long stop = parseLong(contact.get("stop_s_basemsgid"), 0);
        int limit = (int) Math.max(1, parseLong(contact.get("limit_count"), 0));
        List<HeldMessage> range = new ArrayList<>();
        synchronized (HELD) {
            for (HeldMessage m : HELD) {
                boolean inChat = String.valueOf(m.type).equals(type) && (m.type == 1
                        ? uid != null && (uid.equals(m.from) || uid.equals(m.to)) && m.chatOf(uid).equals(chatId)
                        : m.to.equals(chatId));
                inChat = inChat && (fromUid == null || fromUid.equals(m.from));
                if (inChat && !deletedBy(uid, m) && (forward ? stop == 0 || m.baseMsgId <= stop : m.baseMsgId >= start)) {
                    range.add(m);
                }
            }
        }
        int from = forward ? Math.max(0, range.size() - limit) : 0;
        int to = forward ? range.size() : Math.min(range.size(), limit);
        boolean more = forward ? from > 0 : to < range.size();
        StringBuilder body = new StringBuilder("<contact_set><contact chat_type=\"").append(type)
                .append("\" chat_id=\"").append(chatId).append("\" result=\"").append(more ? LIST_MORE : ACK_OK);
        if (from < to) {
            HeldMessage far = range.get(forward ? from : to - 1);
            body.append("\" next_s_basemsgid=\"").append(far.baseMsgId)
                    .append("\" next_s_msgid2=\"").append(far.sessionId);
        }
        body.append("\">");
        for (HeldMessage m : range.subList(from, to)) {
            body.append("<msgs body=\"").append(Base64.getEncoder().encodeToString(m.notifyPacket())).append("\"/>");
        }
        body.append("</contact></contact_set>");
        return answerOf(r, ACK_OK, new HashMap<>(), body.toString());
    }

    private static long parseLong(String value, long otherwise) {
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }

    /**
     * imagesvr: the image relay's address, from the settings hi.image.server (its host, by default
     * this machine) and hi.image.server.ports (its ports, comma-separated), with the connect count
     * that the request reports (times).
     */
    private static String imageServer(Request r) {
        String body = "<server ip=\"" + System.getProperty("hi.image.server", "127.0.0.1")
                + "\" ports=\"" + System.getProperty("hi.image.server.ports")
                + "\" times=\"" + headerLong(r, "times", 0) + "\"/>";
        return answerOf(r, 200, new HashMap<>(), body);
    }

    /** The users that signed in to the stand-in with an account: the account by user id. */
    private static final Map<String, String> USERS = new ConcurrentHashMap<>();

    /**
     * The accounts that the server holds for every user, by user id: the file helper, the
     * assistant account that carries the user's files between his devices.
     */
    private static final Map<String, String> SERVER_ACCOUNTS = java.util.Collections.singletonMap("2248282820", "filehelper");

    /**
     * What the signed-in users set on their own profile (user set): each attribute of the set's
     * account element (nickname, personal_comment, ...) as sent, by user id.
     */
    private static final Map<String, Map<String, String>> PROFILES = new ConcurrentHashMap<>();

    /**
     * contact query: each asked id (the query's id, ';'-separated) of a user who signed in or of
     * an account of the server (SERVER_ACCOUNTS), as a contact with that imid, the account as
     * baiduid and name (the name he gave), and the nickname and signature (personal_comment) that
     * he set; an id that the stand-in doesn't hold is left out, and a query for none of its users
     * is refused (code 404).
     */
    private static String contactQuery(Request r) {
        java.util.regex.Matcher id = java.util.regex.Pattern.compile("\\bid=\"([^\"]*)\"").matcher(r.body);
        StringBuilder body = new StringBuilder();
        for (String uid : id.find() ? id.group(1).split(";") : new String[0]) {
            if (USERS.containsKey(uid) || SERVER_ACCOUNTS.containsKey(uid)) {
                String account = xmlText(USERS.getOrDefault(uid, SERVER_ACCOUNTS.get(uid)));
                body.append("<contact imid=\"").append(uid).append("\" baiduid=\"").append(account)
                        .append("\" name=\"").append(account).append('"');
                Map<String, String> profile = PROFILES.getOrDefault(uid, new HashMap<>());
                for (String field : new String[] {"nickname", "personal_comment"}) {
                    if (profile.containsKey(field)) {
                        body.append(' ').append(field).append("=\"").append(profile.get(field)).append('"');
                    }
                }
                body.append("/>");
            }
        }
        return answerOf(r, body.length() > 0 ? 200 : 404, new HashMap<>(), "<contacts>" + body + "</contacts>");
    }

    /**
     * user set: the signed-in user's profile edit (the body's account element, its attributes
     * XML-escaped as sent) is kept for his contact queries; answered with code 200.
     */
    private static String profileSet(Session s, Request r) {
        String uid;
        synchronized (s) {
            uid = s.uid;
        }
        java.util.regex.Matcher account = java.util.regex.Pattern.compile("<account\\s([^>]*)/?>").matcher(r.body);
        if (uid == null || !account.find()) {
            return answerOf(r, 400, new HashMap<>(), "");
        }
        java.util.regex.Matcher a = java.util.regex.Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(account.group(1));
        Map<String, String> profile = PROFILES.computeIfAbsent(uid, k -> new ConcurrentHashMap<>());
        while (a.find()) {
            profile.put(a.group(1), a.group(2));
        }
        return answerOf(r, ACK_OK, new HashMap<>(), "");
    }

    private static String xmlText(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * timestamp user: the times of the user's lists as the server keeps them. The stand-in holds
     * no user data, block list, groups or topics, so each is 0 (never changed); the friends' and
     * the teams' times are put in by answerFriendship.
     */
    private static String listTimestamps(Request r) {
        String body = "<timestamp user_query=\"0\" friend_get_friend=\"0\" friend_get_block=\"0\""
                + " friend_get_team=\"0\" group_get_list=\"0\" topic_get_list=\"0\"/>";
        return answerOf(r, 200, new HashMap<>(), body);
    }

    /**
     * A chat message ("msg <version> R <seq>", "method:msg_request" or "tmsg_request", headers
     * "type", "from" and "to") is delivered: it leaves the outbox and its ack goes to notify as the
     * server sends it ("msg <version> A <seq>", the same method, code 200, "s_msgid2" the message's
     * number in its chat (1 for the first, the same for both ends of a single chat),
     * "s_basemsgid" the message's server id: the server time in ms shifted left by 20, the low bits
     * counting the session's acks, and for a receipt "unread_count", its receivers who haven't
     * read it yet: a single chat's other end, a group's or topic's other members that posted to it).
     */
    private static void answerMessageRequest(Session s, byte[] bytes, long logid) {
        String text = new String(bytes, StandardCharsets.UTF_8);
        int end = text.indexOf("\r\n");
        if (!text.startsWith("msg ") || end < 0) {
            return;
        }
        String[] lines = text.substring(0, end).split("\n");
        String[] first = lines[0].trim().split(" ");
        if (first.length != 4 || !"R".equals(first[2])) {
            return;
        }
        Map<String, String> headers = new HashMap<>();
        for (int i = 1; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            if (colon > 0) {
                headers.put(lines[i].substring(0, colon).trim(), lines[i].substring(colon + 1).trim());
            }
        }
        String method = headers.get("method");
        String from = headers.get("from");
        String to = headers.get("to");
        if (!"msg_request".equals(method) && !"tmsg_request".equals(method) || from == null || to == null) {
            return;
        }
        final IEvtCallback cb;
        long count;
        synchronized (s) {
            cb = s.notifyCallback;
            if (cb == null) {
                return;
            }
            s.outbox.remove(bytes);
            count = ++s.acks;
        }
        String type = headers.get("type");
        String ends = from.compareTo(to) <= 0 ? from + ":" + to : to + ":" + from;
        long baseMsgId = LAST_MSG_ID.accumulateAndGet((System.currentTimeMillis() << 20) | (count & 0xFFFFF),
                (last, next) -> Math.max(last + 1, next));
        int chatType;
        try {
            chatType = Integer.parseInt(type);
        } catch (NumberFormatException e) {
            chatType = 1;
        }
        HeldMessage held;
        synchronized (s) {
            held = s.sent.get(first[3]);
        }
        if (held != null) {
            // the client sent it again (its ack came late): the server answers with the message it holds
            ackMessageRequest(cb, first, method, held, logid);
            return;
        }
        synchronized (HELD) {
            long number = CHAT_COUNTS.merge(chatType + ":" + (chatType == 1 ? ends : to), 1L, Long::sum);
            held = new HeldMessage(first[1], first[3], chatType, from, to, BigInteger.valueOf(number), baseMsgId,
                    text.substring(end + 2));
            held.receipt = headers.get("receipt");
            if (held.receipt != null) {
                // its receivers: a single chat's other end, a group's or topic's other members (those
                // who posted to it, the only members that the stand-in knows)
                held.unread = new java.util.HashSet<>(chatType == 1
                        ? java.util.Collections.singleton(to) : java.util.Collections.emptySet());
                for (HeldMessage m : HELD) {
                    if (chatType != 1 && m.type == chatType && m.to.equals(to)) {
                        held.unread.add(m.from);
                    }
                }
                held.unread.remove(from);
            }
            HELD.add(held);
        }
        synchronized (s) {
            s.sent.put(first[3], held);
        }
        pushToReceiver(s, held);
        ackMessageRequest(cb, first, method, held, logid);
    }

    private static int unreadOf(HeldMessage held) {
        synchronized (HELD) {
            return held.unread.size();
        }
    }

    /** Acknowledges the message request (its first line's words in first) with the held message's ids. */
    private static void ackMessageRequest(IEvtCallback cb, String[] first, String method, HeldMessage held, long logid) {
        final byte[] ack = ("msg " + first[1] + " A " + first[3] + "\r\n"
                + "method:" + method + "\r\n"
                + "code:" + ACK_OK + "\r\n"
                + "s_msgid2:" + held.sessionId + "\r\n"
                + "s_basemsgid:" + held.baseMsgId + "\r\n"
                + (held.unread != null ? "unread_count:" + unreadOf(held) + "\r\n" : "")
                + "\r\n").getBytes(StandardCharsets.UTF_8);
        CALLBACKS.execute(() -> cb.notify(ack, ack.length, logid));
    }

    // ---- deleting and recalling messages (msg_delete, msg_cancel) ----

    /** The server ids of the held messages that each user deleted from his history, by user id (guarded by HELD). */
    private static final Map<String, java.util.Set<Long>> DELETED = new HashMap<>();

    /** Whether the user deleted the held message from his history (the caller holds HELD). */
    private static boolean deletedBy(String uid, HeldMessage m) {
        java.util.Set<Long> ids = DELETED.get(uid);
        return ids != null && ids.contains(m.baseMsgId);
    }

    /**
     * The held message that the user names (its type, the chat as he sees it and its s_basemsgid),
     * or null; the caller holds HELD.
     */
    private static HeldMessage heldFor(String uid, String type, String chatId, long baseMsgId) {
        for (HeldMessage m : HELD) {
            if (m.baseMsgId == baseMsgId && String.valueOf(m.type).equals(type) && m.chatOf(uid).equals(chatId)
                    && (m.type != 1 || uid.equals(m.from) || uid.equals(m.to)) && !deletedBy(uid, m)) {
                return m;
            }
        }
        return null;
    }

    /**
     * msg_delete and msg_cancel ("msg <version> R <seq>", a body of delete or cancel elements with
     * type, chat_id, s_msgid2 and s_basemsgid): answered with their ack, the same elements with the
     * result of each. A delete takes the message out of its user's history (the other end keeps
     * it), code 281 when some weren't held; the user's sessions are told (msg_delete_notify, the
     * deleted ones). A recall (only of one's own message) takes it out of what the server holds,
     * 404 when it isn't held; both ends' sessions (a group's: those who posted to it) are told
     * (msg_cancel_notify, from the sender).
     */
    private static void answerDeleteOrCancel(Session s, byte[] bytes, long logid) {
        Request r = parseRequest(bytes);
        String method = r == null ? null : r.headers.get("method");
        boolean delete = "msg_delete".equals(method);
        final String uid;
        final IEvtCallback cb;
        synchronized (s) {
            uid = s.uid;
            cb = s.notifyCallback;
        }
        if (!"msg".equals(r == null ? null : r.first[0]) || !delete && !"msg_cancel".equals(method) || uid == null || cb == null) {
            return;
        }
        String element = delete ? "delete" : "cancel";
        java.util.regex.Matcher e = java.util.regex.Pattern.compile("<" + element + "\\b([^>]*)/?>").matcher(r.body);
        StringBuilder answered = new StringBuilder();
        StringBuilder done = new StringBuilder();
        java.util.Set<String> told = new java.util.HashSet<>(java.util.Collections.singleton(uid));
        int failed = 0;
        while (e.find()) {
            Map<String, String> a = new HashMap<>();
            java.util.regex.Matcher attr = java.util.regex.Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(e.group(1));
            while (attr.find()) {
                a.put(attr.group(1), attr.group(2));
            }
            boolean found;
            synchronized (HELD) {
                HeldMessage m = heldFor(uid, a.get("type"), a.get("chat_id"), parseLong(a.get("s_basemsgid"), -1));
                found = m != null && (delete || uid.equals(m.from));
                if (found && delete) {
                    DELETED.computeIfAbsent(uid, k -> new java.util.HashSet<>()).add(m.baseMsgId);
                } else if (found) {
                    HELD.remove(m);
                    for (HeldMessage other : HELD) {
                        if (m.type != 1 && other.type == m.type && other.to.equals(m.to)) {
                            told.add(other.from);
                        }
                    }
                    if (m.type == 1) {
                        told.add(m.to);
                    }
                }
            }
            String item = "<" + element + " type=\"" + a.get("type") + "\" chat_id=\"" + a.get("chat_id")
                    + "\" s_msgid2=\"" + a.get("s_msgid2") + "\" s_basemsgid=\"" + a.get("s_basemsgid") + "\"";
            answered.append(item).append(" result=\"").append(found ? ACK_OK : 404).append("\"/>");
            if (found) {
                done.append(item).append("/>");
            } else {
                failed++;
            }
        }
        int code = failed == 0 ? ACK_OK : delete ? 281 : 404;
        final byte[] ack = answerOf(r, code, new HashMap<>(), "<" + method + ">" + answered + "</" + method + ">")
                .getBytes(StandardCharsets.UTF_8);
        CALLBACKS.execute(() -> cb.notify(ack, ack.length, logid));
        if (done.length() == 0) {
            return;
        }
        byte[] content = ("<" + method + ">" + done + "</" + method + ">").getBytes(StandardCharsets.UTF_8);
        byte[] head = ("msg " + r.first[1] + " N " + r.first[3] + "\r\n"
                + "method:" + method + "_notify\r\n"
                + "from:" + uid + "\r\n"
                + "content-length:" + content.length + "\r\n"
                + "content-type:text\r\n"
                + "\r\n").getBytes(StandardCharsets.UTF_8);
        final byte[] packet = Arrays.copyOf(head, head.length + content.length);
        System.arraycopy(content, 0, packet, head.length, content.length);
        for (Session other : SESSIONS.values()) {
            final IEvtCallback to;
            synchronized (other) {
                to = other.state == LoginState_T.LS_LOGGEDIN && told.contains(other.uid) ? other.notifyCallback : null;
            }
            if (to != null) {
                CALLBACKS.execute(() -> to.notify(packet, packet.length, 0));
            }
        }
    }

    /**
     * A user query for the "key" field ("user <version> R <seq>", "method:query", "uid:<id>", then
     * a body asking fields="key") gets the user's database key: keyC, then keyB.
     */
    private static void answerKeyQuery(Session s, byte[] bytes) {
        String text = new String(bytes, StandardCharsets.UTF_8);
        int end = text.indexOf("\r\n");
        if (!text.startsWith("user ") || end < 0 || !text.substring(end).contains("fields=\"key\"")) {
            return;
        }
        String method = null;
        String uid = null;
        for (String line : text.substring(0, end).split("\n")) {
            if (line.startsWith("method:")) {
                method = line.substring(7).trim();
            } else if (line.startsWith("uid:")) {
                uid = line.substring(4).trim();
            }
        }
        final IEvtCallback cb;
        synchronized (s) {
            cb = s.notifyCallback;
        }
        if (cb == null || !"query".equals(method) || uid == null || uid.isEmpty()) {
            return;
        }
        final byte[] keyB = userKey(uid).getBytes(StandardCharsets.US_ASCII);
        byte[] ciphered = new byte[keyB.length + 16];
        int n = crypt(Cipher.ENCRYPT_MODE, keyB, keyB.length, ciphered, ciphered.length);
        final byte[] keyC = Base64.getEncoder().encode(Arrays.copyOf(ciphered, n));
        CALLBACKS.execute(() -> cb.onError(ERR_USER_KEY, 1, keyC, keyC.length));
        CALLBACKS.execute(() -> cb.onError(ERR_USER_KEY, 0, keyB, keyB.length));
    }

    /** The stand-in's database key of a user: 32 hex digits, the same for the same uid. */
    private static String userKey(String uid) {
        StringBuilder hex = new StringBuilder();
        for (byte b : digest("hicore stand-in user key " + uid)) {
            hex.append(String.format(Locale.US, "%02x", b));
        }
        return hex.toString();
    }

    // ---- friendships ----

    /**
     * Each user's friends as the server keeps them: the friend's id and the time (in seconds, of
     * the friendship clock) of the last change, made (positive) or ended (negative). Guarded by
     * itself, as are FRIEND_REQUESTS and friendClock.
     */
    private static final Map<String, Map<String, Long>> FRIENDSHIPS = new HashMap<>();

    /** The friend requests waiting for their answer, "from>to". */
    private static final java.util.Set<String> FRIEND_REQUESTS = new java.util.HashSet<>();

    /** The time of the last friendship change: the server time in seconds, always rising. */
    private static long friendClock;

    /**
     * What the server does with friendships, between the accounts signed in to it (a friend
     * command naming another user is left to whoever plays the server): friend add (the
     * add_friend body's imid) keeps the request (code 200), or, when the other has asked for the
     * user already or is his friend, makes the friendship at once (code 444); friend add_ack with
     * agree 1 makes the friendship that the request it answers asked for, with agree 0 drops the
     * request (code 200; 404 when no such request waits); friend delete ends the friendship (code
     * 200, 404 when there was none). A friendship made or ended is told to both users' sessions
     * (friend_change, change 1 with validated 1 for a friend, change 2 for one no longer). The
     * friend list sync (get_list_change, list type 1) is answered from it: all the user's friends
     * for a timestamp of 0 (mode list), else those made and ended since (mode change: info and
     * delete_set), the friends' details left to a contact query (unknown_set), the list's time as
     * timestamp (for a user who never had a friend: nothing changed); the list timestamps (timestamp user) carry that time for the friends and the
     * teams, and the teams (friend get_team) are the one default team (tid 0) of the user's
     * friends. True when the request was one of these and is answered.
     */
    private static boolean answerFriendship(Session s, Request r, long logid) {
        String method = r.headers.get("method");
        String uid;
        synchronized (s) {
            uid = s.uid;
        }
        if (uid == null) {
            return false;
        }
        String answer;
        List<String[]> changes = new ArrayList<>();
        synchronized (FRIENDSHIPS) {
            if ("friend".equals(r.first[0]) && ("add".equals(method) || "add_ack".equals(method) || "delete".equals(method))) {
                java.util.regex.Matcher id = java.util.regex.Pattern.compile("\\bimid=\"(\\d+)\"").matcher(r.body);
                if (!id.find() || !USERS.containsKey(id.group(1))) {
                    return false;
                }
                String other = id.group(1);
                int code = ACK_OK;
                if ("add".equals(method)) {
                    if (FRIEND_REQUESTS.remove(other + ">" + uid) || isFriend(uid, other)) {
                        code = 444;
                        changes.add(befriend(uid, other, true));
                    } else {
                        FRIEND_REQUESTS.add(uid + ">" + other);
                    }
                } else if ("add_ack".equals(method)) {
                    if (!FRIEND_REQUESTS.remove(other + ">" + uid)) {
                        code = 404;
                    } else if (r.body.contains("agree=\"1\"")) {
                        changes.add(befriend(uid, other, true));
                    }
                } else if (isFriend(uid, other)) {
                    changes.add(befriend(uid, other, false));
                } else {
                    code = 404;
                }
                answer = answerOf(r, code, new HashMap<>(), "");
            } else if ("query".equals(r.first[0]) && "get_list_change".equals(method) && "1".equals(r.headers.get("list_type"))) {
                answer = friendListChange(r, uid);
            } else if ("timestamp".equals(r.first[0]) && "user".equals(method)) {
                String times = listTimestamps(r);
                String time = String.valueOf(friendListTime(uid));
                answer = answerOf(r, ACK_OK, new HashMap<>(), times.substring(times.indexOf("\r\n\r\n") + 4)
                        .replaceFirst("friend_get_friend=\"\\d*\"", "friend_get_friend=\"" + time + "\"")
                        .replaceFirst("friend_get_team=\"\\d*\"", "friend_get_team=\"" + time + "\""));
            } else if ("friend".equals(r.first[0]) && "get_team".equals(method)) {
                answer = answerOf(r, ACK_OK, new HashMap<>(), teamsOf(uid));
            } else {
                return false;
            }
        }
        tellSessions(java.util.Collections.singletonList(s), answer, logid);
        for (String[] change : changes) {
            for (int end = 0; end < 2; end++) {
                String body = "<friend_change_set><friend imid=\"" + change[1 - end] + "\" team=\"0\""
                        + ("1".equals(change[2]) ? " validated=\"1\"" : "") + " change=\"" + change[2]
                        + "\"/></friend_change_set>";
                tellSessions(sessionsOf(change[end]), "friend 1.0 N 0\r\nmethod:friend_change\r\ncontent-length:"
                        + body.getBytes(StandardCharsets.UTF_8).length + "\r\ncontent-type:text\r\n\r\n" + body, 0);
            }
        }
        return true;
    }

    private static boolean isFriend(String uid, String other) {
        Long time = FRIENDSHIPS.getOrDefault(uid, new HashMap<>()).get(other);
        return time != null && time > 0;
    }

    /** Makes (or ends) the friendship of the two now; the change as {uid, other, change}. */
    private static String[] befriend(String uid, String other, boolean make) {
        friendClock = Math.max(System.currentTimeMillis() / 1000, friendClock + 1);
        FRIENDSHIPS.computeIfAbsent(uid, k -> new HashMap<>()).put(other, make ? friendClock : -friendClock);
        FRIENDSHIPS.computeIfAbsent(other, k -> new HashMap<>()).put(uid, make ? friendClock : -friendClock);
        return new String[] {uid, other, make ? "1" : "2"};
    }

    /** The time of the last change of the user's friends, 0 for none. */
    private static long friendListTime(String uid) {
        long time = 0;
        for (long t : FRIENDSHIPS.getOrDefault(uid, new HashMap<>()).values()) {
            time = Math.max(time, Math.abs(t));
        }
        return time;
    }

    private static String friendListChange(Request r, String uid) {
        long since = headerLong(r, "timestamp", 0);
        StringBuilder infos = new StringBuilder();
        StringBuilder ended = new StringBuilder();
        for (Map.Entry<String, Long> f : FRIENDSHIPS.getOrDefault(uid, new HashMap<>()).entrySet()) {
            if (f.getValue() > 0 && f.getValue() > since) {
                infos.append("<info id=\"").append(f.getKey()).append("\" root=\"0\" validated=\"1\"/>");
            } else if (f.getValue() < 0 && since > 0 && -f.getValue() > since) {
                ended.append(ended.length() > 0 ? ";" : "").append(f.getKey());
            }
        }
        String unknown = infos.toString().replaceAll("<info id=\"(\\d+)\"[^>]*>", "$1;").replaceAll(";$", "");
        Map<String, String> headers = new java.util.LinkedHashMap<>();
        headers.put("list_type", "1");
        // a user who never had a friend: nothing changed (mode change, the request's timestamp)
        boolean none = !FRIENDSHIPS.containsKey(uid);
        headers.put("timestamp", String.valueOf(none ? since : friendListTime(uid)));
        headers.put("mode", since <= 0 && !none ? "list" : "change");
        return answerOf(r, ACK_OK, headers, "<change_set>" + infos
                + (ended.length() > 0 ? "<delete_set>" + ended + "</delete_set>" : "")
                + (unknown.isEmpty() ? "" : "<unknown_set>" + unknown + "</unknown_set>") + "</change_set>");
    }

    /** The user's teams: the default one (tid 0) holding his friends, none while he has none. */
    private static String teamsOf(String uid) {
        int total = 0;
        int online = 0;
        for (Map.Entry<String, Long> f : FRIENDSHIPS.getOrDefault(uid, new HashMap<>()).entrySet()) {
            if (f.getValue() > 0) {
                total++;
                online += sessionsOf(f.getKey()).isEmpty() ? 0 : 1;
            }
        }
        return total == 0 ? "<get_team/>" : "<get_team><team tid=\"0\" name=\"\" online=\"" + online
                + "\" total=\"" + total + "\"/></get_team>";
    }

    /** The sessions logged in as the user. */
    private static List<Session> sessionsOf(String uid) {
        List<Session> sessions = new ArrayList<>();
        for (Session s : SESSIONS.values()) {
            synchronized (s) {
                if (s.state == LoginState_T.LS_LOGGEDIN && uid.equals(s.uid)) {
                    sessions.add(s);
                }
            }
        }
        return sessions;
    }

    private static void tellSessions(List<Session> sessions, String packet, long logid) {
        final byte[] bytes = packet.getBytes(StandardCharsets.UTF_8);
        for (Session s : sessions) {
            final IEvtCallback cb;
            synchronized (s) {
                cb = s.notifyCallback;
            }
            if (cb != null) {
                CALLBACKS.execute(() -> cb.notify(bytes, bytes.length, logid));
            }
        }
    }

    private static boolean postStruct(long ptr, long msg, long logid) {
        if (msg == 0) {
            return false;
        }
        Struct m = struct(msg);
        byte[] buf;
        long len;
        synchronized (m) {
            buf = (byte[]) m.fields.get("buf");
            Object l = m.fields.get("ulen");
            len = l == null ? (buf == null ? 0 : buf.length) : (Long) l;
        }
        return post(ptr, buf, len, logid);
    }

    public static boolean IHiCoreSession_postMessage__SWIG_0(long jarg1, IHiCoreSession jarg1_, long jarg2, DirectMessage_T jarg2_, long jarg3) {
        return postStruct(jarg1, jarg2, jarg3);
    }

    public static boolean IHiCoreSession_postMessage__SWIG_1(long jarg1, IHiCoreSession jarg1_, long jarg2, DirectMessage_T jarg2_) {
        return postStruct(jarg1, jarg2, 0);
    }

    public static boolean IHiCoreSession_postMessageWithType__SWIG_0(long jarg1, IHiCoreSession jarg1_, long jarg2, DirectMessage_T jarg2_, int jarg3, long jarg4) {
        return jarg3 != MessageDestinationType.Destination_ILLEGAL.swigValue() && postStruct(jarg1, jarg2, jarg4);
    }

    public static boolean IHiCoreSession_postMessageWithType__SWIG_1(long jarg1, IHiCoreSession jarg1_, long jarg2, DirectMessage_T jarg2_, int jarg3) {
        return jarg3 != MessageDestinationType.Destination_ILLEGAL.swigValue() && postStruct(jarg1, jarg2, 0);
    }

    public static boolean IHiCoreSession_postBatchMessage__SWIG_0(long jarg1, IHiCoreSession jarg1_, byte[] jarg2, int jarg3, long jarg4) {
        return post(jarg1, jarg2, jarg3);
    }

    public static boolean IHiCoreSession_postBatchMessage__SWIG_1(long jarg1, IHiCoreSession jarg1_, byte[] jarg2, int jarg3) {
        return post(jarg1, jarg2, jarg3);
    }

    public static boolean IHiCoreSession_loginToPublicAccount__SWIG_0(long jarg1, IHiCoreSession jarg1_, byte[] jarg2, int jarg3, long jarg4) {
        return post(jarg1, jarg2, jarg3);
    }

    public static boolean IHiCoreSession_loginToPublicAccount__SWIG_1(long jarg1, IHiCoreSession jarg1_, byte[] jarg2, int jarg3) {
        return post(jarg1, jarg2, jarg3);
    }

    public static boolean IHiCoreSession_login2X(long jarg1, IHiCoreSession jarg1_, byte[] jarg2, int jarg3) {
        return post(jarg1, jarg2, jarg3);
    }

    /** Answered with its ack (onError ERR_KEEP_ALIVE_ACK) while logged in. */
    public static void IHiCoreSession_sendKeepAlive(long jarg1, IHiCoreSession jarg1_) {
        Session s = session(jarg1);
        final IEvtCallback cb;
        synchronized (s) {
            if (s.state != LoginState_T.LS_LOGGEDIN) {
                return;
            }
            s.lastKeepAlive = System.currentTimeMillis();
            cb = s.notifyCallback;
        }
        if (cb != null) {
            CALLBACKS.execute(() -> cb.onError(ERR_KEEP_ALIVE_ACK, 0, null, 0));
        }
    }

    /** Fails every message kept in the outbox back to the app (onError ERR_SEND_FAILED with its bytes). */
    public static void IHiCoreSession_forcesendfail(long jarg1, IHiCoreSession jarg1_) {
        Session s = session(jarg1);
        final IEvtCallback cb;
        final List<byte[]> failed;
        synchronized (s) {
            cb = s.notifyCallback;
            failed = new ArrayList<>(s.outbox);
            s.outbox.clear();
        }
        if (cb != null) {
            for (final byte[] m : failed) {
                CALLBACKS.execute(() -> cb.onError(ERR_SEND_FAILED, 0, m, m.length));
            }
        }
    }

    /**
     * The stand-in has no network: only a literal IP address "resolves" (to itself, one address);
     * any name resolves to none. The answer goes to onDnsLookup.
     */
    public static void IHiCoreSession_dnsLookup(long jarg1, IHiCoreSession jarg1_, final String jarg2, int jarg3, final int jarg4) {
        Session s = session(jarg1);
        final IEvtCallback cb;
        synchronized (s) {
            cb = s.notifyCallback;
        }
        if (cb == null || jarg2 == null) {
            return;
        }
        final int count = isLiteralIp(jarg2) ? 1 : 0;
        CALLBACKS.execute(() -> cb.onDnsLookup(jarg2.getBytes(StandardCharsets.UTF_8), count, jarg4));
    }

    private static boolean isLiteralIp(String host) {
        return host.matches("\\d{1,3}(\\.\\d{1,3}){3}") || (host.contains(":") && host.matches("[0-9a-fA-F:.]+"));
    }

    public static void IHiCoreSession_setIpV6Enable(long jarg1, IHiCoreSession jarg1_, boolean jarg2) {
        Session s = session(jarg1);
        synchronized (s) {
            s.ipV6 = jarg2;
        }
    }

    public static void IHiCoreSession_dumpSelf(long jarg1, IHiCoreSession jarg1_) {
        Session s = session(jarg1);
        final ILogCallback log = logCallback();
        final String line;
        synchronized (s) {
            line = "session state=" + s.state + " seq=" + s.seq + " logid=" + s.logid + " outbox=" + s.outbox.size();
        }
        if (log != null) {
            byte[] b = line.getBytes(StandardCharsets.UTF_8);
            log.i(b, b.length);
        }
    }

    private static ILogCallback logCallback() {
        for (Env e : ENVS.values()) {
            if (e.logCallback != null) {
                return e.logCallback;
            }
        }
        return null;
    }

    public static int IHiCoreSession_encryptData(long jarg1, IHiCoreSession jarg1_, byte[] jarg2, int jarg3, int jarg4, byte[] jarg5, int jarg6) {
        session(jarg1);
        return crypt(Cipher.ENCRYPT_MODE, jarg2, jarg3, jarg5, jarg6);
    }

    public static int IHiCoreSession_decryptData(long jarg1, IHiCoreSession jarg1_, byte[] jarg2, int jarg3, int jarg4, byte[] jarg5, int jarg6) {
        session(jarg1);
        return crypt(Cipher.DECRYPT_MODE, jarg2, jarg3, jarg5, jarg6);
    }

    public static String IHiCoreSession_get_connection_stat(long jarg1, IHiCoreSession jarg1_) {
        Session s = session(jarg1);
        synchronized (s) {
            return "state=" + s.state + ";network=" + (s.networkUp ? "up" : "down") + ";ipv6=" + s.ipV6
                    + ";apn=" + s.apn;
        }
    }

    public static String IHiCoreSession_get_LastSuccessConnectInfo(long jarg1, IHiCoreSession jarg1_) {
        Session s = session(jarg1);
        synchronized (s) {
            return s.lastConnectInfo;
        }
    }

    public static String IHiCoreSession_get_ips_stat(long jarg1, IHiCoreSession jarg1_) {
        Session s = session(jarg1);
        synchronized (s) {
            return "keepalive=" + s.lastKeepAlive;
        }
    }

    // ---- ciphers ----

    /** Error code of a cipher call whose input is bad or whose output buffer is too small. */
    public static final int ERR_CRYPT = -1;

    private static final byte[] KEY = digest("hicore stand-in key");

    private static byte[] digest(String text) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            byte[] k = new byte[16];
            System.arraycopy(d, 0, k, 0, 16);
            return k;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Ciphers input[0..length) into output; the result's length, or ERR_CRYPT. */
    private static int crypt(int mode, byte[] input, int length, byte[] output, int outputSize) {
        if (input == null || output == null || length < 0 || length > input.length) {
            return ERR_CRYPT;
        }
        try {
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(mode, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(new byte[16]));
            byte[] out = c.doFinal(input, 0, length);
            if (out.length > Math.min(outputSize, output.length)) {
                return ERR_CRYPT;
            }
            System.arraycopy(out, 0, output, 0, out.length);
            return out.length;
        } catch (GeneralSecurityException e) {
            return ERR_CRYPT;
        }
    }

    public static int aesEncrypt(byte[] jarg1, int jarg2, byte[] jarg3, int jarg4) {
        return crypt(Cipher.ENCRYPT_MODE, jarg1, jarg2, jarg3, jarg4);
    }

    public static int aesDecrypt(byte[] jarg1, int jarg2, byte[] jarg3, int jarg4) {
        return crypt(Cipher.DECRYPT_MODE, jarg1, jarg2, jarg3, jarg4);
    }

    public static int commonAesEncrypt(byte[] jarg1, int jarg2, byte[] jarg3, int jarg4) {
        return crypt(Cipher.ENCRYPT_MODE, jarg1, jarg2, jarg3, jarg4);
    }

    public static int commonAesDecrypt(byte[] jarg1, int jarg2, byte[] jarg3, int jarg4) {
        return crypt(Cipher.DECRYPT_MODE, jarg1, jarg2, jarg3, jarg4);
    }

    /** keyC as the core handed it over (ciphered text, see answerKeyQuery) back into keyB. */
    public static int decryptUserKey(byte[] jarg1, int jarg2, byte[] jarg3) {
        if (jarg1 == null || jarg2 < 0 || jarg2 > jarg1.length) {
            return ERR_CRYPT;
        }
        byte[] ciphered;
        try {
            ciphered = Base64.getDecoder().decode(Arrays.copyOf(jarg1, jarg2));
        } catch (IllegalArgumentException e) {
            return ERR_CRYPT;
        }
        return crypt(Cipher.DECRYPT_MODE, ciphered, ciphered.length, jarg3, jarg3 == null ? 0 : jarg3.length);
    }

    public static int GlobaldecryptData(byte[] jarg1, int jarg2, int jarg3, byte[] jarg4) {
        return crypt(Cipher.DECRYPT_MODE, jarg1, jarg2, jarg4, jarg4 == null ? 0 : jarg4.length);
    }

    // ---- user codes ----

    /** The user id in base 36, upper case, into code; false when it doesn't fit or is negative. */
    public static boolean get_user_code_jni(BigInteger jarg1, byte[] jarg2, int[] jarg3) {
        if (jarg1 == null || jarg1.signum() < 0 || jarg2 == null || jarg3 == null || jarg3.length == 0) {
            return false;
        }
        byte[] code = jarg1.toString(36).toUpperCase(Locale.US).getBytes(StandardCharsets.US_ASCII);
        if (code.length > jarg2.length) {
            return false;
        }
        System.arraycopy(code, 0, jarg2, 0, code.length);
        jarg3[0] = code.length;
        return true;
    }

    /** The user id of a code made by get_user_code_jni; false when it isn't one. */
    public static boolean get_user_id_jni(String jarg1, int jarg2, long[] jarg3) {
        if (jarg1 == null || jarg3 == null || jarg3.length == 0 || jarg2 < 1 || jarg2 > jarg1.length()) {
            return false;
        }
        try {
            BigInteger id = new BigInteger(jarg1.substring(0, jarg2), 36);
            if (id.bitLength() > 63) {
                return false;
            }
            jarg3[0] = id.longValue();
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    // ---- pinyin ----

    private static final HanyuPinyinOutputFormat PINYIN = new HanyuPinyinOutputFormat();

    static {
        PINYIN.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        PINYIN.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        PINYIN.setVCharType(HanyuPinyinVCharType.WITH_V);
    }

    private static String pinyinOf(int codePoint) {
        if (Character.isBmpCodePoint(codePoint)
                && Character.UnicodeScript.of(codePoint) == Character.UnicodeScript.HAN) {
            try {
                String[] readings = PinyinHelper.toHanyuPinyinStringArray((char) codePoint, PINYIN);
                if (readings != null && readings.length > 0) {
                    return readings[0];
                }
            } catch (BadHanyuPinyinOutputFormatCombination e) {
                return null;
            }
        }
        return null;
    }

    /**
     * The pinyin of the first count code points, joined by the delimiter, into out (what doesn't
     * fit is cut off); characters with no reading go in as they are. Returns the bytes written.
     */
    public static int convert_hanzi_to_pystring_jni(int[] jarg1, int jarg2, byte[] jarg3, String jarg4) {
        if (jarg1 == null || jarg3 == null) {
            return 0;
        }
        StringBuilder sb = new StringBuilder();
        int n = Math.min(jarg2, jarg1.length);
        for (int i = 0; i < n; i++) {
            if (i > 0 && jarg4 != null) {
                sb.append(jarg4);
            }
            String p = pinyinOf(jarg1[i]);
            if (p != null) {
                sb.append(p);
            } else {
                sb.appendCodePoint(jarg1[i]);
            }
        }
        byte[] b = sb.toString().getBytes(StandardCharsets.UTF_8);
        int len = Math.min(b.length, jarg3.length);
        System.arraycopy(b, 0, jarg3, 0, len);
        return len;
    }

    /** How many of the first count code points have a pinyin reading. */
    public static int get_query_analysis_cnt_jni(int[] jarg1, int jarg2) {
        if (jarg1 == null) {
            return 0;
        }
        int found = 0;
        for (int i = 0; i < Math.min(jarg2, jarg1.length); i++) {
            if (pinyinOf(jarg1[i]) != null) {
                found++;
            }
        }
        return found;
    }

    /**
     * Matches a keyword against a name, as the app calls it (NetRequestUtils.sendPacket): jarg1 is
     * the name's code points and jarg2 the keyword's, each ending at its first 0; jarg3 gets one
     * byte per name character, 2 where the keyword matched it and 1 where not, then a 0. The
     * keyword matches, ignoring case, a run of the name's characters or of their readings (a
     * character with a pinyin reading stands for it). Returns the keyword's length on a match
     * (and writes it into jarg5[0]), else 0. jarg6 and jarg7 (the core's tuning) are not used.
     */
    public static int match_UniChr_BypinyinChar_jni(int[] jarg1, int[] jarg2, byte[] jarg3, byte[] jarg4, int[] jarg5, int jarg6, int jarg7) {
        if (jarg1 == null || jarg2 == null) {
            return 0;
        }
        StringBuilder key = new StringBuilder();
        for (int i = 0; i < jarg2.length && jarg2[i] != 0; i++) {
            key.appendCodePoint(jarg2[i]);
        }
        String k = key.toString().toLowerCase(Locale.US);
        int n = 0;
        while (n < jarg1.length && jarg1[n] != 0) {
            n++;
        }
        if (k.isEmpty() || n == 0) {
            return 0;
        }
        // the name as text, once as it is and once with readings, each char knowing its name index
        for (int pass = 0; pass < 2; pass++) {
            StringBuilder text = new StringBuilder();
            List<Integer> owner = new ArrayList<>();
            for (int i = 0; i < n; i++) {
                String p = pass == 1 ? pinyinOf(jarg1[i]) : null;
                String part = (p != null ? p : new String(Character.toChars(jarg1[i]))).toLowerCase(Locale.US);
                for (int c = 0; c < part.length(); c++) {
                    text.append(part.charAt(c));
                    owner.add(i);
                }
            }
            int at = text.indexOf(k);
            if (at < 0) {
                continue;
            }
            if (jarg3 != null) {
                for (int i = 0; i < Math.min(n, jarg3.length); i++) {
                    jarg3[i] = 1;
                }
                for (int c = at; c < at + k.length(); c++) {
                    if (owner.get(c) < jarg3.length) {
                        jarg3[owner.get(c)] = 2;
                    }
                }
                if (n < jarg3.length) {
                    jarg3[n] = 0;
                }
            }
            if (jarg5 != null && jarg5.length > 0) {
                jarg5[0] = k.codePointCount(0, k.length());
            }
            return k.codePointCount(0, k.length());
        }
        return 0;
    }

    // ---- global settings ----

    private static volatile int logLevel;
    private static volatile IHiCoreNetDetectCallback netDetectCallback;

    public static void hicoreChangeLogLevel(int jarg1) {
        logLevel = jarg1;
    }

    public static void setNetDetectCallback(long jarg1, IHiCoreNetDetectCallback jarg1_) {
        netDetectCallback = jarg1_;
    }

    /** The stand-in has no network to check: the detect callback hears "fail <host>". */
    public static void netDetect(final String jarg1) {
        final IHiCoreNetDetectCallback cb = netDetectCallback;
        if (cb == null || jarg1 == null) {
            return;
        }
        CALLBACKS.execute(() -> cb.reportNetStatus("fail " + jarg1));
    }

    /** There is no box to log in to here: always -1. */
    public static int preHiBoxLogin(String jarg1, int jarg2, String jarg3, String jarg4, byte[] jarg5, int jarg6) {
        return -1;
    }

    // ---- the SWIG structs' fields ----

    public static void DirectMessage_T_buf_set(long jarg1, DirectMessage_T jarg1_, byte[] jarg2) {
        setField(jarg1, "buf", jarg2);
    }

    public static byte[] DirectMessage_T_buf_get(long jarg1, DirectMessage_T jarg1_) {
        return (byte[]) getField(jarg1, "buf");
    }

    public static void DirectMessage_T_ulen_set(long jarg1, DirectMessage_T jarg1_, long jarg2) {
        setField(jarg1, "ulen", jarg2);
    }

    public static long DirectMessage_T_ulen_get(long jarg1, DirectMessage_T jarg1_) {
        Object v = getField(jarg1, "ulen");
        return v == null ? 0L : (Long) v;
    }

    public static void KickoutNotify_T_method_set(long jarg1, KickoutNotify_T jarg1_, String jarg2) {
        setField(jarg1, "method", jarg2);
    }

    public static String KickoutNotify_T_method_get(long jarg1, KickoutNotify_T jarg1_) {
        return (String) getField(jarg1, "method");
    }

    public static void KickoutNotify_T_reason_set(long jarg1, KickoutNotify_T jarg1_, String jarg2) {
        setField(jarg1, "reason", jarg2);
    }

    public static String KickoutNotify_T_reason_get(long jarg1, KickoutNotify_T jarg1_) {
        return (String) getField(jarg1, "reason");
    }

    public static void KickoutNotify_T_from_plat_set(long jarg1, KickoutNotify_T jarg1_, String jarg2) {
        setField(jarg1, "from_plat", jarg2);
    }

    public static String KickoutNotify_T_from_plat_get(long jarg1, KickoutNotify_T jarg1_) {
        return (String) getField(jarg1, "from_plat");
    }

    public static void KickoutNotify_T_clear_acc_set(long jarg1, KickoutNotify_T jarg1_, String jarg2) {
        setField(jarg1, "clear_acc", jarg2);
    }

    public static String KickoutNotify_T_clear_acc_get(long jarg1, KickoutNotify_T jarg1_) {
        return (String) getField(jarg1, "clear_acc");
    }

    public static void KickoutNotify_T_logid_set(long jarg1, KickoutNotify_T jarg1_, long jarg2) {
        setField(jarg1, "logid", jarg2);
    }

    public static long KickoutNotify_T_logid_get(long jarg1, KickoutNotify_T jarg1_) {
        Object v = getField(jarg1, "logid");
        return v == null ? 0L : (Long) v;
    }

    public static void LoginAckExtension_T_keep_alive_set(long jarg1, LoginAckExtension_T jarg1_, int jarg2) {
        setField(jarg1, "keep_alive", jarg2);
    }

    public static int LoginAckExtension_T_keep_alive_get(long jarg1, LoginAckExtension_T jarg1_) {
        Object v = getField(jarg1, "keep_alive");
        return v == null ? 0 : (Integer) v;
    }

    public static void LoginAckExtension_T_sign_time_set(long jarg1, LoginAckExtension_T jarg1_, int jarg2) {
        setField(jarg1, "sign_time", jarg2);
    }

    public static int LoginAckExtension_T_sign_time_get(long jarg1, LoginAckExtension_T jarg1_) {
        Object v = getField(jarg1, "sign_time");
        return v == null ? 0 : (Integer) v;
    }

    public static void LoginAckExtension_T_echo_time_set(long jarg1, LoginAckExtension_T jarg1_, int jarg2) {
        setField(jarg1, "echo_time", jarg2);
    }

    public static int LoginAckExtension_T_echo_time_get(long jarg1, LoginAckExtension_T jarg1_) {
        Object v = getField(jarg1, "echo_time");
        return v == null ? 0 : (Integer) v;
    }

    public static void LoginAckExtension_T_sessionid_set(long jarg1, LoginAckExtension_T jarg1_, byte[] jarg2) {
        setField(jarg1, "sessionid", jarg2);
    }

    public static byte[] LoginAckExtension_T_sessionid_get(long jarg1, LoginAckExtension_T jarg1_) {
        return (byte[]) getField(jarg1, "sessionid");
    }

    public static void LoginAckExtension_T_sessionidlength_set(long jarg1, LoginAckExtension_T jarg1_, int jarg2) {
        setField(jarg1, "sessionidlength", jarg2);
    }

    public static int LoginAckExtension_T_sessionidlength_get(long jarg1, LoginAckExtension_T jarg1_) {
        Object v = getField(jarg1, "sessionidlength");
        return v == null ? 0 : (Integer) v;
    }

    public static void LoginAckExtension_T_cache_ip_set(long jarg1, LoginAckExtension_T jarg1_, String jarg2) {
        setField(jarg1, "cache_ip", jarg2);
    }

    public static String LoginAckExtension_T_cache_ip_get(long jarg1, LoginAckExtension_T jarg1_) {
        return (String) getField(jarg1, "cache_ip");
    }

    public static void LoginAckExtension_T_cache_port_set(long jarg1, LoginAckExtension_T jarg1_, int jarg2) {
        setField(jarg1, "cache_port", jarg2);
    }

    public static int LoginAckExtension_T_cache_port_get(long jarg1, LoginAckExtension_T jarg1_) {
        Object v = getField(jarg1, "cache_port");
        return v == null ? 0 : (Integer) v;
    }

    public static void LoginAckExtension_T_lidtype_set(long jarg1, LoginAckExtension_T jarg1_, String jarg2) {
        setField(jarg1, "lidtype", jarg2);
    }

    public static String LoginAckExtension_T_lidtype_get(long jarg1, LoginAckExtension_T jarg1_) {
        return (String) getField(jarg1, "lidtype");
    }

    public static void LoginAckExtension_T_bduss_login_set(long jarg1, LoginAckExtension_T jarg1_, String jarg2) {
        setField(jarg1, "bduss_login", jarg2);
    }

    public static String LoginAckExtension_T_bduss_login_get(long jarg1, LoginAckExtension_T jarg1_) {
        return (String) getField(jarg1, "bduss_login");
    }

    public static void LoginAckExtension_T_ptoken_set(long jarg1, LoginAckExtension_T jarg1_, String jarg2) {
        setField(jarg1, "ptoken", jarg2);
    }

    public static String LoginAckExtension_T_ptoken_get(long jarg1, LoginAckExtension_T jarg1_) {
        return (String) getField(jarg1, "ptoken");
    }

    public static void LoginAckExtension_T_stoken_set(long jarg1, LoginAckExtension_T jarg1_, String jarg2) {
        setField(jarg1, "stoken", jarg2);
    }

    public static String LoginAckExtension_T_stoken_get(long jarg1, LoginAckExtension_T jarg1_) {
        return (String) getField(jarg1, "stoken");
    }

    public static void LoginAckExtension_T_hint_fail_set(long jarg1, LoginAckExtension_T jarg1_, String jarg2) {
        setField(jarg1, "hint_fail", jarg2);
    }

    public static String LoginAckExtension_T_hint_fail_get(long jarg1, LoginAckExtension_T jarg1_) {
        return (String) getField(jarg1, "hint_fail");
    }

    public static void LoginAckExtension_T_hint_url_set(long jarg1, LoginAckExtension_T jarg1_, String jarg2) {
        setField(jarg1, "hint_url", jarg2);
    }

    public static String LoginAckExtension_T_hint_url_get(long jarg1, LoginAckExtension_T jarg1_) {
        return (String) getField(jarg1, "hint_url");
    }

    public static void LoginAckExtension_T_hi_uss_set(long jarg1, LoginAckExtension_T jarg1_, String jarg2) {
        setField(jarg1, "hi_uss", jarg2);
    }

    public static String LoginAckExtension_T_hi_uss_get(long jarg1, LoginAckExtension_T jarg1_) {
        return (String) getField(jarg1, "hi_uss");
    }

    public static void LoginAckExtension_T_acc_token_set(long jarg1, LoginAckExtension_T jarg1_, String jarg2) {
        setField(jarg1, "acc_token", jarg2);
    }

    public static String LoginAckExtension_T_acc_token_get(long jarg1, LoginAckExtension_T jarg1_) {
        return (String) getField(jarg1, "acc_token");
    }

    public static void LoginAckExtension_T_account_set(long jarg1, LoginAckExtension_T jarg1_, String jarg2) {
        setField(jarg1, "account", jarg2);
    }

    public static String LoginAckExtension_T_account_get(long jarg1, LoginAckExtension_T jarg1_) {
        return (String) getField(jarg1, "account");
    }

    public static void LoginInfoExtension_T_sign_hash_set(long jarg1, LoginInfoExtension_T jarg1_, int jarg2) {
        setField(jarg1, "sign_hash", jarg2);
    }

    public static int LoginInfoExtension_T_sign_hash_get(long jarg1, LoginInfoExtension_T jarg1_) {
        Object v = getField(jarg1, "sign_hash");
        return v == null ? 0 : (Integer) v;
    }

    public static void LoginInfoExtension_T_cache_ip_set(long jarg1, LoginInfoExtension_T jarg1_, String jarg2) {
        setField(jarg1, "cache_ip", jarg2);
    }

    public static String LoginInfoExtension_T_cache_ip_get(long jarg1, LoginInfoExtension_T jarg1_) {
        return (String) getField(jarg1, "cache_ip");
    }

    public static void LoginInfoExtension_T_cache_port_set(long jarg1, LoginInfoExtension_T jarg1_, int jarg2) {
        setField(jarg1, "cache_port", jarg2);
    }

    public static int LoginInfoExtension_T_cache_port_get(long jarg1, LoginInfoExtension_T jarg1_) {
        Object v = getField(jarg1, "cache_port");
        return v == null ? 0 : (Integer) v;
    }

    public static void LoginInfoExtension_T_lidtype_set(long jarg1, LoginInfoExtension_T jarg1_, String jarg2) {
        setField(jarg1, "lidtype", jarg2);
    }

    public static String LoginInfoExtension_T_lidtype_get(long jarg1, LoginInfoExtension_T jarg1_) {
        return (String) getField(jarg1, "lidtype");
    }

    public static void LoginInfoExtension_T_bduss_login_set(long jarg1, LoginInfoExtension_T jarg1_, String jarg2) {
        setField(jarg1, "bduss_login", jarg2);
    }

    public static String LoginInfoExtension_T_bduss_login_get(long jarg1, LoginInfoExtension_T jarg1_) {
        return (String) getField(jarg1, "bduss_login");
    }

    public static void LoginInfoExtension_T_ptoken_set(long jarg1, LoginInfoExtension_T jarg1_, String jarg2) {
        setField(jarg1, "ptoken", jarg2);
    }

    public static String LoginInfoExtension_T_ptoken_get(long jarg1, LoginInfoExtension_T jarg1_) {
        return (String) getField(jarg1, "ptoken");
    }

    public static void LoginInfoExtension_T_stoken_set(long jarg1, LoginInfoExtension_T jarg1_, String jarg2) {
        setField(jarg1, "stoken", jarg2);
    }

    public static String LoginInfoExtension_T_stoken_get(long jarg1, LoginInfoExtension_T jarg1_) {
        return (String) getField(jarg1, "stoken");
    }

    public static void LoginInfoExtension_T_riskparms_set(long jarg1, LoginInfoExtension_T jarg1_, long jarg2, risk_params jarg2_) {
        setStructField(jarg1, "riskparms", jarg2);
    }

    public static long LoginInfoExtension_T_riskparms_get(long jarg1, LoginInfoExtension_T jarg1_) {
        return structField(jarg1, "riskparms");
    }

    public static void LoginInfoExtension_T_type_set(long jarg1, LoginInfoExtension_T jarg1_, String jarg2) {
        setField(jarg1, "type", jarg2);
    }

    public static String LoginInfoExtension_T_type_get(long jarg1, LoginInfoExtension_T jarg1_) {
        return (String) getField(jarg1, "type");
    }

    public static void LoginInfoExtension_T_is_dpass_set(long jarg1, LoginInfoExtension_T jarg1_, String jarg2) {
        setField(jarg1, "is_dpass", jarg2);
    }

    public static String LoginInfoExtension_T_is_dpass_get(long jarg1, LoginInfoExtension_T jarg1_) {
        return (String) getField(jarg1, "is_dpass");
    }

    public static void LoginInfoExtension_T_uid_set(long jarg1, LoginInfoExtension_T jarg1_, String jarg2) {
        setField(jarg1, "uid", jarg2);
    }

    public static String LoginInfoExtension_T_uid_get(long jarg1, LoginInfoExtension_T jarg1_) {
        return (String) getField(jarg1, "uid");
    }

    public static void LoginInfoExtension_T_hitoken_set(long jarg1, LoginInfoExtension_T jarg1_, String jarg2) {
        setField(jarg1, "hitoken", jarg2);
    }

    public static String LoginInfoExtension_T_hitoken_get(long jarg1, LoginInfoExtension_T jarg1_) {
        return (String) getField(jarg1, "hitoken");
    }

    public static void LoginInfoExtension_T_hiuss_set(long jarg1, LoginInfoExtension_T jarg1_, String jarg2) {
        setField(jarg1, "hiuss", jarg2);
    }

    public static String LoginInfoExtension_T_hiuss_get(long jarg1, LoginInfoExtension_T jarg1_) {
        return (String) getField(jarg1, "hiuss");
    }

    public static void LoginInfoExtension_T_device_id_set(long jarg1, LoginInfoExtension_T jarg1_, String jarg2) {
        setField(jarg1, "device_id", jarg2);
    }

    public static String LoginInfoExtension_T_device_id_get(long jarg1, LoginInfoExtension_T jarg1_) {
        return (String) getField(jarg1, "device_id");
    }

    public static void LoginInfoExtension_T_device_id_type_set(long jarg1, LoginInfoExtension_T jarg1_, String jarg2) {
        setField(jarg1, "device_id_type", jarg2);
    }

    public static String LoginInfoExtension_T_device_id_type_get(long jarg1, LoginInfoExtension_T jarg1_) {
        return (String) getField(jarg1, "device_id_type");
    }

    public static void LoginInfoExtension_T_pc_code_set(long jarg1, LoginInfoExtension_T jarg1_, String jarg2) {
        setField(jarg1, "pc_code", jarg2);
    }

    public static String LoginInfoExtension_T_pc_code_get(long jarg1, LoginInfoExtension_T jarg1_) {
        return (String) getField(jarg1, "pc_code");
    }

    public static void LoginInfoExtension_T_verify_info_set(long jarg1, LoginInfoExtension_T jarg1_, String jarg2) {
        setField(jarg1, "verify_info", jarg2);
    }

    public static String LoginInfoExtension_T_verify_info_get(long jarg1, LoginInfoExtension_T jarg1_) {
        return (String) getField(jarg1, "verify_info");
    }

    public static void LoginInfo_T_account_set(long jarg1, LoginInfo_T jarg1_, String jarg2) {
        setField(jarg1, "account", jarg2);
    }

    public static String LoginInfo_T_account_get(long jarg1, LoginInfo_T jarg1_) {
        return (String) getField(jarg1, "account");
    }

    public static void LoginInfo_T_password_set(long jarg1, LoginInfo_T jarg1_, String jarg2) {
        setField(jarg1, "password", jarg2);
    }

    public static String LoginInfo_T_password_get(long jarg1, LoginInfo_T jarg1_) {
        return (String) getField(jarg1, "password");
    }

    public static void LoginInfo_T_newUserName_set(long jarg1, LoginInfo_T jarg1_, String jarg2) {
        setField(jarg1, "newUserName", jarg2);
    }

    public static String LoginInfo_T_newUserName_get(long jarg1, LoginInfo_T jarg1_) {
        return (String) getField(jarg1, "newUserName");
    }

    public static void LoginInfo_T_auto_login_set(long jarg1, LoginInfo_T jarg1_, boolean jarg2) {
        setField(jarg1, "auto_login", jarg2);
    }

    public static boolean LoginInfo_T_auto_login_get(long jarg1, LoginInfo_T jarg1_) {
        Object v = getField(jarg1, "auto_login");
        return v == null ? false : (Boolean) v;
    }

    public static void LoginInfo_T_v_code_set(long jarg1, LoginInfo_T jarg1_, long jarg2, VerifyCode_T jarg2_) {
        setStructField(jarg1, "v_code", jarg2);
    }

    public static long LoginInfo_T_v_code_get(long jarg1, LoginInfo_T jarg1_) {
        return structField(jarg1, "v_code");
    }

    public static void LoginInfo_T_appid_set(long jarg1, LoginInfo_T jarg1_, String jarg2) {
        setField(jarg1, "appid", jarg2);
    }

    public static String LoginInfo_T_appid_get(long jarg1, LoginInfo_T jarg1_) {
        return (String) getField(jarg1, "appid");
    }

    public static void LoginInfo_T_device_set(long jarg1, LoginInfo_T jarg1_, String jarg2) {
        setField(jarg1, "device", jarg2);
    }

    public static String LoginInfo_T_device_get(long jarg1, LoginInfo_T jarg1_) {
        return (String) getField(jarg1, "device");
    }

    public static void LoginInfo_T_backup_ip_set(long jarg1, LoginInfo_T jarg1_, String jarg2) {
        setField(jarg1, "backup_ip", jarg2);
    }

    public static String LoginInfo_T_backup_ip_get(long jarg1, LoginInfo_T jarg1_) {
        return (String) getField(jarg1, "backup_ip");
    }

    public static void LoginInfo_T_bind_device_id_set(long jarg1, LoginInfo_T jarg1_, String jarg2) {
        setField(jarg1, "bind_device_id", jarg2);
    }

    public static String LoginInfo_T_bind_device_id_get(long jarg1, LoginInfo_T jarg1_) {
        return (String) getField(jarg1, "bind_device_id");
    }

    public static void LoginInfo_T_ext_set(long jarg1, LoginInfo_T jarg1_, long jarg2, LoginInfoExtension_T jarg2_) {
        setStructField(jarg1, "ext", jarg2);
    }

    public static long LoginInfo_T_ext_get(long jarg1, LoginInfo_T jarg1_) {
        return structField(jarg1, "ext");
    }

    public static void LoginResult_T_ack_code_set(long jarg1, LoginResult_T jarg1_, long jarg2) {
        setField(jarg1, "ack_code", jarg2);
    }

    public static long LoginResult_T_ack_code_get(long jarg1, LoginResult_T jarg1_) {
        Object v = getField(jarg1, "ack_code");
        return v == null ? 0L : (Long) v;
    }

    public static void LoginResult_T_imid_set(long jarg1, LoginResult_T jarg1_, String jarg2) {
        setField(jarg1, "imid", jarg2);
    }

    public static String LoginResult_T_imid_get(long jarg1, LoginResult_T jarg1_) {
        return (String) getField(jarg1, "imid");
    }

    public static void LoginResult_T_server_time_set(long jarg1, LoginResult_T jarg1_, String jarg2) {
        setField(jarg1, "server_time", jarg2);
    }

    public static String LoginResult_T_server_time_get(long jarg1, LoginResult_T jarg1_) {
        return (String) getField(jarg1, "server_time");
    }

    public static void LoginResult_T_first_use_set(long jarg1, LoginResult_T jarg1_, long jarg2) {
        setField(jarg1, "first_use", jarg2);
    }

    public static long LoginResult_T_first_use_get(long jarg1, LoginResult_T jarg1_) {
        Object v = getField(jarg1, "first_use");
        return v == null ? 0L : (Long) v;
    }

    public static void LoginResult_T_visible_ip_set(long jarg1, LoginResult_T jarg1_, long jarg2) {
        setField(jarg1, "visible_ip", jarg2);
    }

    public static long LoginResult_T_visible_ip_get(long jarg1, LoginResult_T jarg1_) {
        Object v = getField(jarg1, "visible_ip");
        return v == null ? 0L : (Long) v;
    }

    public static void LoginResult_T_baiduer_set(long jarg1, LoginResult_T jarg1_, long jarg2) {
        setField(jarg1, "baiduer", jarg2);
    }

    public static long LoginResult_T_baiduer_get(long jarg1, LoginResult_T jarg1_) {
        Object v = getField(jarg1, "baiduer");
        return v == null ? 0L : (Long) v;
    }

    public static void LoginResult_T_baiduer_info_set(long jarg1, LoginResult_T jarg1_, long jarg2) {
        setField(jarg1, "baiduer_info", jarg2);
    }

    public static long LoginResult_T_baiduer_info_get(long jarg1, LoginResult_T jarg1_) {
        Object v = getField(jarg1, "baiduer_info");
        return v == null ? 0L : (Long) v;
    }

    public static void LoginResult_T_domain_set(long jarg1, LoginResult_T jarg1_, String jarg2) {
        setField(jarg1, "domain", jarg2);
    }

    public static String LoginResult_T_domain_get(long jarg1, LoginResult_T jarg1_) {
        return (String) getField(jarg1, "domain");
    }

    public static void LoginResult_T_port_set(long jarg1, LoginResult_T jarg1_, int jarg2) {
        setField(jarg1, "port", jarg2);
    }

    public static int LoginResult_T_port_get(long jarg1, LoginResult_T jarg1_) {
        Object v = getField(jarg1, "port");
        return v == null ? 0 : (Integer) v;
    }

    public static void LoginResult_T_redirect_times_set(long jarg1, LoginResult_T jarg1_, long jarg2) {
        setField(jarg1, "redirect_times", jarg2);
    }

    public static long LoginResult_T_redirect_times_get(long jarg1, LoginResult_T jarg1_) {
        Object v = getField(jarg1, "redirect_times");
        return v == null ? 0L : (Long) v;
    }

    public static void LoginResult_T_v_code_set(long jarg1, LoginResult_T jarg1_, long jarg2, VerifyCode_T jarg2_) {
        setStructField(jarg1, "v_code", jarg2);
    }

    public static long LoginResult_T_v_code_get(long jarg1, LoginResult_T jarg1_) {
        return structField(jarg1, "v_code");
    }

    public static void LoginResult_T_s4seed_set(long jarg1, LoginResult_T jarg1_, byte[] jarg2) {
        setField(jarg1, "s4seed", jarg2);
    }

    public static byte[] LoginResult_T_s4seed_get(long jarg1, LoginResult_T jarg1_) {
        return (byte[]) getField(jarg1, "s4seed");
    }

    public static void LoginResult_T_kickoutnotify_set(long jarg1, LoginResult_T jarg1_, long jarg2, KickoutNotify_T jarg2_) {
        setStructField(jarg1, "kickoutnotify", jarg2);
    }

    public static long LoginResult_T_kickoutnotify_get(long jarg1, LoginResult_T jarg1_) {
        return structField(jarg1, "kickoutnotify");
    }

    public static void LoginResult_T_ext_set(long jarg1, LoginResult_T jarg1_, long jarg2, LoginAckExtension_T jarg2_) {
        setStructField(jarg1, "ext", jarg2);
    }

    public static long LoginResult_T_ext_get(long jarg1, LoginResult_T jarg1_) {
        return structField(jarg1, "ext");
    }

    public static void LoginResult_T_logid_set(long jarg1, LoginResult_T jarg1_, long jarg2) {
        setField(jarg1, "logid", jarg2);
    }

    public static long LoginResult_T_logid_get(long jarg1, LoginResult_T jarg1_) {
        Object v = getField(jarg1, "logid");
        return v == null ? 0L : (Long) v;
    }

    public static void VerifyCode_T_v_url_set(long jarg1, VerifyCode_T jarg1_, String jarg2) {
        setField(jarg1, "v_url", jarg2);
    }

    public static String VerifyCode_T_v_url_get(long jarg1, VerifyCode_T jarg1_) {
        return (String) getField(jarg1, "v_url");
    }

    public static void VerifyCode_T_v_time_set(long jarg1, VerifyCode_T jarg1_, String jarg2) {
        setField(jarg1, "v_time", jarg2);
    }

    public static String VerifyCode_T_v_time_get(long jarg1, VerifyCode_T jarg1_) {
        return (String) getField(jarg1, "v_time");
    }

    public static void VerifyCode_T_v_period_set(long jarg1, VerifyCode_T jarg1_, String jarg2) {
        setField(jarg1, "v_period", jarg2);
    }

    public static String VerifyCode_T_v_period_get(long jarg1, VerifyCode_T jarg1_) {
        return (String) getField(jarg1, "v_period");
    }

    public static void VerifyCode_T_v_code_set(long jarg1, VerifyCode_T jarg1_, String jarg2) {
        setField(jarg1, "v_code", jarg2);
    }

    public static String VerifyCode_T_v_code_get(long jarg1, VerifyCode_T jarg1_) {
        return (String) getField(jarg1, "v_code");
    }

    public static void risk_params_model_set(long jarg1, risk_params jarg1_, String jarg2) {
        setField(jarg1, "model", jarg2);
    }

    public static String risk_params_model_get(long jarg1, risk_params jarg1_) {
        return (String) getField(jarg1, "model");
    }

    public static void risk_params_imei_set(long jarg1, risk_params jarg1_, String jarg2) {
        setField(jarg1, "imei", jarg2);
    }

    public static String risk_params_imei_get(long jarg1, risk_params jarg1_) {
        return (String) getField(jarg1, "imei");
    }

    public static void risk_params_mac_set(long jarg1, risk_params jarg1_, String jarg2) {
        setField(jarg1, "mac", jarg2);
    }

    public static String risk_params_mac_get(long jarg1, risk_params jarg1_) {
        return (String) getField(jarg1, "mac");
    }

    public static void risk_params_device_sn_set(long jarg1, risk_params jarg1_, String jarg2) {
        setField(jarg1, "device_sn", jarg2);
    }

    public static String risk_params_device_sn_get(long jarg1, risk_params jarg1_) {
        return (String) getField(jarg1, "device_sn");
    }

    public static void risk_params_cpu_set(long jarg1, risk_params jarg1_, String jarg2) {
        setField(jarg1, "cpu", jarg2);
    }

    public static String risk_params_cpu_get(long jarg1, risk_params jarg1_) {
        return (String) getField(jarg1, "cpu");
    }

    public static void risk_params_mem_size_set(long jarg1, risk_params jarg1_, String jarg2) {
        setField(jarg1, "mem_size", jarg2);
    }

    public static String risk_params_mem_size_get(long jarg1, risk_params jarg1_) {
        return (String) getField(jarg1, "mem_size");
    }

    public static void risk_params_disk_size_set(long jarg1, risk_params jarg1_, String jarg2) {
        setField(jarg1, "disk_size", jarg2);
    }

    public static String risk_params_disk_size_get(long jarg1, risk_params jarg1_) {
        return (String) getField(jarg1, "disk_size");
    }

    public static void risk_params_storage_set(long jarg1, risk_params jarg1_, String jarg2) {
        setField(jarg1, "storage", jarg2);
    }

    public static String risk_params_storage_get(long jarg1, risk_params jarg1_) {
        return (String) getField(jarg1, "storage");
    }

    public static void risk_params_os_version_set(long jarg1, risk_params jarg1_, String jarg2) {
        setField(jarg1, "os_version", jarg2);
    }

    public static String risk_params_os_version_get(long jarg1, risk_params jarg1_) {
        return (String) getField(jarg1, "os_version");
    }

    public static void risk_params_file_system_set(long jarg1, risk_params jarg1_, String jarg2) {
        setField(jarg1, "file_system", jarg2);
    }

    public static String risk_params_file_system_get(long jarg1, risk_params jarg1_) {
        return (String) getField(jarg1, "file_system");
    }

    public static void risk_params_app_version_set(long jarg1, risk_params jarg1_, String jarg2) {
        setField(jarg1, "app_version", jarg2);
    }

    public static String risk_params_app_version_get(long jarg1, risk_params jarg1_) {
        return (String) getField(jarg1, "app_version");
    }

    public static void risk_params_sdk_version_set(long jarg1, risk_params jarg1_, String jarg2) {
        setField(jarg1, "sdk_version", jarg2);
    }

    public static String risk_params_sdk_version_get(long jarg1, risk_params jarg1_) {
        return (String) getField(jarg1, "sdk_version");
    }

    public static void risk_params_wifi_set(long jarg1, risk_params jarg1_, String jarg2) {
        setField(jarg1, "wifi", jarg2);
    }

    public static String risk_params_wifi_get(long jarg1, risk_params jarg1_) {
        return (String) getField(jarg1, "wifi");
    }

    public static void risk_params_ip_set(long jarg1, risk_params jarg1_, String jarg2) {
        setField(jarg1, "ip", jarg2);
    }

    public static String risk_params_ip_get(long jarg1, risk_params jarg1_) {
        return (String) getField(jarg1, "ip");
    }

    public static long new_DirectMessage_T() {
        return newStruct();
    }

    public static void delete_DirectMessage_T(long jarg1) {
        deleteStruct(jarg1);
    }

    public static long new_KickoutNotify_T() {
        return newStruct();
    }

    public static void delete_KickoutNotify_T(long jarg1) {
        deleteStruct(jarg1);
    }

    public static long new_LoginAckExtension_T() {
        return newStruct();
    }

    public static void delete_LoginAckExtension_T(long jarg1) {
        deleteStruct(jarg1);
    }

    public static long new_LoginInfoExtension_T() {
        return newStruct();
    }

    public static void delete_LoginInfoExtension_T(long jarg1) {
        deleteStruct(jarg1);
    }

    public static long new_LoginInfo_T() {
        return newStruct();
    }

    public static void delete_LoginInfo_T(long jarg1) {
        deleteStruct(jarg1);
    }

    public static long new_LoginResult_T() {
        return newStruct();
    }

    public static void delete_LoginResult_T(long jarg1) {
        deleteStruct(jarg1);
    }

    public static long new_VerifyCode_T() {
        return newStruct();
    }

    public static void delete_VerifyCode_T(long jarg1) {
        deleteStruct(jarg1);
    }

    public static long new_risk_params() {
        return newStruct();
    }

    public static void delete_risk_params(long jarg1) {
        deleteStruct(jarg1);
    }
}
