/*
 * Handles linkage events with function id 7. The employee name for DeviceLinkageLogic.imid is
 * resolved before branching, so both the request dialog and the reply list dialog use it. A cache
 * miss leaves the name empty and starts a query, which is answered through onGetEmployeeEvent. A
 * funcType 1 event shows a connecting dialog and sends the entity back with funcId 7. A funcType 2
 * reply either lists the box's functions, replaces the dialog message with the first function's
 * name, or shows a failure in the app locale.
 */
package com.baidu.hi.devicelinkage.operation;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.cache.EmployeeCache;
import com.baidu.hi.devicelinkage.LinkageDialogController;
import com.baidu.hi.devicelinkage.command.DeviceEventCommand;
import com.baidu.hi.devicelinkage.entity.DeviceEventEntity;
import com.baidu.hi.devicelinkage.entity.EventFuncEntity;
import com.baidu.hi.devicelinkage.logic.DeviceLinkageLogic;
import com.baidu.hi.eapp.entity.EmployeeEntity;
import com.baidu.hi.eapp.event.GetEmployeeEvent;
import com.baidu.hi.eapp.logic.EmployeeLogic;
import com.baidu.hi.net.NetManager;
import com.baidu.hi.utils.BusinessReport;
import com.baidu.hi.utils.NetworkUtil;
import com.squareup.otto.Subscribe;

import java.util.List;
import java.util.Locale;

public  class ConnectOperation extends BaseOperation {
    private final LinkageDialogController dialog =
            new LinkageDialogController(7);

    @Override
    public void handle(DeviceEventEntity entity) {
        if (!NetworkUtil.isConnected()) {
            dialog.showFailure(getString(R.string.alert_network_error));
        }else {
            // The lookup runs for every funcType, including replies, so a reply can also start an
            // employee query.
            long currentImid = DeviceLinkageLogic.imid;
            String name = "";
            EmployeeEntity employeeEntity = EmployeeCache.getInstance().loadEmployee(currentImid);
            if (employeeEntity != null) {
                name = employeeEntity.getName();
            } else {
                EmployeeLogic.getInstance().queryEmployee(currentImid);
            }

            switch (entity.getFuncType()) {
                case 1:
                    //盒子端点击连接盒子按钮
                    //发送nfc连接盒子的打点
                    BusinessReport.reportHiboxTransFun(3);
                    BusinessReport.reportHiboxTransFun(7);
                    dialog.showDialog(getString(R.string.transfer_to_hibox_meeting_name, name),
                            "json/custom_bottom_dialog_mid_ani.json",
                            0,
                            getString(R.string.transfer_to_hibox_connecting));
                    // funcId is set to 7 before the entity is sent back as the command.
                    entity.setFuncId(7);
                    DeviceEventCommand cmd = new DeviceEventCommand(entity);
                    NetManager.getInstance().sendCommand(cmd);
                    break;

                case 2:
                    Locale locale = HiApplication.getAppLocale();
                    List<EventFuncEntity> list = entity.getFuncs();
                    switch (entity.getResCode()) {
                        case 200:
                            // For code 200, a null or empty function list gives a success dialog
                            // with fixed Chinese text instead of a list.
                            if (list==null ||list.isEmpty()){
                                dialog.showSuccess("盒子不支持任何功能");
                            }else{
                                // The title uses the name read at the top of handle, which is
                                // empty if the cache missed; onGetEmployeeEvent may retitle it
                                // later.
                                dialog.showListDialog(
                                        getString(R.string.transfer_to_hibox_meeting_name,
                                                        name),getString(R.string.transfer_to_hibox_funcList),list);
                            }
                            break;

                        // Code 17001 uses only the first function. It reports 1 and replaces the
                        // current dialog's message with that function's name in the app locale,
                        // without opening a new dialog.
                        case 17001:
                            if (list==null ||list.isEmpty()){
                                dialog.showSuccess("盒子不支持任何功能");
                            }else{
                                EventFuncEntity funcEntity = list.get(0);
                                BusinessReport.reportHiboxTransFun(1);
                                String funcName = null;
                                // Only exact Locale.CHINESE or Locale.CHINA picks getFuncName;
                                // others get getFuncI18nName.
                                if (Locale.CHINESE.equals(locale) || Locale.CHINA.equals(locale) ) {
                                    funcName = funcEntity.getFuncName();
                                } else {
                                    funcName = funcEntity.getFuncI18nName();
                                }
                                dialog.updateMessage(funcName);
                            }
                            break;
                        default:
                            if (Locale.CHINESE.equals(locale) || Locale.CHINA.equals(locale) ){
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
     * Retitles the connect dialog only for an employee whose uid equals DeviceLinkageLogic.imid.
     */
    @Subscribe
    public void onGetEmployeeEvent(GetEmployeeEvent event){
        EmployeeEntity entity = event.getEmployee();
        if (entity != null) {
            if (entity.getUid() == DeviceLinkageLogic.imid) {
                dialog.updateTitle(getString(R.string.transfer_to_hibox_meeting_name,
                                entity.getName()));
            }
        }
    }
}
