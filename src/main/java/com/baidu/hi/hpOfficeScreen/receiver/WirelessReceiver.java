/*
 * Handles two wireless-cast broadcasts by their action string: the kick-off action stops the cast
 * service through CastManager and finishes the top activity if it is a MainActivity, and the
 * show-help action calls onHelpAvailable on that top MainActivity. The top activity comes from
 * ActivityStack, so an activity that was not pushed there is not reached.
 */
package com.baidu.hi.hpOfficeScreen.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.baidu.hi.hpOfficeScreen.cast.CastManager;
import com.baidu.hi.hpOfficeScreen.ui.MainActivity;
import com.baidu.hi.hpOfficeScreen.util.ActivityStack;
import com.baidu.hi.utils.LogUtil;

/**
 * 无线投屏广播接收器
 *
 */
public class WirelessReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        LogUtil.w("WirelessReceiver", "---onReceive--" + intent.getAction());
        if ("com.baidu.hi.wireless.event.KICK_OFF".equals(intent.getAction())) {
            CastManager.getInstance().stopHPOfficeCastService();
            // The top entry may be some other activity, or none at all; the instanceof check skips
            // finishing in either case.
            Context currentTop = ActivityStack.getInstance().peek();
            if (currentTop instanceof MainActivity) {
                ((MainActivity) currentTop).finish();
            }
        } else if ("com.baidu.hi.wireless.event.SHOW_HELP".equals(intent.getAction())) {
            Context currentTop = ActivityStack.getInstance().peek();
            LogUtil.d("WirelessReceiver", "---activity--" + currentTop);
            if (currentTop != null && currentTop instanceof MainActivity) {
                ((MainActivity) currentTop).onHelpAvailable();
            }
        }
    }

}
