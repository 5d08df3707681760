/*
 * Talks to the file server about a conversation's shared files: listing, forwarding and deleting
 * them, plus lookups of related chat messages and local download records. Each network operation
 * builds a URL and either a GET parameter map or a JSON body, then sends it through the nested
 * NetworkCaller, whose callback fills a NetworkResponse. The JSON reply is then parsed into list
 * items, a ForwardResult or a result code. Listing merges the server list with local download
 * records and the current user's delete rights. Forward and delete also time the request and
 * submit a success or error report through reportForwardResult, which does a DNS lookup on the
 * calling thread.
 */
package com.baidu.hi.file.data;

import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.common.Constant;
import com.baidu.hi.database.GroupMemberDBUtil;
import com.baidu.hi.database.GroupMessageDBUtil;
import com.baidu.hi.database.MessageDBUtil;
import com.baidu.hi.database.TopicMessageDBUtil;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.entity.Group;
import com.baidu.hi.entity.GroupMember;
import com.baidu.hi.entity.MessageChat;
import com.baidu.hi.entity.Topic;
import com.baidu.hi.file.bos.FileTypeDetector;
import com.baidu.hi.file.data.bean.FileListItem;
import com.baidu.hi.file.data.bean.FileTransferRecord;
import com.baidu.hi.file.db.FileListDao;
import com.baidu.hi.file.fileshare.FSHARE_RESP_CODE;
import com.baidu.hi.file.fileshare.report.FShareErrorReport;
import com.baidu.hi.file.fileshare.report.FShareFileReport;
import com.baidu.hi.file.fileshare.report.FShareSuccessReport;
import com.baidu.hi.logic.GroupLogic;
import com.baidu.hi.logic.MessageLogic;
import com.baidu.hi.logic.TopicLogic;
import com.baidu.hi.http.HttpClientManager;
import com.baidu.hi.http.HttpHeader;
import com.baidu.hi.http.HttpRequestCallback;
import com.baidu.hi.utils.FileUtil;
import com.baidu.hi.utils.LogUtil;

