/*
 * Handles linkage events with function id 5. A funcType 1 event with transferMode 5 shows a
 * progress dialog titled with the employee name for DeviceLinkageLogic.imid, packs the member ids
 * and names into a JSON payload and sends the entity back as a DeviceEventCommand; with any other
 * mode it opens a contact picker instead. A funcType 2 event carries the box's reply, and its
 * result code becomes a success or failure dialog in the app locale. The dialog field links handle
 * and onGetEmployeeEvent: a cache miss first shows an empty name, which is filled in when the
 * queried employee arrives.
 */
package com.baidu.hi.devicelinkage.operation;

import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.cache.EmployeeCache;
import com.baidu.hi.devicelinkage.LinkageDialogController;
import com.baidu.hi.devicelinkage.command.DeviceEventCommand;
import com.baidu.hi.devicelinkage.entity.DeviceEventEntity;
import com.baidu.hi.devicelinkage.logic.DeviceLinkageLogic;
import com.baidu.hi.eapp.entity.EmployeeEntity;
import com.baidu.hi.eapp.event.GetEmployeeEvent;
import com.baidu.hi.eapp.logic.EmployeeLogic;
import com.baidu.hi.net.NetManager;
import com.baidu.hi.utils.ActivityNavigator;
import com.baidu.hi.utils.BusinessReport;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.NetworkUtil;
import com.squareup.otto.Subscribe;

import java.util.List;
import java.util.Locale;

public  class CallPhoneOperation extends BaseOperation {
    /**
     * Built with 5, the same id the dispatcher routes here. It is shared by handle and
     * onGetEmployeeEvent, so a title update that arrives later reaches the dialog that is already
     * shown.
     */
    private final LinkageDialogController dialog =
            new LinkageDialogController(5);

    @Override
    public void handle(DeviceEventEntity entity) {
        long currentImid = DeviceLinkageLogic.imid;
        // When offline nothing is sent and only a failure dialog appears.
        if (!NetworkUtil.isConnected()) {
            dialog.showFailure(getString(R.string.alert_network_error));
        }else {
            switch (entity.getFuncType()) {
                case 1:
                    BusinessReport.reportHiboxTransFun(5);
                    // The command is sent at once only when transferMode equals 5. Any other mode
                    // lets the user pick contacts first.
                    if (DeviceLinkageLogic.transferMode == 5) {
                        String name = "";
                        EmployeeEntity employeeEntity = EmployeeCache.getInstance()
                                .loadEmployee(currentImid);
                        if (employeeEntity != null) {
                            name = employeeEntity.getName();
                        } else {
                            // On a cache miss the title below is built with an empty name. The
                            // GetEmployeeEvent from this query later fills it in through
                            // onGetEmployeeEvent.
                            EmployeeLogic.getInstance().queryEmployee(currentImid);
                        }
                        dialog.showDialog(getString(R.string.transfer_to_hibox_meeting_name, name),
                                "json/custom_bottom_dialog_mid_ani.json",
                                0,
                                getString(R.string.transfer_to_hibox_call));
                        // The names from getMemberNames are sent under the "phones" key.
                        List<Long> imids = DeviceLinkageLogic.getInstance().getMemberIds();
                        List<String> phones = DeviceLinkageLogic.getInstance().getMemberNames();
                        // Each list is serialized and then parsed back into a JSONArray. A null or
                        // empty list leaves its key out. For example, imids [101, 102] and no
                        // names give data {"imids":[101,102]}, and two empty lists give {}.
                        String imidsJson = null;
                        if (imids != null && !imids.isEmpty()) {
                            imidsJson = JSON.toJSONString(imids);
                        }
                        String phonesJson = null;
                        if (phones != null && !phones.isEmpty()) {
                            phonesJson = JSON.toJSONString(phones);
                        }
                        JSONObject dataJson = new JSONObject();
                        if (imidsJson != null) {
                            dataJson.put("imids", JSONArray.parseArray(imidsJson));
                        }
                        if (phonesJson != null) {
                            dataJson.put("phones", JSONArray.parseArray(phonesJson));
                        }
                        // The incoming entity is reused as the outgoing request, with its data
                        // replaced by the payload.
                        entity.setData(dataJson.toString());
                        LogUtil.d("BaseOperation: CallPhoneOperation", "entity: " + entity.toString());
                        DeviceEventCommand cmd = new DeviceEventCommand(entity);
                        NetManager.getInstance().sendCommand(cmd);
                    } else {
                        // The picker is started from the application context rather than an
                        // activity, which Android only allows with FLAG_ACTIVITY_NEW_TASK. It asks
                        // for at least 1 and at most 10 members.
                        new ActivityNavigator.ContactsSelectBuilder(HiApplication.context)
                                .setStartFrom("start_from_nfc_hibox_call")
                                .setSelectMemberNum(1)
                                .setSelectMemberMaxNum(10)
                                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                .start();
                    }
                    break;

                case 2:
                    //盒子处理后的返回状态
                    LogUtil.d("BaseOperation: CallPhoneOperation", "response entity:"+entity.toString());
                    // Only Locale.CHINESE and Locale.CHINA select getResMsg below. Locale.equals
                    // is exact, so for example zh_TW gets getResI18nMsg.
                    Locale locale = HiApplication.getAppLocale();
                    switch (entity.getResCode()){

                        case 200:
                            dialog.showSuccess(getString(R.string.transfer_to_hibox_connect_success));
                            break;
                        // Code 10281 also ends in a success dialog, using its own resource string
                        // instead of the box's message.
                        case 10281:
                            dialog.showSuccess(getString(R.string.transfer_to_hibox_call_partsuccess));
                            break;
                        // Code 15002 shows the box's message with an extra left button. Any other
                        // code that is not 200 or 10281 shows a plain failure.
                        case 15002:
                            if (Locale.CHINESE.equals(locale) || Locale.CHINA.equals(locale) ){
                                dialog.showFailureWithLeftButton(entity.getResMsg(),  getString(R.string.transfer_to_hibox_ok));
                            } else {
                                dialog.showFailureWithLeftButton(entity.getResI18nMsg(),getString(R.string.transfer_to_hibox_ok));
                            }
                            break;
                        default:
                            if (Locale.CHINESE.equals(locale) || Locale.CHINA.equals(locale)){
                                dialog.showFailure(entity.getResMsg());
                            } else{
                                dialog.showFailure(entity.getResI18nMsg());
                            }
                            break;
                    }
            break;

        }
    }
    }

    /**
     * Completes a lookup started in handle. Only an employee whose uid matches the current
     * DeviceLinkageLogic.imid retitles the dialog; a null employee or any other uid is ignored.
     */
    @Subscribe
    public void onGetEmployeeEvent(GetEmployeeEvent event){
        LogUtil.d("BaseOperation: CallPhoneOperation", "获取到盒子企业信息");
        EmployeeEntity entity = event.getEmployee();
        if (entity != null) {
            if (entity.getUid() == DeviceLinkageLogic.imid) {
                dialog.updateTitle(getString(R.string.transfer_to_hibox_meeting_name,
                                entity.getName()));
            }
        }
    }
}
