/*
 * Shows the multi-peer device list through MultipeerAdapter and refreshes it when an update
 * message arrives. initHandler gives the base class a static handler that holds the page weakly
 * and forwards each message to handleMessage. There, message 262146 reloads the adapter's devices
 * and redraws the list.
 */
package com.baidu.hi.activities;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ListView;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.R;
import com.baidu.hi.adapter.MultipeerAdapter;
import com.baidu.hi.utils.LogUtil;

import java.lang.ref.WeakReference;

public class MultiPeerSetting extends BaseActivity {

    private static final String TAG = "MultiPeerSetting";

    private ListView multipeerSettingList;

    private MultipeerAdapter multipeerAdapter;

    @Override
    protected int getLayoutId() {
        return R.layout.setting_multipeer;
    }

    @Override
    protected void initView(Context context) {
        multipeerSettingList = (ListView) findViewById(R.id.multipeer_setting_list);
    }

    @Override
    protected void initParam(Context context) {
        multipeerAdapter = new MultipeerAdapter(this);
        multipeerSettingList.setAdapter(multipeerAdapter);
    }

    @Override
    protected Handler initHandler() {
        return handler;
    }

    @Override
    protected void initListener(Context context) {
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return dispatchTouchProcess(ev);
    }

    @Override
    protected void checkFling(int keyCode) {
        // Only the back key closes the page.
        if (keyCode == KeyEvent.KEYCODE_BACK)
            finish();
    }

    /**
     * The weak reference lets a finished page be collected while messages are still queued.
     */
    private final Handler handler = new MultiPeerHandler(this);

    private static class MultiPeerHandler extends Handler {
        private final WeakReference<MultiPeerSetting> settingRef;

        MultiPeerHandler(MultiPeerSetting multiPeerSetting){
            settingRef = new WeakReference<>(multiPeerSetting);
        }

        @Override
        public void handleMessage(Message msg) {
            MultiPeerSetting multiPeerSetting = settingRef.get();
            // Messages arriving after the page is collected are dropped.
            if(multiPeerSetting != null) multiPeerSetting.handleMessage(msg);
        }
    }

    void handleMessage(Message msg) {
        switch (msg.what) {
            case 262146:
                LogUtil.d(TAG, "MultiPeer::MultiPeerSetting UIEVENT MULTI_PEER_UPTE");
                // The adapter is null until initParam runs, so an earlier update message is
                // ignored.
                if (multipeerAdapter != null) {
                    multipeerAdapter.refreshDevices();
                    multipeerAdapter.notifyDataSetChanged();
                }
                break;
        }
    }

}