import java.net.InetAddress;
import java.net.Proxy;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FileDataUtil {
    /**
     * Every endpoint below is this server root plus a path, e.g. baseUrl + "/forward".
     */
    static final String baseUrl = Constant.FILE_SERVER_URL;

    /**
     * 获取文件列表，并与本地已下载记录合并。
     * @param type 会话类型：1、7对应用户，2对应群，6对应topic
     * @param id 会话id
     * @param start 第0页就是第一页
     * @param size 每页数量
     * @return 最终的FileListItemList，失败时为null
     */
    public static List<FileListItem> fetchFileList(int type, long id, int start, int size) {
        NetworkCaller.NetworkResponse networkResponse;
        // Single chat (type 1) posts a JSON body whose page number is 1-based, so start 0 becomes
        // npage 1. Every other type, 7 included, sends a GET with the 0-based start as parameter
        // s, though type 7 still uses the user URL.
        if(type == 1) {
            networkResponse = NetworkCaller.requestWithBody(buildListUrl(type), buildFileListJson(id, start+1, size));
        } else {
            networkResponse = NetworkCaller.requestWithParams(buildListUrl(type), buildListParams(id, start, size));
        }

        // Null comes back for no response, a non-200 status or an unusable body; otherwise the
        // items are already merged with local state.
        List<FileListItem> fileItems = buildFileList(networkResponse, type, id);

        return fileItems;
    }

    /**
     * Marks each parsed item as downloaded when its fid appears among the stored fids for this
     * conversation id, sets its delete right and derives its file type.
     */
    private static List<FileListItem> buildFileList(NetworkCaller.NetworkResponse networkResponse, int type, long id) {
        if(networkResponse == null){
            LogUtil.E("FileDataUtil", "getMergedFileList|networkResponse=null");
            return null;
        }
        List<FileListItem> fileListItems = null;
        // Any status other than 200 leaves the list null, so the caller sees an HTTP failure the
        // same way as a body that failed to parse.
        if (networkResponse.statusCode == 200) {
            fileListItems = parseFileList(networkResponse.jsonBody, type);
            if(fileListItems == null) {
                return null;
            }
            /* 合并数据 */
            long ownerId = getOwnerId(type, id);
            Set<Long> groupManagerImidSet = getGroupManagerImidSet(id);
            Set<String> fids = FileListDao.getInstance().findFidsByGid(id);

            for (FileListItem fileListItem : fileListItems) {
                // An item counts as downloaded only when its fid is in the set stored for this
                // conversation id.
                fileListItem.setAlreadyDownload(fids.contains(fileListItem.getFid()));
                // 单聊文件仅上传者本人可删除
                if (1 == type) {
                    fileListItem.setCanDelete(fileListItem.getUpuid() == AccountUtil.getInstance().getImid());
                } else {
                    // Group and topic items go through the uploader, manager and owner checks in
                    // isFileRemovable.
                    fileListItem.setCanDelete(isFileRemovable(fileListItem, ownerId, groupManagerImidSet));
                }
                // Type comes from the extension of the file name returned by getFn, not from any
                // type field in the reply.
                fileListItem.setFileType(FileTypeDetector.detectFileType(FileUtil.getFileExtension(fileListItem.getFn())));
            }
        }
        return fileListItems;
    }

    /**
     * Owner is read from the group for type 2 or via getTopicOrFetch for type 6; any other type,
     * or a group or topic that is not found, yields 0.
     */
    public static long getOwnerId(int type, long id) {
        long ownerId = 0;
        if (type == 2) {
            Group group = GroupLogic.getInstance().getGroup(id);
            if (group != null) {
                ownerId = group.ownerId;
            }
        } else if (type == 6) {
            Topic topic = TopicLogic.getInstance().getTopicOrFetch(id);
            if (topic != null) {
                ownerId = topic.ownerId;
            }
        }
        return ownerId;
    }

    /**
     * 文件删除权限判断
     * 1.文件发送者
     * 2.管理员
     * 3.组拥有人
     */
    private static boolean isFileRemovable(FileListItem fileListItem, long ownerId, Set<Long> groupManagerImidSet) {
        // A null manager set denies deletion outright, even for the uploader or owner.
        if (groupManagerImidSet == null) {
            LogUtil.E("FileDataUtil", "isFileRemovable|groupManagerImidSet=null");
            return false;
        }
        // The && chain binds tighter than ||, so this is true when the uid matches the up field,
        // or the current imid is in the manager set, or it equals ownerId. Unlike the type 1
        // check, the uploader here is matched by uid string rather than by imid.
        return (fileListItem != null)
                && !TextUtils.isEmpty(fileListItem.getUp())
                && fileListItem.getUp().equals(AccountUtil.getInstance().getUid())
                || groupManagerImidSet.contains(AccountUtil.getInstance().getImid())
                || AccountUtil.getInstance().getImid() == ownerId;
    }

    /**
     * Collects the imid of each manager row read from the local group member table for gid; with
     * no rows the set is empty, and duplicate imids collapse into one entry.
     */
    public static Set<Long> getGroupManagerImidSet(long gid){
        List<GroupMember> managersList = GroupMemberDBUtil.getInstance().getManagers(gid);

        Set<Long> imidSet = new HashSet<>();
        for(GroupMember groupMember: managersList) {
            imidSet.add(groupMember.imid);
        }
        return imidSet;
    }

    /**
     * Types 1 and 7 share the user query path; an unknown type leaves the path empty, so the
     * request goes to the bare server root.
     */
    private static String buildListUrl(int type) {
        String path = "";
        switch(type){
            case 1:
            case 7:
                path = "/user/get/query";
                break;
            case 2:
                path = "/group/get/filelist";
                break;
            case 6:
                path = "/topic/get/filelist";
                break;
        }
        return baseUrl + path;
    }

    /**
     * Serializes the single-chat list request shown below; gid is the peer's id, and start arrives
     * already 1-based from fetchFileList.
     */
    private static String buildFileListJson(long gid, int start, int n) {
        /*
         * {
            "what": "p2pflst",
            "params": {
                "peer":0,
                "npage":2,
                "pgsz":10
            }
        }
        */
        Map<String, Object> jsonObject = new HashMap<>();
        jsonObject.put("what", "p2pflst");
        Map<String, Object> params = new HashMap<>();
        params.put("peer", gid);
        params.put("npage", start);
        params.put("pgsz", n);
        jsonObject.put("params", params);
        return JSONObject.toJSONString(jsonObject);
    }

    /**
     * GET parameters for group and topic lists, e.g. id 42, start 0, size 20 gives gid=42, s=0,
     * n=20.
     */
    private static Map<String, String> buildListParams(long id, int start, int n) {
        Map<String, String> params = new Hashtable<>();
        params.put("gid", String.valueOf(id));
        params.put("s", String.valueOf(start));
        params.put("n", String.valueOf(n));
        return params;
    }

    /**
     *
     * @return 解析出的文件列表，返回码为0但没有列表时为null
     */
    private static List<FileListItem> parseFileList(JSONObject jsonObject, int type) {
        // A null body, meaning no reply or an unparseable one, yields null, which buildFileList
        // passes on.
        if(jsonObject == null) {
            return null;
        }

        List<FileListItem> fileListItemList = new ArrayList<FileListItem>();

        // Single-chat replies carry their items under the p2pflst array and are mapped field by
        // field. A missing array gives an empty list, and null entries are skipped.
        if (type == 1) {
            JSONArray jsonArray = jsonObject.getJSONArray("p2pflst");
            if (jsonArray != null) {
                for (int i = 0; i < jsonArray.size(); i++) {
                    JSONObject currentJson = jsonArray.getJSONObject(i);

                    if (currentJson != null) {
                        FileListItem fileListItem = new FileListItem();
                        fileListItem.setFn(currentJson.getString("fname"));
                        fileListItem.setFs(currentJson.getLong("fsz"));
                        fileListItem.setFid(currentJson.getString("fid"));
                        fileListItem.setUt(currentJson.getLong("stime"));
                        fileListItem.setUpuid(currentJson.getLong("sender"));

                        fileListItemList.add(fileListItem);
                    }
                }
            }
            return fileListItemList;
        }

        try {
            // Group and topic replies are driven by code, fn and flist. getIntValue gives 0 for a
            // missing key, so a reply without code is treated as success.
            int jsonCode = jsonObject.getIntValue("code");

            // A nonzero code returns an empty list, not null, so buildFileList treats it as a
            // successful empty page.
            if (jsonCode != 0) {
                LogUtil.E("FileDataUtil", "convertJsonToFileListItem|jsonCode!=0|jsonObject:" + jsonObject.toString());
                return fileListItemList;
            }

            int fileNum = jsonObject.getIntValue("fn");
            // An fn of 0 skips parsing and keeps the empty list; a positive count reads flist,
            // whose entries fastjson maps onto FileListItem by property name.
            if (fileNum > 0) {
                fileListItemList = JSON.parseArray(jsonObject.getString("flist"), FileListItem.class);
            }

            // 当json返回码为0，但是fileListItemList == null时，表示后台异常
            if (fileListItemList == null) {
                LogUtil.E("FileDataUtil", "convertJsonToFileListItem|jsonCode=0 but fileList=null|jsonObject:" + jsonObject.toString());
                return null;
            }

            // 一些安全检查
            if (fileNum != fileListItemList.size()) {
                LogUtil.E("FileDataUtil", "convertJsonToFileListItem|fileNum!=fileListItem.size");
            }
        } catch (Exception e) {
            LogUtil.E("FileDataUtil", "convertJsonToFileListItem|parse error:" + e.toString() + "|jsonObject:" + jsonObject.toString());
        }
        return fileListItemList;
    }

    /**
     * 转发文件
     * @param fromType 来源会话类型
     * @param toType 目标会话类型
     * @return 转发结果，失败时为null
     */
    public static ForwardResult forwardFile(String fid, String fileName, long fileSize,
                                            int fromType, int toType, long fromImid, long toImid) {
        FShareFileReport fShareFileReport = new FShareFileReport();
        // The last setFileInfo argument is 4 here and 3 in deleteFile; the target type is 3 for a
        // single-chat target and 4 otherwise.
        fShareFileReport.setFileInfo(fid, fromImid, fromType, fileSize, FileUtil.getFileExtension(fileName), 4);
        if (toType == 1) {
            fShareFileReport.setTargetType(3);
        } else{
            fShareFileReport.setTargetType(4);
        }
        String url = getForwardUrl();
        // startTime marks the request start, so the report can carry the elapsed interval.
        long startTime = System.currentTimeMillis();
        NetworkCaller.NetworkResponse networkResponse = NetworkCaller.requestWithBody(url,
                buildForwardBody(fid, fileName, fileSize, fromType, toType, fromImid, toImid));

        // requestWithBody always returns an object, but jsonBody is null when the reply could not
        // be parsed; in that case parseForwardResponse returns null, and so does this method.
        JSONObject jsonObject = networkResponse.jsonBody;
        jsonObject = parseForwardResponse(jsonObject, fid, fileName, fileSize,
                fromType, toType, fromImid, toImid);

        ForwardResult result = parseForwardResult(jsonObject);
        // Only a parsed result is reported, with operation 9. A null result, caused by a nonzero
        // server code, an empty fwdres or no body, submits no report.
        if (result != null) {
            reportForwardResult(fShareFileReport, result.errorCode == 0 && !TextUtils.isEmpty(result.fid), networkResponse, url, startTime, 9);
        }

        return result;
    }

    /**
     * @deprecated
     * @return 转发结果列表的第一项，出错时为null
     */
    @Deprecated
    private static JSONObject parseForwardResponse(JSONObject jsonObject, String fid, String fileName, long fileSize,
                                                 int fromType, int toType, long fromImid, long toImid) {
        // Checks the top-level code, then unwraps the first fwdres entry. buildForwardBody sends a
        // single target, so only index 0 is read.
        if (jsonObject == null) {
            return null;
        }
        int jsonCode = jsonObject.getIntValue("code");

        if (jsonCode != 0) {
            // When the server reports the source file as gone, the toast is posted to the main
            // thread, because Android only shows a Toast from the UI thread.
            if (jsonCode == FSHARE_RESP_CODE.DOUBLE_FILE_NOEXIST.getCode()) {
                // 文件删除了Toast提示
                HiApplication.getInstance().runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(HiApplication.context,
                                R.string.file_send_choose_msg_no_file,
                                Toast.LENGTH_SHORT).show();
                    }
                });
            }
            LogUtil.E("FileDataUtil", "convertJsonToForwardResponse|code!=0|jsonObject:" + jsonObject.toString()
                    + "|fid:" + fid + ",fileName:" + fileName + ",fileSize:" + fileSize + ",fromType:" + fromType
                    + ",toType:" + toType + ",fromImid:" + fromImid + ",toImid:" + toImid);
            return null;
        }


        JSONArray forwardFileResponseArray = jsonObject.getJSONArray("fwdres");
        if (forwardFileResponseArray == null) {
            LogUtil.E("FileDataUtil", "convertJsonToForwardResponse|forwardFileResponseArray=null|jsonObject:" + jsonObject.toString());
            return null;
        }
        if (forwardFileResponseArray.size() <= 0) {
            LogUtil.E("FileDataUtil", "convertJsonToForwardResponse|forwardFileResponseArray.size<=0|jsonObject:" + jsonObject.toString());
            return null;
        }
        // The element must be a JSON object for the cast below; any other element type returns
        // null.
        if (!(forwardFileResponseArray.get(0) instanceof JSONObject)) {
            LogUtil.E("FileDataUtil", "convertJsonToForwardResponse|forwardFileResponseArray.get(0) is not JSONObject|jsonObject:" + jsonObject.toString());
            return null;
        }
        return (JSONObject) forwardFileResponseArray.get(0);
    }

    /**
     * 后台转发文件返回数据类
     */
    public static class ForwardResult {
        /**
         * 转发后的文件id
         */
        public String fid = null;
        /**
         * Sender and receiver imids copied from the from and to keys of the reply.
         */
        long fromImid = 0;
        long toImid = 0;
        /**
         * stime from the reply, read in this class only by toString.
         */
        long sendTime = 0;

        /**
         * 错误码
         */
        public int errorCode = -1;
        /**
         * emsg text from the server, used here only in toString.
         */
        String errorMsg = null;

        @Override
        public String toString() {
            return "fid:" + fid + "|fromImid:" + fromImid + "|toImid" + toImid + "|sTime:" + sendTime + "|eCode:" + errorCode + "|eMsg:" + errorMsg;
        }
    }

    /**
     * Copies the fwdres entry's fields. getString gives null for absent strings and the *Value
     * getters give 0 for absent numbers, so a missing ecode reads as 0.
     */
    static ForwardResult parseForwardResult(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }
        ForwardResult result = new ForwardResult();
        result.fid = jsonObject.getString("fid");
        result.fromImid = jsonObject.getLongValue("from");
        result.toImid = jsonObject.getLongValue("to");
        result.errorCode = jsonObject.getIntValue("ecode");
        result.sendTime = jsonObject.getLongValue("stime");
        result.errorMsg = jsonObject.getString("emsg");
        return result;
    }

    /**
     * 获取转发后的文件id
     * @param fileForwardResponse 后台返回
     * @return 转发后的文件id
     */
    public static String getForwardedFid(ForwardResult fileForwardResponse) {
        String fileId = null;
        if(fileForwardResponse != null) {
            // Success needs both an ecode of 0 and a non-empty fid; anything else is logged and
            // gives null, as does a null argument, which is not logged.
            if (fileForwardResponse.errorCode == 0 && !TextUtils.isEmpty(fileForwardResponse.fid)) {
                fileId = fileForwardResponse.fid;
            } else {
                LogUtil.E("FileDataUtil", "parseFileForwardResponse|fileForwardResponse.eCode!=0 or fileForwardResponse.fid=null|fileForwardResponse:" + fileForwardResponse.toString());
            }
        }
        return fileId;
    }

    private static String getForwardUrl() {
        return baseUrl + "/forward";
    }

    /**
     * Example for fromType 1 and toType 2:
     * {"fid":..,"fname":..,"fsize":..,"fwdlst":[{"x2x":"u2g","from":fromImid,"to":toImid}]}, with
     * exactly one target in the list.
     */
    private static String buildForwardBody(String fid, String fileName, long fileSize, int fromType, int toType, long fromImid, long toImid) {
        JSONObject body = new JSONObject();
        body.put("fid", fid);
        body.put("fname", fileName);
        body.put("fsize", fileSize);

        final JSONObject forward = new JSONObject();
        forward.put("x2x", buildChatTypeCode(fromType, toType));
        forward.put("from", fromImid);
        forward.put("to", toImid);
        JSONArray forwards = new JSONArray();
        forwards.add(forward);
        body.put("fwdlst", forwards);
        return body.toString();
    }

    /**
     * Types 1 and 7 map to u and every other type to g, e.g. fromType 7 and toType 6 give "u2g".
     */
    private static String buildChatTypeCode(int fromType, int toType) {
        String from = fromType == 1 || fromType == 7 ? "u" : "g";
        String to = toType == 1 || toType == 7 ? "u" : "g";
        return from + "2" + to;
    }

    /**
     * @param uid chat uid
     * @param fileListItem 待删除文件对象
     * @return 后台返回的code，无返回数据时为-1
     */
    public static int deleteFile(long uid, FileListItem fileListItem, int type) {
        // fileListItem must be non-null; its fid, size and name feed both the report and the
        // request.
        String fileId = fileListItem.getFid();

        FShareFileReport fShareFileReport = new FShareFileReport();
        fShareFileReport.setFileInfo(fileListItem.getFid(), uid, type, fileListItem.getFs(), FileUtil.getFileExtension(fileListItem.getFn()), 3);

        String url = getDeleteUrl(type);
        long startTime = System.currentTimeMillis();
        // Single chat (type 1) sends the user body with stime = uploadTime / 1000, e.g. 123456
        // becomes 123; every other type sends the group body.
        NetworkCaller.NetworkResponse networkResponse = NetworkCaller.requestWithBody(url,
                type == 1 ? buildUserDeleteBody(uid, fileId, fileListItem.getUploadTime()/1000) :
                        buildGroupDeleteBody(uid, fileId));

        // The result is the server code: 0 on success, -1 when no JSON body came back. The report,
        // with operation 8, counts only 0 as success.
        int result = parseDeleteResponse(networkResponse.jsonBody);
        reportForwardResult(fShareFileReport, result == 0, networkResponse, url, startTime, 8);
        return result;
    }

    private static int parseDeleteResponse(JSONObject jsonObject) {
        if (jsonObject == null) {
            return -1;
        }

        // A missing code reads as 0, i.e. success; a nonzero code is logged and still returned to
        // the caller.
        int jsonCode = jsonObject.getIntValue("code");

        if (jsonCode != 0) {
            LogUtil.E("FileDataUtil", "parseDeleteJsonResponse|code!=0|jsonObject:" + jsonObject.toString());
        }
        return jsonCode;
    }

    private static String buildGroupDeleteBody(long uid, String fileId) {
        JSONObject body = new JSONObject();
        // The uid argument is sent under the gid key, so for groups and topics the caller passes
        // the conversation id here.
        body.put("gid", uid);
        body.put("fid", fileId);
        return body.toString();
    }

    private static String buildUserDeleteBody(long uid, String fileId, long stime) {
        JSONObject body = new JSONObject();
        body.put("fid", fileId);
        body.put("peer", uid);
        body.put("rmsrc", false);
        body.put("stime", stime);
        return body.toString();
    }

    private static String getDeleteUrl(int type) {
        // Only type 1 uses the user delete path; every other type, 7 included, goes to the group
        // path, unlike the list URL.
        return type == 1 ? baseUrl + "/user/set/delete" : baseUrl + "/group/delete/file";
    }

    /**
     * 查找群或topic中的文件消息并生成会话信息，未找到时返回null
     */
    public static ChatInformation sendFileMessage(long imid, long cuid, int entityType, long createTime, String body,
                                                  long friendId, int msgStatus, int chatType) {
        // Nothing is sent over the network here; the method only reads the local topic table
        // (chatType 6) or group table (chatType 2) by every given field. Any other chatType
        // returns null.
        ChatInformation currentChatInfo = null;
        MessageChat msg;
        switch(chatType){
            case 6:
                msg = TopicMessageDBUtil.getInstance().findByFullKey(imid, cuid, entityType, createTime, body, friendId, msgStatus, 6 );
                if (msg != null) {
                    currentChatInfo = MessageLogic.toTopicChatInformation(createTime, msg.getMsgId(), msg);
                }
                break;
            case 2:
                msg = GroupMessageDBUtil.getInstance().findByFullKey(imid, cuid, entityType, createTime, body, friendId,
                        msgStatus, 2 );
                if (msg != null) {
                    currentChatInfo = MessageLogic.toGroupChatInformation(createTime, msg.getMsgId(), msg);
                }
                break;
            default:
                break;
        }
        return currentChatInfo;
    }

    /**
     * 查找单聊中的文件消息并生成会话信息，未找到时返回null
     */
    public static com.baidu.hi.entity.ChatInformation sendSingleFileMessage(long imid, long cuid, int entityType, long createTime, String body,
                                                                            boolean direction, int chatType) {
        com.baidu.hi.entity.ChatInformation currentChatInfo = null;
        // Same pattern for single chat, matched by direction instead of friend id and status, with
        // 1 as the final argument.
        MessageChat msg = MessageDBUtil.getInstance().findMatching(imid, cuid, entityType, createTime, body,
                direction, chatType, 1);
        if (msg != null) {
            currentChatInfo = MessageLogic.toSingleChatInformation(createTime, msg.getMsgId(), msg);
        }
        return currentChatInfo;
    }

    /**
     * 根据fid从数据库获取文件下载记录
     */
    public static FileTransferRecord getFileListItemFromDb(String fid){
        // A null or empty fid returns null without touching the database.
        if(TextUtils.isEmpty(fid)){
            LogUtil.E("FileDataUtil", "getFileListItemFromDBWithFid|fid=null");
            return null;
        }
        return FileListDao.getInstance().findByFid(fid);
    }

    private static void reportForwardResult(FShareFileReport fShareFileReport, boolean isSuccess, NetworkCaller.NetworkResponse networkResponse, String url, long startTime, int operation) {
        // One report is submitted per call whenever a report object is given, either a success or
        // an error report.
        if (fShareFileReport != null) {
            String ip = null;
            try {
                // Resolves the server host to an IP with a blocking DNS lookup on the calling
                // thread; on failure ip stays null and the report is still sent.
                InetAddress address = InetAddress.getByName(Uri.parse(url).getHost());
                ip = address.getHostAddress();
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }
            StringBuilder headers = new StringBuilder();
            // Headers are flattened into name:value lines each ending in a newline, and null
            // entries are skipped.
            if (networkResponse.headers != null) {
                for (HttpHeader header : networkResponse.headers) {
                    if (header != null) {
                        headers.append(header.getName())
                                .append(":")
                                .append(header.getValue())
                                .append("\n");
                    }
                }
            }
            // Both conditions are needed, so a 200 reply whose body signals failure is still
            // reported as an error.
            if (networkResponse.statusCode == 200 && isSuccess) {
                fShareFileReport.setSuccessReport(new FShareSuccessReport(operation, startTime, System.currentTimeMillis(), 1, ip));
            } else {
                // The HTTP status doubles as code and detail, and it is 0 when no callback set it.
                String code = "" + networkResponse.statusCode;
                String detail = "" + networkResponse.statusCode;
                String serverIp = "";
                String headerString = headers.toString();
                // errorMessage holds whatever the client passed to setUserAgent, possibly null.
                String message = networkResponse.errorMessage;
                String errorMesage = message;
                // The proxy host comes from the JVM system properties, http first and then https;
                // it is null when neither is set.
                String proxy = System.getProperty("http.proxyHost") == null ?
                        System.getProperty("https.proxyHost") : System.getProperty("http.proxyHost");
                fShareFileReport.errorReport = new FShareErrorReport(operation, code, detail, serverIp, headerString, errorMesage, null, proxy, 1, ip);
            }
            fShareFileReport.submit();
        }
    }

    /**
     * Wraps the HTTP client so that each request returns one NetworkResponse filled by its
     * callback. The async and sync callbacks store the same fields, so the result does not depend
     * on which one the client invokes.
     */
    private static class NetworkCaller {
        static NetworkResponse requestWithParams(String url, Map<String, String> params) {
            // Declared final so the anonymous callback can write into it; unset fields keep their
            // defaults, status 0 and a null body.
            final NetworkResponse response = new NetworkResponse();
            HttpClientManager.getInstance().getSync(url, params, null, new HttpRequestCallback() {
                @Override
                public void requestAsync(int statusCode, HttpHeader[] headers, String msg) {
                    // The byte order mark is stripped first, so the parser receives the JSON text
                    // from its first real character.
                    msg = stripBom(msg);
                    response.statusCode = statusCode;
                    response.headers = headers;
                    response.jsonBody = JSON.parseObject(msg);
                }

                @Override
                public void requestSync(int statusCode, HttpHeader[] headers, String msg) {
                    msg = stripBom(msg);
                    response.statusCode = statusCode;
                    response.headers = headers;
                    response.jsonBody = JSON.parseObject(msg);
                }

                // Proxy settings offered by the client are ignored here.
                @Override
                public void setProxy(Proxy proxy) {

                }

                // The client reports error text through setUserAgent, and it is kept as
                // errorMessage for error reports.
                @Override
                public void setUserAgent(String msg) {
                    response.errorMessage = msg;
                }
            });
            // The fields hold whatever the callback stored before getSync returned.
            return response;
        }

        /**
         * Same as requestWithParams but posts jsonParams as the body through postStringSync.
         */
        static NetworkResponse requestWithBody(String url, String jsonParams) {
            final NetworkResponse response = new NetworkResponse();
            HttpClientManager.getInstance().postStringSync(url, jsonParams, null, new HttpRequestCallback() {
                @Override
                public void requestAsync(int statusCode, HttpHeader[] headers, String msg) {
                    msg = stripBom(msg);
                    response.statusCode = statusCode;
                    response.headers = headers;
                    response.jsonBody = JSON.parseObject(msg);
                }

                @Override
                public void requestSync(int statusCode, HttpHeader[] headers, String msg) {
                    msg = stripBom(msg);
                    response.statusCode = statusCode;
                    response.headers = headers;
                    response.jsonBody = JSON.parseObject(msg);
                }

                @Override
                public void setProxy(Proxy proxy) {

                }

                @Override
                public void setUserAgent(String msg) {
                    response.errorMessage = msg;
                }
            });
            return response;
        }

        /**
         * Plain holder; a statusCode of 0 and null fields mean the callback never set them.
         */
        static class NetworkResponse {
            int statusCode;
            JSONObject jsonBody;
            HttpHeader[] headers;
            String errorMessage;
        }

        static String stripBom(String data) {
            if (data != null && data.startsWith("\uFEFF")) {
                data = data.substring(1);
            }
            return data;
        }

    }
}
