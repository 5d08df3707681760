/*
 * Fallback handler for any function id the dispatcher does not map to its own operation. Only
 * funcType 2 replies are acted on: the app locale picks the Chinese or internationalized message,
 * which is shown as a success for code 200 and otherwise as a failure with a cancel-labelled left
 * button. Other funcTypes do nothing, and when offline only a toast is shown.
 */
package com.baidu.hi.devicelinkage.operation;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.devicelinkage.LinkageDialogController;
import com.baidu.hi.devicelinkage.entity.DeviceEventEntity;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.NetworkUtil;

import java.util.Locale;

public  class CancelOperation extends BaseOperation {
    private final LinkageDialogController dialog =
            new LinkageDialogController(1);

    @Override
    public void handle(DeviceEventEntity entity) {
        if (!NetworkUtil.isConnected()) {
            CommonUtils.showToast(getString(R.string.alert_network_error));
        }else {
            switch (entity.getFuncType()) {

                case 2:
                    Locale locale = HiApplication.getAppLocale();
                    String msg = null;
                    // Only exact Locale.CHINESE or Locale.CHINA gets getResMsg; every other locale
                    // gets getResI18nMsg.
                    if (Locale.CHINESE.equals(locale) || Locale.CHINA.equals(locale)) {
                        msg = entity.getResMsg();
                    } else {
                        msg = entity.getResI18nMsg();
                    }
                    //盒子处理后的返回状态
                    if (entity.getResCode() == 200) {
                        dialog.showSuccess(msg);
                    } else {
                        dialog.showFailureWithLeftButton(msg,getString(R.string.cancel));
                    }
                    break;
            }
        }
    }

}
