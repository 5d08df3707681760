/*
 * Moves the user's current voice call onto a linked device by adding the device's account to the
 * call as a conference member. handle runs twice per transfer: with func type 1 it shows a
 * progress dialog and sends the event to the server, and with func type 2 it reads the server's
 * reply. A 200 reply shows success and later calls transferToConference, which either adds the
 * device to a multi-person call or turns a two-person call into a conference with it. The device
 * id comes from DeviceLinkageLogic.imid, and the shared dialog's title is updated when an employee
 * lookup finishes.
 */
package com.baidu.hi.devicelinkage.operation;

import android.text.TextUtils;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.cache.EmployeeCache;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.devicelinkage.LinkageDialogController;
import com.baidu.hi.devicelinkage.command.DeviceEventCommand;
import com.baidu.hi.devicelinkage.entity.DeviceEventEntity;
import com.baidu.hi.devicelinkage.logic.DeviceLinkageLogic;
import com.baidu.hi.eapp.entity.EmployeeEntity;
import com.baidu.hi.eapp.event.GetEmployeeEvent;
import com.baidu.hi.eapp.logic.CorpLogic;
import com.baidu.hi.eapp.logic.EmployeeLogic;
import com.baidu.hi.entity.ContactsSelectSort;
import com.baidu.hi.entity.Friend;
import com.baidu.hi.logic.ContactManager;
import com.baidu.hi.net.NetManager;
import com.baidu.hi.utils.BusinessReport;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.NetworkUtil;
import com.baidu.hi.utils.ThreadPoolManager;
import com.baidu.hi.voice.entities.ConferenceCall;
import com.baidu.hi.voice.entities.ConferenceMember;
import com.baidu.hi.voice.presenter.InCallPresenter;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * FunType类型：转接电话。
 * 转接电话至会议
 */
public class TransferPhoneOperation extends BaseOperation {
    /**
     * One controller serves the whole operation, so the dialog opened for the request is the same
     * one that later shows success, failure or an updated title.
     */
    private final LinkageDialogController dialogHelper = new LinkageDialogController(6);

    @Override
    public void handle(DeviceEventEntity entity) {
        // Read once and captured as final, so the delayed transfer uses the device id from when
        // this call ran, even if the shared field changes during the delay.
        final long imid = DeviceLinkageLogic.imid;
        // Checked before either branch, so a reply that arrives while offline is dropped without
        // updating the dialog.
        if (!NetworkUtil.isConnected()) {
            CommonUtils.showToast(getString(R.string.alert_network_error));
            return;
        }
        switch (entity.getFuncType()) {
            case 1:
                BusinessReport.reportHiboxEntry(6);
                String meetingName = "";
                // A cache hit gives the name at once. Otherwise the title opens with an empty
                // name, and onGetEmployeeEvent applies the query result later.
                final EmployeeEntity employeeEntity = EmployeeCache.getInstance().loadEmployee(imid);
                if (null != employeeEntity) {
                    meetingName = employeeEntity.getName();
                } else {
                    EmployeeLogic.getInstance().queryEmployee(imid);
                }

                dialogHelper.showDialog(getString(R.string.transfer_to_hibox_meeting_name, meetingName),
                        "json/custom_bottom_dialog_mid_ani.json", 0, getString(R.string.transfer_to_hibox_call));
                LogUtil.d("BaseOperation: TransferPhoneOperation", "entity: " + entity.toString());
                // The incoming entity itself becomes the request, with its fields as the caller
                // set them.
                DeviceEventCommand deviceEventCommand = new DeviceEventCommand(entity);
                NetManager.getInstance().sendCommand(deviceEventCommand);
                break;

            case 2:
                LogUtil.d("BaseOperation: TransferPhoneOperation", "response entity:" + entity.toString());

                // Any code other than 200 counts as failure and shows the server's message.
                switch (entity.getResCode()) {
                    case 200:
                        dialogHelper.showSuccess(getString(R.string.transfer_to_hibox_connect_success));
                        // The transfer runs on the thread pool 1100 ms after the success state is
                        // shown, not inline here.
                        ThreadPoolManager.getInstance().addDelayTask(new Runnable() {
                            @Override
                            public void run() {
                                transferToConference(imid);
                            }
                        }, 1100L);
                        break;
                    default:
                        Locale locale = HiApplication.getAppLocale();
                        // Locale.CHINESE matches only the bare zh locale and Locale.CHINA only
                        // zh_CN. For example, zh_TW and en_US both get the i18n message.
                        if (!Locale.CHINESE.equals(locale) && !Locale.CHINA.equals(locale)) {
                            dialogHelper.showFailure(entity.getResI18nMsg());
                        } else {
                            dialogHelper.showFailure(entity.getResMsg());
                        }
                }
                break;
        }
    }

