/*
 * Hands a call or meeting over to a meeting-room box: the user picks how to reach the box (NFC, QR
 * scan or a six-digit meeting code), a meeting code is checked over HTTP, and device events are
 * built and passed to an OperationDispatcher. As a CommandReceiver it handles the keys from
 * getKeys: device responses, device event notifies whose token matches authToken, and conference
 * add-member and join messages while inTransfer is set. The static fields hold transfer state
 * shared by all callers. transferMode goes back to 7 after every dispatch and whenever a chooser
 * dialog is cancelled.
 */
package com.baidu.hi.devicelinkage.logic;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.BaseBridgeActivity;
import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.activities.ContactsSelect;
import com.baidu.hi.bean.command.ProtocolCommand;
import com.baidu.hi.bean.command.CreateTopicCommand;
import com.baidu.hi.bean.response.BaseResponse;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.common.Constant;
import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.devicelinkage.DeviceConstant;
import com.baidu.hi.devicelinkage.LinkageDialogController;
import com.baidu.hi.devicelinkage.command.DeviceEventCommand;
import com.baidu.hi.devicelinkage.entity.DeviceEventEntity;
import com.baidu.hi.devicelinkage.operation.OperationDispatcher;
import com.baidu.hi.devicelinkage.response.DeviceEventNotifyResponse;
import com.baidu.hi.devicelinkage.response.DeviceResponse;
import com.baidu.hi.eapp.entity.EappEntity;
import com.baidu.hi.eapp.logic.CorpLogic;
import com.baidu.hi.eapp.logic.EappLogic;
import com.baidu.hi.entity.ContactsSelectSort;
import com.baidu.hi.http.HttpCallback;
import com.baidu.hi.http.HttpClientManager;
import com.baidu.hi.logic.DialogLogic;
import com.baidu.hi.logic.NfcQrManager;
import com.baidu.hi.mdc.core.MdcManager;
import com.baidu.hi.net.CommandReceiver;
import com.baidu.hi.openapis.caller.QrService;
import com.baidu.hi.security.Base64Util;
import com.baidu.hi.ui.MainActivity;
import com.baidu.hi.utils.BusinessReport;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.NetworkUtil;
import com.baidu.hi.utils.StringUtil;
import com.baidu.hi.utils.UIEvent;
import com.baidu.hi.voice.conference.AddMemberRequest;
import com.baidu.hi.voice.conference.AddMemberResponse;
import com.baidu.hi.voice.conference.JoinNotify;
import com.baidu.hi.voice.conference.JoinRequest;
import com.baidu.hi.voice.presenter.InCallPresenter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @desc 转移设备数据处理
 */

public class DeviceLinkageLogic implements CommandReceiver {
    /**
     * Only stored and read through setCallNow and isCallNow in this class.
     */
    private boolean callNow;


    /**
     * Function id written into the event built by startTransfer. showVoiceCallGuide sets 5 before
     * opening the chooser; dispatching or cancelling restores 7.
     */
    public static int transferMode = 7;
    /**
     * Notifies whose token is null or differs from this value are ignored; startTransfer and
     * sendTransferEvent also stamp it on outgoing events.
     */
    public static String authToken = "";
    /**
     * Cleared here when a transfer add-member fails or when the member with imid joins in the
     * transfer scene.
     */
    public static boolean inTransfer = false;
    /**
     * The member whose join in the "transfer" scene ends the local call.
     */
    public static long imid;
    /**
     * agentId and deviceId are reused to request verification again when a device response returns
     * 402.
     */
    public static long agentId;
    public static String deviceId;

    /**
     * volatile so the unlocked first check in getInstance never sees a half-built instance.
     */
    private static volatile DeviceLinkageLogic instance;
    /**
     * Stored by reference, not copied; the current user's id is removed from the caller's own
     * list.
     */
    private List<Long> memberIds;
    private List<String> memberNames;
    private final OperationDispatcher transferManager;
    /**
     * Last NFC or meeting-code dialog shown, kept so startTransfer and sendTransferEvent can
     * dismiss it.
     */
    Dialog dialog;

