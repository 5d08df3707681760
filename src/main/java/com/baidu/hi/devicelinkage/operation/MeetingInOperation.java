/*
 * Handles linkage events with function id 2. A funcType 1 event reports 2, shows a connecting
 * dialog titled with the employee name for DeviceLinkageLogic.imid, and sends the entity back
 * unchanged as a DeviceEventCommand. A funcType 2 reply shows the box's message in the app locale:
 * as a success for code 200, and otherwise as a failure with a cancel-labelled left button. When
 * offline only a toast appears, and onGetEmployeeEvent retitles the dialog once a missed employee
 * lookup returns.
 */
package com.baidu.hi.devicelinkage.operation;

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
import com.baidu.hi.utils.BusinessReport;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.NetworkUtil;
import com.baidu.hi.utils.CommonUtils;
import com.squareup.otto.Subscribe;

import java.util.Locale;

public class MeetingInOperation extends BaseOperation {
    private final LinkageDialogController dialog =
            new LinkageDialogController(2);

    @Override
    public void handle(DeviceEventEntity entity) {
        if (!NetworkUtil.isConnected()) {
            CommonUtils.showToast(getString(R.string.alert_network_error));
        }else {
            long currentImid = DeviceLinkageLogic.imid;
            switch (entity.getFuncType()) {
                case 1:
                    // 盒子端点击入会按钮
                    BusinessReport.reportHiboxTransFun(2);
                    String name = "";
                    EmployeeEntity employeeEntity = EmployeeCache.getInstance().loadEmployee(currentImid);
                    if (employeeEntity != null) {
                        name = employeeEntity.getName();
                    } else {
                        // On a cache miss the title shows an empty name until the GetEmployeeEvent
                        // from this query arrives.
                        EmployeeLogic.getInstance().queryEmployee(currentImid);
                    }
                    dialog.showDialog(HiApplication.context.
                            getString(R.string.transfer_to_hibox_meeting_name, name),
                            "json/custom_bottom_dialog_mid_ani.json", 0,
                            getString(R.string.transfer_to_hibox_connecting));

                    // funcId is not reset here, so the command keeps the id the dispatcher routed
                    // on, 2.
                    DeviceEventCommand cmd = new DeviceEventCommand(entity);
                    NetManager.getInstance().sendCommand(cmd);

                    break;

                case 2:
                    Locale locale = HiApplication.getAppLocale();
                    String msg = null;
                    // Only exact Locale.CHINESE or Locale.CHINA shows getResMsg; others show
                    // getResI18nMsg.
                    if (Locale.CHINESE.equals(locale) || Locale.CHINA.equals(locale)) {
                        msg = entity.getResMsg();
                    } else {
                        msg = entity.getResI18nMsg();
                    }

                    //盒子处理后的返回状态
                    if (entity.getResCode() == 200) {
                        dialog.showSuccess(msg);
                    } else {
                        dialog.showFailureWithLeftButton(msg, getString(R.string.cancel));
                    }
                    break;


            }
        }
    }
    /**
     * Ignores a null employee or one whose uid is not the current DeviceLinkageLogic.imid.
     */
    @Subscribe
    public void onGetEmployeeEvent(GetEmployeeEvent event){
        LogUtil.d("BaseOperation: MeetingInOperation", "获取到盒子企业信息");
        EmployeeEntity entity = event.getEmployee();
        if (entity != null) {
            if (entity.getUid() == DeviceLinkageLogic.imid) {
                dialog.updateTitle(HiApplication.context.
                        getString(R.string.transfer_to_hibox_meeting_name,
                                entity.getName()));
            }
        }
    }
}
