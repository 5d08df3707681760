/*
 * Shows a loading indicator: a progress spinner with a text message, inflated from a host layout
 * and styled with host drawables and colors looked up by name. All three constructors run the same
 * setup, so the view works whether created in code or inflated from XML. setMsg changes only the
 * message text.
 */
package com.baidu.searchbox.aps.base.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.baidu.searchbox.aps.base.utils.ResourceUtils;

/**
 * 公用loading窗口
 */
public class PluginLoadingView extends FrameLayout {
    private TextView messageView;
    private ProgressBar progressBar;

    public PluginLoadingView(Context context) {
        super(context);
        initView();
    }

    public PluginLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public PluginLoadingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    private void initView() {
        View parentView = LayoutInflater.from(getContext())
                .inflate(ResourceUtils.getHostLayoutId("aps_base_novel_loading_layout"), this, true);
        findViewById(ResourceUtils.getHostIdId("aps_base_loading_layout"))
                .setBackground(ResourceUtils.getHostDrawable("aps_base_novel_loading_bg"));
        progressBar = (ProgressBar)parentView.findViewById(ResourceUtils.getHostIdId("aps_base_loading_bar"));
        // Replaces the platform's default spinner drawable with the host's loading drawable.
        progressBar.setIndeterminateDrawable(ResourceUtils.getHostDrawable("aps_base_loading_progress"));
        messageView = (TextView)parentView.findViewById(ResourceUtils.getHostIdId("aps_base_message"));
        messageView.setTextColor(ResourceUtils.getHostColor("aps_base_novel_loading_txt_color"));
    }

    public void setMsg(int msgRes) {
        // Takes a string resource id, resolved against this view's context.
        messageView.setText(msgRes);
    }

    public void setMsg(String msg) {
        messageView.setText(msg);
    }
}
