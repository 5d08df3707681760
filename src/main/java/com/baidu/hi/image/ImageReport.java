/*
 * A log record for one image transfer. Setters fill the fields. prepareContent writes the action
 * into the header and each field into the body, adding the extra param object only when it has
 * entries. isReportImmediately asks for immediate sending whenever the transfer did not succeed.
 * copy returns a clone with its own param object.
 */
package com.baidu.hi.image;

import com.alibaba.fastjson.JSONObject;
import com.baidu.hi.entity.LocalLog;

public class ImageReport extends LocalLog implements Cloneable {

    public ImageReport() {
        init();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }

    public int getRetCode() {
        return retCode;
    }

    public void setRetCode(int retCode) {
        this.retCode = retCode;
    }

    public void setTransType(String transtype) {
        this.transType = transtype;
    }

    public void setPicId(String imageId) {
        this.picId = imageId;
    }

    public void setPicType(int picType) {
        this.picType = picType;
    }

    public void setChatType(int chatType) {
        this.chatType = chatType;
    }

    public void setChatId(long targetId) {
        this.chatId = targetId;
    }

    public void setPicSize(long size) {
        this.picSize = size;
    }

    public void setTimeCost(long timeCost2) {
        this.timeCost = timeCost2;

    }

    public void setRelayServer(String relayserver) {
        this.relayServer = relayserver;
    }

    public void setRelayType(int relaytype) {
        this.relayType = relaytype;
    }

    /**
     * Stored as 1 or 0, so the body carries a number rather than a boolean.
     */
    public void setRetry(boolean isRetry2) {
        isRetry = (isRetry2) ? 1 : 0;
    }

    public boolean isRetry() {
        return isRetry == 1;
    }

    public void setProgress(long l) {
        progress = l;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long timeMillis) {
        startTime = timeMillis;
    }

    public String getPicId() {
        return picId;
    }

    public int getPicType() {
        return picType;
    }

    /**
     * Marks a transfer that its connection broke off; sent with the report's params.
     */
    public void setInterrupted(boolean interrupted) {
        addParam("interrupted", interrupted ? 1 : 0);
    }

    public void setPiece(boolean piece) {
        this.isPiece = piece;
    }

    @Override
    protected void prepareContent() {
        super.prepareContent();
        /** header */
        addHeader("action", action);

        /** body */
        addBody("retcode", retCode);
        addBody("trans_type", transType);
        addBody("pic_id", picId);
        addBody("pic_type", picType);
        addBody("chat_type", chatType);
        addBody("chat_id", chatId);
        addBody("pic_size", picSize);
        addBody("time_cost", timeCost);
        addBody("relay_server", relayServer);
        addBody("relay_type", relayType);
        addBody("is_retry", isRetry);
        addBody("progress", progress);
        addBody("is_piece", isPiece ? 1 : 0);
        addBody("piece_size", pieceSize);
        // An absent or empty param object is left out of the body entirely.
        if (param != null && !param.isEmpty()) {
            addBody("param", param);
        }
    }

    /**
     * Puts every body field back to its default, with retCode and picType at -1. startTime, action
     * and param are not touched, so params added before a re-init stay on the report.
     */
    public void init() {
        retCode = -1;
        transType = "";
        picId = "";
        picType = -1;
        chatType = 0;
        chatId = 0;
        picSize = 0;
        timeCost = 0;
        relayServer = "";
        relayType = 0;
        isRetry = 0;
        progress = 0;
        isPiece = false;
        pieceSize = 0;

        setLogType(3);
    }

    public ImageReport copy() {
        ImageReport image_ = null;
        try {
            // super.clone copies fields shallowly; param is cloned so that params added to the
            // copy do not land in the original's object.
            image_ = (ImageReport) super.clone();
            if (param != null) {
                image_.param = (JSONObject) param.clone();
            }
        } catch (CloneNotSupportedException ex) {
            ex.printStackTrace();
            return image_;
        }
        return image_;
    }

    /**
     * Maps the task's type to a picture code: 0 gives 6, 2 gives 5, 3 and 5 give 2, 4 gives 1, and
     * any other value, such as 1, gives 3.
     */
    public static int typeToCode(ImageTask task) {
        int picType = 3;
        switch (task.type) {
            case 0:
                picType = 6;
                break;
            case 2:
                picType = 5;
                break;
            case 3:
            case 5:
                picType = 2;
                break;
            case 4:
                picType = 1;
                break;
            default:
                break;
        }
        return picType;
    }

    /**
     * A download succeeds only on retCode 0, and an upload on 0 or 1. Any other transType, such as
     * the empty default, counts as failure.
     */
    private boolean isSuccess() {
        boolean result = false;
        if (transType.equals("download")) {
            if (retCode == 0) {
                result = true;
            } else {
                result = false;
            }
        } else if (transType.equals("upload")) {
            if (retCode == 0 || retCode == 1) {
                result = true;
            } else {
                result = false;
            }
        }
        return result;
    }

    private String action = "image_trace";

    private int retCode;

    private String transType;

    private String picId;

    private int picType;

    private int chatType;

    private long chatId;

    private long picSize;

    private long timeCost;

    private String relayServer;

    private int relayType;

    private int isRetry;

    private long progress;

    private boolean isPiece = false;

    private int pieceSize;

    private long startTime;

    /**
     * Creates the param object on first use; a repeated key overwrites its earlier value.
     */
    public void addParam(String key, Object value) {
        if (param == null) {
            param = new JSONObject();
        }
        param.put(key, value);
    }

    private JSONObject param;

    /**
     * Example: an upload with retCode 1 succeeds, so this returns false; a download with retCode 1
     * fails, so it returns true.
     */
    @Override
    public boolean isReportImmediately() {
        boolean r = isSuccess();
        return !r;
    }
}
