/*
 * Builds the imagesvr request, which has no body and carries everything in headers. The private
 * constructor passes version 1.0 to the base and sets the from and imgtype headers. The public
 * constructor then adds connection details from a LoginStatus and an ImageServerStatus, which
 * callers obtain through the static builder factories. Only a LoginStatus with both domain and net
 * set switches the version to 2.0 and adds headers. The image-server history is added only in that
 * case; if that status is missing or invalid, times is sent as "0".
 */
package com.baidu.hi.bean.command;

import android.text.TextUtils;

/**
 * 下载图片命令.
 * 
 */
public class ImageSrvCommand extends ProtocolCommand {

    private final long baiduId;
    public final boolean isNormal;
    private LoginStatus loginStatus;
    private ImageServerStatus imageServerStatus;

    /**
     * The key is "imagesvr:" with nothing after the colon.
     */
    public static String commandKey() {
        return "imagesvr:";
    }

    // 1.0 旧协议
    // 2.0 新协议
    private ImageSrvCommand(final long baiduId, final boolean isNormal) {
        super("imagesvr", "", "1.0");
        this.baiduId = baiduId;
        this.isNormal = isNormal;
        fillBaseParams();
    }

    public ImageSrvCommand(final long baiduId, final boolean isNormal,
                           LoginStatus loginStatus,
                           ImageServerStatus imageServerStatus) {
        this(baiduId, isNormal);
        this.loginStatus = loginStatus;
        this.imageServerStatus = imageServerStatus;

        fillStatusParams();
    }

    private void fillBaseParams() {
        this.putHeader("from", String.valueOf(this.baiduId));
        // imgtype is "0" for a normal image and "1" otherwise.
        if (this.isNormal) {
            this.putHeader("imgtype", "0");
        } else {
            this.putHeader("imgtype", "1");
        }
    }

    @Override
    protected String buildContent() {
        return null;
    }

   /**
    * With a null or invalid loginStatus nothing is added, and the version stays the 1.0 given to
    * super.
    */
   private void fillStatusParams() {
         if (null != loginStatus && loginStatus.isValid()) {
             version = "2.0";
             this.putHeader("domain", loginStatus.domain);
             this.putHeader("net", loginStatus.net);
             // Example: a valid login plus a status with connectTimes 2, lastIp and lastPorts set,
             // and lastResult 0 sends times=2 and lastResult=0. A status lacking lastIp or
             // lastPorts sends only times=0.
             if (null != imageServerStatus && imageServerStatus.isValid()) {
                 this.putHeader("times", Integer.toString(imageServerStatus.connectTimes));
                 this.putHeader("lastIP", imageServerStatus.lastIp);
                 this.putHeader("lastPorts", imageServerStatus.lastPorts);
                 this.putHeader("lastResult", Integer.toString(imageServerStatus.lastResult));
             } else {
                 this.putHeader("times", "0");
             }
         }
   }

    public static class LoginStatus {
        final String domain;
        final String net;
        LoginStatus(String domain, String net) {
            this.domain = domain;
            this.net = net;
        }

        /**
         * Valid only when both domain and net are non-empty; TextUtils treats null as empty.
         */
        boolean isValid() {
            return !TextUtils.isEmpty(domain) && !TextUtils.isEmpty(net);
        }

        @Override
        public String toString() {
            return "LoginStatus{" +
                    "domain='" + domain + '\'' +
                    ", net='" + net + '\'' +
                    '}';
        }
    }

    /**
     * Its constructor is package-private, so code outside the package gets one from
     * newLoginStatusBuilder. Fields left unset stay null, which makes the built LoginStatus
     * invalid.
     */
    public static class LoginStatusBuilder{
        private String domain;
        private String net;
        LoginStatusBuilder() {
        }

        public LoginStatusBuilder setDomain(String domain) {
            this.domain = domain;
            return this;
        }

        public LoginStatusBuilder setNet(String net) {
            this.net = net;
            return this;
        }

        public LoginStatus buildLoginStatus() {
            return new LoginStatus(domain, net);
        }
    }

    public static LoginStatusBuilder newLoginStatusBuilder() {
        return new LoginStatusBuilder();
    }

    public static class ImageServerStatus {
        final int connectTimes;
        final String lastIp;
        final String lastPorts;
        final int lastResult;

        ImageServerStatus(int connectTimes, String lastIp, String lastPorts, int lastResult) {
            this.connectTimes = connectTimes;
            this.lastIp = lastIp;
            this.lastPorts = lastPorts;
            this.lastResult = lastResult;
        }

        /**
         * Requires lastIp and lastPorts to be non-empty; connectTimes and lastResult are not
         * checked.
         */
        boolean isValid() {
            return !TextUtils.isEmpty(lastIp) && !TextUtils.isEmpty(lastPorts);
        }

        @Override
        public String toString() {
            return "ImageServerStatus{" +
                    "connectTimes=" + connectTimes +
                    ", lastIP='" + lastIp + '\'' +
                    ", lastPorts='" + lastPorts + '\'' +
                    ", lastResult=" + lastResult +
                    '}';
        }
    }

    /**
     * Unset int fields default to 0 and unset strings to null, so a builder given only the counts
     * yields an invalid status.
     */
    public static class ImageServerStatusBuilder {
        private int connectTimes;
        private String lastIp;
        private String lastPorts;
        private int lastResult;

        ImageServerStatusBuilder() {
        }

        public ImageServerStatusBuilder setConnectTimes(int connectTimes) {
            this.connectTimes = connectTimes;
            return this;
        }

        public ImageServerStatusBuilder setLastIp(String lastIp) {
            this.lastIp = lastIp;
            return this;
        }

        public ImageServerStatusBuilder setLastPorts(String lastPorts) {
            this.lastPorts = lastPorts;
            return this;
        }

        public ImageServerStatusBuilder setLastResult(int lastResult) {
            this.lastResult = lastResult;
            return this;
        }

        public ImageServerStatus buildImageServerStatus() {
            return new ImageServerStatus(connectTimes, lastIp, lastPorts, lastResult);
        }
    }

    public static ImageServerStatusBuilder newImageServerStatusBuilder() {
        return new ImageServerStatusBuilder();
    }

    /**
     * Lists the version, the sender id, the image kind and both status objects, each through its
     * own toString.
     */
    @Override
    public String toString() {
        return "ImageSrvCommand{" +
                "version=" + version +
                 "baiduId=" + baiduId +
                ", isNormal=" + isNormal +
                ", loginStatus=" + loginStatus +
                ", imageServerStatus=" + imageServerStatus +
                '}';
    }
}
