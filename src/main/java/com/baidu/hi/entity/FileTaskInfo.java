package com.baidu.hi.entity;

import android.text.TextUtils;

import com.baidu.hi.utils.StringUtil;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 文件任务信息
 */
public class FileTaskInfo implements Serializable, Cloneable {

    /**
     * key 标识 agentId-fmd5
     */
    private final String key;

    /**
     * 文件绝对路径
     */
    private String filePath;

    /**
     * 任务ID
     */
    private long taskId;

    /**
     * 任务进度
     */
    private int progress;

    /**
     * 任务状态
     */
    private int status;

    private String fid = "";

    private String extraInfo = "";

    /**
     * Delegates to cloneTask, so the copy comes from super.clone even when it is called as clone.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return cloneTask();
    }

    /**
     * 根据id和fmd5 设置fileTask的key
     *
     * @param id  agentId
     * @param fid 文件md5
     */
    public FileTaskInfo(final long id, final String fid) {
        // For id 12 and fid "abc" the key is "12-abc". If fid has its own '-', the two parse
        // methods below fail.
        key = id + "-" + fid;
    }

    /**
     * 根据key创建fileTask
     *
     * @param key agentId-fmd5 格式的标识
     */
    public FileTaskInfo(final String key) {
        this.key = key;
    }

    /**
     * 从key中解析agentId
     *
     * @return agentId 如果key格式不对或agentId为非法数字 则返回-1
     */
    public long getAgentId() {
        // The key must split on '-' into exactly two parts, and the first must pass
        // StringUtil.isNumeric. Otherwise the result is -1. An empty or null key also gives -1.
        String info;
        long uid = -1;
        if (!TextUtils.isEmpty(key)) {
            info = key;
            String[] array = info.split("-");
            if (array != null && array.length == 2 && StringUtil.isNumeric(array[0])) {
                uid = Long.parseLong(array[0]);
            }
        }
        return uid;
    }

    /**
     * 从key中解析文件md5
     *
     * @return 文件md5，解析失败返回null
     */
    private String getFmd5() {
        // Uses the same two-part split as getAgentId. The result is null when the key is empty,
        // splits into other than two parts, or the second part is blank.
        String info;
        String fmd5 = null;
        if (!TextUtils.isEmpty(key)) {
            info = key;
            String[] array = info.split("-");
            if (array != null && array.length == 2 && StringUtil.hasNonBlankText(array[1])) {
                fmd5 = array[1];
            }
        }
        return fmd5;
    }

    /**
     * @return key
     */
    public String getKey() {
        return key;
    }

    /**
     * @return 额外信息
     */
    public String getExtraInfo() {
        return extraInfo;
    }

    /**
     * 额外信息
     *
     * @param extraInfo
     */
    public void setExtraInfo(String extraInfo) {
        this.extraInfo = extraInfo;
    }

    /**
     * @return fid
     */
    public String getFid() {
        return fid;
    }

    /**
     * @param fid 文件fid
     */
    public void setFid(String fid) {
        this.fid = fid;
    }

    /**
     * @return status
     */
    public int getStatus() {
        return status;
    }

    /**
     * @param status 任务状态
     */
    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * @return filePath
     */
    public String getFilePath() {
        return filePath;
    }

    /**
     * @param filePath 文件路径
     */
    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    /**
     * @return progress
     */
    public int getProgress() {
        return progress;
    }

    /**
     * @param progress 设置进度
     */
    public void setProgress(int progress) {
        this.progress = progress;
    }

    /**
     * @return taskId
     */
    private long getTaskId() {
        return taskId;
    }

    /**
     * @param taskId 任务ID
     */
    public void setTaskId(long taskId) {
        this.taskId = taskId;
    }

    /**
     * 将FileTaskInfo转换为json对象
     *
     * @return json对象
     * @throws JSONException json异常
     */
    public JSONObject toJson() throws JSONException {

        JSONObject fileTaskJson = new JSONObject();
        fileTaskJson.put("lid", getKey());
        // A null fid is written as "" so the "fid" key is always present.
        fileTaskJson.put("fid", getFid() == null ? "" : getFid());
        fileTaskJson.put("taskid", getTaskId());
        // 仅状态为2时写入fmd5
        fileTaskJson.put("fmd5", getStatus() == 2 ? getFmd5() : "");
        fileTaskJson.put("status", getStatus());
        fileTaskJson.put("progress", getProgress());
        return fileTaskJson;
    }

    /**
     * 数据复制
     *
     * @return 文件任务信息结果
     */
    public FileTaskInfo cloneTask() {
        // A returned null only comes from the caught CloneNotSupportedException. Callers of
        // cloneTask and clone must handle it.
        try {
            Object obj = super.clone();
            return obj != null ? (FileTaskInfo) obj : null;
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return null;
    }
}
