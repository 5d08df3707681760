/*
 * Shows a notification help screen. Tapping the background closes it, the details link opens a
 * help page in the app's CommonWebView, and the settings link opens the system application details
 * page for this package. Fling directions 3 and 4 both close it.
 */
package com.baidu.hi.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.view.View;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.R;

/**
 * 通知栏引导界面。
 */
public class GuideForPush extends BaseActivity {
    @Override
    protected int getLayoutId() {
        return R.layout.activity_guide_for_push;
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
        findViewById(R.id.guide_for_push_root).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        findViewById(R.id.guide_for_push_more_details).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                // The page address and webview mode 0 are passed as extras to CommonWebView.
                intent.putExtra("common_webview_intent_url",
                        "http://static.example/xp/html/show.html?t=1&key=YjVhYTc1ZjU5N2JjZTQ2OTdkYWI5OGQ4YTRhMzZmZWI4NzBkZmQ0ODZlYWM0YjdiMzI0ZDcyMjc1ZGJmMzI2Mg&index=1#");
                intent.putExtra("common_webview_intent_mode", 0);
                intent.setClass(GuideForPush.this, CommonWebView.class);
                startActivity(intent);
            }
        });

        findViewById(R.id.guide_for_push_system_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The target is identified by a package-scheme URI built from the app's own
                // package name.
                Intent localIntent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                localIntent.setData(Uri.fromParts("package",getApplicationContext().getPackageName(), null));
                startActivity(localIntent);
            }
        });

    }

    @Override
    protected void checkFling(int direction) {
        if (direction == 4) {
            finish();
        } else if (direction == 3) {
            finish();
        }
    }
}