    private DeviceLinkageLogic() {
        transferManager = new OperationDispatcher();
    }

    /**
     * Double-checked locking: the lock is taken only while no instance exists, and the second
     * check stops two threads from each creating one.
     */
    public static DeviceLinkageLogic getInstance() {
        if (instance == null) {
            synchronized (DeviceLinkageLogic.class) {
                if (instance == null) {
                    instance = new DeviceLinkageLogic();
                }
            }
        }
        return instance;
    }

    /**
     * Maps each selected contact to its friend id, keeping the selection order; an empty selection
     * gives an empty list.
     */
    public List<Long> getContactIds(ArrayList<ContactsSelectSort> selectedResult) {
        List<Long> contactIds = new ArrayList<>();
        for (ContactsSelectSort entity : selectedResult) {
            contactIds.add(entity.getFriendId().longValue());
        }
        return contactIds;
    }

    /**
     * Collects each entry's phone number in selection order, so index i matches index i of
     * getContactIds for the same selection.
     */
    public List<String> getContactNames(ArrayList<ContactsSelectSort> selectedResult) {
        List<String> contactIds = new ArrayList<>();
        for (ContactsSelectSort entity : selectedResult) {
            contactIds.add(entity.getPhoneNum());
        }
        return contactIds;
    }


    /**
     * memberNames is set first because showTransferChooser leaves it untouched.
     */
    public void showTransferChooserWithNames(Context context, List<Long> memberIds, List<String> memberNames) {
        this.memberNames = memberNames;
        showTransferChooser(context, memberIds);
    }


