/*
 * Runs the in-app share and forward flows: a public entry point registers a selection callback on
 * a SelectActivity, opens the target picker, and on return builds a confirmation dialog whose
 * confirm button sends the content to each picked chat. Shares from other apps are first checked
 * against the server's app record, which is cached in a local table, and against the installed
 * package's signature. Images and files are copied into the share cache directory on pool threads
 * while the dialog is open, and the send steps refuse to go out until those lists or flags show
 * the copy finished. Sending goes either one target at a time through sendShareMessages or as one
 * batch built by buildShareMessages, and app targets are handed to EappLogic instead. The single
 * instance keeps the open dialog, its thumbnail and remark views, the owned bitmap and the last
 * target ids in fields that later callbacks read, so one flow's steps must run before the next
 * flow starts.
 */
package com.baidu.hi.logic;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.activities.Chat;
import com.baidu.hi.activities.SelectActivity;
import com.baidu.hi.appcenter.RelativeGetLoader;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.common.Constant;
import com.baidu.hi.common.message.MessageSenderManager;
import com.baidu.hi.common.message2.BaseMessage;
import com.baidu.hi.database.ShareAppInfoDBUtil;
import com.baidu.hi.eapp.db.EappDBUtil;
import com.baidu.hi.eapp.entity.DepartmentEntity;
import com.baidu.hi.eapp.entity.EappEntity;
import com.baidu.hi.eapp.entity.EmployeeEntity;
import com.baidu.hi.eapp.logic.CorpLogic;
import com.baidu.hi.eapp.logic.EappLogic;
import com.baidu.hi.eapp.logic.EmployeeLogic;
import com.baidu.hi.entity.Friend;
import com.baidu.hi.entity.Group;
import com.baidu.hi.entity.PublicAccount;
import com.baidu.hi.entity.SelectParameters;
import com.baidu.hi.entity.ShareAppInfo;
import com.baidu.hi.entity.ShareInfo;
import com.baidu.hi.entity.ShareMessage;
import com.baidu.hi.entity.Topic;
import com.baidu.hi.file.bos.util.BOSNetworkTypeUtil;
import com.baidu.hi.listener.ResultListener;
import com.baidu.hi.listener.Token;
import com.baidu.hi.luckymoney.channel.callback.EmployeeCallback;
import com.baidu.hi.luckymoney.channel.callback.ResponseCallback;
import com.baidu.hi.luckymoney.channel.model.LM_CHAT_TYPE;
import com.baidu.hi.luckymoney.logic.LuckyMoneyLogic;
import com.baidu.hi.security.CertificateUtil;
import com.baidu.hi.share.ContentType;
import com.baidu.hi.share.SelectCallback;
import com.baidu.hi.ui.MainActivity;
import com.baidu.hi.utils.ActivityNavigator;
import com.baidu.hi.utils.ApplicationInfoUtil;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.ImageCompressor;
import com.baidu.hi.utils.ImageLoaderManager;
import com.baidu.hi.utils.ImageUtils;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.MobileUtil;
import com.baidu.hi.utils.ShareMultiActionReportUtil;
import com.baidu.hi.utils.ShareMultiDialogLogic;
import com.baidu.hi.utils.StatEventReportUtil;
import com.baidu.hi.utils.StringUtil;
import com.baidu.hi.utils.ThreadPoolManager;
import com.baidu.hi.utils.FileUtil;
import com.baidu.hi.utils.permission.PermissionRequester;
import com.baidu.hi.widget.RoundCornerImageView;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ShareLogic {
    /**
     * Created lazily by getInstance with double-checked locking. The field is volatile so a thread
     * that reads it without the lock sees the fully constructed instance published inside the
     * lock. Lint flags the static field because the instance keeps view references such as
     * thumbView, sendMsg and editText.
     */
    @SuppressLint("StaticFieldLeak")
	private static volatile ShareLogic instance = null;
    /**
     * Thumbnail bitmap owned by this singleton. setBitmap recycles the previous one before storing
     * a new one, and recycleBitmap frees it when a dialog closes, so a bitmap handed to setBitmap
     * belongs to this class from then on.
     */
    private Bitmap bitmap;
    /**
     * Thumbnail view of the open share dialog, set by createShareDialog when the layout has one.
     * Cancel and send paths clear it, and the IMAGE load path in prepareImage falls back to the
     * current dialog's own thumb view when it is given null.
     */
    ImageView thumbView;
    /**
     * Remark view of the open dialog. sendShare and sendShareBatch read its text as the remark
     * unless editText is set, in which case editText wins.
     */
    TextView sendMsg;
    /**
     * Remark input handed over by the multi-target dialog's confirm button. When set, it overrides
     * sendMsg as the remark source, and in the TEXT path its text goes out as a second message
     * after the forwarded text.
     */
    EditText editText;
    /**
     * Gates the cleanup in the single-target dialogs' dismiss listeners: while true, a dismissal
     * finishes the picker activities and calls the caller's leftLogic. Each picker result resets
     * it to true. The send paths, and the cancel path for image, text, web and file content, set
     * it to false so the listener skips that cleanup.
     */
    boolean dismissEnabled = true;
    /**
     * Dialog currently shown by a single-target flow. Button callbacks and the image loader read
     * it long after it was assigned. Some paths set it to null after dismissing it, while others
     * only dismiss it.
     */
    Dialog dialog = null;
    /**
     * Chat id and type of the last target visited while the dialog label was built. The vCard send
     * branch opens the Chat screen with these values, not with lastImid.
     */
    long chatId = 0;
    int chatType = 0;
    /**
     * Last target handled by a send loop. sendShare writes these from its pool task. The share-ok
     * dialog's second button opens that chat, and reportShareEvent is given lastChatType.
     */
    long lastImid;
    int lastChatType;
    /**
     * Toggle read by the vCard confirm callbacks. When false, a confirm sends and sets it to true;
     * when true, a confirm only sets it back to false and sends nothing. shareVCard resets it to
     * false at the start of each flow.
     */
    boolean vcardSent = false;
    /**
     * Source text shown in the vCard dialog opened from selectVCardTarget; shareVCard stores it.
     */
    String vcardSource;

    /**
     * Chat that the vCard is sent to when selectVCardTarget's confirm runs; shareVCard fills it
     * in.
     */
    long vcardChatId;
    int vcardChatType;

    /**
     * The vCard confirm dialog while it is open. Both vCard callbacks ignore new picker results
     * while it is non-null, and the confirm and cancel paths reset it to null.
     */
    Dialog vcardDialog;

    /**
     * The outer test skips the lock once the instance exists. The inner test stops a second
     * thread, which also saw null, from building another instance after the first thread releases
     * the lock.
     */
    public static ShareLogic getInstance(){
        if(instance == null){
            synchronized(ShareLogic.class){
                if(instance == null){
                    instance = new ShareLogic();
                }
            }
        }
        return instance;
    }

    /**
     * Entry point for shares that arrive as a ShareMessage. The handler gets one integer code per
     * outcome: the non-200 code from validateForShare, the server's error code or 404 from
     * fetchShareInfo, 402 when the calling app's package or signature does not match, and from the
     * picker dialog 401 for the left button or 200 for the right. Simple types skip the app check
     * and go straight to the multi-target picker.
     */
    public void shareWithTargets(SelectActivity activity, ShareMessage message, Handler handler, boolean fromOtherApp) {
        int ret = message.validateForShare();
        if (ret != 200) {
            // Only this early return tolerates a null handler. Every later branch posts to the
            // handler directly, so callers must pass one whenever validation can succeed.
            if (handler != null) {
                handler.sendEmptyMessage(ret);
            }
            return;
        }
        if (message.isSimpleType()) {
        	shareToTargets(activity, message, handler, new DialogLogic.DialogCallback() {
                @Override
                public boolean leftLogic() {
                    handler.sendEmptyMessage(401);
                    return true;
                }
                @Override
                public boolean rightLogic() {
                    handler.sendEmptyMessage(200);
                    return true;
                }
            }, fromOtherApp);
        } else {
            // Non-simple messages name an app key. Its server record supplies the logo, display
            // name, package name and key hashes checked below.
            fetchShareInfo(activity, message.getAppKey(), new ShareInfoCallback() {
                @Override
                public void onInfoReceived(ShareAppInfo app) {
                    // The logo URL goes into the share tag, which createShareDialog shows as the
                    // app icon next to the app name.
                    message.setShareTag(app.getLogoUrl());
                    message.setAppName(app.getAppName());
                    String appTag = message.getAppTag();
                    LogUtil.i("ShareLogic", "app intent package= " + appTag);
                    // The server's package name must equal the message's app tag exactly. A null
                    // package name on the record counts as a mismatch and answers 402.
                    if (app.getPkgName() != null && app.getPkgName().equals(appTag)) {
                        // Signature of the installed package that has the server's package name.
                        // It is compared ignoring case, so a digest written in upper case on one
                        // side and lower case on the other still matches. A null result fails the
                        // check.
                        String apkSign = CertificateUtil.getPackageMd5Signature(activity, app.getPkgName());
                        LogUtil.i("ShareLogic", "app sign info= " + apkSign + " web json=" + app.getJson());
                        if (apkSign != null && apkSign.equalsIgnoreCase(app.getKeyHashes())) {
                            LogUtil.i("ShareLogic", "app validate success");
                            // An empty digest is filled with the two share strings placed around
                            // the app name, so the dialog shows which app the content came from.
                            if (message.getDigest() == null || message.getDigest().length() == 0) {
                                message.setDigest(
                                        activity.getString(R.string.share_img_from) +
                                                app.getAppName() +
                                                activity.getString(R.string.share_img_app));
                            }
                            shareToTargets(activity, message, handler, new DialogLogic.DialogCallback() {
                                @Override
                                public boolean leftLogic() {
                                    handler.sendEmptyMessage(401);
                                    return true;
                                }
                                @Override
                                public boolean rightLogic() {
                                    handler.sendEmptyMessage(200);
                                    return true;
                                }
                            }, fromOtherApp);
                        } else {
                            LogUtil.w("ShareLogic", "check local apkSign error: " + apkSign);
                            handler.sendEmptyMessage(402);
                        }
                    } else {
                        handler.sendEmptyMessage(402);
                    }
                }

                @Override
                public void onFail(int errorCode, String errorMsg) {
                    handler.sendEmptyMessage(errorCode);
                }
            });
        }
    }

    /**
     * Finishes each activity from the last array element back to index 0. An empty array does
     * nothing.
     */
    void finishActivities(Activity[] activitys) {
        for (int i = activitys.length - 1; i >= 0; i--) {
            LogUtil.i("ShareLogic", "finishAcitivitys  i = " + i + ",name = " + activitys[i].getComponentName().getClassName());
            activitys[i].finish();
        }
    }

    /**
     * 分享与转发功能
     * @param activity 入口activity
     * @param message 分享的消息
     * @param handler 消息接受者
     * @param callback 对话框回调
     * @param fromOtherApp 是否是第三方应用
     */
    public void selectShareTargets(final SelectActivity activity, final ShareMessage message,
                                   final Handler handler, final DialogLogic.DialogCallback callback, final boolean fromOtherApp) {
        // Single-target variant. After the picker returns, it builds its own dialog with
        // createShareDialog and sends through sendShare. The parameters ask for mode 0 and a limit
        // of 1.
        SelectParameters parameters = new SelectParameters();
        parameters.setMode(0);
        // System images and files ask the picker for select type 79, and every other content type
        // asks for 15; the picker interprets these values.
        int selectType = (ContentType.SYS_IMAGE.equals(message.getContentType())
                || ContentType.SYS_FILE.equals(message.getContentType())) ? 79 : 15;
        parameters.setSelectType(selectType);
        parameters.setLimit(1);
        // The callback is registered before the picker starts at the end of the method, so the
        // picker can hand its result to it. Its Parcelable methods write nothing.
        activity.setSelectCallback(new SelectCallback<Long>() {
            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {

            }

            @Override
            public void onSelectFinish(final Activity[] activitys, final SparseArray<List<Long>> selectedIds) {
                // A null or empty selection counts as a cancel: the picker activities finish and
                // the caller's leftLogic runs.
                if (selectedIds != null && selectedIds.size() > 0) {
                    // The dialog work is posted to the handler so it runs on that handler's thread
                    // rather than inside the picker's callback.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            dismissEnabled = true;
                            // editText is set only by the multi-target dialog, so a remark left from an
                            // earlier share is not sent with this one.
                            editText = null;
                            String showType = "";
                            StringBuilder showNames = new StringBuilder();
                            // Builds the dialog label from every picked id, and leaves chatType
                            // and chatId holding the last id visited. Group, topic and contact
                            // labels are appended to showType, while an app target replaces
                            // whatever was collected before it. Example: one group plus one
                            // contact gives the group label followed by the contact label. Ids
                            // whose lookup returns null add nothing.
                            for (int i = 0; i < selectedIds.size(); i++) {
                                if (selectedIds.valueAt(i) != null) {
                                    for (Long id : selectedIds.valueAt(i)) {
                                        lastChatType = selectedIds.keyAt(i);
                                        chatType = selectedIds.keyAt(i);
                                        chatId = id;
                                        switch (selectedIds.keyAt(i)) {
                                            case 2: // group
                                                Group group = GroupLogic.getInstance().getGroup(id);
                                                if (group != null) {
                                                    showType += HiApplication.getInstance().getString(R.string.tab_group);
                                                    showNames.append(group.getDisplayName()).append(",");
                                                }
                                                break;
                                            case 6: // topic
                                                Topic topic = TopicLogic.getInstance().getTopicFromDb(id);
                                                if (topic != null) {
                                                    showType += HiApplication.getInstance().getString(R.string.tab_topic);
                                                    showNames.append(topic.getDisplayName()).append(",");
                                                }
                                                break;
                                            case 10: // app
                                                long corpId = AccountUtil.getInstance().getCorpId();
                                                EappEntity eappEntity = EappDBUtil.getInstance().getEappByAgentId(id, corpId);
                                                if (eappEntity != null){
                                                    showType = HiApplication.getInstance().getString(R.string.send_to_app_send);
                                                    showNames.append(EappLogic.getExtensionName(eappEntity, "contact_selector", 2)).append(",");
                                                }
                                                break;
                                            default:
                                                Friend friend = ContactManager.getInstance().getFriend(id);
                                                if (friend != null) {
                                                    showType += HiApplication.getInstance().getString(R.string.tab_contact);
                                                    showNames.append(friend.getSubtitle()).append(",");
                                                }
                                                break;
                                        }
                                    }
                                }
                            }
                            // Drops the trailing comma, so names collected as "Ann,Bob," become
                            // "Ann,Bob". An empty builder is left as it is, so when no picked id
                            // resolves the name is empty.
                            if (showNames.length() > 0) {
                                showNames = new StringBuilder(showNames.substring(0, showNames.length() - 1));
                            }

                            // message.remark is passed as the last argument. createShareDialog
                            // uses it only in its fallback to the custom item dialog.
                            dialog = createShareDialog(activitys[0], message, handler, showType, showNames.toString(), message.remark, new DialogLogic.DialogCallback() {
                                @Override
                                public boolean leftLogic() {
                                    // Cancel: the dialog is closed and its bitmap freed before the
                                    // content-specific handling. The result is true when there is
                                    // no caller callback or when the callback's leftLogic accepts.
                                    thumbView = null;
                                    boolean ret = false;
                                    dismissEnabled = true;
                                    if (dialog != null && dialog.isShowing()) {
                                        dialog.dismiss();
                                        recycleBitmap();
                                        dialog = null;
                                    }
                                    // vCards and phone contacts report a cancel event. Image,
                                    // text, web and file content clear dismissEnabled so the
                                    // dismiss listener does not finish the picker activities. Any
                                    // other type finishes them here.
                                    if (message.getContentType().equals(ContentType.VCARDFRIEND)
                                            || message.getContentType().equals(ContentType.VCARDGROUP)
                                            || message.getContentType().equals(ContentType.VCARDPUBLIC)
                                            || message.getContentType().equals(ContentType.PHONE_CONTACT)) {
                                        StatEventReportUtil.reportVcardCancel();
                                    } else if (message.getContentType().equals(ContentType.IMAGE)
                                            || message.getContentType().equals(ContentType.SYS_IMAGE)
                                            || message.getContentType().equals(ContentType.SYS_TEXT)
                                            || message.getContentType().equals(ContentType.WEB)
                                            || message.getContentType().equals(ContentType.SYS_FILE)) {
                                        dismissEnabled = false;
                                    } else {
                                        finishActivities(activitys);
                                    }
                                    if (callback == null || callback.leftLogic()) {
                                        ret = true;
                                    }
                                    return ret;
                                }
                                @Override
                                public boolean rightLogic() {
                                    // A one-element array lets the inner dialog callback store
                                    // sendShare's result. On the file-over-mobile-data branch that
                                    // callback runs only after the user answers, so the value
                                    // returned here is still false.
                                    boolean val[] = {false};
                                    // Only a SYS_FILE share on a connected non-Wi-Fi network asks
                                    // first. Wi-Fi, other content types and a network reported as
                                    // disconnected all send directly.
                                    if (BOSNetworkTypeUtil.NETWORK_TYPE.TYPE_WIFI != BOSNetworkTypeUtil.getNetworkType(activity)) {
                                        if (BOSNetworkTypeUtil.isNetworkConnected(activity)) {
                                            if (message.getContentType().equals(ContentType.SYS_FILE)) {
                                                DialogLogic.getInstance().showFourFieldDialog(activitys[0], activity.getString(R.string.fshare_title_toast), activity.getString(R.string.fshare_networktoast_upload),
                                                        activity.getString(R.string.fshare_button_cancel), activity.getString(R.string.fshare_button_send), new DialogLogic.DialogCallback() {
                                                            @Override
                                                            public boolean leftLogic() {
                                                                // Declining the mobile data question closes the
                                                                // share dialog, frees the thumbnail, finishes the
                                                                // picker activities and runs the caller's leftLogic.
                                                                if (dialog != null && dialog.isShowing()) {
                                                                    dialog.dismiss();
                                                                    recycleBitmap();
                                                                    dialog = null;
                                                                }
                                                                finishActivities(activitys);
                                                                if (callback != null) {
                                                                    callback.leftLogic();
                                                                }
                                                                return true;
                                                            }
                                                            @Override
                                                            public boolean rightLogic() {
                                                                val[0] = sendShare(activity, message, handler, callback, fromOtherApp, activitys, selectedIds);
                                                                return true;
                                                            }
                                                        }).show();
                                            } else {
                                                val[0] = sendShare(activity, message, handler, callback, fromOtherApp, activitys, selectedIds);
                                            }
                                        } else {
                                            val[0] = sendShare(activity, message, handler, callback, fromOtherApp, activitys, selectedIds);
                                        }
                                    } else {
                                        val[0] = sendShare(activity, message, handler, callback, fromOtherApp, activitys, selectedIds);
                                    }
                                    return val[0];
                                }
                            });

                            // The lookup repoints sendMsg at this dialog's view, or at null. The
                            // dismiss listener is attached only when that view exists, so
                            // dismissing a dialog without one does not finish the picker
                            // activities or call leftLogic.
                            if (dialog != null) {
                                sendMsg = (TextView) dialog.findViewById(R.id.sendMsg);
                                if(sendMsg != null) {
                                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                        @Override
                                        public void onDismiss(DialogInterface dialog) {
                                            if (dismissEnabled) {
                                                finishActivities(activitys);
                                                if (callback != null) {
                                                    callback.leftLogic();
                                                }
                                            }
                                        }
                                    });
                                }
                                dialog.show();
                            }
                        }
                    });
                } else {
                    finishActivities(activitys);
                    if (callback != null) {
                        callback.leftLogic();
                    }
                }
            }
        });
        ActivityNavigator.startShareTargetSelect(activity, parameters, null);
    }
    
    /**
     * 分享与转发功能
     * @param activity 入口activity
     * @param message 分享的消息
     * @param handler 消息接受者
     * @param callback 对话框回调
     * @param fromOtherApp 是否是第三方应用
     */
    public void shareToTargets(final SelectActivity activity, final ShareMessage message,
                                   final Handler handler, final DialogLogic.DialogCallback callback, final boolean fromOtherApp) {
        // Multi-target variant. ShareMultiDialogLogic shows the confirmation for the picked set,
        // and the confirm sends through sendShareBatch and then reports the action. The picker
        // parameters match selectShareTargets.
        SelectParameters parameters = new SelectParameters();
        parameters.setMode(0);
        int selectType = (ContentType.SYS_IMAGE.equals(message.getContentType())
                || ContentType.SYS_FILE.equals(message.getContentType())) ? 79 : 15;
        parameters.setSelectType(selectType);
        parameters.setLimit(1);
        activity.setSelectCallback(new SelectCallback<Long>() {
            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {

            }

            @Override
            public void onSelectFinish(final Activity[] activitys, final SparseArray<List<Long>> selectedIds) {
                if (selectedIds != null && selectedIds.size() > 0) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            dismissEnabled = true;
                            // Image and system text content go through prepareImage, and system
                            // files go through collectSysFilePaths, before the dialog appears, so
                            // the copies can run while the user reads it. thumbView here is
                            // whatever an earlier flow left, possibly null, and with null the
                            // SYS_IMAGE path shows no preview.
                            if(message.getContentType() == ContentType.IMAGE || message.getContentType() == ContentType.SYS_TEXT
                                  || message.getContentType() == ContentType.SYS_IMAGE) {
                            	prepareImage(activity, handler, thumbView, message);
                            } else if(message.getContentType() == ContentType.SYS_FILE) {
                                ShareLogic.this.collectSysFilePaths(activity, message, handler);
                            }
                            
                    		ShareMultiDialogLogic.getInstance().shareContent(activity, message, activitys, selectedIds, new ShareMultiDialogLogic.ShareDialogCallback() {
    							
    							@Override
    							public boolean onLeftClick() {
    								// Cancel mirrors the single-target flow, except that phone
    								// contacts do not report a vCard cancel and dialog keeps its
    								// reference after dismissal.
    								thumbView = null;
                                    boolean ret = false;
                                    dismissEnabled = true;
                                    if (dialog != null && dialog.isShowing()) {
                                        dialog.dismiss();
                                        recycleBitmap();
                                    }
                                    if (message.getContentType().equals(ContentType.VCARDFRIEND)
                                            || message.getContentType().equals(ContentType.VCARDGROUP)
                                            || message.getContentType().equals(ContentType.VCARDPUBLIC)) {
                                        StatEventReportUtil.reportVcardCancel();
                                    } else if (message.getContentType().equals(ContentType.IMAGE)
                                            || message.getContentType().equals(ContentType.SYS_IMAGE)
                                            || message.getContentType().equals(ContentType.SYS_TEXT)
                                            || message.getContentType().equals(ContentType.WEB)
                                            || message.getContentType().equals(ContentType.SYS_FILE)) {
                                        dismissEnabled = false;
                                    } else {
                                        finishActivities(activitys);
                                    }
                                    if (callback == null || callback.leftLogic()) {
                                        ret = true;
                                    }
                                    return ret;
    							
    							}
    							
    							@Override
    							public boolean onRightClick(EditText editText) {
    							
    								// Keeps the dialog's input so sendShareBatch sends its text as
    								// the remark. A non-empty remark sets the report flag addMsg
    								// to 1 before the send.
    								ShareLogic.this.editText = editText;
    								if (editText!= null) {
    									if (!TextUtils.isEmpty(editText.getText().toString())) {
    										ShareMultiActionReportUtil.addMsg = 1;
    									}
    								}
                                    boolean val[] = {false};
                                    // Same network rule as the single-target flow: only SYS_FILE
                                    // on a connected non-Wi-Fi network asks first.
                                    if (BOSNetworkTypeUtil.NETWORK_TYPE.TYPE_WIFI != BOSNetworkTypeUtil.getNetworkType(activity)) {
                                        if (BOSNetworkTypeUtil.isNetworkConnected(activity)) {
                                            if (message.getContentType().equals(ContentType.SYS_FILE)) {
                                                DialogLogic.getInstance().showFourFieldDialog(activitys[0], activity.getString(R.string.fshare_title_toast), activity.getString(R.string.fshare_networktoast_upload),
                                                        activity.getString(R.string.fshare_button_cancel), activity.getString(R.string.fshare_button_send), new DialogLogic.DialogCallback() {
                                                            @Override
                                                            public boolean leftLogic() {
                                                                if (dialog != null && dialog.isShowing()) {
                                                                    dialog.dismiss();
                                                                    recycleBitmap();
                                                                    dialog = null;
                                                                }
                                                                finishActivities(activitys);
                                                                if (callback != null) {
                                                                    callback.leftLogic();
                                                                }
                                                                return true;
                                                            }
                                                            @Override
                                                            public boolean rightLogic() {
                                                                // On every send branch the batch is sent first and
                                                                // the selection is reported afterwards.
                                                                val[0] = sendShareBatch(activity, message, handler, callback, fromOtherApp, activitys, selectedIds);
                                                                ShareMultiActionReportUtil.reportShareMultiAction(selectedIds);
                                                                return true;
                                                            }
                                                        }).show();
                                                // the mobile data question takes the send over: the confirm closes
                                                val[0] = true;
                                            } else {
                                                val[0] = sendShareBatch(activity, message, handler, callback, fromOtherApp, activitys, selectedIds);
                                                ShareMultiActionReportUtil.reportShareMultiAction(selectedIds);
                                            }
                                        } else {
                                            val[0] = sendShareBatch(activity, message, handler, callback, fromOtherApp, activitys, selectedIds);
                                            ShareMultiActionReportUtil.reportShareMultiAction(selectedIds);
                                        }
                                    } else {
                                        val[0] = sendShareBatch(activity, message, handler, callback, fromOtherApp, activitys, selectedIds);
                                        ShareMultiActionReportUtil.reportShareMultiAction(selectedIds);
                                    }
                                    return val[0];
    							}

							});
                        }
                    });
                } else {
                    // A null or empty selection finishes the picker activities and reports a
                    // cancel through leftLogic.
                    finishActivities(activitys);
                    if (callback != null) {
                        callback.leftLogic();
                    }
                }
            }
        });
        ShareMultiActionReportUtil.entry = 4;
        ActivityNavigator.startShareMultiTargetSelect(activity, parameters, null);
    }

    /**
     * Sends to the picked targets one at a time and returns whether the dialog may close. For
     * TEXT, it forwards message.remoteId, which holds the text, to each target, plus the editText
     * remark whenever editText is set, even an empty one. Other content must be ready first: an
     * IMAGE needs flags 1, which prepareImage sets after a successful copy; SYS_IMAGE needs a
     * non-empty stringList and SYS_FILE a non-empty pathList. When content is not ready, a toast
     * shows and false is returned.
     */
    boolean sendShare(final SelectActivity activity, final ShareMessage message, final Handler handler,
                      final DialogLogic.DialogCallback callback, final boolean fromOtherApp, final Activity[] activitys, final SparseArray<List<Long>> selectedIds) {
        boolean ret;
        if(message.getContentType().equals(ContentType.TEXT)) {
            // For TEXT the forwarded text itself is in remoteId, so the length check applies to it
            // before anything is sent.
            if (MessageLogic.getInstance().isTextTooLong(activity, message.remoteId, false, null)) {
                CommonUtils.showToast(R.string.chat_text_length_beyond);
                return false;
            }
            for (int i = 0; i < selectedIds.size(); i++) {
                for (long id : selectedIds.valueAt(i)) {
                    MessageLogic.getInstance().sendTextMessage(id, selectedIds.keyAt(i), message.remoteId);
                    if(editText != null){
                        String remarkText = (editText.getText() == null) ? "" : editText.getText().toString();
                        MessageLogic.getInstance().sendTextMessage(id, selectedIds.keyAt(i), remarkText);
                    }
                }
            }
            finishActivities(activitys);
            ret = true;
        } else {
            if (message.getContentType().equals(ContentType.IMAGE)) {
                // prepareImage sets flags to 2 while the copy runs, to 1 on success and to 3 on
                // failure. A value of 0 or 3 toasts the error and starts another copy attempt; 2
                // only asks the user to wait. Either way nothing is sent yet.
                if (message.flags != 1) {
                    if (message.flags == 0 || message.flags == 3) {
                        Toast.makeText(activity, R.string.download_img_error_try_later, Toast.LENGTH_LONG).show();
                        prepareImage(activity, handler, thumbView, message);
                    } else {
                        Toast.makeText(activity, R.string.downloading_img_try_later, Toast.LENGTH_LONG).show();
                    }
                    return false;
                }
            } else if (message.getContentType().equals(ContentType.SYS_IMAGE)) {
                // An empty list toasts the wait message when storage permission is granted, and
                // the missing-permission message otherwise.
                if (message.stringList.size() == 0) {
                    Toast.makeText(activity,
                            PermissionRequester.hasStoragePermission(HiApplication.context) ?
                                    R.string.downloading_img_try_later : R.string.share_img_no_permission,
                            Toast.LENGTH_LONG).show();
                    return false;
                }
            } else if (message.getContentType().equals(ContentType.SYS_FILE)) {
                // pathList is filled asynchronously by collectSysFilePaths. An empty list means
                // that task has not finished or found no usable file.
                if (message.pathList.size() == 0) {
                    Toast.makeText(activity, R.string.share_file_try_later, Toast.LENGTH_LONG).show();
                    return false;
                }
            }
            // From here the send is committed. thumbView is dropped and dismissEnabled is cleared,
            // so the dismiss below does not run the listener's finish-and-cancel path; this method
            // finishes the activities itself.
            thumbView = null;
            dismissEnabled = false;
            // Remark source order: sendMsg's text first, then editText's, which replaces it when
            // both exist. With neither view the remark is null, and a null text on either view
            // gives the empty string.
            String remarkStr = null;
            if(sendMsg != null) {
                remarkStr = (sendMsg.getText() == null) ? "" : sendMsg.getText().toString();
            }
            if(editText != null) {
                remarkStr = (editText.getText() == null) ? "" : editText.getText().toString();
            }
            // For non-text content the remark replaces remoteId, and the pool task below reads it
            // from there.
            message.remoteId = remarkStr;
            if (MessageLogic.getInstance().isTextTooLong(activity, remarkStr, false, null)) {
                CommonUtils.showToast(R.string.chat_text_length_beyond);
                return false;
            }
            // Runs the sends off the calling thread. Ordinary targets go through sendShareMessages
            // one id at a time, leaving lastImid and lastChatType at the last one. Chat type 10,
            // marked as app targets above, gets the files through EappLogic instead.
            ThreadPoolManager.getInstance().addTask(new Runnable() {
                @Override
                public void run() {
                    for (int i = 0; i < selectedIds.size(); i++) {
                        if (selectedIds.keyAt(i) != 10) {
                            if (selectedIds.valueAt(i) != null) {
                                for (Long id : selectedIds.valueAt(i)) {
                                    sendShareMessages(message, id, selectedIds.keyAt(i), message.remoteId);
                                    lastImid = id;
                                    lastChatType = selectedIds.keyAt(i);
                                }
                            }
                        } else {
                            if (selectedIds.valueAt(i) != null) {
                                for (Long agentId : selectedIds.valueAt(i)) {
                                    // For each agent id the app entity is loaded. On success the
                                    // main screen starts in a new task, the picker activities
                                    // finish and the images or files go to the app. Content that
                                    // is neither SYS_IMAGE nor SYS_FILE sends an empty list.
                                    EappLogic.getInstance().loadEappByAgentId(agentId, new EappLogic.EappDetailCallback() {
                                        @Override
                                        public void onEappLoaded(EappEntity eappEntity) {
                                            List<String> fileList = new ArrayList<>();
                                            if (ContentType.SYS_IMAGE.equals(message.getContentType())) {
                                                fileList = message.stringList;
                                            } else if (ContentType.SYS_FILE.equals(message.getContentType())) {
                                                fileList = message.pathList;
                                            }

                                            Intent intent = new Intent();
                                            intent.setClass(activitys[0], MainActivity.class);
                                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            // The main screen starts before the picker activities
                                            // finish and before the files are passed to the app.
                                            activitys[0].startActivity(intent);
                                            ShareLogic.this.finishActivities(activitys);
                                            EappLogic.getInstance().sendFilesToApp(activity, message.getContentType(), fileList, eappEntity);
                                        }

                                        @Override
                                        public void onFail() {
                                            Toast.makeText(activity,
                                                    activity.getString(R.string.send_to_app_send_failure),
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            }
                        }
                    }
                }
            });
            // Closing the dialog here, with dismissEnabled already false, frees the thumbnail
            // without triggering the listener's cleanup.
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
                recycleBitmap();
            }

            reportShareEvent(message, fromOtherApp, lastChatType);

            // handleMessage is called directly instead of sending the message, so the handler
            // processes 200 on this thread before the method continues.
            handler.handleMessage(handler.obtainMessage(200));
            // A share from another app that did not go to an app target gets a result dialog. Its
            // first button returns to the calling app, and its second opens the chat of lastImid
            // and lastChatType in a cleared task. Both buttons run the caller's rightLogic and
            // finish the picker activities.
            if (fromOtherApp && lastChatType != 10) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        View view = View.inflate(activitys[0], R.layout.share_ok, null);
                        Dialog dialog = DialogLogic.getInstance().showViewDialogIfActive(activitys[0],
                                activitys[0].getString(R.string.share_dialog_title),
                                view,
                                activitys[0].getString(R.string.share_dialog_back_to_app),
                                activitys[0].getString(R.string.share_dialog_say_hi, ApplicationInfoUtil.getAppName(activitys[0])),
                                new DialogLogic.DialogCallback() {
                                    @Override
                                    public boolean leftLogic() {
                                        if (callback != null) {
                                            callback.rightLogic();
                                        }
                                        finishActivities(activitys);
                                        return true;
                                    }

                                    @Override
                                    public boolean rightLogic() {
                                        Intent intent = new Intent();
                                        intent.setClass(activitys[0], Chat.class);
                                        intent.putExtra("chatUserImid", lastImid);
                                        intent.putExtra("chat_intent_type", lastChatType);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        activitys[0].startActivity(intent);
                                        if (callback != null) {
                                            callback.rightLogic();
                                        }
                                        finishActivities(activitys);

                                        return true;
                                    }
                                }
                        );
                        dialog.setCanceledOnTouchOutside(false);
                        dialog.show();
                    }
                });
                ret = true;
            } else {
                // Otherwise, vCards and phone contacts open the chat recorded in chatId and
                // chatType when the dialog was built, and every other type just finishes the
                // pickers. The result then comes from the caller's rightLogic, or is true when
                // there is no callback.
                if (message.getContentType().equals(ContentType.VCARDFRIEND)
                        || message.getContentType().equals(ContentType.VCARDGROUP)
                        || message.getContentType().equals(ContentType.VCARDPUBLIC)
                        || message.getContentType().equals(ContentType.PHONE_CONTACT)) {
                    StatEventReportUtil.reportVcardSend();
                    Intent intent = new Intent();
                    intent.setClass(activitys[0], Chat.class);
                    intent.putExtra("chatUserImid", chatId);
                    intent.putExtra("chat_intent_type", chatType);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    LogUtil.i("VCardShare", "lastId->" + lastImid + "lastType->" + lastChatType);
                    finishActivities(activitys);
                    activitys[0].startActivity(intent);
                } else {
                    finishActivities(activitys);
                }
                ret = (callback == null ? true : callback.rightLogic());
            }
        }
        return ret;
    }

    /**
     * Batch counterpart of sendShare, used by the multi-target dialog. The readiness checks match,
     * but all ordinary targets' messages are built first and handed to MessageSenderManager in one
     * sendBatch call. An empty TEXT remark is not sent, and the vCard branch at the end leaves out
     * phone contacts.
     */
    boolean sendShareBatch(final SelectActivity activity, final ShareMessage message, final Handler handler,
                      final DialogLogic.DialogCallback callback, final boolean fromOtherApp, final Activity[] activitys, final SparseArray<List<Long>> selectedIds) {
        boolean ret;
        if(message.getContentType().equals(ContentType.TEXT)) {

            if (MessageLogic.getInstance().isTextTooLong(activity, message.remoteId, false, null)) {
                CommonUtils.showToast(R.string.chat_text_length_beyond);
                return false;
            }
            for (int i = 0; i < selectedIds.size(); i++) {
                for (long id : selectedIds.valueAt(i)) {
                    MessageLogic.getInstance().sendTextMessage(id, selectedIds.keyAt(i), message.remoteId);
                    if(editText != null){
                        String remarkText = (editText.getText() == null) ? "" : editText.getText().toString();
                        if (!TextUtils.isEmpty(remarkText)) {
                            MessageLogic.getInstance().sendTextMessage(id, selectedIds.keyAt(i), remarkText);
                        }
                    }
                }
            }
            finishActivities(activitys);
            ret = true;
        } else {
            if (message.getContentType().equals(ContentType.IMAGE)) {
                if (message.flags != 1) {
                    if (message.flags == 0 || message.flags == 3) {
                        Toast.makeText(activity, R.string.download_img_error_try_later, Toast.LENGTH_LONG).show();
                        prepareImage(activity, handler, thumbView, message);
                    } else {
                        Toast.makeText(activity, R.string.downloading_img_try_later, Toast.LENGTH_LONG).show();
                    }
                    return false;
                }
            } else if (message.getContentType().equals(ContentType.SYS_IMAGE)) {
                if (message.stringList.size() == 0) {
                    Toast.makeText(activity,
                            PermissionRequester.hasStoragePermission(HiApplication.context) ?
                                    R.string.downloading_img_try_later : R.string.share_img_no_permission,
                            Toast.LENGTH_LONG).show();
                    return false;
                }
            } else if (message.getContentType().equals(ContentType.SYS_FILE)) {
                if (message.pathList.size() == 0) {
                    Toast.makeText(activity, R.string.share_file_try_later, Toast.LENGTH_LONG).show();
                    return false;
                }
            }
            thumbView = null;
            dismissEnabled = false;
            String remarkStr = null;
            if(sendMsg != null) {
                remarkStr = (sendMsg.getText() == null) ? "" : sendMsg.getText().toString();
            }
            if(editText != null) {
                remarkStr = (editText.getText() == null) ? "" : editText.getText().toString();
            }
            message.remoteId = remarkStr;
            if (MessageLogic.getInstance().isTextTooLong(activity, remarkStr, false, null)) {
                CommonUtils.showToast(R.string.chat_text_length_beyond);
                return false;
            }

            ThreadPoolManager.getInstance().addTask(new Runnable() {
                @Override
                public void run() {
                    // Collects every target's messages so a single sendBatch call follows the
                    // loop. A null list, returned for SYS_IMAGE or SYS_FILE content whose list is
                    // empty, adds nothing for that target.
                    List<BaseMessage> messageList = new ArrayList<>();
                    for (int i = 0; i < selectedIds.size(); i++) {
                        if (selectedIds.keyAt(i) != 10) {
                            if (selectedIds.valueAt(i) != null) {
                                for (Long id : selectedIds.valueAt(i)) {
                                    List<BaseMessage> baseMessageList = null;
                                    baseMessageList = buildShareMessages(message, id, selectedIds.keyAt(i), message.remoteId);
                                    if (baseMessageList != null) {
                                        messageList.addAll(buildShareMessages(message, id, selectedIds.keyAt(i), message.remoteId));
                                    }
                                    lastImid = id;
                                    lastChatType = selectedIds.keyAt(i);
                                }
                            }
                        } else {
                            if (selectedIds.valueAt(i) != null) {
                                for (Long agentId : selectedIds.valueAt(i)) {
                                    // App targets are handled the same way as in sendShare,
                                    // outside the batch.
                                    EappLogic.getInstance().loadEappByAgentId(agentId, new EappLogic.EappDetailCallback() {
                                        @Override
                                        public void onEappLoaded(EappEntity eappEntity) {
                                            List<String> fileList = new ArrayList<>();
                                            if (ContentType.SYS_IMAGE.equals(message.getContentType())) {
                                                fileList = message.stringList;
                                            } else if (ContentType.SYS_FILE.equals(message.getContentType())) {
                                                fileList = message.pathList;
                                            }

                                            Intent intent = new Intent();
                                            intent.setClass(activitys[0], MainActivity.class);
                                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            activitys[0].startActivity(intent);
                                            ShareLogic.this.finishActivities(activitys);
                                            EappLogic.getInstance().sendFilesToApp(activity, message.getContentType(), fileList, eappEntity);
                                        }

                                        @Override
                                        public void onFail() {
                                            Toast.makeText(activity,
                                                    activity.getString(R.string.send_to_app_send_failure),
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            }
                        }
                    }
                    MessageSenderManager.getInstance().sendBatch(messageList);
                }
            });


            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
                recycleBitmap();
            }

            // The report target type is the key of the last selection group that holds at least
            // one id. SparseArray keys iterate in ascending order, so picking ids under keys 1 and
            // 2 reports 2. With no non-empty group, the old lastChatType is kept.
            int targetType = lastChatType;
            for (int i = 0; i < selectedIds.size(); i++) {
                if (selectedIds.valueAt(i) != null && selectedIds.valueAt(i).size() > 0) {
                    targetType = selectedIds.keyAt(i);
                }
            }
            reportShareEvent(message, fromOtherApp, targetType);

            handler.handleMessage(handler.obtainMessage(200));
            // The result dialog is gated on targetType, but its chat button still opens lastImid
            // and lastChatType.
            if (fromOtherApp && targetType != 10) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        View view = View.inflate(activitys[0], R.layout.share_ok, null);
                        Dialog dialog = DialogLogic.getInstance().showViewDialogIfActive(activitys[0],
                                activitys[0].getString(R.string.share_dialog_title),
                                view,
                                activitys[0].getString(R.string.share_dialog_back_to_app),
                                activitys[0].getString(R.string.share_dialog_say_hi, ApplicationInfoUtil.getAppName(activitys[0])),
                                new DialogLogic.DialogCallback() {
                                    @Override
                                    public boolean leftLogic() {
                                        if (callback != null) {
                                            callback.rightLogic();
                                        }
                                        finishActivities(activitys);
                                        return true;
                                    }

                                    @Override
                                    public boolean rightLogic() {
                                        Intent intent = new Intent();
                                        intent.setClass(activitys[0], Chat.class);
                                        intent.putExtra("chatUserImid", lastImid);
                                        intent.putExtra("chat_intent_type", lastChatType);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        activitys[0].startActivity(intent);
                                        if (callback != null) {
                                            callback.rightLogic();
                                        }
                                        finishActivities(activitys);

                                        return true;
                                    }
                                }
                        );
                        dialog.setCanceledOnTouchOutside(false);
                        dialog.show();
                    }
                });
                ret = true;
            } else {
                if (message.getContentType().equals(ContentType.VCARDFRIEND)
                        || message.getContentType().equals(ContentType.VCARDGROUP)
                        || message.getContentType().equals(ContentType.VCARDPUBLIC)) {
                    StatEventReportUtil.reportVcardSend();
                    Intent intent = new Intent();
                    intent.setClass(activitys[0], Chat.class);
                    intent.putExtra("chatUserImid", chatId);
                    intent.putExtra("chat_intent_type", chatType);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    LogUtil.i("VCardShare", "lastId->" + lastImid + "lastType->" + lastChatType);
                    finishActivities(activitys);
                    activitys[0].startActivity(intent);
                } else {
                    finishActivities(activitys);
                }
                ret = (callback == null ? true : callback.rightLogic());
            }
        }
        return ret;
    }

    /**
     * Registers a vCard-sending callback on the activity without opening a picker, so a picker
     * must be started separately, after shareVCard has set vcardSource, vcardChatId and
     * vcardChatType. The picked contact, group, public account or phone contact becomes a
     * ShareInfo shown in a custom item dialog, whose confirm sends it to the stored chat from a
     * pool thread.
     */
    public void selectVCardTarget(SelectActivity activity) {
        activity.setSelectCallback(new SelectCallback<Object>() {

            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {

            }

            @Override
            public void onSelectFinish(final Activity[] activitys, final SparseArray<List<Object>> selectedIds) {
                // A result that arrives while a vCard dialog is open is ignored entirely.
                if (vcardDialog == null) {
                    if (selectedIds != null && selectedIds.size() > 0) {
                        LogUtil.i("VCardShare", "ShareLogic::onSelectFinish [if] selectActivitys->" + Arrays.toString(activitys) + " selectedIds->" + selectedIds);
                        int type = -1;
                        Object result = -1;

                        // Only the last id of the last non-null group survives; with the picker's
                        // limit of 1 that is the one selection. If every group is null, type stays
                        // -1 and the switch returns without a dialog and without finishing
                        // anything.
                        for (int i = 0; i < selectedIds.size(); i++) {
                            if (selectedIds.valueAt(i) != null) {
                                for (Object id : selectedIds.valueAt(i)) {
                                    result = id;
                                    type = selectedIds.keyAt(i);
                                }
                            }
                        }
                        LogUtil.i("VCardShare", "ShareLogic::onSelectFinish [if] type->" + type + " id->" + result);

                        final ShareInfo shareInfo = new ShareInfo();

                        shareInfo.setSource("android");
                        shareInfo.setContentUrl("www.baidu.com");
                        // extraText carries the sender's own imid as a string, while the source
                        // and content URL are fixed values.
                        shareInfo.extraText = "" + AccountUtil.getInstance().getImid();
                        String des = "";
                        switch (type) {
                            // Contact: a null or empty nickname becomes an empty title, and the
                            // subtitle becomes the dialog description. The head file parts supply
                            // the md5 at index 0 and the time at index 1. An unknown friend
                            // returns without a dialog.
                            case 1: // contact
                                Friend friend = ContactManager.getInstance().getFriend(Long.parseLong(result.toString()));
                                if (friend != null) {
                                    String title = friend.nickname;
                                    des = friend.getSubtitle();
                                    shareInfo.setTitle(title == null || title.length() == 0 ? "" : title);
                                    shareInfo.setDigest(friend.baiduId);
                                    shareInfo.setContentType(ContentType.VCARDFRIEND);
                                    String[] head = friend.getHeadFileParts();
                                    if (head != null) {
                                        shareInfo.setContentMd5(head[0]);
                                        shareInfo.setContentTime(head[1]);
                                    }
                                    shareInfo.param = "" + friend.imId;
                                } else {
                                    return;
                                }
                                break;
                            // Group: the group id serves as both digest and param.
                            case 2: // group
                                Group group = GroupLogic.getInstance().getGroup(Long.parseLong(result.toString()));
                                if (group != null) {
                                    shareInfo.setTitle(group.getDisplayName());
                                    shareInfo.setDigest("" + group.gid);
                                    shareInfo.setContentType(ContentType.VCARDGROUP);
                                    String[] head = group.getHeadFileParts();
                                    if (head != null) {
                                        shareInfo.setContentMd5(head[0]);
                                        shareInfo.setContentTime(head[1]);
                                    }
                                    shareInfo.param = "" + group.gid;
                                } else {
                                    return;
                                }
                                break;
                            // Public account: the status text is stored as the thumbnail URL.
                            case 7: // public account
                                PublicAccount publicAccount = PublicAccountLogic.getInstance().getCachedPublicAccount(Long.parseLong(result.toString()));
                                if (publicAccount != null) {
                                    shareInfo.setTitle(publicAccount.getSubtitle());
                                    shareInfo.setDigest(publicAccount.getDescription());
                                    shareInfo.setContentType(ContentType.VCARDPUBLIC);
                                    shareInfo.setThumbUrl(publicAccount.getStatusText());
                                    shareInfo.param = "" + publicAccount.getId();
                                } else {
                                    return;
                                }
                                break;
                            // Phone contact: the picked value, whatever its type, is used as
                            // digest, title and param through String.valueOf.
                            case 11: // phone contact
                                shareInfo.setDigest(String.valueOf(result));
                                shareInfo.setTitle(String.valueOf(result));
                                shareInfo.setContentType(ContentType.PHONE_CONTACT);
                                shareInfo.param = String.valueOf(result);
                                break;
                            default:
                                return;
                        }
                        final String tmpDes = des;
                        // Cancel reports the event, dismisses the dialog and clears vcardDialog.
                        // Confirm reports the send and queues the actual send on the pool.
                        final DialogLogic.DialogCallback callback = new DialogLogic.DialogCallback() {
                            @Override
                            public boolean leftLogic() {
                                StatEventReportUtil.reportVcardCancel();
                                if (vcardDialog != null) {
                                    vcardDialog.dismiss();
                                }
                                vcardDialog = null;
                                return true;
                            }

                            @Override
                            public boolean rightLogic() {
                                StatEventReportUtil.reportVcardSend();
                                ThreadPoolManager.getInstance().addTask(new Runnable() {
                                    @Override
                                    public void run() {
                                        // With vcardSent true the task only resets it. Otherwise
                                        // it sends to vcardChatId and vcardChatType, finishes the
                                        // picker activities and sets the flag.
                                        if (vcardSent) {
                                            vcardSent = false;
                                        } else {
                                            sendShareMessages(shareInfo, vcardChatId, vcardChatType, shareInfo.remoteId);
                                            finishActivities(activitys);
                                            vcardSent = true;
                                        }

                                    }
                                });
                                // Cleared right away on confirm, before the pool task runs, so the
                                // dismiss listener below sees null and does not take the cancel
                                // path.
                                vcardDialog = null;
                                return true;
                            }
                        };
                        if (vcardDialog == null) {
                            vcardDialog = DialogLogic.getInstance().showCustomItemDialog(callback, shareInfo, vcardSource, tmpDes);
                        }
                        LogUtil.i("VCardShare", "ShareLogic:");
                        if (vcardDialog != null) {
                            // A dismissal while vcardDialog is still set runs the cancel path,
                            // which clears vcardDialog so a later selection can open a new dialog.
                            vcardDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    if (vcardDialog != null) {
                                        callback.leftLogic();
                                    }
                                }
                            });
                            vcardDialog.show();
                        }
                    } else {
                        LogUtil.i("VCardShare", "ShareLogic::onSelectFinish [else] selectActivitys->" + Arrays.toString(activitys) + " selectedIds->" + selectedIds);
                        finishActivities(activitys);
                    }
                }

            }
        });
    }

    /**
     * Starts a vCard share into a known chat. It stores the target chat and source, opens the
     * picker with a share flag in the bundle, and handles the result much as selectVCardTarget
     * does. Here the confirm sends on the calling thread, using the chatId and chatType
     * parameters.
     */
    public void shareVCard(SelectActivity activity, final long chatId, final int chatType, final String source) {
        // Resets the toggle so the first confirm of this flow sends.
        vcardSent = false;
        vcardSource = source;
        vcardChatId = chatId;
        vcardChatType = chatType;
        LogUtil.i("VCardShare", "ShareLogic::shareVCard");

        Bundle bundle = new Bundle();
        bundle.putBoolean("share", true);
        SelectParameters parameters = new SelectParameters();
        parameters.setMode(0);
        parameters.setTitle(activity.getResources().getString(R.string.forward_vcard));
        // Select type 279 when the official corp is authenticated, 23 otherwise; the picker
        // interprets the value.
        int selectType = CorpLogic.getInstance().isOfficialCorpAuthed() ? 279 : 23;
        parameters.setSelectType(selectType);
        parameters.setLimit(1);
        activity.setSelectCallback(new SelectCallback<Object>() {

            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {

            }

            @Override
            public void onSelectFinish(final Activity[] activitys, final SparseArray<List<Object>> selectedIds) {
                if (vcardDialog == null) {
                    if (selectedIds != null && selectedIds.size() > 0) {
                        LogUtil.i("VCardShare", "ShareLogic::onSelectFinish [if] selectActivitys->" + Arrays.toString(activitys) + " selectedIds->" + selectedIds);
                        int type = -1;
                        // The default result here is an empty string. It matters only if no id is
                        // found, and then type stays -1 and the switch returns.
                        Object result = "";

                        for (int i = 0; i < selectedIds.size(); i++) {
                            if (selectedIds.valueAt(i) != null) {
                                for (Object id : selectedIds.valueAt(i)) {
                                    result = id;
                                    type = selectedIds.keyAt(i);
                                }
                            }
                        }
                        LogUtil.i("VCardShare", "ShareLogic::onSelectFinish [if] type->" + type + " id->" + result);

                        final ShareInfo shareInfo = new ShareInfo();

                        shareInfo.setSource("android");
                        shareInfo.setContentUrl("www.baidu.com");
                        shareInfo.extraText = "" + AccountUtil.getInstance().getImid();
                        String des = "";
                        switch (type) {
                            case 1: // contact
                                Friend friend = ContactManager.getInstance().getFriend(Long.parseLong(result.toString()));
                                if (friend != null) {
                                    String title = friend.nickname;
                                    des = friend.getSubtitle();
                                    shareInfo.setTitle(title == null || title.length() == 0 ? "" : title);
                                    shareInfo.setDigest(friend.baiduId);
                                    shareInfo.setContentType(ContentType.VCARDFRIEND);
                                    String[] head = friend.getHeadFileParts();
                                    if (head != null) {
                                        shareInfo.setContentMd5(head[0]);
                                        shareInfo.setContentTime(head[1]);
                                    }
                                    shareInfo.param = "" + friend.imId;
                                } else {
                                    return;
                                }
                                break;
                            case 2: // group
                                Group group = GroupLogic.getInstance().getGroup(Long.parseLong(result.toString()));
                                if (group != null) {
                                    shareInfo.setTitle(group.getDisplayName());
                                    shareInfo.setDigest("" + group.gid);
                                    shareInfo.setContentType(ContentType.VCARDGROUP);
                                    String[] head = group.getHeadFileParts();
                                    if (head != null) {
                                        shareInfo.setContentMd5(head[0]);
                                        shareInfo.setContentTime(head[1]);
                                    }
                                    shareInfo.param = "" + group.gid;
                                } else {
                                    return;
                                }
                                break;
                            case 7: // public account
                                PublicAccount publicAccount = PublicAccountLogic.getInstance().getCachedPublicAccount(Long.parseLong(result.toString()));
                                if (publicAccount != null) {
                                    shareInfo.setTitle(publicAccount.getSubtitle());
                                    shareInfo.setDigest(publicAccount.getDescription());
                                    shareInfo.setContentType(ContentType.VCARDPUBLIC);
                                    shareInfo.setThumbUrl(publicAccount.getStatusText());
                                    shareInfo.param = "" + publicAccount.getId();
                                } else {
                                    return;
                                }
                                break;
                            case 11: // phone contact
                                shareInfo.setDigest(String.valueOf(result));
                                shareInfo.setTitle(String.valueOf(result));
                                shareInfo.setContentType(ContentType.PHONE_CONTACT);
                                shareInfo.param = String.valueOf(result);
                                break;
                            default:
                                return;
                        }
                        final String tmpDes = des;
                        final DialogLogic.DialogCallback callback = new DialogLogic.DialogCallback() {
                            @Override
                            public boolean leftLogic() {
                                StatEventReportUtil.reportVcardCancel();
                                if (vcardDialog != null) {
                                    vcardDialog.dismiss();
                                }
                                vcardDialog = null;
                                return true;
                            }

                            @Override
                            public boolean rightLogic() {
                                StatEventReportUtil.reportVcardSend();
                                // Same toggle as in selectVCardTarget, but the send runs inline on
                                // the thread that called rightLogic.
                                if (vcardSent) {
                                    vcardSent = false;
                                } else {
                                    sendShareMessages(shareInfo, chatId, chatType, shareInfo.remoteId);
                                    finishActivities(activitys);

                                    vcardSent = true;
                                }
                                vcardDialog = null;
                                return true;
                            }
                        };
                        if (vcardDialog == null) {
                            vcardDialog = DialogLogic.getInstance().showCustomItemDialog(callback, shareInfo, source, tmpDes);
                        }
                        LogUtil.i("VCardShare", "ShareLogic:");
                        if (vcardDialog != null) {
                            // Unlike the listener in selectVCardTarget, this one calls leftLogic
                            // on every dismissal, including one that follows a confirm.
                            vcardDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    callback.leftLogic();
                                }
                            });
                            vcardDialog.show();
                        }
                    } else {
                        LogUtil.i("VCardShare", "ShareLogic::onSelectFinish [else] selectActivitys->" + Arrays.toString(activitys) + " selectedIds->" + selectedIds);
                        finishActivities(activitys);
                    }
                }

            }
        });
        // The picker opens last, after the callback is in place, and receives the share bundle.
        ActivityNavigator.startShareTargetSelect(activity, parameters, bundle);
    }

    /**
     * Forwards a lucky-money message to one picked chat. The source chat is passed as fromId and
     * excluded from the picker, and the labels come from cached group and contact lookups. Confirm
     * relays the money text from a pool thread, with the current account as sender.
     */
    public void shareLuckyMoney(final SelectActivity activity, final Handler handler,
    							final DialogLogic.DialogCallback callback, final String text, final int chatType, final long chatId) {
    	SelectParameters parameters = new SelectParameters();
        parameters.setMode(0);
        int selectType = 15;
        parameters.setSelectType(selectType);
        parameters.setLimit(1);
        parameters.setFromId(chatId);
        parameters.addExclude(chatType, chatId);
        activity.setSelectCallback(new SelectCallback<Long>() {
            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {

            }

            @Override
            public void onSelectFinish(final Activity[] activitys, final SparseArray<List<Long>> selectedIds) {
                if (selectedIds != null && selectedIds.size() > 0) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            dismissEnabled = true;
                            String showType = "";
                            StringBuilder showNames = new StringBuilder();
                            for (int i = 0; i < selectedIds.size(); i++) {
                                if (selectedIds.valueAt(i) != null) {
                                    for (Long id : selectedIds.valueAt(i)) {
                                        lastChatType = selectedIds.keyAt(i);
                                        // ShareLogic.this is needed because the chatType and
                                        // chatId parameters shadow these fields.
                                        ShareLogic.this.chatType = selectedIds.keyAt(i);
                                        ShareLogic.this.chatId = id;
                                        switch (selectedIds.keyAt(i)) {
                                            case 2: // group
                                                // Cached lookups only, so a group or contact missing
                                                // from the cache adds nothing to the label.
                                                Group group = GroupLogic.getInstance().getGroupCached(id);
                                                if (group != null) {
                                                    showType += HiApplication.getInstance().getString(R.string.tab_group);
                                                    showNames.append(group.getDisplayName()).append(",");
                                                }
                                                break;
                                            case 6: // topic
                                                Topic topic = TopicLogic.getInstance().getTopicFromDb(id);
                                                if (topic != null) {
                                                    showType += HiApplication.getInstance().getString(R.string.tab_topic);
                                                    showNames.append(topic.getDisplayName()).append(",");
                                                }
                                                break;
                                            default:
                                                Friend friend = ContactManager.getInstance().getFriendCached(id);
                                                if (friend != null) {
                                                    showType += HiApplication.getInstance().getString(R.string.tab_contact);
                                                    showNames.append(friend.getSubtitle()).append(",");
                                                }
                                                break;
                                        }
                                    }
                                }
                            }
                            if (showNames.length() > 0) {
                                showNames = new StringBuilder(showNames.substring(0, showNames.length() - 1));
                            }
                            // Uses the plain two-button forward dialog, with the picked names as
                            // its message.
                            dialog = createForwardDialog(activitys[0], showNames.toString(), new DialogLogic.DialogCallback() {
                                @Override
                                public boolean leftLogic() {
                                    thumbView = null;
                                    boolean ret = false;
                                    dismissEnabled = true;
                                    if (dialog != null && dialog.isShowing()) {
                                        dialog.dismiss();
                                        recycleBitmap();
                                    }
                                    if (callback == null || callback.leftLogic()) {
                                        ret = true;
                                    }
                                    return ret;
                                }
                                @Override
                                public boolean rightLogic() {
                                    ThreadPoolManager.getInstance().addTask(new Runnable() {
                                        @Override
                                        public void run() {
                                            for (int i = 0; i < selectedIds.size(); i++) {
                                                if (selectedIds.valueAt(i) != null) {
                                                    for (Long id : selectedIds.valueAt(i)) {
                                                        // chatType and chatId here are the method's
                                                        // parameters, meaning the source chat, not the
                                                        // fields set above. Both chat types are converted
                                                        // with LM_CHAT_TYPE.parse.
                                                        LM_CHAT_TYPE fromType = LM_CHAT_TYPE.parse(chatType);
                                                        LM_CHAT_TYPE toType = LM_CHAT_TYPE.parse(selectedIds.keyAt(i));
                                                        long toId = id;
                                                        // The sender is the current account, read once per
                                                        // target inside the task.
                                                        String fromUser = AccountUtil.getInstance().getAccount();
                                                        LuckyMoneyLogic.getInstance().relayLuckyMoney(fromUser, text, fromType, chatId, toType, toId, activity);
                                                    }
                                                }
                                            }
                                        }
                                    });
                                    // The dialog closes and the pickers finish right after the
                                    // relay is queued, without waiting for it to run. The result
                                    // is the caller's rightLogic, or true when there is no
                                    // callback.
                                    if (dialog != null && dialog.isShowing()) {
                                        dialog.dismiss();
                                        recycleBitmap();
                                    }
                                    finishActivities(activitys);
                                    return callback == null || callback.rightLogic();
                                }
                            });

                            if (dialog != null) {
                                sendMsg = (TextView) dialog.findViewById(R.id.sendMsg);
                                if(sendMsg != null) {
                                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                        @Override
                                        public void onDismiss(DialogInterface dialog) {
                                            if (dismissEnabled) {
                                                finishActivities(activitys);
                                                if (callback != null) {
                                                    callback.leftLogic();
                                                }
                                            }
                                        }
                                    });
                                }
                                dialog.show();
                            }
                        }
                    });
                } else {
                    finishActivities(activitys);
                    if (callback != null) {
                        callback.leftLogic();
                    }
                }
            }
        });
        ActivityNavigator.startShareTargetSelect(activity, parameters, null);
    }

    /**
     * Wraps text in a TEXT ShareMessage and opens the multi-target flow, but only when context is
     * a SelectActivity. The new Handler binds to the calling thread's Looper, so this must be
     * called from a thread that has one, such as the main thread.
     */
    public void sendText(@NonNull Context context, @NonNull String text) {
        if(MessageLogic.getInstance().isTextTooLong(context, text, false, null)){
            CommonUtils.showToast(R.string.chat_text_length_beyond);
        }
        if (context instanceof SelectActivity) {
            ShareMessage message = new ShareMessage();
            message.setContentType(ContentType.TEXT);
            message.remoteId = text;
            getInstance().shareToTargets((SelectActivity)context, message, new Handler(), null, false);
        }
    }

    /**
     * Reports one share event per call. The label comes from the content type: "p_card" for a
     * public vCard, "image" for images, "text" for system text, and for web "url" when the share
     * came from another app, otherwise "p_url" if the message has an app key above 0 or a
     * non-empty public id, else "hi_url". Chat type 6 reports to topic, 2 to group and any other
     * value to contact. Other content types report nothing.
     */
    private void reportShareEvent(ShareMessage shareMessage, boolean fromOtherApp, int lastChatType){
        if(shareMessage != null){
            if (shareMessage.getContentType() == ContentType.VCARDPUBLIC) {
                if(lastChatType == 6){
                    StatEventReportUtil.reportShareToTopic("p_card");
                }else if(lastChatType == 2){
                    StatEventReportUtil.reportShareToGroup("p_card");
                }else{
                    StatEventReportUtil.reportShareToContact("p_card");
                }
                // A public vCard whose extraText is "global_search" also reports a global-search
                // share.
                if("global_search".equals(shareMessage.extraText)){
                    StatEventReportUtil.reportGlobalSearchPublicShare();
                }
            } else if (shareMessage.getContentType() == ContentType.IMAGE
                    || shareMessage.getContentType() == ContentType.SYS_IMAGE
                    ) {
                if(lastChatType == 6){
                    StatEventReportUtil.reportShareToTopic("image");
                }else if(lastChatType == 2){
                    StatEventReportUtil.reportShareToGroup("image");
                }else{
                    StatEventReportUtil.reportShareToContact("image");
                }
            } else if(shareMessage.getContentType() == ContentType.SYS_TEXT){
                if(lastChatType == 6){
                    StatEventReportUtil.reportShareToTopic("text");
                }else if(lastChatType == 2){
                    StatEventReportUtil.reportShareToGroup("text");
                }else{
                    StatEventReportUtil.reportShareToContact("text");
                }
            } else if(shareMessage.getContentType() == ContentType.WEB){
                if(fromOtherApp){
                    if(lastChatType == 6){
                        StatEventReportUtil.reportShareToTopic("url");
                    }else if(lastChatType == 2){
                        StatEventReportUtil.reportShareToGroup("url");
                    }else{
                        StatEventReportUtil.reportShareToContact("url");
                    }
                }else{
                    if(shareMessage.getAppKeyAsLong() > 0 || (shareMessage.getPubId() != null && shareMessage.getPubId().length() > 0)){
                        if(lastChatType == 6){
                            StatEventReportUtil.reportShareToTopic("p_url");
                        }else if(lastChatType == 2){
                            StatEventReportUtil.reportShareToGroup("p_url");
                        }else{
                            StatEventReportUtil.reportShareToContact("p_url");
                        }
                    }else{
                        if(lastChatType == 6){
                            StatEventReportUtil.reportShareToTopic("hi_url");
                        }else if(lastChatType == 2){
                            StatEventReportUtil.reportShareToGroup("hi_url");
                        }else{
                            StatEventReportUtil.reportShareToContact("hi_url");
                        }
                    }
                }
            }
        }
    }

    /**
     * Synchronized because image callbacks call it from pool threads while dialog code calls
     * recycleBitmap on the main thread. The previous bitmap is recycled before the new one is
     * stored.
     */
    synchronized void setBitmap(Bitmap bitmap) {
        if(this.bitmap != null) {
            this.bitmap.recycle();
            this.bitmap = null;
        }
        this.bitmap = bitmap;
    }

    /**
     * Recycles and drops the owned bitmap; a second call finds null and does nothing.
     */
    synchronized void recycleBitmap() {
        if(this.bitmap != null) {
            this.bitmap.recycle();
            this.bitmap = null;
        }
    }

    /**
     * Two-button dialog with a fixed title literal, the chat names as its message and cancel and
     * ok labels; the callback receives the button presses.
     */
    Dialog createForwardDialog(Context context, String chatName, final DialogLogic.DialogCallback callback) {
        String title = "转发给";
        String left = context.getString(R.string.share_dialog_cancel);
        String right = context.getString(R.string.ok);
        return DialogLogic.getInstance().showTwoButtonDialog(title, chatName, left, right, callback);
    }

    /**
     * Returns the confirmation dialog for one share. TEXT gets a four-field forward dialog naming
     * the chat. Web, vCard, phone contact, image and system types inflate a layout, fill in title,
     * digest, thumbnail, app row and remark, and start loading the content preview or file list as
     * a side effect. Any other type returns null. The thumbView and sendMsg fields are repointed
     * at the new views.
     */
    @SuppressLint("ResourceAsColor")
    Dialog createShareDialog(Context context,final ShareMessage message, Handler handler, String showType, String chatname, String msg, final DialogLogic.DialogCallback callback) {
        Dialog ret = null;
        if (message.getContentType() == ContentType.TEXT) {
            ret = DialogLogic.getInstance().showFourFieldDialog(context,
                    context.getString(R.string.forward_dialog_title),
                    chatname,
                    context.getString(R.string.forward_dialog_leftbtn),
                    context.getString(R.string.forward_dialog_rightbtn),
                    callback);
        } else if (message.getContentType() == ContentType.WEB
                || message.getContentType() == ContentType.VCARDPUBLIC
                || message.getContentType() == ContentType.VCARDFRIEND
                || message.getContentType() == ContentType.VCARDGROUP
                || message.getContentType() == ContentType.PHONE_CONTACT
                || message.getContentType() == ContentType.IMAGE
                || message.getContentType() == ContentType.SYS_TEXT
                || message.getContentType() == ContentType.SYS_IMAGE
                || message.getContentType() == ContentType.SYS_FILE) {
            View view = null;
            // Web and vCards use share_dialog, IMAGE uses share_image_dialog, and the system types
            // use share_default_dialog, whose title is rewritten to the send-to prefix plus the
            // chat names.
            if (message.getContentType() == ContentType.WEB
                    || message.getContentType() == ContentType.VCARDFRIEND
                    || message.getContentType() == ContentType.VCARDGROUP
                    || message.getContentType() == ContentType.VCARDPUBLIC 
                    || message.getContentType() == ContentType.PHONE_CONTACT) {
                    view = View.inflate(context, R.layout.share_dialog, null);
            } else if (message.getContentType() == ContentType.IMAGE) {
                    view = View.inflate(context, R.layout.share_image_dialog, null);
            } else if (message.getContentType() == ContentType.SYS_TEXT
            		|| message.getContentType() == ContentType.SYS_IMAGE
            		|| message.getContentType() == ContentType.SYS_FILE) {
                    view = View.inflate(context, R.layout.share_default_dialog, null);
                    message.setTitle(context.getString(R.string.share_img_send_to) + chatname);
            }
            if (view == null) {
                ret = DialogLogic.getInstance().showConfirmDialog(context,
                        context.getString(R.string.chat_send_fail),
                        context.getString(R.string.chat_send_fail));
                ret.setCanceledOnTouchOutside(false);
            } else {
                final TextView title = (TextView) view.findViewById(R.id.title);
                if (title != null) {
                    title.setText(message.getTitle());
                }
                final TextView content = (TextView) view.findViewById(R.id.content);
                if (content != null) {
                    // A blank digest, including one of only spaces, falls back to the content URL.
                    // Otherwise the digest is shown with HTML entities unescaped.
                    if (message.getDigest() == null || message.getDigest().trim().length() == 0) {
                        content.setText(message.getContentUrl());
                    } else {
                        content.setText(StringUtil.unescapeHtmlEntities(message.getDigest()));
                    }
                    // Content previews get top-aligned 14sp text in the description colour, and
                    // vCards get centered 18sp black text.
                    if (message.getContentType() == ContentType.WEB
                            || message.getContentType() == ContentType.SYS_TEXT
                            || message.getContentType() == ContentType.SYS_IMAGE
                    		|| message.getContentType() == ContentType.IMAGE
                    		|| message.getContentType() == ContentType.SYS_FILE) {
                        content.setGravity(Gravity.TOP);
                        content.setTextSize(14);
                        content.setTextColor(HiApplication.context.getResources().getColor(R.color.team_item_desc_font));
                    } else {
                        content.setGravity(Gravity.CENTER);
                        content.setTextSize(18);
                        content.setTextColor(Color.BLACK);
                    }
                }
                final RoundCornerImageView thumb = (RoundCornerImageView) view.findViewById(R.id.thumb);
                if (thumb != null) {
                	thumbView = thumb;
                }
                if (message.getContentType() == ContentType.WEB
                        || message.getContentType() == ContentType.VCARDFRIEND
                        || message.getContentType() == ContentType.VCARDGROUP
                        || message.getContentType() == ContentType.VCARDPUBLIC  
                        || message.getContentType() == ContentType.PHONE_CONTACT) {
                    // An inline base64 thumbnail is decoded here and owned through setBitmap.
                    // Without one, the thumbnail is loaded from the thumbnail URL.
                    if (message.getThumbBase64() != null && message.getThumbBase64().length() > 0) {
                        final byte[] thumbData = message.getThumbData();
                        if (thumbData != null && thumbData.length > 0) {
                            // decodeByteArray returns null for undecodable bytes; setBitmap then
                            // only drops the old bitmap, and the thumb is given null.
                            Bitmap bitmap = BitmapFactory.decodeByteArray(thumbData, 0, thumbData.length);
                            setBitmap(bitmap);
                            if (thumb != null) {
                                thumb.setImageBitmap(bitmap);
                            }
                        }
                    } else if (thumb != null){
                        ImageLoaderManager.getInstance().displayChatThumbnail(message.getThumbUrl(), thumb);
                    }
                } else if(message.getContentType() == ContentType.IMAGE) {
                        // IMAGE and the system text and image types call prepareImage with the
                        // dialog's thumb view; SYS_FILE only resolves its paths.
                        prepareImage(context, handler, thumbView, message);
                } else if(message.getContentType() == ContentType.SYS_TEXT) {
                	prepareImage(context, handler, thumbView, message);
                } else if(message.getContentType() == ContentType.SYS_IMAGE) {
                	prepareImage(context, handler, thumbView, message);
                } else if(message.getContentType() == ContentType.SYS_FILE) {
                    collectSysFilePaths(context, message, handler);
                }
                final TextView appName = (TextView) view.findViewById(R.id.app_name);
                final ImageView appIcon = (ImageView) view.findViewById(R.id.app_icon);
                final LinearLayout appView = (LinearLayout) view.findViewById(R.id.app_view);
                // The app row appears only when the message names an app. Its icon comes from the
                // share tag, the logo URL stored by shareWithTargets.
                if (appName != null && appIcon != null && appView != null) {
                    if (message.getAppName() == null || message.getAppName().length() == 0) {
                        appName.setVisibility(View.GONE);
                        appIcon.setVisibility(View.GONE);
                        appView.setVisibility(View.GONE);
                    } else {
                        appName.setVisibility(View.VISIBLE);
                        appIcon.setVisibility(View.VISIBLE);
                        appView.setVisibility(View.VISIBLE);
                        appName.setText(message.getAppName());
                        ImageLoaderManager.getInstance().displayEapp(message.getShareTag(), appIcon);
                    }
                }
                
                // The remark view starts empty so a remark typed in an earlier dialog is not
                // reused.
                sendMsg = (TextView) view.findViewById(R.id.sendMsg);
                if(sendMsg != null) {
                    sendMsg.setText("");
                }
                final String leftButton = context.getString(R.string.share_dialog_cancel);
                final String rightButton = context.getString(R.string.share_dialog_submit);

                // Web and image dialogs show the thumbnail and use cancel and submit labels; the
                // system types use no and yes labels.
                if (message.getContentType() == ContentType.WEB) {
                    if (thumb != null) {
                        thumb.setVisibility(View.VISIBLE);
                    }
                    ret = DialogLogic.getInstance().showViewDialogIfActive(context,
                            context.getString(R.string.share_dialog_title),
                            view,
                            leftButton,
                            rightButton, callback);
                    ret.setCanceledOnTouchOutside(false);
                } else if(message.getContentType() == ContentType.IMAGE) {
                    if (thumb != null) {
                        thumb.setVisibility(View.VISIBLE);
                    }
                    ret = DialogLogic.getInstance().showViewDialogIfActive(context,
                            context.getString(R.string.share_dialog_title),
                            view,
                            leftButton,
                            rightButton, callback);
                    ret.setCanceledOnTouchOutside(false);
                } else if (message.getContentType() == ContentType.SYS_TEXT) {
                    ret = DialogLogic.getInstance().showViewDialogIfActive(context,
                            context.getString(R.string.share_dialog_title),
                            view,
                            context.getString(R.string.share_dialog_no),
                            context.getString(R.string.share_dialog_yes), callback);
                    ret.setCanceledOnTouchOutside(false);
                } else if (message.getContentType() == ContentType.SYS_IMAGE) {
                	 // The remark view is prefilled from remoteId unless that is blank or the
                	 // literal "null".
                	 if (StringUtil.isNotBlank(message.remoteId) && sendMsg != null) {
                     	sendMsg.setText(message.remoteId != null 
                         		&& !message.remoteId.equals("null") 
                         		? message.remoteId : "");
                     }
                     ret = DialogLogic.getInstance().showViewDialogIfActive(context,
                             context.getString(R.string.share_dialog_title),
                             view,
                             context.getString(R.string.share_dialog_no),
                             context.getString(R.string.share_dialog_yes), callback);
                     ret.setCanceledOnTouchOutside(false);
                } else if (message.getContentType() == ContentType.SYS_FILE) {
                     if (StringUtil.isNotBlank(message.remoteId) && sendMsg != null) {
                     	sendMsg.setText(message.remoteId != null 
                         		&& !message.remoteId.equals("null") 
                         		? message.remoteId : "");
                     }
                     ret = DialogLogic.getInstance().showViewDialogIfActive(context,
                             context.getString(R.string.share_dialog_title),
                             view,
                             context.getString(R.string.share_dialog_no),
                             context.getString(R.string.share_dialog_yes), callback);
                     ret.setCanceledOnTouchOutside(false);
               }else{
                    // Reached by vCards and phone contacts. The message is cast to ShareInfo, so
                    // these types must arrive as ShareInfo instances, and msg is the description
                    // shown.
                    ret = DialogLogic.getInstance().showCustomItemDialog(callback, (ShareInfo) message, chatname, msg);
                    ret.setCanceledOnTouchOutside(false);
                }
            }
        }
        return ret;
    }

    void prepareImage(Context context, Handler handler, final ImageView image, final ShareMessage message) {
    	if(message.getContentType() == ContentType.IMAGE) {
            int type = -1;
            if (message.contentData != null && message.contentData.length > 0) {
                type = 1;
            } else if (message.contentUrl != null && message.contentUrl.length() > 0) {
                if (message.contentUrl.startsWith("file://")) {
                    type = 4;
                } else if (message.contentUrl.startsWith("content://")) {
                    type = 3;
                } else {
                    type = 2;
                    // Any exception while checking the path leaves type 2, so the string is tried
                    // as a remote URL.
                    try {
                        File file = new File(message.contentUrl);
                        if (file.exists()) {
                            type = 0;
                        }
                    } catch (Exception e) {

                    }
                }
            } else {
                return;
            }
            // flags 2 marks the copy as in progress; sendShare refuses to send until onSaved sets
            // 1.
            message.flags = 2;
            saveImageSource(context, type, message.contentUrl, message.contentData, handler, new ImageShareCallback() {
                @Override
                public void onSaved(Context context, int type, String url, byte[] data, String md5, String file) {
                    // On success the message points at the cached copy and its md5 name. The
                    // thumbnail is scaled to 512 in RGB_565 off the main thread and kept through
                    // setBitmap, and only the view update is posted.
                    message.contentUrl = file;
                    message.contentMd5 = md5;
                    message.flags = 1;
                    final Bitmap bitmap = ImageUtils.loadScaledBitmap(file, 512, Bitmap.Config.RGB_565);
                    setBitmap(bitmap);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            ImageView target = image;
                            // With no view passed in, the thumb is looked up in whatever dialog is
                            // current when the post runs.
                            if (target == null && ShareLogic.this.dialog != null) {
                                target = (ImageView) ShareLogic.this.dialog.findViewById(R.id.thumb);
                            }
                            if (target != null) {
                                target.setImageBitmap(bitmap);
                            }
                        }
                    });
                }

                @Override
                public void onError(Context context, int type, String url, byte[] data, int error, String text) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // flags 3 is set on the handler's thread, and the next send attempt
                            // that sees it restarts the copy.
                            message.flags = 3;
                        }
                    });
                }
            });
    	} else if (message.getContentType() == ContentType.SYS_IMAGE) {
    		collectSysImagePaths(context, message, handler, image);
    	}
    }

    /**
     * Copies each shared image Uri into the share cache on a pool thread and stores the cache file
     * names, not full paths, in stringList; buildShareMessages and sendShareMessages add the cache
     * directory back. Files inside the app's own data directory are skipped.
     */
    private void collectSysImagePaths(final Context context, final ShareMessage message, final Handler handler, final ImageView image) {
        ThreadPoolManager.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                ArrayList<String> fileList = new ArrayList<>();
                ContentResolver contentResolver = context.getContentResolver();
                for(Uri uri: message.imageUris) {
                    // A null Uri becomes an empty string and is skipped.
                    String imagePath = (uri == null ? "" : uri.toString());
                    if (StringUtil.isNotBlank(imagePath)) {
                        if (imagePath.startsWith("content://")) {
                            InputStream is = null;
                            String suffix = ".jpg";
                            Cursor cursor = null;
                            try {
                                cursor = contentResolver.query(uri, null, null, null, null);
                                if (cursor == null) {
                                    LogUtil.e("ShareLogic", "getRealPathFromUri cr.query return null");
                                    // A continue inside the try still runs the finally block,
                                    // which closes the cursor if it is open.
                                    continue;
                                }
                                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                                int type_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.MIME_TYPE);
                                cursor.moveToFirst();
                                String result = cursor.getString(column_index);
                                String type = cursor.getString(type_index);
                                cursor.close();
                                //对于某些TYPE取不到的手机，默认使用jpg扩展名
                                if (type != null && type.length() != 0 && !"null".equals(type)
                                        && type.split("/").length >= 2) {
                                    // Example: a MIME type of "image/png" gives ".png", and
                                    // "image/svg+xml" gives ".svg+xml".
                                    suffix = "." + type.split("/")[1];
                                }
                                // The copy is named by FileUtil.getFileMd5 of the source plus the
                                // suffix, and it is listed only when copyToPath returns 1. Whether
                                // or not it copied, this Uri is then done.
                                if (result != null && result.length() > 0 && !isInAppDataDir(context, result)) {
                                    String fileName = FileUtil.getFileMd5(result);
                                    int ret = ImageCompressor.copyToPath(result, Constant.SHARE_CACHE_DIR + fileName + suffix);
                                    if(ret == 1){
                                        fileList.add(fileName + suffix);
                                    }
                                }
                                continue;
                            } catch (IllegalArgumentException e) {
                                e.printStackTrace();
                                LogUtil.e("ShareLogic", "getPathByUri4kitkat::getRealPathFromUri " + e.toString());
                            } catch (CursorIndexOutOfBoundsException e) {
                                e.printStackTrace();
                                LogUtil.e("ShareLogic", "getPathByUri4kitkat::getRealPathFromUri " + e.toString());
                            } catch (SecurityException e) {
                                // A permission failure skips this Uri without trying the
                                // fallbacks.
                                e.printStackTrace();
                                LogUtil.e("ShareLogic", "getPathByUri4kitkat::getRealPathFromUri" + e.toString());
                                continue;
                            } finally {
                                if (cursor != null && !cursor.isClosed()) {
                                    cursor.close();
                                }
                            }
                            // First fallback: a path from FileUtil. Files in the app's data
                            // directory are skipped, and others are copied under the Uri's own
                            // file name with no suffix added.
                            String result = FileUtil.getFilePathFromUri(context, uri);
                            if (result != null && result.length() > 0 && isInAppDataDir(context, result)) {
                                continue;
                            }
                            if (result != null && result.length() > 0) {
                                String fileName = FileUtil.getUriFileName(uri);
                                int ret = ImageCompressor.copyToPath(result, Constant.SHARE_CACHE_DIR + fileName);
                                if(ret == 1){
                                    fileList.add(fileName);
                                }
                                continue;
                            } else {
                                // Second fallback: the stream is read and saved under the md5 of
                                // the Uri string plus .jpg.
                                try {
                                    is = contentResolver.openInputStream(uri);
                                    if (is != null) {
                                        String fileName = FileUtil.getFileMd5(imagePath);
                                        String file = Constant.SHARE_CACHE_DIR + fileName + ".jpg";
                                        int ret = ImageCompressor.saveStream((FileInputStream) is, file);
                                        if(ret == 1){
                                            fileList.add(fileName + ".jpg");
                                        }
                                        is.close();
                                        continue;
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    LogUtil.e("ShareLogic", "getRealPathFromUri Chrome Browser share" + e.toString());
                                } finally {
                                    if (is != null) {
                                        try {
                                            is.close();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                            LogUtil.e("ShareLogic", "getRealPathFromUri " + e.toString());
                                        }
                                    }
                                }
                            }
                        } else if (imagePath.startsWith("file://")) {
                            FileInputStream is = null;
                            try {
                                is = context.openFileInput(imagePath);
                                if (is != null) {
                                    String fileName = FileUtil.getFileMd5(imagePath);
                                    int ret = ImageCompressor.saveStream(is, Constant.SHARE_CACHE_DIR + fileName + ".jpg");
                                    if(ret == 1){
                                        fileList.add(fileName + ".jpg");
                                    }
                                    try {
                                        is.close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                    continue;
                                }
                            } catch (Exception e) {
                                try {
                                    String filePath = Uri.decode(imagePath.replace("file://", ""));
                                    if (isInAppDataDir(context, filePath)) {
                                        continue;
                                    }
                                    String fileName = FileUtil.getFileMd5(filePath);
                                    int ret = ImageCompressor.copyToPath(filePath, Constant.SHARE_CACHE_DIR + fileName + ".jpg");
                                    if(ret == 1){
                                        fileList.add(fileName + ".jpg");
                                    }
                                } catch (Exception e2) {
                                    e2.printStackTrace();
                                }
                            } finally {
                                if (is != null) {
                                    try {
                                        is.close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                }
                // The list is replaced only when this pass copied something, so a pass in which
                // every copy failed keeps any earlier names.
                if(fileList.size() != 0){
                    message.stringList.clear();
                }
                message.stringList.addAll(fileList);
                if(fileList.size() > 0){
                    // The first cached image becomes the preview, but only when a view was passed
                    // in.
                    final String firstPath = Constant.SHARE_CACHE_DIR+fileList.get(0);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if(image != null) {
                                    Bitmap bitmap = ImageUtils.loadScaledBitmap(firstPath, 512, Bitmap.Config.RGB_565);
                                    setBitmap(bitmap);
                                    image.setImageBitmap(bitmap);
                                }
                            }
                        });
                }
            }
        });
    }

    /**
     * Result of saveImageSource. onSaved gets the md5 base name and the cache file path, and
     * onError gets a numeric code with message text. Both may run on a pool thread or on an image
     * loader thread.
     */
    interface ImageShareCallback {
        void onError(Context context, int type, String url, byte[] data, int error, String text);
        void onSaved(Context context, int type, String url, byte[] data, String md5, String local);
    }
    void saveImageSource(Context context, int type, String url, byte[] data, Handler handler, ImageShareCallback callback) {
        ThreadPoolManager.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                switch (type) {
                    case 0: {
                        if (url != null && url.length() > 0) {
                            String fileName = FileUtil.getFileMd5(url);
                            String file = Constant.SHARE_CACHE_DIR + fileName + ".jpg";
                            int ret = ImageCompressor.copyToPath(url, file);
                            if(ret == 1){
                                callback.onSaved(context, type, url, data, fileName, file);
                            } else {
                                // A failed copy reports 471 with the copy error text, and an empty
                                // path reports 472.
                                callback.onError(context, type, url, data, 471, context.getString(R.string.share_img_copy_error));
                            }
                        } else {
                            callback.onError(context, type, url, data, 472, context.getString(R.string.share_img_path_error));
                        }
                        break;
                    }
                    case 1: {
                        if (data != null && data.length > 0) {
                            // Bytes are named by their md5, so identical content maps to the same
                            // cache file.
                            String fileName = MobileUtil.toMd5(data, false);
                            String file = Constant.SHARE_CACHE_DIR + fileName + ".jpg";
                            int ret = ImageCompressor.saveBytes(data, file);
                            if(ret == 1){
                                callback.onSaved(context, type, url, data, fileName, file);
                            } else {
                                callback.onError(context, type, url, data, 473, context.getString(R.string.share_img_save_error));
                            }
                        } else {
                            callback.onError(context, type, url, data, 474, context.getString(R.string.share_img_content_error));
                        }
                        break;
                    }
                    // For a remote URL the cache file is named by the MD5 hex of the URL, so
                    // repeat shares of one URL skip the download. A cache hit, or a finished
                    // download, re-enters as type 0 with the cached path. That pass copies the
                    // file once more, under a name from FileUtil.getFileMd5.
                    case 2: {
                        String fileName = StringUtil.md5Hex(url);
                        String file = Constant.SHARE_CACHE_DIR + fileName + ".jpg";
                        File cache = new File(file);
                        if (cache.exists()) {
                            saveImageSource(context, 0, file, data, handler, callback);
                        } else {
                            // Net work
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // The load starts from the handler's thread, and its callbacks
                                    // can come back after this pool task has ended.
                                    ImageLoaderManager.getInstance().loadChatImageNoCache(url, new ImageLoadingListener() {
                                        @Override
                                        public void onLoadingStarted(String imageUri, View view) {
                                        }

                                        @Override
                                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                            callback.onError(context, type, url, data, 476, context.getString(R.string.share_img_download_error));
                                        }

                                        @Override
                                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                            // Completions for any other URI are ignored, and no
                                            // callback fires for them.
                                            if (url.equals(imageUri)) {
                                                //以PNG_100的方式压缩不造成最终图片的质量恶化
                                                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                                                loadedImage.compress(Bitmap.CompressFormat.PNG, 100, bos);
                                                byte[] bytes = bos.toByteArray();
                                                try {
                                                    bos.close();
                                                } catch (IOException e) {
                                                    LogUtil.e("", "Exception",e);
                                                }
                                                // The downloaded bitmap is recycled once its PNG
                                                // bytes have been taken.
                                                loadedImage.recycle();
                                                String fileName = StringUtil.md5Hex(url);
                                                String file = Constant.SHARE_CACHE_DIR + fileName + ".jpg";
                                                int ret = ImageCompressor.saveBytes(bytes, file);
                                                if(ret == 1){
                                                    saveImageSource(context, 0, file, data, handler, callback);
                                                } else {
                                                    callback.onError(context, type, url, data, 473, context.getString(R.string.share_img_save_error));
                                                }
                                            }
                                        }

                                        @Override
                                        public void onLoadingCancelled(String imageUri, View view) {
                                            callback.onError(context, type, url, data, 475, context.getString(R.string.share_img_download_error));
                                        }
                                    }, null);
                                }
                            });
                        }
                        break;
                    }
                    case 3: {
                        ContentResolver cr = context.getContentResolver();
                        Cursor cursor = cr.query(Uri.parse(url), null, null, null, null);
                        if (cursor != null) {
                            try {
                                // Only the DATA column is read. A missing column or an empty
                                // cursor reports 476.
                                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                                cursor.moveToFirst();
                                String result = cursor.getString(column_index);
                                cursor.close();
                                if (result != null && result.length() > 0) {
                                    saveImageSource(context, 0, result, data, handler, callback);
                                } else {
                                    callback.onError(context, type, url, data, 476, context.getString(R.string.share_img_download_error));
                                }
                            } catch(IllegalArgumentException | CursorIndexOutOfBoundsException e) {
                                e.printStackTrace();
                                callback.onError(context, type, url, data, 476, context.getString(R.string.share_img_download_error));
                            } finally {
                                // The cursor is closed here unless the try already closed it.
                                if (!cursor.isClosed()) {
                                    cursor.close();
                                }
                            }
                        } else {
                            callback.onError(context, type, url, data, 476, context.getString(R.string.share_img_download_error));
                        }
                        break;
                    }
                    case 4: {
                        FileInputStream is = null;
                        try {
                            is = context.openFileInput(url);
                        } catch (Exception e) {
                            try {
                                String path = url.replace("file://", "");
                                String fileName = FileUtil.getFileMd5(path);
                                String fileto = Constant.SHARE_CACHE_DIR + fileName + ".jpg";
                                int ret = ImageCompressor.copyToPath(path, fileto);
                                if(ret == 1){
                                    callback.onSaved(context, type, path, data, fileName, fileto);
                                } else {
                                    callback.onError(context, type, path, data, 471, context.getString(R.string.share_img_copy_error));
                                }
                                // A break inside the try leaves the switch once the copy's
                                // callback has run.
                                break;
                            } catch (Exception e2) {
                                e2.printStackTrace();
                            }
                        }
                        // If a stream was opened, it is saved under the md5 of the URL. An
                        // exception while saving falls through to the 476 error below.
                        if (is != null) {
                            try {
                                String fileName = FileUtil.getFileMd5(url);
                                String file = Constant.SHARE_CACHE_DIR + fileName + ".jpg";
                                int ret = ImageCompressor.saveStream(is, file);
                                if(ret == 1){
                                    callback.onSaved(context, type, url, data, fileName, file);
                                } else {
                                    callback.onError(context, type, url, data, 471, context.getString(R.string.share_img_copy_error));
                                }
                                try {
                                    is.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                break;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        callback.onError(context, type, url, data, 476, context.getString(R.string.share_img_download_error));
                        break;
                    }
                }
            }
        });
    }

    /**
     * Resolves each file Uri to a path on a pool thread and replaces pathList with the non-blank
     * paths that lie outside the app's data directory. The list is cleared even when nothing
     * resolves, so a send then toasts that the files are not ready.
     */
    void collectSysFilePaths(final Context context, final ShareMessage message, final Handler handler) {
        ThreadPoolManager.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                ArrayList<String> fileList = new ArrayList<>();
                for (Uri fileUri : message.fileUris) {
                    String filePath = FileUtil.getFilePathFromUri(context, fileUri);
                    if (StringUtil.hasNonBlankText(filePath) && !isInAppDataDir(context, filePath)) {
                        fileList.add(filePath);
                    }
                }
                message.pathList.clear();
                message.pathList.addAll(fileList);
            }
        });
    }

    /**
     * Compares canonical paths, which resolve ".." and symbolic links, so
     * "/sdcard/../data/data/app/f" is caught when the data directory is "/data/data/app". A match
     * is the directory itself or a path starting with it plus a separator, so a sibling such as
     * "/data/data/app2" does not count. If either path cannot be resolved, the method answers true
     * and callers skip the file.
     */
    private static boolean isInAppDataDir(Context context, String path) {
        try {
            String dataDir = new File(context.getApplicationInfo().dataDir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.equals(dataDir) || target.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            return true;
        }
    }

    /**
     * Builds, without sending, the messages that sendShareMessages would send; sendShareBatch uses
     * it. It returns null when SYS_IMAGE or SYS_FILE content has an empty list, and it reports a
     * share-send event on every call.
     */
    List<BaseMessage> buildShareMessages(ShareMessage message, long chatId, int chatType, String remark){
        List<BaseMessage> list = new ArrayList<>();
        // The event text joins chat id, chat type and content URL with '#', so id 42 in chat type
        // 2 gives "42#2#" followed by the URL.
        StatEventReportUtil.reportShareSend(chatId + "#" + chatType + "#" + message.getContentUrl());
        if (ContentType.IMAGE.equals(message.getContentType())) {
            List<ShareMessage> messageList = new ArrayList<>();
            messageList.add(message);
            list = MessageLogic.getInstance().buildImageMessages(messageList,chatId, chatType);
        } else if (ContentType.SYS_TEXT.equals(message.getContentType())) {
            list.add(MessageLogic.getInstance().buildTextMessage(chatId, chatType, message.getDigest()));
            if (remark != null && remark.length() != 0) {
                list.add(MessageLogic.getInstance().buildTextMessage(chatId, chatType, remark));
            }
        } else if (ContentType.SYS_IMAGE.equals(message.getContentType())) {
            List<ShareMessage> messageList = new ArrayList<>();
            int total = message.stringList.size();
            if (total > 0) {
                int index = 0;
                // Each cache name is split at dots into md5 and extension: "abc.jpg" gives md5
                // "abc" and time ".jpg", while "a.b.jpg" gives "a" and ".b". Only the last image
                // carries the remark and a retry interval of 1000 plus 200 per image, so with
                // three images the third gets 1600.
                for (String file : message.stringList) {
                    ShareInfo item = new ShareInfo(null, null, null, null, null, new byte[0], null, ContentType.IMAGE, null, new byte[0]);
                    String[] fileStrings = file.split("\\.");
                    item.contentMd5 = fileStrings[0];
                    item.contentTime = fileStrings.length > 1 ? "." + fileStrings[1] : "";
                    item.contentUrl = Constant.SHARE_CACHE_DIR + file;
                    index++;
                    if (index == total) {
                        item.remoteId = remark;
                        item.retryInterval = 1000+(index*200);
                    }
                    messageList.add(item);
                }
                list = MessageLogic.getInstance().buildImageMessages(messageList, chatId, chatType);
            } else {
                list = null;
            }
        } else if (ContentType.SYS_FILE.equals(message.getContentType())) {
            if (message.pathList.size() > 0) {
            	list = MessageLogic.getInstance().buildFileMessages(message.pathList, chatId, chatType, remark);
            } else {
                list = null;
            }
        } else if (ContentType.VCARDPUBLIC.equals(message.getContentType())
        		|| ContentType.VCARDFRIEND.equals(message.getContentType())
        		|| ContentType.VCARDGROUP.equals(message.getContentType()) ) {
            // Public, friend and group vCards must be ShareInfo instances. Phone contacts fall
            // through to the generic share builder with chat type before chat id.
            list.add(MessageLogic.getInstance().buildVCardMessage((ShareInfo) message, chatType,chatId));
        } else {
            list = MessageLogic.getInstance().buildShareMessages(message, chatType, chatId);
        }

        return list;
    }

    /**
     * Sends immediately what buildShareMessages would build. Unlike the builder, it routes phone
     * contacts through sendVCardMessage, and empty image or file lists send nothing. System text
     * sends the digest and then, if non-empty, the remark as a second message.
     */
    void sendShareMessages(ShareMessage message, long chatId, int chatType, String remark) {
        StatEventReportUtil.reportShareSend(chatId + "#" + chatType + "#" + message.getContentUrl());
        if (ContentType.IMAGE.equals(message.getContentType())) {
            List<ShareMessage> messageList = new ArrayList<>();
            messageList.add(message);
            MessageLogic.getInstance().sendImageMessages(messageList,chatId, chatType);
        } else if (ContentType.SYS_TEXT.equals(message.getContentType())) {
            MessageLogic.getInstance().sendTextMessage(chatId, chatType, message.getDigest());
            if (remark != null && remark.length() != 0) {
                MessageLogic.getInstance().sendTextMessage(chatId, chatType, remark);
            }
        } else if (ContentType.SYS_IMAGE.equals(message.getContentType())) {
            List<ShareMessage> messageList = new ArrayList<>();
            int total = message.stringList.size();
            if (total > 0) {
                int index = 0;
                for (String file : message.stringList) {
                    ShareInfo item = new ShareInfo(null, null, null, null, null, new byte[0], null, ContentType.IMAGE, null, new byte[0]);
                    String[] fileStrings = file.split("\\.");
                    item.contentMd5 = fileStrings[0];
                    item.contentTime = fileStrings.length > 1 ? "." + fileStrings[1] : "";
                    item.contentUrl = Constant.SHARE_CACHE_DIR + file;
                    index++;
                    if (index == total) {
                        item.remoteId = remark;
                        item.retryInterval = 1000+(index*200);
                    }
                    messageList.add(item);
                }
                MessageLogic.getInstance().sendImageMessages(messageList, chatId, chatType);
            }
        } else if (ContentType.SYS_FILE.equals(message.getContentType())) {
            if (message.pathList.size() > 0) {
                MessageLogic.getInstance().sendFileMessages(message.pathList, chatId, chatType, remark);
            }
        } else if (ContentType.VCARDPUBLIC.equals(message.getContentType())
        			|| ContentType.VCARDFRIEND.equals(message.getContentType())
        			|| ContentType.VCARDGROUP.equals(message.getContentType())
        			|| ContentType.PHONE_CONTACT.equals(message.getContentType())) {
            MessageLogic.getInstance().sendVCardMessage((ShareInfo) message, chatType,chatId);
        } else {
            MessageLogic.getInstance().sendShareMessage(message, chatType, chatId);
        }
    }

    public interface ShareInfoCallback {
        void onInfoReceived(ShareAppInfo shareAppInfo);
        void onFail(int errorCode, String errorMsg);
    }

    /**
     * Resolves the app record for an API key. A cached record is returned directly unless the
     * server time is more than 30 hours, or 108,000,000 ms, past its expire time. Otherwise a
     * request signed with the md5 of the key, the time in seconds and a fixed salt is sent, with
     * v=1 added on the refresh path. A server code of 200 reaches onInfoReceived before the record
     * is saved, other codes reach onFail, and a network failure gives 404 with the network error
     * text.
     */
    public void fetchShareInfo(final Activity activity, final String key, final ShareInfoCallback callback) {
        long time = ServerTimeLogic.getInstance().getServerTime() / 1000;
        ShareAppInfo cache = ShareAppInfoDBUtil.getInstance().findByKey(key);
        // A record counts as cached only if its JSON is longer than 10 characters; shorter or
        // missing JSON always goes to the network.
        if (cache == null || cache.getJson() == null || cache.getJson().length() <= 10){
            String appRequest = "api_key=" + key +"&t=" + time +"&sign=" + StringUtil.md5Hex(key+time+"SIGN_SALT_PLACEHOLDER");
            RelativeGetLoader queryBindGet = new RelativeGetLoader(appRequest);
            queryBindGet.addListener(new ResultListener() {
                @Override
                public void onSuccess(Token token, String response) {
                    LogUtil.d("ShareLogic", response);
                    ShareAppInfo shareAppInfo = ShareAppInfo.parseShareInfo(response);
                    if (shareAppInfo.getErrorCode() == 200) {
                        callback.onInfoReceived(shareAppInfo);
                        // Only records with JSON longer than 10 characters are saved, matching the
                        // cache test above, and only after the callback has run.
                        if (shareAppInfo.getJson() != null && shareAppInfo.getJson().length() > 10) {
                            ShareAppInfoDBUtil.getInstance().save(shareAppInfo);
                        }
                    } else {
                        LogUtil.d("ShareLogic", response);
                        callback.onFail(shareAppInfo.getErrorCode(), shareAppInfo.getErrorMsg());
                    }
                }

                @Override
                public void onFailure(Token token, String response) {
                    callback.onFail(404, activity.getString(R.string.share_img_net_error));
                }
            });
            queryBindGet.load(activity);
        } else {
            // Example: an expire time 31 hours behind the server time triggers a refresh, while 29
            // hours behind returns the cached record.
            if (ServerTimeLogic.getInstance().getServerTime() - cache.getExpireTime() > 30L * 3600 * 1000) {
                String appRequest = "api_key=" + key +"&t=" + time +"&sign=" + StringUtil.md5Hex(key+time+"SIGN_SALT_PLACEHOLDER") +"&v=1";
                RelativeGetLoader queryBindGet = new RelativeGetLoader(appRequest);
                queryBindGet.addListener(new ResultListener() {
                    @Override
                    public void onSuccess(Token token, String response) {
                        ShareAppInfo shareAppInfo = ShareAppInfo.parseShareInfo(response);
                        if (shareAppInfo.getErrorCode() == 200) {
                            callback.onInfoReceived(shareAppInfo);
                            if (shareAppInfo.getJson() != null && shareAppInfo.getJson().length() > 10) {
                                ShareAppInfoDBUtil.getInstance().save(shareAppInfo);
                            }
                        } else {
                            callback.onFail(shareAppInfo.getErrorCode(), shareAppInfo.getErrorMsg());
                        }
                    }

                    @Override
                    public void onFailure(Token token, String response) {
                        callback.onFail(404, activity.getString(R.string.share_img_net_error));
                    }
                });
                queryBindGet.load(activity);
            } else {
                callback.onInfoReceived(cache);
            }
        }

    }

    /**
     * Shows the first department of the person on a vCard. For the current user it reads the
     * user's own employee entity directly and leaves the icon untouched. For anyone else it
     * queries the employee and, on the main thread, shows the icon and the department. Nothing
     * changes when there are no departments.
     */
    @SuppressLint("SetTextI18n")
    public void displayVCardDept(final long imid, final TextView textViewDepat, final ImageView icon) {
        LogUtil.I("ShareLogic", "ShareLogic::displayVCardDept begin");

        //判断是否是本人
        if (AccountUtil.getInstance().getImid() == imid) {
            if (AccountUtil.getInstance().getNowUser().isCorpUser()) {
                List<DepartmentEntity> departmentEntities = AccountUtil.getInstance().getNowUser().getEmployeeEntity().parseAndGetDepartmentEntities();
                if (departmentEntities.size() > 0) {
                    textViewDepat.setVisibility(View.VISIBLE);
                    textViewDepat.setText(HiApplication.getInstance().getResources().getString(R.string.vcard_group_dept_prefix)
                            + departmentEntities.get(0).getDepartmentName());
                }
            }
        } else {
            EmployeeCallback callback = new EmployeeCallback() {
                @Override
                public void onEmployeeLoaded(EmployeeEntity employeeEntity) {
                    LogUtil.I("ShareLogic", "ShareLogic::displayLeftVCardFriend::onSuccess::获取名片中联系人企业信息成功");
                    if (employeeEntity != null) {
                        HiApplication.getInstance().runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                List<DepartmentEntity> departmentEntities = employeeEntity.parseAndGetDepartmentEntities();
                                LogUtil.I("ShareLogic", "ShareLogic::displayLeftVCardFriend::onSuccess::departmentEntities-》" + departmentEntities.toString());
                                if (departmentEntities.size() > 0) {
                                    icon.setVisibility(View.VISIBLE);
                                    textViewDepat.setVisibility(View.VISIBLE);
                                    textViewDepat.setText(HiApplication.getInstance().getResources().getString(R.string.vcard_group_dept_prefix)
                                            + departmentEntities.get(0).getDepartmentName());
                                }
                            }
                        });
                    }
                }
            };
            EmployeeLogic.getInstance().queryEmployeeWithCallback(imid, callback);
        }
    }

    /**
     * Fills a vCard friend bubble only when the person is not in the local contact list. For the
     * current user it shows the display name and first department. For others it queries the user
     * and shows the enterprise icon only when both sides are corporate, then either loads the
     * department or, in the other case, shows the subtitle as the nickname.
     */
    public void displayVCardFriend(final long imid, final TextView textViewNick, final TextView textViewDepat, final ImageView icon, final boolean isRight) {
        LogUtil.I("ShareLogic", "ShareLogic::displayLeftVCardFriend begin");
        Friend friend = ContactManager.getInstance().getFriend(imid);
        if (friend == null) {
            if (AccountUtil.getInstance().getImid() == imid) {
                HiApplication.getInstance().runOnMainThread(new Runnable() {
                    @SuppressLint("SetTextI18n")
					@Override
                    public void run() {
                        textViewNick.setText(AccountUtil.getInstance().getNowUser().getDisplayName());
                        if (AccountUtil.getInstance().getNowUser().isCorpUser()) {
                            List<DepartmentEntity> departmentEntities = AccountUtil.getInstance().getNowUser().getEmployeeEntity().parseAndGetDepartmentEntities();
                            if (departmentEntities.size() > 0) {
                                textViewDepat.setVisibility(View.VISIBLE);
                                textViewDepat.setText(HiApplication.getInstance().getResources().getString(R.string.vcard_group_dept_prefix)
                                        + departmentEntities.get(0).getDepartmentName());
                            }
                        }
                    }
                });
            } else {
                ResponseCallback callback = new ResponseCallback() {
                    @Override
                    public void onResponse(Friend f) {
                        LogUtil.I("ShareLogic", "ShareLogic::displayLeftVCardFriend::onSuccess::获取名片中非本地联系人成功");
                        if (f != null) {
                            HiApplication.getInstance().runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (f.isEnterprise && AccountUtil.getInstance().getNowUser().isCorpUser()) {
                                        LogUtil.I("ShareLogic", "ShareLogic::displayLeftVCardFriend::onSuccess::run::显示企业icon");
                                        icon.setVisibility(View.VISIBLE);
                                    } else {
                                        LogUtil.I("ShareLogic", "ShareLogic::displayLeftVCardFriend::onSuccess::run::不显示企业icon");
                                        icon.setVisibility(View.GONE);
                                    }
                                }
                            });
                            // The nickname is set only on the non-enterprise branch; the
                            // enterprise branch fills in only the department.
                            if (f.isEnterprise && AccountUtil.getInstance().getNowUser().isCorpUser()) {
                                EmployeeCallback callback = new EmployeeCallback() {
                                    @Override
                                    public void onEmployeeLoaded(EmployeeEntity employeeEntity) {
                                        LogUtil.I("ShareLogic", "ShareLogic::displayLeftVCardFriend::onSuccess::获取名片中联系人企业信息成功");
                                        if (employeeEntity != null) {
                                            HiApplication.getInstance().runOnMainThread(new Runnable() {
                                                @SuppressLint("SetTextI18n")
												@Override
                                                public void run() {
                                                    List<DepartmentEntity> departmentEntities = employeeEntity.parseAndGetDepartmentEntities();
                                                    if (departmentEntities.size() > 0) {
                                                        LogUtil.I("ShareLogic", "ShareLogic::displayLeftVCardFriend::onSuccess::run::显示企业信息");
                                                        textViewDepat.setVisibility(View.VISIBLE);
                                                        textViewDepat.setText(HiApplication.getInstance().getResources().getString(R.string.vcard_group_dept_prefix)
                                                                + departmentEntities.get(0).getDepartmentName());
                                                    }
                                                }
                                            });
                                        }
                                    }
                                };
                                EmployeeLogic.getInstance().queryEmployeeWithCallback(imid, callback);
                            } else {
                                HiApplication.getInstance().runOnMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        textViewNick.setText(f.getSubtitle());
                                    }
                                });
                            }
                        }
                    }
                };
                ContactLogic.getInstance().queryLuckyMoneyUser(callback, imid);
            }
        }
    }

    /**
     * Asks the server about one imid, sent with the mapped value 0, and shows the icon on the main
     * thread when the first value returned for that imid is 1.
     */
    public void showEnterpriseIcon(final long imid, final ImageView icon) {
        LongSparseArray<Integer> imidToTeamIdMapping = new LongSparseArray<>();
        imidToTeamIdMapping.put(imid,0);
        GroupLogic.getInstance().fetchCorpIdsFromNet(new GroupLogic.CorpIdsCallback() {
            @Override
            public void onCorpIds(LongSparseArray<List<Integer>> map) {
                // The map must contain the imid, and the first entry of its list must be 1.
                if (map != null && map.indexOfKey(imid) >= 0 && map.get(imid).get(0) == 1) {
                    HiApplication.getInstance().runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            icon.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }
        }, imidToTeamIdMapping);
    }
}
