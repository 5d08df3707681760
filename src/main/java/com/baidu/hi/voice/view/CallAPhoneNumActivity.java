/*
 * Hosts the dial fragment, with its "from" argument set to 2, below a navigation bar whose back
 * button is hidden. The bar's forward action is the only shown way to close the screen. No
 * parameters or handler are used.
 */
package com.baidu.hi.voice.view;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.R;
import com.baidu.hi.widget.NaviBar;

public class CallAPhoneNumActivity extends BaseActivity {

    /**
     * 标题栏
     */
    private NaviBar naviBar;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_voice_call_phone_num;
    }

    @Override
    protected void initView(Context context) {
        naviBar = (NaviBar) findViewById(R.id.navibar_layout);
        naviBar.setBackVisibility(View.GONE);


        VoiceDialFragment dialFragment = new VoiceDialFragment();

        Bundle data= new Bundle();
        // AddPhoneNumActivity passes 1 to the same fragment, which reads this argument.
        data.putInt("from", 2);

        dialFragment.setArguments(data);

        FragmentManager fragmentManager = this.getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(R.id.dial_container, dialFragment);
        fragmentTransaction.commit();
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
        // With the back button hidden, this forward action finishes the screen without setting a
        // result.
        naviBar.setForwardListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }


}
