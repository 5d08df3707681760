/*
 * Singleton that prepares a document-viewer plugin for one file at a time, launches it, and acts
 * on what the plugin reports back. setDocumentInfo must run first: it stores the plugin package,
 * the title, the file path, and the message or file share the file came from. openDocumentViewer
 * builds a JSON option string from that state and hands it to the plugin together with
 * mInvokeCallback. The callback maps each result status to an action, such as forwarding, saving,
 * sending to an enterprise app or installing the plugin, and every action reads the same stored
 * fields. resolveFileSize and showPluginChooser let the user choose between the plugin and another
 * app, and installPlugin reopens the viewer after a successful install.
 */
package com.baidu.hi.logic;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.activities.SelectActivity;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.common.Constant;
import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.eapp.entity.EappEntity;
import com.baidu.hi.eapp.logic.CorpLogic;
import com.baidu.hi.eapp.logic.EappLogic;
import com.baidu.hi.file.fileshare.FShareFile;
import com.baidu.hi.http.HttpClientManager;
import com.baidu.hi.http.HttpHeader;
import com.baidu.hi.http.HttpRequestCallback;
import com.baidu.hi.plugin.HiPluginAPIManager;
import com.baidu.hi.plugin.HiPluginDownloadManager;
import com.baidu.hi.plugin.HiPluginImpl;
import com.baidu.hi.utils.ApplicationInfoUtil;
import com.baidu.hi.utils.FileUtil;
import com.baidu.hi.utils.ImageUtils;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.OpenFileUtil;
import com.baidu.hi.utils.ShareToOtherPlatformUtil;
import com.baidu.hi.utils.StringUtil;
import com.baidu.searchbox.aps.base.Plugin;
import com.baidu.searchbox.aps.base.manager.PluginGroupManager;
import com.baidu.searchbox.aps.center.install.api.PluginInstallCallback;
import com.baidu.searchbox.plugin.api.InvokeCallback;