    public void showTransferChooser(final Context context, List<Long> memberIds) {
        this.memberIds = memberIds;
        // Removes only the first entry equal to the current user's id. The break right after
        // remove stops the loop before the iterator sees the changed list.
        if (this.memberIds != null) {
            for (Long member : this.memberIds) {
                if (member == AccountUtil.getInstance().getImid()) {
                    this.memberIds.remove(member);
                    break;
                }
            }
        }

        // The click handler matches options by label text rather than by position, because the NFC
        // option may be missing. With NFC off, position 0 is the QR scan option.
        final String qrScanLabel = context.getString(R.string.transfer_to_hibox_list_qrscan);
        final String nfcLabel = context.getString(R.string.transfer_to_hibox_list_nfc);
        final String meetingCodeLabel = context.getString(R.string.transfer_to_hibox_input_meetingcode);
        final ArrayList<String> options = new ArrayList<>();
        //判断是否支持nfc
        try {
            if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC)) {
                NfcManager nfcManager = (NfcManager) context.getSystemService(Context.NFC_SERVICE);
                if (nfcManager != null) {
                    NfcAdapter nfcAdapter = nfcManager.getDefaultAdapter();
                    if (nfcAdapter != null && nfcAdapter.isEnabled()) {
                        options.add(nfcLabel);
                    }
                }
            }
        } catch (Exception e) {
            LogUtil.e("DeviceLinkageLogic", "", e);
            e.printStackTrace();
        }

        options.add(qrScanLabel);
        options.add(meetingCodeLabel);
        // Cancelling the list restores transferMode to 7, so a mode 5 set by the voice-call guide
        // does not carry over to a later transfer.
        DialogLogic.getInstance().showListDialog(context, context.getString(R.string.transfer_to_hibox_list_title),
                options.toArray(new String[0]), new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        String item = options.get(position);
                        if (item.equals(qrScanLabel)) {
                            BusinessReport.reportHiboxTransOpt(2);
                            //扫描二维码
                            BaseBridgeActivity activity = BaseBridgeActivity.getTopActivity();
                            QrService service = MdcManager.getInstance().getProtocolInterpreter().create(QrService.class);
                            service.startQrScanActivity(activity);
                        } else if (item.equals(nfcLabel)) {
                            BusinessReport.reportHiboxTransOpt(3);
                            //启动Nfc提示框
                            showNfcDialog(context);
                        } else if (item.equals(meetingCodeLabel)) {
                            //输入会议码
                            BusinessReport.reportHiboxTransOpt(1);
                            showMeetingCodeDialog(context);
                        }
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                LogUtil.i("DeviceLinkageLogic", "setOnCancelListener");
                resetTransferMode();
            }
        });
    }


    /**
     * Shows an icon dialog whose only button is cancel; that button and a back-press cancel both
     * reset transferMode. The dialog is not dismissed here on success; a later startTransfer or
     * sendTransferEvent closes it.
     */
    void showNfcDialog(Context context) {
        dialog = DialogLogic.getInstance().showIconDialog(context,
                context.getString(R.string.transfer_to_hibox_nfc_title),
                R.drawable.custom_bottom_dialog_nfc,
                context.getString(R.string.transfer_to_hibox_nfc_content),
                context.getString(R.string.cancel), new DialogLogic.DialogCallback() {
                    @Override
                    public boolean leftLogic() {
                        resetTransferMode();
                        return true;
                    }

                    @Override
                    public boolean rightLogic() {
                        // false for the right button: this dialog offers nothing on that side.
                        return false;
                    }
                }, false);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                resetTransferMode();
            }
        });
    }

    /**
     * Numeric input capped at 6 characters, with cancel on the left and OK on the right.
     */
    void showMeetingCodeDialog(final Context context) {
        dialog = DialogLogic.getInstance().showEditDialog(context,
                context.getString(R.string.transfer_to_hibox_input_meetingcode),
                "",
                context.getString(R.string.transfer_to_hibox_meetingcode),
                InputType.TYPE_CLASS_NUMBER, 6,
                context.getString(R.string.cancel),
                context.getString(R.string.ok),
                new DialogLogic.InputValidator() {
                    @Override
                    public boolean acceptLeftInput(CharSequence data) {
                        resetTransferMode();
                        return true;
                    }

                    // Always returns false, so the dialog stays open. It is closed only when the
                    // server answers 200, so a wrong code can be fixed and sent again. Input under
                    // 6 characters only shows a toast.
                    @Override
                    public boolean acceptRightInput(CharSequence input) {
                        if (input.length() < 6) {
                            CommonUtils.showToast(context.getString(R.string.transfer_to_hibox_meeting_length));
                        } else {
                            // The dialog field is passed in so the HTTP callback can dismiss it on
                            // success.
                            authByMeetingCode(dialog, input.toString().trim());
                        }
                        return false;
                    }
                });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                LogUtil.i("DeviceLinkageLogic", "setOnCancelListener");
                resetTransferMode();
            }
        });
    }


    /**
     * Posts product_code (the meeting code) and device_type 1. A JSON error while building the
     * request is only logged, and the request is still sent with whatever fields were set.
     */
    void authByMeetingCode(final Dialog dialog, String meetingCode) {
        JSONObject req = new JSONObject();
        try {
            req.put("product_code", meetingCode);
            req.put("device_type", 1);
        } catch (JSONException e) {
            LogUtil.e("DeviceLinkageLogic", "", e);
        }

        // With no network, a toast is shown and no request is made.
        if (!NetworkUtil.isNetworkStateConnected()) {
            CommonUtils.showToast(R.string.chat_net_fail);
            return;
        }

        CommonUtils.showToast(R.string.transfer_to_hibox_meeting_authing);
        HttpClientManager.getInstance().postJsonObject(Constant.MEETING_CODE_AUTH_URL, req, null, new HttpCallback() {
            @Override
            public void receive(String result) {
                try {
                    LogUtil.d("DeviceLinkageLogic", "response: " + result);
                    JSONObject res = new JSONObject(result);
                    int errNo = res.getInt("code");
                    // 200 leads to verification, 401 and 402 each show their own error, and any
                    // other code is logged and shown as a service error.
                    switch (errNo) {
                        case 200: {
                            // The dialog is dismissed only on 200; error codes leave it open.
                            if (dialog != null) dialog.dismiss();
                            long agentId = res.getLong("agent_id");
                            String deviceId = res.getString("device_id");
                            // A non-positive agent_id closes the dialog but sends no verify
                            // request.
                            if (agentId > 0) {
                                EappEntity eapp = EappLogic.getInstance().getEappCached(agentId, AccountUtil.getInstance().getCorpId());
                                // An app missing from the cache for this agent in the current corp
                                // stops the flow with a service error.
                                if (eapp == null) {
                                    CommonUtils.showImageToast(HiApplication.context.getString(R.string.transfer_to_hibox_service_error));
                                    break;
                                }
                                JSONObject data = new JSONObject();
                                data.put("agent_id", agentId);
                                // The device id is Base64-encoded from its bytes in the platform
                                // default charset; a null id sends an empty string.
                                data.put("data", deviceId == null ? "" : Base64Util.encode(deviceId.getBytes()));
                                NfcQrManager.getInstance().sendVerifyRequest(agentId, eapp.getName(), data);
                            }
                            break;
                        }

                        case 401:
                            CommonUtils.showImageToast(HiApplication.context.getString(R.string.transfer_to_hibox_meeting_error));
                            break;

                        case 402:
                            CommonUtils.showImageToast(HiApplication.context.getString(R.string.transfer_to_hibox_meeting_no_hibox));
                            break;

                        default:
                            LogUtil.e("DeviceLinkageLogic", "getDeviceIdByMeetingCode: " + errNo);
                            CommonUtils.showImageToast(HiApplication.context.getString(R.string.transfer_to_hibox_service_error));
                            break;
                    }
                } catch (JSONException e) {
                    LogUtil.e("DeviceLinkageLogic", "", e);
                    CommonUtils.showImageToast(HiApplication.context.getString(R.string.transfer_to_hibox_service_error));
                }
            }

            @Override
            public void fail(int errCode, String errMsg) {
                CommonUtils.showToast(R.string.transfer_to_hibox_meeting_no_hibox);
            }
        });
    }

    /**
     * Dismisses the last chooser dialog first. If closeActivity is set and the top activity is not
     * MainActivity, it closes that activity, plus the one under it if that is ContactsSelect, so
     * the user does not land back on the contact picker.
     */
    public void startTransfer(boolean closeActivity) {
        if (dialog != null) dialog.dismiss();

        BaseBridgeActivity topActivity = BaseBridgeActivity.getTopActivity();
        BaseBridgeActivity secondTopActivity = BaseBridgeActivity.getSecondActivity();
        if (topActivity != null && closeActivity && !(topActivity instanceof MainActivity)) {
            BaseActivity.removeActivity(topActivity);
            topActivity.cleanOrignalFinish();
            if (secondTopActivity instanceof ContactsSelect) {
                BaseActivity.removeActivity(secondTopActivity);
                secondTopActivity.cleanOrignalFinish();
            }
        }

        // The event uses the current authToken and transferMode, func type 1 and the HI_BOX device
        // type.
        DeviceEventEntity deviceEvent = new DeviceEventEntity();
        deviceEvent.setAuthToken(authToken);
        deviceEvent.setFuncId(transferMode);
        deviceEvent.setFuncType(1);
        deviceEvent.setDeviceType(DeviceConstant.DEVICE_TYPE.HI_BOX);
        LogUtil.d("DeviceLinkageLogic", "start transfer hibox:" + deviceEvent.toString());
        transferManager.dispatch(deviceEvent);


        // Reset after dispatch so the next transfer starts from the default mode unless a caller
        // sets another.
        transferMode = 7;
    }


    /**
     * Like startTransfer, but the caller supplies the event and its func id. Token, func type and
     * device type are overwritten here, no activities are closed, and transferMode is still reset
     * to 7.
     */
    public void sendTransferEvent(DeviceEventEntity deviceEvent) {
        if (dialog != null) dialog.dismiss();

        deviceEvent.setAuthToken(authToken);
        deviceEvent.setFuncType(1);
        deviceEvent.setDeviceType(DeviceConstant.DEVICE_TYPE.HI_BOX);
        LogUtil.d("DeviceLinkageLogic", "start transfer hibox:" + deviceEvent.toString());
        transferManager.dispatch(deviceEvent);
        transferMode = 7;
    }

    @Override
    public void onResponse(BaseResponse response, ProtocolCommand command) {

        // A code of 200 needs no action. 402 asks for verification again using the static agentId
        // and deviceId, sending deviceId as is rather than Base64-encoded. Any other code shows
        // the failure dialog.
        if (response instanceof DeviceResponse) {
            LogUtil.d("DeviceLinkageLogic", "DeviceEventResponse");
            DeviceResponse deviceEventResponse = (DeviceResponse) response;
            if (deviceEventResponse.code != 200) {
                if (deviceEventResponse.code == 402) {
                    try {
                        JSONObject data = new JSONObject();
                        data.put("agent_id", agentId);
                        data.put("data", deviceId == null ? "" : deviceId);

                        EappEntity eapp = EappLogic.getInstance().getEappCached(agentId, AccountUtil.getInstance().getCorpId());
                        NfcQrManager.getInstance().sendVerifyRequest(agentId, eapp.getName(), data);
                    } catch (Exception e) {
                        LogUtil.e("DeviceLinkageLogic", "--startEapp--" + e.getMessage());
                    }
                } else {
                    LinkageDialogController ctr = new LinkageDialogController(-1);
                    ctr.showFailure(HiApplication.context.getString(R.string.transfer_to_hibox_service_error));
                }
            }
        } else if (response instanceof DeviceEventNotifyResponse) {
            LogUtil.d("DeviceLinkageLogic", "DeviceEventNotifyResponse");
            DeviceEventNotifyResponse deviceEventNotifyResponse = (DeviceEventNotifyResponse) response;
            DeviceEventEntity deviceEvent = deviceEventNotifyResponse.deviceEvent;
            // Notifies are dispatched only when their token equals the current authToken; a null
            // token never matches.
            if (deviceEvent.getAuthToken() == null || !deviceEvent.getAuthToken().equals(authToken)) {
                LogUtil.d("DeviceLinkageLogic", "不为本次N包");
            } else {
                LogUtil.d("DeviceLinkageLogic", "onReceivedMessage:" + deviceEvent.toString());
                transferManager.dispatch(deviceEvent);
            }
        } else if (response instanceof AddMemberResponse) {
            LogUtil.d("DeviceLinkageLogic", "MultimediaAddMemberResponse");
            AddMemberResponse addMemberResponse = (AddMemberResponse) response;
            // While a transfer runs, an add-member response in the "transfer" scene with any code
            // other than 200 or 281 ends the transfer state.
            if (inTransfer) {
                if (addMemberResponse.scene.equals("transfer")) {
                    if (addMemberResponse.code != 200 && addMemberResponse.code != 281) {
                        LogUtil.d("DeviceLinkageLogic", "清除标志");
                        inTransfer = false;
                    }
                }
            }
        } else if (response instanceof JoinNotify) {
            JoinNotify joinNotify = (JoinNotify) response;
            LogUtil.d("DeviceLinkageLogic", "MultimediaJoinNotify: " + inTransfer + " | " + joinNotify.scene + " | " + joinNotify.member.imid + " | " + imid);
            // When the awaited member (imid) joins the transfer, the local call is ended and
            // inTransfer cleared. Later joins are then ignored.
            if (inTransfer && joinNotify.scene.equals("transfer")) {
                if (joinNotify.member.imid == imid) {
                    LogUtil.d("DeviceLinkageLogic", "发送leave包");
                    InCallPresenter.getInstance().endCall(1, false, true);
                    inTransfer = false;
                }
            }
        }
    }

    @Override
    public void onTimeout(ProtocolCommand command) {
        // Only a timed-out CreateTopicCommand triggers anything: a UI event with id 12363.
        if (command instanceof CreateTopicCommand) {
            LogUtil.e("DeviceLinkageLogic", "response time expired: DeviceLinkageLogic");
            UIEvent.getInstance().send(12363);
        }
    }

    /**
     * The five keys this receiver answers to: device event and its notify, add-member request and
     * notify, and the join notify.
     */
    @Override
    public List<String> getKeys() {
        List<String> keys = new ArrayList<>();
        keys.add(DeviceEventCommand.getEventName());
        keys.add(DeviceEventCommand.getNotifyName());
        keys.add(AddMemberRequest.getRequestCommand());
        keys.add(AddMemberRequest.getNotifyCommand());
        keys.add(JoinRequest.getJoinNotifyCommand());
        return keys;
    }

    /**
     * Same own-id removal as showTransferChooser, but without the null check, so a null list
     * throws here.
     */
    public void setMemberIds(List<Long> memberIds) {
        this.memberIds = memberIds;
        for (Long member : this.memberIds) {
            if (member == AccountUtil.getInstance().getImid()) {
                this.memberIds.remove(member);
                break;
            }
        }
    }

    /**
     * Returns the stored list itself, after the own-id removal.
     */
    public List<Long> getMemberIds() {
        return memberIds;
    }

    /**
     * memberNames also backs setMemberPhones and startCall, so whichever setter runs last wins.
     */
    public void setMemberNames(List<String> memberNames) {
        this.memberNames = memberNames;
    }

    public List<String> getMemberNames() {
        return memberNames;
    }

    /**
     * Phone numbers to call together with the members: the list that memberNames holds (its
     * callers keep numbers there) and CallPhoneOperation sends to the box as its phones.
     */
    public void setMemberPhones(List<String> memberPhones) {
        this.memberNames = memberPhones;
    }

    public List<String> getMemberPhones() {
        return memberNames;
    }

    /**
     * Whether the call starts as soon as a meeting-room device is linked.
     */
    public void setCallNow(boolean callNow) {
        this.callNow = callNow;
    }

    public boolean isCallNow() {
        return callNow;
    }

    /**
     * Keeps the numbers and lets the user choose the device to call the members from.
     */
    public void startCall(Context context, List<Long> memberIds, List<String> memberPhones) {
        setMemberPhones(memberPhones);
        showTransferChooser(context, memberIds);
    }

    /**
     * Restores the default function id used by startTransfer.
     */
    void resetTransferMode() {
        transferMode = 7;
    }

    //////////////////////////////////// voice call begin /////////////////////////////////////////
    public void startVoiceCall(final long tu, final Context context) {
        if (InCallPresenter.getInstance().getCurrentCall() == null
                && CorpLogic.getInstance().isCurrentCorpAuthed()
                && EappLogic.getInstance().hasDeviceLinkageExtension("contact_selector_bottom")) {
            String[] data = context.getResources().getStringArray(R.array.voice_call_list);
            DialogLogic.getInstance().showListDialog(context,
                    context.getString(R.string.voice_call_list_title),
                    data,
                    new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            switch (position) {
                                case 0:
                                    InCallPresenter.getInstance().createDoubleCallById(tu, 5);
                                    break;
                                case 1:
                                    showVoiceCallGuide(tu, context);
                                    break;
                                default:
                                    break;
                            }
                        }
                    });
        } else {
            InCallPresenter.getInstance().createDoubleCallById(tu, 5);
        }
    }

    /**
     * While the guide preference is 0, a one-time guide is shown. Confirming it stores 1, sets
     * transferMode to 5 and opens the chooser for tu; the other button only closes the guide. Once
     * the preference is set, the chooser opens directly with mode 5.
     */
    void showVoiceCallGuide(final long tu, final Context context) {
        if (PreferenceUtil.getDeviceLinkageGuid() == 0) {
            DialogLogic.getInstance().showTopDialog(context.getString(R.string.transfer_to_hibox_guid_title),
                    context.getString(R.string.transfer_to_hibox_guid_msg),
                    context.getString(R.string.button_know2), new DialogLogic.DialogCallback() {
                        @Override
                        public boolean leftLogic() {
                            PreferenceUtil.setDeviceLinkageGuid(1);
                            transferMode = 5;
                            List<Long> memberIds = new ArrayList<>();
                            memberIds.add(tu);
                            DeviceLinkageLogic.getInstance().showTransferChooser(context, memberIds);
                            return true;
                        }

                        @Override
                        public boolean rightLogic() {
                            return true;
                        }
                    });
        } else {
            transferMode = 5;
            List<Long> memberIds = new ArrayList<>();
            memberIds.add(tu);
            getInstance().showTransferChooser(context, memberIds);
        }
    }
    //////////////////////////////////// voice call end /////////////////////////////////////////
}
