/*
 * Shows the string passed as the "text" extra in a dialog-style screen whose back control closes
 * it, with swipe-back turned off.
 */
package com.baidu.hi.activities;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.utils.ActivityNavigator;

public class ShareMultiTextDetail extends DialogActivity{
    private LinearLayout back;
    private TextView textDetail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Swipe-back is turned off only after the base class has finished onCreate.
        setSwipeBackEnable(false);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.share_multi_dialog_text_detail;
    }

    @Override
    protected void initView(Context context) {

        back = findViewById(R.id.back);
        textDetail = findViewById(R.id.text_detail);

    }

    @Override
    protected void initParam(Context context) {
        // The text comes from the "text" extra via ActivityNavigator and is shown as is.
        String text = ActivityNavigator.getStringExtra(this,"text");
        textDetail.setText(text);
    }

    @Override
    protected Handler initHandler() {
        return null;
    }

    @Override
    protected void initListener(Context context) {
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back simply defers to the base class, and the back control above routes here too.
        super.onBackPressed();

    }
}