import java.io.File;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DocumentLogic {
    /**
     * Created lazily with double-checked locking; volatile makes the fully constructed object
     * visible to other threads.
     */
    private static volatile DocumentLogic instance;

    String packageName;
    String filePath;
    private String title;

    /**
     * The file's source message. Forwarding and saving prefer it over fShareFile when both are
     * set, and either one may be null.
     */
    com.baidu.hi.entity.ChatInformation chatInformation;
    FShareFile fShareFile;
    /**
     * Static and overwritten by every getInstance call, so it holds the context of the latest
     * caller. It is cleared by clearContext and by the plugin's DESTROY status.
     */
    @SuppressLint("StaticFieldLeak")
    static Context context;

    private DocumentLogic() {
    }

    /**
     * Every call replaces the shared context, even when the instance already exists. Later
     * dialogs, toasts and plugin calls therefore use the most recent caller's context.
     */
    public static DocumentLogic getInstance(Context context) {
        if (instance == null) {
            synchronized (DocumentLogic.class) {
                if (instance == null) {
                    instance = new DocumentLogic();
                }
            }
        }
        DocumentLogic.context = context;
        return instance;
    }

    public static void clearContext() {
        context = null;
    }

    /**
     * Replaces all five fields at once, so nothing from an earlier document survives. Pass null
     * for any source that does not apply.
     */
    public void setDocumentInfo(String packageName, String title, String filePath, com.baidu.hi.entity.ChatInformation chatInformation,
                                FShareFile fShareFile) {
        this.packageName = packageName;
        this.filePath = filePath;
        this.chatInformation = chatInformation;
        this.fShareFile = fShareFile;
        this.title = title;
    }

    public void openDocumentViewer() {
        // Forwarding is offered whenever there is a source to build a message from, except for
        // system messages.
        boolean hasForward = chatInformation != null || fShareFile != null;

        if (chatInformation != null && chatInformation.isSystemMsg()) {
            hasForward = false;
        }
        // Starts from whether the agent is allowed for the sharing URL; the check below can only
        // turn this off.
        boolean hasForwardEcloud = SharePermissionLogic.getInstance().isAgentAllowed(
                SharePermissionLogic.getInstance().getSdurl());
        // forwarding to the cloud needs a shared file with an id, from the file share or from the message
        if (!((fShareFile != null && fShareFile.targetType != 7 && fShareFile.fileId != null)
                || (chatInformation != null && chatInformation.msgType != 7
                && chatInformation.getFileShareFile() != null
                && chatInformation.getFileShareFile().fileId != null))) {
            hasForwardEcloud = false;
        }

        // Saving as a sticker is offered only inside the large image viewer plugin.
        boolean hasSaveToSticker = packageName.equals("com.baidu.hi.largeimageviewer");

        // The JSON is assembled by hand. JSONObject.quote escapes the path and title, and
        // String.valueOf turns a null into the text null before it is quoted.
        StringBuilder str = new StringBuilder();
        str.append("{");
        str.append("\"file_path\":");
        str.append(JSONObject.quote(String.valueOf(filePath)));
        str.append(",");
        str.append("\"title\":").append(JSONObject.quote(String.valueOf(title))).append(",");
        str.append("\"has_forward\":").append(hasForward).append(",");

        str.append("\"has_forward_ecloud\":").append(hasForwardEcloud).append(",");
        // has_forward_note is always sent as false.
        str.append("\"has_forward_note\":").append(false).append(",");
        str.append("\"has_save_to_sticker\":").append(hasSaveToSticker);

        // Only for an authenticated corporation with at least one extension entry is
        // has_send_to_eapp appended. It is an array of objects with agentid and appname, in the
        // order the LinkedHashMap returns them.
        if (CorpLogic.getInstance().isCurrentCorpAuthed()) {
            LinkedHashMap<Long, String> eappMap = EappLogic.getInstance()
                    .getExtensionNameMap(3);
            if (!eappMap.isEmpty()) {
                try {
                    str.append(",");
                    str.append("\"has_send_to_eapp\":");

                    JSONArray array = new JSONArray();
                    for (Long agentId : eappMap.keySet()) {
                        JSONObject obj = new JSONObject();
                        obj.put("agentid", agentId);
                        obj.put("appname", eappMap.get(agentId));
                        array.put(obj);
                    }

                    str.append(array.toString());
                } catch (JSONException e) {
                    LogUtil.e("DocumentLogic", "", e);
                }
            }

        }

        str.append("}");

        LogUtil.i("DocumentLogic", str.toString());

        // The plugin reports back through mInvokeCallback, which triggers the follow-up actions.
        HiPluginImpl.getInstance().documentViewer(context, packageName, str.toString(), mInvokeCallback);
    }

    /**
     * Finds the installed plugin for packageName, or the pending update if none is installed, and
     * passes its size in bytes to showPluginChooser. A size of 0 means unknown and leaves the size
     * out of the prompt.
     */
    public void resolveFileSize() {

        Map<String, PluginGroupManager.PluginGroup> pluginGroupMap = PluginGroupManager.getAllPluginGroup(context);

        Plugin mPlugin = null;
        PluginGroupManager.PluginGroup pluginGroup = pluginGroupMap.get(packageName);
        if (pluginGroup != null) {
            if (pluginGroup.installPlugin != null) {
                mPlugin = pluginGroup.installPlugin;
            } else if (pluginGroup.updatePlugin != null) {
                mPlugin = pluginGroup.updatePlugin;
            }
        }

        if (mPlugin != null) {
            LogUtil.D("DocumentLogic", "APS_DEV::--Plugin Info--apkSize:" + mPlugin.apkSize + "---downloadUrl:"
                    + mPlugin.downloadUrl);
        }

        if (mPlugin != null) {
            int tempSize = 0;
            // apkSize is a string. If it is missing or not numeric, tempSize stays 0, and the size
            // is requested over HTTP from the download URL.
            if (!TextUtils.isEmpty(mPlugin.apkSize)) {
                try {
                    tempSize = Integer.parseInt(mPlugin.apkSize);
                } catch (Exception e) {
                    LogUtil.E("DocumentLogic", e.getMessage());
                }
            }

            if (tempSize == 0) {
                HttpClientManager.getInstance().getAsync(mPlugin.downloadUrl, null, null, new HttpRequestCallback() {
                    @Override
                    public void requestAsync(int responseCode, HttpHeader[] responseHeaders, String content) {
                        // On this path the response headers are not read, so the chooser is shown
                        // without a size.
                        LogUtil.w("DocumentLogic", content);

                        showPluginChooser(0);
                    }

                    @Override
                    public void requestSync(int responseCode, HttpHeader[] responseHeaders, String content) {
                        // Uses the first header named exactly content-length, compared
                        // case-sensitively. If there is no such header, this path never shows the
                        // chooser.
                        for (HttpHeader header : responseHeaders) {
                            if (header.getName().equals("content-length")) {
                                showPluginChooser(Integer.valueOf(header.getValue()));
                                break;
                            }
                        }

                    }

                    @Override
                    public void setProxy(Proxy proxy) {

                    }

                    @Override
                    public void setUserAgent(String agent) {

                    }
                });
            } else {
                showPluginChooser(tempSize);
            }
        } else {
            // No plugin record was found, so the chooser is shown without a size.
            showPluginChooser(0);
        }
    }

    void showPluginChooser(final int fileSize) {
        LogUtil.D("DocumentLogic", "APS_DEV::runUIAlert---fileSize----" + fileSize);
        // Before asking, resets the stored choice for this package to -1 and its version flag to
        // false, so a choice is recorded only when the user picks an item.
        PreferenceUtil.setAppVersionFlag(packageName, false);
        PreferenceUtil.putUserIntValue(packageName, -1);

        // The method can be reached from an HTTP callback, so the dialog is built on the main
        // thread.
        HiApplication.getInstance().runOnMainThread(new Runnable() {

            @Override
            public void run() {
                String appName = ApplicationInfoUtil.getAppName(HiApplication.context);
                // The middle placeholder gets the size in parentheses, formatted by
                // formatFileSizeOneDecimal. A size of 0 puts an empty string there instead.
                String content = String.format(HiApplication.context.getString(R.string.plugin_choose_message),
                        appName, fileSize == 0 ? "" : "(" + FileUtil.formatFileSizeOneDecimal(fileSize) + ")", appName);

                String[] menu = HiApplication.context.getResources().getStringArray(R.array.plugin_click_item);
                DialogLogic.getInstance().showCheckListDialog(context, content, menu, new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                // Item 0 stores 0 and opens the plugin viewer. Item 1 stores 1002,
                                // the same code the plugin reports for opening in another app, and
                                // opens the file through an external office intent.
                                switch (position) {
                                    case 0:
                                        PreferenceUtil.putUserIntValue(packageName, 0);
                                        openDocumentViewer();
                                        break;
                                    case 1:
                                        PreferenceUtil.putUserIntValue(packageName, 1002);
                                        Intent intent = OpenFileUtil.createOfficeIntent(context, filePath);
                                        OpenFileUtil.startActivitySafely(context, intent);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }, true, true, new CompoundButton.OnCheckedChangeListener()
                        {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                            {
                                // The checkbox state is saved as this package's version flag.
                                PreferenceUtil.setAppVersionFlag(packageName, isChecked);
                            }
                        });
            }
        });
    }

    /**
     * Registers a download listener labelled with getTitle, then starts the install. Result 1
     * records the plugin choice, 2 resets the stored choice to -1 and the flag to false, and 3
     * asks for a restart.
     */
    void installPlugin() {
        HiPluginDownloadManager.getInstance(context).addStateChangeListener(packageName, getTitle(), false);

        HiPluginAPIManager.getInstance().startInstall(context, packageName, new PluginInstallCallback() {
            @Override
            public void onResult(String pluginName, int resultCode, String resultMessage) {

                LogUtil.D("DocumentLogic", "APS_DEV::installPlugin-----installCallback----" + resultCode);
                switch (resultCode) {
                    case 1:
                        PreferenceUtil.putUserIntValue(pluginName, 0);
                        showToast(R.string.plugin_update_to_latest);
                        // The callback names the installed plugin; only a match with the current
                        // package reopens this document.
                        if (pluginName.equals(packageName)) {
                            openDocumentViewer();
                        }
                        break;

                    case 2:
                        PreferenceUtil.setAppVersionFlag(pluginName, false);
                        PreferenceUtil.putUserIntValue(pluginName, -1);
                        showToast(R.string.plugin_install_failed);
                        break;

                    case 3:
                        showToast(R.string.plugin_need_restart);
                        break;

                    default:
                        // do nothing
                        break;
                }
            }
        });
    }

    /**
     * Posts to the main thread, so it can be called from the install callback or from any other
     * thread.
     */
    void showToast(final int resId) {
        HiApplication.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Uses the original message when one is set. Otherwise it builds a message of display type 37
     * around the file share, storing target types 6 and 2 as the owner and any other type as the
     * opposite uid.
     */
    void forwardToChat(boolean hasForward) {
        List<com.baidu.hi.entity.ChatInformation> chatInformations = new ArrayList<>();
        com.baidu.hi.entity.ChatInformation data = null;
        if (chatInformation != null) {
            data = chatInformation;
        } else if (fShareFile != null) {

            data = new com.baidu.hi.entity.ChatInformation();
            data.setDisplayMsgType(37);
            data.setFileShareFile(fShareFile);
            data.setMsgType(fShareFile.targetType);
            if (fShareFile.targetType == 6
                    || fShareFile.targetType == 2) {
                data.setOppositeOwner(fShareFile.targetId);
            } else {
                data.setOppositeUid(fShareFile.targetId);
            }
        }

        if (data == null) {
            Toast.makeText(context, R.string.fshare_status_fail, Toast.LENGTH_SHORT).show();
        } else {
            chatInformations.add(data);
            // Forwarding happens only when the stored context is a SelectActivity; otherwise
            // nothing is sent and no message is shown.
            if (context instanceof SelectActivity) {
                MessageLogic.getInstance().forwardMessages((SelectActivity) context, chatInformations, false, false, hasForward);
            }
        }
    }

    /**
     * 转发到云文档
     */
    void forwardToEcloud() {
        com.baidu.hi.entity.ChatInformation data = null;
        // A stored message is reused only if it is a share-file type. Otherwise a message is built
        // from fShareFile, with display type 38 when the current user uploaded the file and 37
        // otherwise.
        if (this.chatInformation != null && this.chatInformation.isShareFileType()) {
            data = this.chatInformation;
        } else if (fShareFile != null) {
            data = new com.baidu.hi.entity.ChatInformation();
            int displayMsgType = fShareFile.uploaderUid == AccountUtil.getInstance().getImid() ? 38 : 37;
            data.setDisplayMsgType(displayMsgType);
            data.setFileShareFile(fShareFile);
            data.setMsgType(fShareFile.targetType);

            if (data.isGroupOrTopic()) {
                data.setOppositeOwner(fShareFile.targetId);
            } else {
                data.setOppositeUid(fShareFile.targetId);
            }
        }

        if (data == null) {
            Toast.makeText(context, R.string.fshare_status_fail, Toast.LENGTH_SHORT).show();
        } else {

            // The id sent with the share is the owner for a group or topic, the opposite uid for
            // an emoji message, and the current user's id in every other case.
            long imid;
            if (data.isGroupOrTopic()) {
                imid = data.getOppositeOwner();
            } else {
                if (data.isEmojiMsg()) {
                    imid = data.getOppositeUid();
                } else {
                    imid = AccountUtil.getInstance().getImid();
                }
            }
            String fid = null;
            if (data.getFileShareFile() != null) {
                fid = data.getFileShareFile().fileId;
            }
            // Without a file id, nothing is opened and no message is shown.
            if (!TextUtils.isEmpty(fid)) {
                ShareToOtherPlatformUtil.openHiAppShare(context, fid, String.valueOf(imid), null);
            }
        }
    }

    /**
     * id is the status value the plugin reported, used as the agent id. The file is sent only if
     * filePath has non-blank text; otherwise a system error toast is shown.
     */
    void sendToEapp(long id) {
        EappLogic.getInstance().loadEappByAgentId(id, new EappLogic.EappDetailCallback() {
            @Override
            public void onEappLoaded(EappEntity eapp) {
                if (StringUtil.hasNonBlankText(filePath)) {
                    EappLogic.getInstance().sendFileToApp(context, filePath, eapp);
                } else {
                    Toast.makeText(context, context.getString(R.string.short_error_system),
                            Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFail() {
                Toast.makeText(context, context.getString(R.string.send_to_app_send_failure),
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Uses the file share of chatInformation, or fShareFile when no message is set. The image is
     * saved only if it has already been downloaded to FILE_DIR under its file name.
     */
    void saveToAlbum() {
        FShareFile shareFile = chatInformation != null ? chatInformation.getFileShareFile() : fShareFile;
        if (shareFile == null) {
            return;
        }
        String path = Constant.FILE_DIR + shareFile.fileName;
        File file = new File(path);
        if (file.exists()) {
            ImageUtils.saveImageToAlbum(path);
        }
    }

    /**
     * Adds the downloaded file of the current message as a custom face. It requires
     * chatInformation and shows the result as a toast posted to the main thread.
     */
    void saveToSticker() {
        if (chatInformation == null) {
            LogUtil.e("DocumentLogic", "CFACE::add custom from LOCAL fail because chatInformation is null.");
            return;
        }

        String temp = Constant.FILE_DIR + chatInformation.getFileShareFile().fileName;
        ExpressionLogic.getInstance().addCustomFace(temp, chatInformation, "", "",
                "", new ExpressionLogic.CustomFaceCallback() {
            @Override
            public void onSuccess() {
                HiApplication.getInstance().runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, R.string.cface_add_loading_suc, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onFailure(final int errorCode) {
                LogUtil.e("DocumentLogic", "CFACE::add custom from LOCAL fail because errorCode: " + errorCode);
                HiApplication.getInstance().runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        int strId;
                        // Maps each known error code to its own message; any other code shows the
                        // generic failure text.
                        switch (errorCode) {
                            case 201:
                                strId = R.string.cface_max_add_limit;
                                break;
                            case 200:
                                strId = R.string.cface_add_duplicate;
                                break;
                            case 707:
                                strId = R.string.alert_network_error;
                                break;
                            default:
                                strId = R.string.cface_add_loading_fail;
                                break;
                        }

                        Toast.makeText(context, context.getString(strId), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    /**
     * Handles every status the plugin reports. Each listed code triggers its action, and any
     * unlisted status is taken as an enterprise app agent id and passed to sendToEapp.
     */
    private final InvokeCallback mInvokeCallback = new InvokeCallback() {
        @Override
        public void onResult(int status, String info) {
            String statusStr;
            switch (status) {
                case 0:
                    statusStr = "STATUS_CODE_SUCCESS";
                    break;

                case 1002:
                    statusStr = "OTHER_APP_OPEN";
                    Intent intent = OpenFileUtil.createOfficeIntent(context, filePath);
                    OpenFileUtil.startActivitySafely(context, intent);
                    break;

                case 1001:
                    statusStr = "FORWARD";
                    forwardToChat(true);
                    break;

                case 1005:
                    statusStr = "FORWARD_NOTE";
                    break;

                case 1003:
                    statusStr = "DESTROY";
                    // DESTROY drops both sources and the static context, so the closed viewer's
                    // context is no longer referenced.
                    chatInformation = null;
                    fShareFile = null;
                    context = null;
                    break;

                case 1006:
                    statusStr = "SAVE_TO_ALBUM";
                    saveToAlbum();
                    break;
                case 1007:
                    statusStr = "SAVE_TO_STICKER";
                    saveToSticker();
                    break;

                case 1004:
                    statusStr = "FORWARD_TO_ECLOUD";
                    forwardToEcloud();
                    break;

                case -4:
                    statusStr = "STATUS_CODE_INTERCEPT";
                    break;

                case -2:
                    statusStr = "STATUS_CODE_NOT_INSTALL";
                    installPlugin();
                    break;

                case -1:
                    statusStr = "STATUS_CODE_NOT_SUPPORT";
                    break;

                case -3:
                    statusStr = "STATUS_CODE_LOAD_CLASS_ERROR";
                    break;

                case -101:
                    statusStr = "JSON DATA ERROR";
                    Toast.makeText(context, R.string.fshare_result_open_fail, Toast.LENGTH_SHORT).show();
                    break;

                default:
                    statusStr = "SEND_TO_EAPP";
                    sendToEapp(status);
                    break;
            }

            LogUtil.D("DocumentLogic",
                    "APS_DEV::InvokeCallback.onResult: " + status + " status: " + statusStr + " info: " + info);
        }
    };

    /**
     * Maps the plugin package to a display-name resource, with a default for unknown packages. It
     * reads the application context, so it does not depend on the static context.
     */
    public String getTitle() {
        int res;
        switch (packageName) {
            case "com.baidu.hi.office":
                res = R.string.plugin_office;
                break;
            case "com.baidu.hi.txtreader":
                res = R.string.plugin_txt;
                break;
            case "com.baidu.hi.pdfviewer":
                res = R.string.plugin_pdf;
                break;
            case "com.baidu.hi.largeimageviewer":
                res = R.string.plugin_image_viewer;
                break;
            default:
                res = R.string.plugin_default;
                break;
        }

        return HiApplication.context.getString(res);
    }
}
