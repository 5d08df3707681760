/*
 * Base for the plugin's screens. onCreate sets the layout from getLayoutId, pushes the activity
 * onto ActivityStack, and then calls initViews, initContent(getContentMode()), initData and
 * bindListeners in that order; onDestroy removes it from the stack. After creation, the status bar
 * is tinted with a color taken from the intent.
 */
package com.baidu.hi.hpOfficeScreen.ui;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.baidu.hi.hpOfficeScreen.auth.ImmersiveUtil;
import com.baidu.hi.hpOfficeScreen.local.R;
import com.baidu.hi.hpOfficeScreen.util.ActivityStack;

public abstract class BaseActivity extends com.baidu.hi.apssdk.BaseActivity {

    @Override
    public Activity getActivity() {
        return super.getActivity();
    }

    protected abstract void initViews();

    protected abstract void initContent(int contentMode);

    protected abstract void initData();

    protected abstract int getContentMode();

    protected abstract void bindListeners();

    protected abstract int getLayoutId();

    /**
     * Color comes from the "immersive" string extra, such as "#1E90FF"; a missing extra, or one
     * that Color.parseColor rejects, falls back to plugin_status_color.
     */
    private int getImmersiveColor() {
        try {
            String flag = getIntent().getStringExtra("immersive");
            if (flag == null) {
                return getResources().getColor(R.color.plugin_status_color);
            }
            return Color.parseColor(flag);
        } catch (Exception e) {
            e.printStackTrace();
            return getResources().getColor(R.color.plugin_status_color);
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        ActivityStack.getInstance().push(this);
        // Subclasses can rely on views existing by the time initContent and initData run, and on
        // data being set before listeners are bound.
        initViews();
        initContent(getContentMode());
        initData();
        bindListeners();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityStack.getInstance().remove(this);
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        ImmersiveUtil.setStatusBarColor(getActivity(), getImmersiveColor(), 0);
    }
}
