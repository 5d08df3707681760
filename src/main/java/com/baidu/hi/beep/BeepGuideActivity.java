/*
 * Guide screen shown before security authentication. It reads a type and a request code from the
 * intent and swaps the guide text for type 11128. Tapping the button closes the screen and starts
 * CorpLogic's auth activity with both values. Every close clears BeepLogic's verifying flag.
 */
package com.baidu.hi.beep;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.R;
import com.baidu.hi.beep.logic.BeepLogic;
import com.baidu.hi.eapp.logic.CorpLogic;

public class BeepGuideActivity extends BaseActivity {
    public static final String TYPE_TAG = "type";
    public static final String REQUEST_CODE = "request_code";
    private int type;
    private int requestCode;
    @Override
    protected int getLayoutId() {
        return R.layout.beep_guide;
    }

    @Override
    protected void initView(Context cxt) {

    }

    @Override
    protected void initParam(Context cxt) {
        // Defaults when an extra is absent: type 125 and request code -1.
        type = getIntent().getIntExtra(TYPE_TAG, 125);
        requestCode = getIntent().getIntExtra(REQUEST_CODE, -1);
        if(type == 11128) {
            TextView guideText = (TextView) findViewById(R.id.beep_guide_text);
            guideText.setText(R.string.beep_guide_eapp);
        }
    }

    @Override
    protected Handler initHandler() {
        return null;
    }

    @Override
    protected void initListener(Context cxt) {
    }

    /**
     * finish runs before the auth activity starts, so the verifying flag is already false when
     * authentication begins.
     */
    public void toSecurityGuide(View view) {
        finish();
        CorpLogic.getInstance().startAuthActivity(this, type, requestCode);
    }

    @Override
    public void finish() {

        // Done in finish, so the flag is cleared however the screen closes, whether by this button
        // or by back.
        BeepLogic.getInstance().setVerifying(false);
        super.finish();
    }

}
