/*
 * Desktop shortcut entry: reports menu click 12, then sends the user to Login if LoginLogic says a
 * login is needed, or else opens ElectronicCardActivity with isDeskTop set. Both branches finish
 * this activity right after starting the next one.
 */
package com.baidu.hi.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.BaseBridgeActivity;
import com.baidu.hi.R;
import com.baidu.hi.logic.LoginLogic;
import com.baidu.hi.ui.MainActivity;
import com.baidu.hi.utils.BusinessReport;

public class ElectronicCardShortCutActivity extends BaseActivity {
    @Override
    protected int getLayoutId() {
        return R.layout.activity_electronic_short_cut;
    }

    @Override
    protected void initView(Context context) {

    }

    @Override
    protected void initParam(Context context) {

    }

    @Override
    protected Handler initHandler() {
        return null;
    }

    @Override
    protected void initListener(Context context) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BusinessReport.reportMenuClick(12);
        if (LoginLogic.getInstance().needLogin(false)){
            Intent chooseLoginWay = new Intent(this, Login.class);
            chooseLoginWay.putExtra("requestCode", LOGIN_REQUEST_CODE);
            startActivity(chooseLoginWay);
            finish();
        } else {
            // MainActivity is started first when it is not on top and there is no second activity,
            // so it sits under the card page in the task.
            if(!(BaseBridgeActivity.getTopActivity() instanceof MainActivity) && BaseBridgeActivity.getSecondActivity() == null){
                startActivity(new Intent(this,MainActivity.class));
            }
            Intent intent = new Intent(this, ElectronicCardActivity.class);
            intent.putExtra("isDeskTop", true);
            startActivity(intent);
            finish();
        }
    }
    /**
     * Passed to Login only as an intent extra.
     */
    public static final int LOGIN_REQUEST_CODE = 4570;
}
