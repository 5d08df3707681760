/*
 * Copies a native LoginResult_T into plain Java fields so the result outlives the native record
 * and can be serialized. The constructor reads the base fields, then the optional verify code,
 * kick-out notice and ack extension, each only when present. loginOptInfo is derived from cacheIp
 * and cachePort. Custom writeObject and readObject keep that derived pair out of the stream and
 * rebuild it by the same rule after reading.
 */
package com.baidu.hi.push.hicore.local;

import android.util.Pair;

import com.baidu.hi.hicore.KickoutNotify_T;
import com.baidu.hi.hicore.LoginAckExtension_T;
import com.baidu.hi.hicore.LoginResult_T;
import com.baidu.hi.hicore.VerifyCode_T;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Copy of a native login result, taken while the native record is alive, so it can be kept and
 * passed to the app after the native side has freed it.
 */
public class LocalLoginResult implements Serializable {

    /**
     * code is the server's ack code; status is 1 while a kick-out notice is still unread.
     */
    public static class Detail implements Serializable {
        public int code;
        public int status;
    }

    public static class VerifyCode implements Serializable {
        public String code;
        public String period;
        public String time;
        public String url;
    }

    public static class Kickout implements Serializable {
        public String method;
        public String reason;
        public String fromPlat;
        public String clearAcc;
        public long logid;
    }

    /**
     * Created with the object, so detail is never null, even from the empty constructor; status
     * stays 0 unless a kick-out is copied.
     */
    public Detail detail = new Detail();
    public String imid;
    public String serverTime;
    public long firstUse;
    public long visibleIp;
    public long baiduer;
    public long baiduerInfo;
    public String domain;
    public int port;
    public long redirectTimes;
    public long logid;
    public byte[] s4seed;
    public VerifyCode verifyCode;
    public Kickout kickout;

    /**
     * Fields from keepAlive down keep their defaults when the native result has no ext.
     */
    public int keepAlive;
    public int signTime;
    public int echoTime;
    public byte[] sessionId;
    public String cacheIp;
    public int cachePort;
    public String lidType;
    public String bdussLogin;
    public String ptoken;
    public String stoken;
    public String hintFail;
    public String hintUrl;
    public String hiuss;
    public String accToken;
    public String account;

    /**
     * Cache address handed back by the server for the next login: (ip, port). Null when the server
     * sent none.
     */
    public Pair<String, Integer> loginOptInfo;

    /**
     * Leaves every field at its default except detail.
     */
    public LocalLoginResult() {
    }

    public LocalLoginResult(LoginResult_T res) {
        // The cast narrows the native ack code to int.
        detail.code = (int) res.getAck_code();
        imid = res.getImid();
        serverTime = res.getServer_time();
        firstUse = res.getFirst_use();
        visibleIp = res.getVisible_ip();
        baiduer = res.getBaiduer();
        baiduerInfo = res.getBaiduer_info();
        domain = res.getDomain();
        port = res.getPort();
        redirectTimes = res.getRedirect_times();
        logid = res.getLogid();
        s4seed = res.getS4seed();
        VerifyCode_T v = res.getV_code();
        if (v != null) {
            verifyCode = new VerifyCode();
            verifyCode.code = v.getV_code();
            verifyCode.period = v.getV_period();
            verifyCode.time = v.getV_time();
            verifyCode.url = v.getV_url();
        }
        KickoutNotify_T k = res.getKickoutnotify();
        // A kick-out notice with a null or empty method counts as none, so kickout stays null and
        // status stays 0.
        if (k != null && k.getMethod() != null && k.getMethod().length() > 0) {
            kickout = new Kickout();
            kickout.method = k.getMethod();
            kickout.reason = k.getReason();
            kickout.fromPlat = k.getFrom_plat();
            kickout.clearAcc = k.getClear_acc();
            kickout.logid = k.getLogid();
            // Marks the kick-out notice as unread in detail.
            detail.status = 1;
        }
        LoginAckExtension_T ext = res.getExt();
        if (ext != null) {
            keepAlive = ext.getKeep_alive();
            signTime = ext.getSign_time();
            echoTime = ext.getEcho_time();
            sessionId = ext.getSessionid();
            cacheIp = ext.getCache_ip();
            cachePort = ext.getCache_port();
            lidType = ext.getLidtype();
            bdussLogin = ext.getBduss_login();
            ptoken = ext.getPtoken();
            stoken = ext.getStoken();
            hintFail = ext.getHint_fail();
            hintUrl = ext.getHint_url();
            hiuss = ext.getHi_uss();
            accToken = ext.getAcc_token();
            account = ext.getAccount();
            // Example: an empty cacheIp leaves loginOptInfo null; a non-empty cacheIp with
            // cachePort 443 gives the pair (cacheIp, 443).
            if (cacheIp != null && cacheIp.length() > 0) {
                loginOptInfo = new Pair<>(cacheIp, cachePort);
            }
        }
    }

    /**
     * android.util.Pair is not Serializable, so defaultWriteObject would throw on it. The field is
     * cleared for the write and restored in finally, even when the write fails.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        Pair<String, Integer> info = loginOptInfo;
        loginOptInfo = null;
        try {
            out.defaultWriteObject();
        } finally {
            loginOptInfo = info;
        }
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // Rebuilds the pair with the same test as the constructor, so a deserialized copy ends up
        // with the same loginOptInfo as the original.
        if (cacheIp != null && cacheIp.length() > 0) {
            loginOptInfo = new Pair<>(cacheIp, cachePort);
        }
    }
}
