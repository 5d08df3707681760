package com.baidu.hi.webapp.core.webview.module.appnative;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baidu.hi.entity.HttpDownloadFile;
import com.baidu.hi.file.bos.util.BosFileUtil;
import com.baidu.hi.file.data.bean.FileAppChooseItem;
import com.baidu.hi.file.transfer.FShareLogic;
import com.baidu.hi.group.api.GroupAppLogic;
import com.baidu.hi.jsbridge.module.JBCallback;
import com.baidu.hi.jsbridge.module.JBMap;
import com.baidu.hi.jsbridge.module.JSBridgeMethod;
import com.baidu.hi.logic.HttpFileDownloadLogic;
import com.baidu.hi.utils.FileUtil;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.MobileUtil;
import com.baidu.hi.utils.StringUtil;
import com.baidu.hi.webapp.utils.HiModule;
import com.baidu.hi.webapp.utils.JsCallbackHelper;
import com.baidu.hi.webapp.utils.ResultCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class NativeFileModule extends HiModule {
    private static final String TAG = "NativeFileModule";
    /**
     * Values written into the "code" field of replies: exist reports EXISTS or NOEXISTS,
     * chooseFile reports SUCCESS or ERROR, and open reports SUCCESS or FAILED.
     */
    public static final int NOEXISTS = 404;
    private static final int EXISTS = 204;
    public static final int SUCCESS = 200;
    public static final int PREGRESSING = 201;
    public static final int CANCLE = 203;
    public static final int ERROR = 400;
    public static final int FAILED = 401;


    /**
     * Keys for registerJsFunction; the upload, download, resume and cancel keys get a per-request
     * suffix appended, the others are used as they stand.
     */
    public static final String LISTENR_FILE_CHOOSER = "LISTENR_FILE_CHOOSER";
    public static final String FILE_TASK_STATUS = "FILE_TASK_STATUS";
    public static final String FILE_CANCEL = "FILE_CANCEL";
    public static final String UPLOAD_FILE_READY_CALLBACK = "UPLOAD_FILE_READY_CALLBACK";
    public static final String UPLOAD_FILE_PROGRESS_CALLBACK = "UPLOAD_FILE_PROGRESS_CALLBACK";
    public static final String UPLOAD_FILE_COMPLETION_CALLBACK = "UPLOAD_FILE_COMPLETION_CALLBACK";
    public static final String RESUME_FILE_PROGRESS_CALLBACK = "RESUME_FILE_PROGRESS_CALLBACK";
    public static final String RESUME_FILE_COMPLETION_CALLBACK = "RESUME_FILE_COMPLETION_CALLBACK";
    public static final String DOWNLODE_FILE_READY_CALLBACK = "DOWNLODE_FILE_READY_CALLBACK";
    public static final String DOWNLODE_FILE_PROGRESS_CALLBACK = "DOWNLODE_FILE_PROGRESS_CALLBACK";
    public static final String DOWNLODE_FILE_COMPLETE_CALLBACK = "DOWNLODE_FILE_COMPLETE_CALLBACK";
    public static final String LISTENER_FILE_SET_STATUS = "LISTENER_FILE_SET_STATUS";
    private static final String RESUME_FILE_READY_CALLBACK = "RESUME_FILE_READY_CALLBACK";


    /**
     * Opens the native file chooser and, once the user picks files, replies through onComplete
     * with each file's name, size, extension, absolute path as fileID, MD5, SHA-256 and an
     * optional base64 thumbnail.
     */
    @JSBridgeMethod
    public void chooseFile(JBMap data) {
        // Defaults to a single selection; it is raised only when the request asks for more than
        // one, so a "multiple" of 0, 1 or absent stays 1 and 3 becomes 3.
        int multiple = 1;
        final JsCallbackHelper helper = new JsCallbackHelper(data);
        String strInput = helper.getDataString();
        if (strInput == null || strInput.length() <= 0) {
            helper.callDataError();
            return;
        }

        // A null parse result ends the call with no acknowledgement and no callback.
        JSONObject input = JSON.parseObject(strInput);
        if (input == null) {
            return;
        }

        // Acknowledged before the chooser is shown; the chosen files arrive later through
        // onComplete.
        helper.notifySuccess();

        try {
            final List<String> accepts;
            // The accept entries are copied into a plain string list; when the field is absent,
            // null is passed on to the chooser.
            final JSONArray tmpAccepts = input.getJSONArray("accept");
            if (tmpAccepts != null) {
                accepts = new ArrayList<>();
                for (int i = 0; i < tmpAccepts.size(); ++i) {
                    accepts.add(tmpAccepts.getString(i));
                }
            } else {
                accepts = null;
            }
            int multipleInt = input.getIntValue("multiple");
            // Thumbnails are produced only when this is exactly 1; any other value, including a
            // missing field read as 0, skips them.
            int gen_thumb = input.getIntValue("thumb");
            if (multipleInt > 1) {
                multiple = multipleInt;
            }

            final JBCallback completeCallback = data.getCallback("onComplete");
            // The anonymous callback needs an effectively final copy; this value is also passed to
            // getThumbBase64 as its second argument.
            final int finalMultiple = multiple;
            registerJsFunction(LISTENR_FILE_CHOOSER, new ResultCallback<List<String>>() {
                @Override
                public void call(List<String> paths) {
                    JSONObject output = new JSONObject();
                    // A null or empty selection is reported to the page as ERROR with no file
                    // list.
                    if (paths != null && paths.size() > 0) {
                        List<FileAppChooseItem> result = new ArrayList<>();
                        for (int i = 0; i < paths.size(); ++i) {
                            File file = new File(paths.get(i));
                            FileAppChooseItem fcbf = new FileAppChooseItem();
                            fcbf.setFileName(file.getName());
                            fcbf.setFileSize(file.length());
                            fcbf.setMime(FileUtil.getFileExtension(file.getName()));
                            // The absolute path doubles as the fileID that exist, open and upload
                            // later take back from the page.
                            fcbf.setFileID(file.getAbsolutePath());
                            // When no MD5 bytes are returned the md5 field stays null; the SHA-256
                            // is computed the same way from the file's bytes.
                            byte[] bmd5 = BosFileUtil.getMd5Bytes(file);
                            String smd5 = null;
                            if (bmd5 != null) {
                                smd5 = MobileUtil.toMd5(bmd5, false);
                            }
                            fcbf.setMd5(smd5);
                            bmd5 = BosFileUtil.getSha256Bytes(file);
                            fcbf.setSha256(StringUtil.sha256(bmd5));
                            if (gen_thumb == 1 && FileUtil.isImageExtension(fcbf.getMime())) {
                                // Builds a data URI prefix from the extension, for example "png"
                                // gives "data:image/png;base64," before the encoded thumbnail is
                                // appended.
                                String thumb = "data:image/" + fcbf.getMime() + ";base64,";
                                thumb += FileUtil.getThumbBase64(paths.get(i), finalMultiple);
                                fcbf.setThumbBase64(thumb);
                            }
                            result.add(fcbf);
                        }
                        output.put("code", SUCCESS);
                        // The bean list is serialized and parsed back so the reply carries a
                        // JSONArray of plain objects.
                        output.put("files", JSONArray.parseArray(JSON.toJSONString(result)));
                        if (completeCallback != null) {
                            completeCallback.apply(output);
                            LogUtil.d(TAG, "chooseFile: " + output.toString());
                        }
                    } else {
                        output.put("code", ERROR);
                        if (completeCallback != null) {
                            completeCallback.apply(output);
                        }
                    }
                }
            });

            // Started only after the listener is registered, so the chooser's result has a
            // callback to reach.
            FShareLogic.getInstance().startFileChooser(getContext(), multiple, accepts);
        } catch (Exception e) {
            helper.callDataError();
        }
    }

    /**
     * Replies through onComplete whether the path given as fileID exists, echoing the path with
     * code EXISTS or NOEXISTS.
     */
    @JSBridgeMethod
    public void exist(JBMap data) {
        JsCallbackHelper helper = new JsCallbackHelper(data);
        String strInput = helper.getDataString();
        if (strInput == null || strInput.length() <= 0) {
            helper.callDataError();
            return;
        }
        JSONObject input = JSON.parseObject(strInput);
        String filePath = input.getString("fileID");
        // An empty or missing fileID ends the call silently, before the acknowledgement.
        if (filePath == null || filePath.length() <= 0) {
            return;
        }
        helper.notifySuccess();
        File file = new File(filePath);
        JSONObject output = new JSONObject();
        output.put("fileID", filePath);
        if (file.exists()) {
            output.put("code", EXISTS);
        } else {
            output.put("code", NOEXISTS);
        }
        // The callback is looked up twice; without an onComplete function the check result is
        // simply dropped.
        if (data.getCallback("onComplete") != null) {
            data.getCallback("onComplete").apply(output);
        }
    }

    /**
     * Asks HttpFileDownloadLogic to open a local file and reports SUCCESS or FAILED through
     * onComplete, adding a fixed error message on failure.
     */
    @JSBridgeMethod
    public void open(JBMap data) {
        JsCallbackHelper helper = new JsCallbackHelper(data);
        String strInput = helper.getDataString();
        if (strInput == null || strInput.length() <= 0) {
            // This method reports bad input with callFail messages rather than callDataError,
            // unlike exist and chooseFile.
            helper.callFail("data error");
            return;
        }
        JSONObject input = JSON.parseObject(strInput);
        if (input == null) {
            helper.callFail("no data");
            return;
        }

        helper.notifySuccess();
        String filepath = input.getString("fileID");
        LogUtil.i(TAG, "open(): filepath: " + filepath);
        JBCallback completeCallback = data.getCallback("onComplete");

        // The boolean returned by openLocalFile alone decides which code is sent; the fileID is
        // echoed either way, even when it was null.
        if (HttpFileDownloadLogic.getInstance().openLocalFile(getContext(), filepath)) {
            if (completeCallback != null) {
                JSONObject output = new JSONObject();
                output.put("fileID", filepath);
                output.put("code", SUCCESS);
                completeCallback.apply(output);
            }
        } else {
            if (completeCallback != null) {
                JSONObject output = new JSONObject();
                output.put("fileID", filepath);
                output.put("code", FAILED);
                output.put("error", "打开文件失败");
                completeCallback.apply(output);
            }
        }
    }

    /**
     * Queries the state of a file task by taskID and forwards the answer, tagged with that taskID,
     * through onComplete.
     */
    @JSBridgeMethod
    public void taskStatus(JBMap data) {
        JsCallbackHelper helper = new JsCallbackHelper(data);
        String strInput = helper.getDataString();
        if (strInput == null || strInput.length() <= 0) {
            helper.callFail("data error");
            return;
        }

        JSONObject input = JSON.parseObject(strInput);

        if (input == null) {
            helper.callFail("no data");
            return;
        }

        helper.notifySuccess();

        final String taskID = input.getString("taskID");

        final JBCallback completeCallback = data.getCallback("onComplete");
        // Registered under the fixed key, so the answer is matched to this request only by the
        // taskID captured here.
        registerJsFunction(FILE_TASK_STATUS, new ResultCallback<Map<String, Object>>() {
            @Override
            public void call(Map<String, Object> output) {
                // A missing code is reported as 0 and a missing error as null, so partial answers
                // still reach the page.
                int code = 0;
                if (output.containsKey("code")) {
                    code = (int) output.get("code");
                }
                String error = null;
                if (output.containsKey("error")) {
                    error = (String) output.get("error");
                }

                JSONObject output2 = new JSONObject();
                output2.put("taskID", taskID);
                output2.put("code", code);
                output2.put("error", error);

                if (completeCallback != null) {
                    LogUtil.d(TAG, "task status complete: " + output2.toString());
                    completeCallback.apply(output2);
                }
            }
        });

        // The query runs after the listener is in place, so a prompt answer finds it.
        GroupAppLogic.getInstance().queryFileTaskStatus(taskID);
    }

    /**
     * Cancels a file task by taskID and forwards the outcome, with that taskID, through
     * onComplete.
     */
    @JSBridgeMethod
    public void cancelTask(JBMap data) {
        JsCallbackHelper helper = new JsCallbackHelper(data);
        // per-call suffix that ties the registered callbacks to this request
        final String world = String.valueOf(data.hashCode());
        String strInput = helper.getDataString();
        if (strInput == null || strInput.length() <= 0) {
            helper.callDataError();
            return;
        }
        JSONObject input = JSON.parseObject(strInput);
        if (input == null) {
            return;
        }
        helper.notifySuccess();

        final String taskID = input.getString("taskID");

        final JBCallback completeCallback = data.getCallback("onComplete");
        // The suffixed key lets several cancel requests wait at once without sharing one listener.
        registerJsFunction(FILE_CANCEL + world, new ResultCallback<Map<String, Object>>() {
            @Override
            public void call(Map<String, Object> output) {
                // The map is read without key checks, so it is expected to hold an Integer code
                // and a String error.
                int code = (int) output.get("code");
                String error = (String) output.get("error");
                JSONObject output2 = new JSONObject();
                output2.put("taskID", taskID);
                output2.put("code", code);
                output2.put("error", error);

                if (completeCallback != null) {
                    completeCallback.apply(output2);
                }
            }
        });

        // The same suffix is handed to the native side so its reply is delivered under the key
        // registered above.
        GroupAppLogic.getInstance().cancelFileTask(taskID, world);
    }

    /**
     * Uploads a local file, either to a given URL or to the app's own server, and relays ready,
     * progress and completion events to onReady, onProgress and onComplete.
     */
    @JSBridgeMethod
    public void upload(JBMap data) {
        JsCallbackHelper helper = new JsCallbackHelper(data);
        final String world = String.valueOf(data.hashCode());
        final String strInput = helper.getDataString();
        if (strInput == null || strInput.length() <= 0) {
            helper.callDataError();
            return;
        }
        JSONObject input = JSON.parseObject(strInput);
        if (input == null) {
            return;
        }

        helper.notifySuccess();

        // An absent url leaves this empty, which selects the server upload path further down.
        String uploadUrl = "";
        if (input.containsKey("url")) {
            uploadUrl = input.getString("url");
        }
        String fileID = input.getString("fileID");
        // An absent referenceCount is passed on as 0.
        int referenceCount = 0;
        if (input.containsKey("referenceCount")) {
            referenceCount = input.getIntValue("referenceCount");
        }
        LogUtil.d(TAG, "upload data: " + strInput);
        final JBCallback readyCallBack = data.getCallback("onReady");
        // The ready event carries just the task id string, which the page receives as taskID.
        registerJsFunction(UPLOAD_FILE_READY_CALLBACK + world, new ResultCallback<String>() {
            @Override
            public void call(String output) {
                JSONObject output2 = new JSONObject();
                output2.put("taskID", output);

                if (readyCallBack != null) {
                    readyCallBack.apply(output2);
                }
            }
        });
        final JBCallback progressCallBack = data.getCallback("onProgress");
        // Each progress map must hold a String taskID, an Integer speed and a Float progress for
        // these casts; a null map is ignored and nothing is sent.
        registerJsFunction(UPLOAD_FILE_PROGRESS_CALLBACK + world, new ResultCallback<Map<String, Object>>() {
            @Override
            public void call(Map<String, Object> output) {
                JSONObject output2 = new JSONObject();
                if (output != null) {
                    String taskID = (String) output.get("taskID");
                    int speed = (int) output.get("speed");
                    float progress = (float) output.get("progress");
                    output2.put("taskID", taskID);
                    output2.put("speed", speed);
                    output2.put("progress", progress);

                    if (progressCallBack != null) {
                        progressCallBack.apply(output2);
                    }
                }
            }
        });

        final JBCallback completionCallBack = data.getCallback("onComplete");
        // fileID, fid and fmd5 are copied only when present, while taskID, code and error are
        // always read, so the native side must supply an Integer code.
        registerJsFunction(UPLOAD_FILE_COMPLETION_CALLBACK + world, new ResultCallback<Map<String, Object>>() {
            @Override
            public void call(Map<String, Object> output) {
                JSONObject output2 = new JSONObject();
                if (output != null) {

                    if (output.containsKey("fileID")) {
                        output2.put("fileID", (String) output.get("fileID"));
                    }

                    if (output.containsKey("fid")) {
                        output2.put("fid", output.get("fid"));
                    }
                    if (output.containsKey("fmd5")) {
                        output2.put("fmd5", output.get("fmd5"));
                    }

                    String taskID = (String) output.get("taskID");
                    int code = (int) output.get("code");
                    String error = (String) output.get("error");

                    output2.put("taskID", taskID);
                    output2.put("code", code);
                    output2.put("error", error);

                    if (completionCallBack != null) {
                        LogUtil.d(TAG, "upload complete: " + output2.toString());
                        completionCallBack.apply(output2);
                    }
                }
            }
        });

        // A URL with visible text goes to GroupAppLogic; an empty or blank one uploads through the
        // web support to the app server, and both receive the same suffix used in the keys above.
        if (StringUtil.hasNonBlankText(uploadUrl)) {
            GroupAppLogic.getInstance().uploadFile(uploadUrl, fileID, referenceCount, world);
        } else {
            getWebSupport().uploadFileToHiServer(world, fileID);
        }
    }

    /**
     * Downloads a file from a URL and relays ready, progress and completion events to onReady,
     * onProgress and onComplete.
     */
    @JSBridgeMethod
    public void download(JBMap data) {
        final JsCallbackHelper jsCallback = new JsCallbackHelper(data);
        final String world = String.valueOf(data.hashCode());
        final String strInput = jsCallback.getDataString();
        if (strInput == null || strInput.length() <= 0) {
            jsCallback.callDataError();
            return;
        }
        JSONObject jaInput = JSON.parseObject(strInput);
        if (jaInput == null) {
            return;
        }

        jsCallback.notifySuccess();

        LogUtil.d(TAG, "download: " + jaInput.toString());

        String url = jaInput.getString("url");

        // A request without a name gets a fixed default file name.
        String name = "未命名";
        if (jaInput.containsKey("name")) {
            name = jaInput.getString("name");
        }

        int size = 0;
        if (jaInput.containsKey("size")) {
            size = jaInput.getIntValue("size");
        }

        // The request's md5 value is held in sha and passed on as the download's hash, empty when
        // absent.
        String sha = "";
        if (jaInput.containsKey("md5")) {
            sha = jaInput.getString("md5");
        }

        // getIntValue yields 0 when referenceCount is missing.
        int referenceCount = jaInput.getIntValue("referenceCount");

        final JBCallback readyCallBack = data.getCallback("onReady");
        registerJsFunction(DOWNLODE_FILE_READY_CALLBACK + world, new ResultCallback<String>() {
            @Override
            public void call(String output) {

                JSONObject output2 = new JSONObject();
                // A null task id still produces a reply, an empty object, so onReady always fires
                // when registered.
                if (output != null) {
                    output2.put("taskID", output);
                }

                if (readyCallBack != null) {
                    LogUtil.d(TAG, "download ready: " + output2.toString());
                    readyCallBack.apply(output2);
                }
            }
        });

        final JBCallback progressCallBack = data.getCallback("onProgress");
        registerJsFunction(DOWNLODE_FILE_PROGRESS_CALLBACK + world, new ResultCallback<Map<String, Object>>() {
            @Override
            public void call(Map<String, Object> output) {
                JSONObject output2 = new JSONObject();
                // Unlike upload, a null or empty progress map still reaches the page as an empty
                // object.
                if (output != null && output.size() > 0) {
                    String taskID = (String) output.get("taskID");
                    int speed = (int) output.get("speed");
                    float progress = (float) output.get("progress");
                    output2.put("taskID", taskID);
                    output2.put("speed", speed);
                    output2.put("progress", progress);
                }

                if (progressCallBack != null) {
                    progressCallBack.apply(output2);
                }
            }
        });

        final JBCallback completeCallBack = data.getCallback("onComplete");
        registerJsFunction(DOWNLODE_FILE_COMPLETE_CALLBACK + world, new ResultCallback<Map<String, Object>>() {
            @Override
            public void call(Map<String, Object> output) {
                JSONObject output2 = new JSONObject();
                // A null or empty result is likewise forwarded as an empty object; otherwise the
                // map must hold an Integer code for the cast.
                if (output != null && output.size() > 0) {
                    String taskID = (String) output.get("taskID");
                    String fileID = (String) output.get("fileID");
                    int code = (int) output.get("code");
                    String error = (String) output.get("error");
                    output2.put("taskID", taskID);
                    output2.put("fileID", fileID);
                    output2.put("code", code);
                    output2.put("error", error);
                }

                if (completeCallBack != null) {
                    LogUtil.d(TAG, "download complete: " + output2.toString());
                    completeCallBack.apply(output2);
                }
            }
        });

        // Started last, after all three listeners exist, with the suffix that routes events back
        // to them.
        HttpFileDownloadLogic.getInstance().downloadFileByUrl(url, name, size, sha, referenceCount, world);
    }

    /**
     * Resumes a paused upload task by taskID and relays ready, progress and completion events to
     * onReady, onProgress and onComplete.
     */
    @JSBridgeMethod
    public void resumeTask(JBMap data) {
        final JsCallbackHelper jsCallback = new JsCallbackHelper(data);
        final String world = String.valueOf(data.hashCode());
        final String strInput = jsCallback.getDataString();
        if (strInput == null || strInput.length() <= 0) {
            jsCallback.callDataError();
            return;
        }
        JSONObject input = JSON.parseObject(strInput);
        if (input == null) {
            return;
        }
        jsCallback.notifySuccess();

        String taskId = input.getString("taskID");

        final JBCallback readyCallBack = data.getCallback("onReady");
        // Here the ready event delivers the task id as an Integer, so any other type fails the
        // cast; upload's ready event delivers a String instead.
        registerJsFunction(RESUME_FILE_READY_CALLBACK + world, new ResultCallback<Object>() {
            @Override
            public void call(Object output) {
                int taskID = (Integer) output;
                JSONObject output2 = new JSONObject();
                output2.put("taskID", taskID);

                if (readyCallBack != null) {
                    readyCallBack.apply(output2);
                }
            }
        });

        final JBCallback progressCallBack = data.getCallback("onProgress");
        // The progress map is read without a null check and must hold a String taskID, a Float
        // progress and an Integer speed.
        registerJsFunction(RESUME_FILE_PROGRESS_CALLBACK + world, new ResultCallback<Map<String, Object>>() {
            @Override
            public void call(Map<String, Object> output) {
                String taskID = (String) output.get("taskID");
                float progress = (float) output.get("progress");
                int speed = (int) output.get("speed");

                JSONObject output2 = new JSONObject();
                output2.put("taskID", taskID);
                output2.put("speed", speed);
                output2.put("progress", progress);

                if (progressCallBack != null) {
                    progressCallBack.apply(output2);
                }
            }
        });

        final JBCallback completeCallBack = data.getCallback("onComplete");
        // The completion map must be present and carry an Integer code; fileID, taskID and error
        // are passed through as they come.
        registerJsFunction(RESUME_FILE_COMPLETION_CALLBACK + world, new ResultCallback<Map<String, Object>>() {
            @Override
            public void call(Map<String, Object> output) {
                String fileID = (String) output.get("fileID");
                String taskID = (String) output.get("taskID");
                int code = (int) output.get("code");
                String error = (String) output.get("error");
                JSONObject output2 = new JSONObject();
                output2.put("fileID", fileID);
                output2.put("taskID", taskID);
                output2.put("code", code);
                output2.put("error", error);

                if (completeCallBack != null) {
                    completeCallBack.apply(output2);
                }
            }
        });

        // The suffix ties the resumed task's events to the listeners registered above.
        GroupAppLogic.getInstance().resumeUploadTask(taskId, world);
    }

    /**
     * Shows the native list of local files, but only once HttpFileDownloadLogic has an app id;
     * otherwise it fails with a configuration message.
     */
    @JSBridgeMethod
    public void openList(JBMap data) {
        JsCallbackHelper jsCallback = new JsCallbackHelper(data);
        if (HttpFileDownloadLogic.getInstance().getAppId() == null) {
            LogUtil.e(TAG, "file openList not register appConfig");
            jsCallback.callFail("not register appconfig");
        } else {
            HttpFileDownloadLogic.getInstance().openLocalFileActivity(getContext());
            jsCallback.callSuccess("open fileList success");
        }
    }

    /**
     * Turns the request body into an HttpDownloadFile and lets HttpFileDownloadLogic either open
     * it or download it, reporting success or failure from its boolean result.
     */
    @JSBridgeMethod
    public void viewContent(JBMap data) {
        JsCallbackHelper jsCallbackHelper = new JsCallbackHelper(data);
        if (HttpFileDownloadLogic.getInstance().getAppId() == null) {
            LogUtil.e(TAG, "file viewOrDownload not register appConfig");
            jsCallbackHelper.callFail("not register appconfig");
        } else {
            try {
                String dataStr = jsCallbackHelper.getDataString();
                LogUtil.d(TAG, "file viewOrDownload:" + dataStr);
                boolean needCallListener = HttpFileDownloadLogic.getInstance().openOrDownloadFile(getContext(), JSONObject.parseObject(dataStr, HttpDownloadFile.class));
                if (needCallListener) {
                    jsCallbackHelper.callSuccess("download or view file success");
                }else{
                    jsCallbackHelper.callFail("download or view file fail");
                }
            } catch (Exception e) {
                LogUtil.e(TAG, "file viewOrDownload data error");
                jsCallbackHelper.callDataError();
            }
        }
    }

    /**
     * The module answers to both names, so pages can call these methods through either one.
     */
    @Override
    public String[] getMultiModule() {
        return new String[]{"appnative", "file"};
    }

    /**
     * Returns current file statuses as a string, for the given fids or for every file when none
     * are given, and also routes later status pushes to this call's listener.
     */
    @JSBridgeMethod
    public void getStatus(JBMap maps) {
        final JsCallbackHelper jsCallbackHelper = new JsCallbackHelper(maps);
        if (HttpFileDownloadLogic.getInstance().getAppId() == null) {
            LogUtil.e(TAG, "file get status not register appConfig");
            jsCallbackHelper.callFail("not register appconfig");
        } else {
            try {
                String dataStr = jsCallbackHelper.getDataString();
                // Registered before the query, under the same fixed key setStatusListener uses, so
                // pushed updates reach this caller through callListener.
                registerJsFunction(LISTENER_FILE_SET_STATUS, new ResultCallback<String>() {
                    @Override
                    public void call(String result) {
                        jsCallbackHelper.callListener(result);
                    }
                });
                JSONObject data = JSON.parseObject(dataStr);
                LogUtil.d(TAG, "file get status:" + dataStr);
                // Without a fids array, including an empty or unparsable body, the status of every
                // file is returned instead.
                if (data != null && data.containsKey("fids")) {
                    JSONArray fids = data.getJSONArray("fids");
                    String status = HttpFileDownloadLogic.getInstance().getFileStatuses(fids);
                    // A null status string from the download logic is reported as a failure rather
                    // than as empty success.
                    if (status != null) {
                        jsCallbackHelper.callSuccess(status);
                    } else {
                        jsCallbackHelper.callFail("not get result");
                    }
                } else {
                    String status = HttpFileDownloadLogic.getInstance().getAllFileStatuses();
                    if (status != null) {
                        jsCallbackHelper.callSuccess(status);
                    } else {
                        jsCallbackHelper.callFail("not get result");
                    }
                }
            } catch (Exception e) {
                LogUtil.e(TAG, "file get status data error");
                jsCallbackHelper.callFail("data error");
            }
        }
    }

    /**
     * Subscribes to status changes for the given fids; updates arrive through the helper
     * registered under the fixed listener key.
     */
    @JSBridgeMethod
    public void setStatusListener(JBMap maps) {
        JsCallbackHelper jsCallback = new JsCallbackHelper(maps);
        if (HttpFileDownloadLogic.getInstance().getAppId() == null) {
            LogUtil.e(TAG, "set file listener not register appConfig");
            jsCallback.callFail("not register appconfig");
        } else {
            try {
                String dataStr = jsCallback.getDataString();
                JSONObject data = JSON.parseObject(dataStr);
                if (data != null && data.containsKey("fids")) {
                    LogUtil.d(TAG, "set file listener:" + dataStr);
                    JSONArray fids = data.getJSONArray("fids");
                    // Progress updates default to a step of 1 when progress_step is not given.
                    int progressStep = 1;
                    if (data.containsKey("progress_step")) {
                        progressStep = data.getInteger("progress_step");
                    }
                    registerJsFunction(LISTENER_FILE_SET_STATUS, jsCallback);
                    // The hosting context receives the updates directly only when it implements
                    // JsCallback; otherwise the subscription is added with a null receiver.
                    if (getContext() instanceof HttpFileDownloadLogic.JsCallback) {
                        HttpFileDownloadLogic.getInstance().addCallbacks((HttpFileDownloadLogic.JsCallback) getContext(), fids, progressStep);
                    } else {
                        HttpFileDownloadLogic.getInstance().addCallbacks(null, fids, progressStep);
                    }
                    jsCallback.callSuccess("set listener success");
                } else {
                    LogUtil.e(TAG, "set file listener not found fid");
                    jsCallback.callFail("not found fid");
                }
            } catch (Exception e) {
                LogUtil.e(TAG, "set file listener data error");
                jsCallback.callFail("data error");
            }
        }
    }

    /**
     * Cancels status subscriptions for the given fids, removing them for the hosting context when
     * it implements JsCallback and with a null receiver otherwise.
     */
    @JSBridgeMethod
    public void removeStatusListener(JBMap maps) {
        JsCallbackHelper jsCallbackHelper = new JsCallbackHelper(maps);
        if (HttpFileDownloadLogic.getInstance().getAppId() == null) {
            LogUtil.e(TAG, "remove file listener not register appConfig");
            jsCallbackHelper.callFail("not register appconfig");
        } else {
            try {
                String dataStr = jsCallbackHelper.getDataString();
                JSONObject data = JSON.parseObject(dataStr);
                // There is no null check on the parsed body here; an empty or unparsable body ends
                // in the catch below and is reported as a data error.
                if (data.containsKey("fids")) {
                    LogUtil.d(TAG, "remove file listener:" + dataStr);
                    JSONArray fids = data.getJSONArray("fids");
                    if (getContext() instanceof HttpFileDownloadLogic.JsCallback) {
                        HttpFileDownloadLogic.getInstance().removeCallbacks((HttpFileDownloadLogic.JsCallback) getContext(), fids);
                    } else {
                        HttpFileDownloadLogic.getInstance().removeCallbacks(null, fids);
                    }
                    jsCallbackHelper.callSuccess("remove listener success");
                } else {
                    LogUtil.e(TAG, "remove file listener not found fid");
                    jsCallbackHelper.callFail("not found fid");
                }
            } catch (Exception e) {
                LogUtil.e(TAG, "remove file listener data error");
                jsCallbackHelper.callFail("data error");
            }
        }
    }
}
