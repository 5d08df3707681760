/*
 * Guide screen that offers push verification. It reads a type from the intent, with a default of
 * 126, shows QR wording for type 11129, and marks the guide as shown as soon as it opens. Tapping
 * the button closes it and starts BeepLogic security certification with the same type. Closing
 * also clears the verifying flag and slides the screen out downward.
 */
package com.baidu.hi.beep;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.R;
import com.baidu.hi.beep.logic.BeepLogic;
import com.baidu.hi.common.PreferenceUtil;

public class BeepPushVerifyGuideActivity extends BaseActivity {
    private int type;
    @Override
    protected int getLayoutId() {
        return R.layout.beep_push_verify;
    }

    @Override
    protected void initView(Context cxt) {

    }

    @Override
    protected void initParam(Context cxt) {
        type = getIntent().getIntExtra(BeepGuideActivity.TYPE_TAG,126);
        if(type == 11129){
            ((TextView)findViewById(R.id.info)).setText(R.string.beep_gesture_verify_qr);
        }
        PreferenceUtil.markBeepGuideShown();
    }

    @Override
    protected Handler initHandler() {
        return null;
    }

    @Override
    protected void initListener(Context cxt) {

    }

    /**
     * finish runs first, so the verifying flag is cleared before certification starts.
     */
    public void pushVerify(View view) {
        finish();
        BeepLogic.getInstance().toSecurityCertification(this,type);
    }

    @Override
    public void finish() {

        BeepLogic.getInstance().setVerifying(false);

        super.finish();
        // Called after super.finish() so that this exit animation replaces the default transition.
        overridePendingTransition(R.anim.no_anin,R.anim.slide_out_to_bottom);
    }

}