    /**
     * 转移会话.
     */
    void transferToConference(final long imid) {
        // Set before any check, so it is true even when the method returns early because there is
        // no call or the device is already in it.
        DeviceLinkageLogic.inTransfer = true;
        ConferenceCall callInfo = InCallPresenter.getInstance().getCurrentCall();
        if (callInfo == null) {
            CommonUtils.showCustomToastShortRes(R.string.multi_conf_over);
            return;
        } else {
            // Multi-person path: the device is added to the existing conference, unless it is
            // already a member, in which case a busy toast is shown.
            if (!callInfo.isDoubleConf()) {
                LogUtil.d("BaseOperation: TransferPhoneOperation", "开始转移多人会话");
                for (ConferenceMember member : callInfo.getCallMembers()) {
                    if (member.imid == imid) {
                        CommonUtils.showToast(R.string.transfer_to_hobix_hibox_isbusy);
                        return;
                    }
                }
                ContactsSelectSort selectSort = new ContactsSelectSort();
                selectSort.setFriendId(imid);
                selectSort.setContactType(4);
                selectSort.setTimestamp(AccountUtil.getInstance().getCorpId());
                selectSort.setAvatarUrl("");
                selectSort.setDisplayName("");
                Friend friend = ContactManager.getInstance().getFriend(imid);
                if (friend != null) {
                    selectSort.setAvatarUrl(friend.baiduId);
                    selectSort.setDisplayName(friend.getDisplayName());
                }
                // addMemberToMultiConf takes ids, so the list holds just the device id.
                List<Long> selectList = new ArrayList<>();
                selectList.add(selectSort.getFriendId());
                InCallPresenter.getInstance().addMemberToMultiConf(selectList, null,
                        true);
                return;
            }
        }
        LogUtil.d("BaseOperation: TransferPhoneOperation", "开始转移双人会话");

        ArrayList<ContactsSelectSort> selectResult = new ArrayList<>();
        // Two-person path: if the other party is already the device, the transfer stops with a
        // busy toast; otherwise the call is converted to a conference that includes the device.
        if (callInfo.getPrimaryMember().imid == imid) {
            CommonUtils.showToast(R.string.transfer_to_hobix_hibox_isbusy);
        } else {
            ContactsSelectSort selectSort = new ContactsSelectSort();
            selectSort.setFriendId(imid);
            selectSort.setContactType(4);
            selectSort.setTimestamp(AccountUtil.getInstance().getCorpId());
            Friend friend = ContactManager.getInstance().getFriend(imid);
            if (friend == null) {
                selectSort.setAvatarUrl("");
                selectSort.setDisplayName("");
            } else {
                selectSort.setAvatarUrl(friend.baiduId);
                selectSort.setDisplayName(friend.getDisplayName());
            }
            selectResult.add(selectSort);
            // Strips <em> highlight markers from the display name and id. For a friend in the
            // current corp, it keeps contact type 4 and the current corp id. With one entry the
            // loop runs once.
            for (ContactsSelectSort selectSort1 : selectResult) {
                if (!TextUtils.isEmpty(selectSort1.getDisplayName())) {
                    selectSort1.setDisplayName(selectSort1.getDisplayName().replace("<em>", "")
                            .replace("</em>", ""));
                }
                if (!TextUtils.isEmpty(selectSort1.getBaiduId())) {
                    selectSort1.setBaiduId(selectSort1.getBaiduId().replace("<em>", "")
                            .replace("</em>", ""));
                }
                Friend friendItem = ContactManager.getInstance().getFriend(selectSort1.getFriendId());
                if (friendItem != null && CorpLogic.getInstance().isCurrentCorp(friendItem.getCorpId())) {
                    selectSort1.setContactType(4);
                    selectSort1.setTimestamp(AccountUtil.getInstance().getCorpId());
                }
            }
            List<Long> selectList1 = new ArrayList<>();
            for (ContactsSelectSort selectItem : selectResult) {
                selectList1.add(selectItem.getFriendId());
            }
            InCallPresenter.getInstance().convertDoubleToMulti(selectList1, null,
                    true);
        }
    }


    /**
     * 查询到员工信息后更新对话框标题。
     *
     * @param event 事件通知
     */
    @Subscribe
    public void onGetEmployeeEvent(GetEmployeeEvent event) {
        // Runs for every employee lookup posted on the bus, but only the one whose uid matches the
        // device id changes the title; other lookups are ignored.
        LogUtil.d("BaseOperation: TransferPhoneOperation", "获取到盒子企业信息");
        final EmployeeEntity employeeEntity = event.getEmployee();

        if (null != employeeEntity && employeeEntity.getUid() == DeviceLinkageLogic.imid) {
            dialogHelper.updateTitle(getString(R.string.transfer_to_hibox_meeting_name, employeeEntity.getName()));
        }
    }
}
