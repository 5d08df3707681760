/*
 * Handles linkage events with function id 4. A funcType 1 event shows a progress dialog titled
 * with the employee name for DeviceLinkageLogic.imid, then sends the entity back with funcId set
 * to 4. A funcType 2 reply with code 200 carries data in the form "agentId,url". The app for that
 * agent id is loaded and, once it loads, started on the top activity with the url after a delay.
 * Other codes show the box's failure message in the app locale, and onGetEmployeeEvent retitles
 * the dialog once a missed employee lookup returns.
 */
package com.baidu.hi.devicelinkage.operation;

import com.baidu.hi.BaseBridgeActivity;
import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.cache.EmployeeCache;
import com.baidu.hi.devicelinkage.LinkageDialogController;
import com.baidu.hi.devicelinkage.command.DeviceEventCommand;
import com.baidu.hi.devicelinkage.entity.DeviceEventEntity;
import com.baidu.hi.devicelinkage.logic.DeviceLinkageLogic;
import com.baidu.hi.eapp.entity.EappEntity;
import com.baidu.hi.eapp.entity.EmployeeEntity;
import com.baidu.hi.eapp.event.GetEmployeeEvent;
import com.baidu.hi.eapp.logic.EappLogic;
import com.baidu.hi.eapp.logic.EmployeeLogic;
import com.baidu.hi.net.NetManager;
import com.baidu.hi.utils.BusinessReport;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.NetworkUtil;
import com.baidu.hi.utils.StringUtil;
import com.baidu.hi.utils.ThreadPoolManager;
import com.squareup.otto.Subscribe;

import java.util.Locale;

public  class CastCodeOperation extends BaseOperation {
    /**
     * Read by handle, by the anonymous load callbacks that run after handle returns, and by
     * onGetEmployeeEvent, so all later results update the same dialog.
     */
    final LinkageDialogController dialog =
            new LinkageDialogController(4);

    @Override
    public void handle(DeviceEventEntity entity) {
        if (!NetworkUtil.isConnected()) {
            dialog.showFailure(getString(R.string.alert_network_error));
        }else {
            long currentImid = DeviceLinkageLogic.imid;
            switch (entity.getFuncType()) {
                case 1:
                    BusinessReport.reportHiboxTransFun(4);
                    String name = "";
                    EmployeeEntity employeeEntity = EmployeeCache.getInstance()
                            .loadEmployee(currentImid);
                    if (employeeEntity != null) {
                        name = employeeEntity.getName();
                    } else {
                        // On a cache miss the title starts with an empty name. The resulting
                        // GetEmployeeEvent updates it through onGetEmployeeEvent.
                        EmployeeLogic.getInstance().queryEmployee(currentImid);
                    }
                    dialog.showDialog(getString(R.string.transfer_to_hibox_meeting_name, name),
                            "json/custom_bottom_dialog_mid_ani.json",
                            0,
                            getString(R.string.transfer_to_hibox_casting));
                    // funcId is set to 4 before sending, so the request carries this operation's
                    // id whatever the entity held.
                    entity.setFuncId(4);
                    DeviceEventCommand cmd = new DeviceEventCommand(entity);
                    NetManager.getInstance().sendCommand(cmd);
                    break;
                case 2:
                    if (entity.getResCode() == 200) {
                        String data = entity.getData();
                        // A blank data string on success does nothing: no dialog change and no
                        // launch.
                        if (StringUtil.hasNonBlankText(data)) {
                            // Only the first two comma-separated fields are read. For example,
                            // "1001,page" gives agentId 1001 and url "page". A non-numeric first
                            // field throws NumberFormatException, and data with no comma has no
                            // params[1], which throws ArrayIndexOutOfBoundsException.
                            String[] params = data.split(",");
                            long agentId = Long.parseLong(params[0]);
                            final String url = params[1];
                            EappLogic.getInstance().loadEappByAgentId(
                                    agentId, new EappLogic.EappDetailCallback() {
                                        @Override
                                        public void onEappLoaded(EappEntity eappEntity) {
                                            // The success dialog is shown first, and the launch is
                                            // queued with a delay of 1100 ms. The top activity is
                                            // looked up when the task runs, not when it is queued.
                                            dialog.showSuccess(getString(R.string.transfer_to_hibox_cast_success));
                                            ThreadPoolManager.getInstance().addDelayTask(new Runnable() {
                                                @Override
                                                public void run() {
                                                    EappLogic.getInstance().startEappWithParam(
                                                            BaseBridgeActivity.getTopActivity()
                                                            , eappEntity, url);
                                                }
                                            }, 1100L);
                                        }

                                        @Override
                                        public void onFail() {
                                            // If the app for the agent id cannot be loaded,
                                            // nothing is launched and only a failure dialog is
                                            // shown.
                                            dialog.showFailure(getString(R.string.transfer_to_hibox_geting_castapp));
                                        }

                                    });
                        }
                    } else {
                        // Only exact Locale.CHINESE or Locale.CHINA shows getResMsg; others show
                        // getResI18nMsg.
                        Locale locale = HiApplication.getAppLocale();
                        if (Locale.CHINESE.equals(locale) || Locale.CHINA.equals(locale) ){
                            dialog.showFailure(entity.getResMsg());
                        } else{
                            dialog.showFailure(entity.getResI18nMsg());
                        }
                    }
                    break;

            }
        }
    }


    /**
     * Only a matching uid retitles the casting dialog; a null employee or any other uid is
     * ignored.
     */
    @Subscribe
    public void onGetEmployeeEvent(GetEmployeeEvent event){
        LogUtil.d("BaseOperation: CastCodeOperation", "获取到盒子企业信息");
        EmployeeEntity entity = event.getEmployee();
        if (entity != null) {
            if (entity.getUid() == DeviceLinkageLogic.imid) {
                dialog.updateTitle(getString(R.string.transfer_to_hibox_meeting_name,
                                entity.getName()));
            }
        }
    }
}
