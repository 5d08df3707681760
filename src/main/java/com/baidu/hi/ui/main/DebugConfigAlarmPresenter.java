package com.baidu.hi.ui.main;

import android.app.Activity;
import android.graphics.Color;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.widget.Toast;

import com.baidu.hi.R;
import com.baidu.hi.utils.DebugSetConfig;

public class DebugConfigAlarmPresenter implements DebugConfigAlarmView {

    final Activity activity;

    public DebugConfigAlarmPresenter(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void showDebugSetConfigAlarm() {
        if (!DebugSetConfig.getInstance().hasConfigFile()) {
            return;
        }
        View rootView = null;
        if (activity != null) {
            rootView = activity.findViewById(R.id.main_frame);
        }

        if (rootView == null) {
            return;
        }

        Snackbar.make(rootView, R.string.debug_config_snackhbar_title, Snackbar.LENGTH_LONG)
                .setAction(R.string.debug_config_snackhbar_action, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DebugSetConfig.getInstance().deleteConfigFile();
                    }
                })
                .setActionTextColor(Color.RED)
                .addCallback(new Snackbar.Callback() {

                    @Override
                    public void onShown(Snackbar sb) {
                        super.onShown(sb);
                    }

                    @Override
                    public void onDismissed(Snackbar snackbar, int event) {
                        switch (event) {
                            case DISMISS_EVENT_ACTION:
                                Toast.makeText(activity, R.string.debug_config_snackhbar_action_toast, Toast.LENGTH_SHORT).show();
                                break;

                            default:
                                break;
                        }
                        super.onDismissed(snackbar, event);
                    }

                }).show();
    }

}
