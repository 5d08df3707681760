/*
 * Settings screen with a switch that turns the beep gesture on or off, and an edit row that is
 * visible only while the switch is on. A BeepActionHandler presenter is asked on every start
 * whether a gesture exists, and it calls back showBeepModify or hintBeepModify to set the views.
 * User toggles go to the presenter: turning the switch on wipes beep data, and turning it off
 * unregisters from the beep server. The isChanged flag lets the switch listener ignore toggles
 * made by those callbacks.
 */
package com.baidu.hi.beep;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.R;
import com.baidu.hi.beep.presenter.BeepActionHandler;
import com.baidu.hi.beep.presenter.BeepGestureActions;
import com.baidu.hi.beep.presenter.BeepModifyView;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.widget.Switch;

public class BeepGestureActivity extends BaseActivity implements BeepModifyView {
    private static final String TAG = "BeepGestureActivity";
    BeepGestureActions beepGesturePresenter;
    private Switch beepGestureSwitch;
    private ViewGroup beepGestureEdit;
    /**
     * Set just before a programmatic setChecked so that the listener skips the presenter once; the
     * listener clears it again after every event.
     */
    boolean isChanged;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity passes itself twice, as the context and as the BeepModifyView that gets the
        // callbacks.
        beepGesturePresenter = new BeepActionHandler(this,this);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_beep_gesture;
    }

    @Override
    protected void initView(Context cxt) {
        beepGestureSwitch = (Switch)findViewById(R.id.beep_gesture_switch);
        beepGestureEdit = (ViewGroup)findViewById(R.id.beep_gesture_edit);
    }

    @Override
    protected void initParam(Context cxt) {

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on each start, so the views are set again after the user returns from another
        // screen such as the edit screen.
        beepGesturePresenter.checkGestureExist();
    }

    @Override
    protected Handler initHandler() {
        return null;
    }

    @Override
    protected void initListener(Context cxt) {
        beepGestureEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                beepGesturePresenter.modifyBeepGesture();
            }
        });
        beepGestureSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                LogUtil.D(TAG, "---beepGestureSwitch--" + isChecked);
                // Skip the presenter when the state was changed programmatically
                if(!isChanged) {
                    if (isChecked) {
                        beepGesturePresenter.wipeBeepData();
                    } else {
                        beepGesturePresenter.unRegBeepServer();
                    }
                }
                // Cleared after every event, so only the one toggle that follows a programmatic
                // change is skipped.
                isChanged = false;
            }
        });
    }

    @Override
    public void showBeepModify() {
        // True only when the switch is off now, that is, when the next line really flips it; if it
        // is already on, the flag stays false.
        isChanged = !beepGestureSwitch.getChecked();
        LogUtil.D(TAG, "---showBeepModify--" + isChanged);
        beepGestureSwitch.setChecked(true);
        beepGestureEdit.setVisibility(View.VISIBLE);
    }

    @Override
    public void hintBeepModify() {
        // Mirrors showBeepModify: true only when the switch is on now and setChecked(false) will
        // flip it.
        isChanged = beepGestureSwitch.getChecked();
        LogUtil.D(TAG, "---hintBeepModify--" + isChanged);
        beepGestureSwitch.setChecked(false);
        beepGestureEdit.setVisibility(View.GONE);
    }

}
