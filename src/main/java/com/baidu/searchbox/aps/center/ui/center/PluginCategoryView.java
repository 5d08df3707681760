/*
 * Shows a category header in the plugin center: each constructor inflates a host layout into this
 * LinearLayout and colors its title from host resources. setTitle stores the text and rebinds it,
 * hiding the title with GONE when it is null or empty.
 */
package com.baidu.searchbox.aps.center.ui.center;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.searchbox.aps.base.utils.ResourceUtils;

public class PluginCategoryView extends LinearLayout {

    private CharSequence mTitle;
    private TextView mTitleView;
    /**
     * Saved before initView so inflation uses the constructor's context.
     */
    private Context mContext;

    public PluginCategoryView(Context context) {
        super(context);
        mContext = context;

        initView();
    }

    public PluginCategoryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initView();
    }

    public PluginCategoryView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        initView();
    }

    private void initView() {
        // Attaching to this (true) makes the inflated row a child of this layout, so findViewById
        // below can reach the title.
        LayoutInflater.from(mContext).inflate(ResourceUtils.getHostLayoutId("aps_center_plugin_preference_category"), this, true);
        mTitleView = (TextView)findViewById(ResourceUtils.getHostIdId("aps_center_title"));
        mTitleView.setBackgroundColor(ResourceUtils.getHostColor("aps_center_plugin_center_category_bg")); // 背景色
        mTitleView.setTextColor(ResourceUtils.getHostColor("aps_center_plugin_preference_category_style_txt_color"));
    }

    private void refreshTitle() {
        bindTitle(this);
    }

    protected void bindTitle(View view) {
        // Looks the title up under the given root instead of reusing mTitleView, so callers may
        // bind another view holding the same id.
        TextView title = (TextView)view.findViewById(ResourceUtils.getHostIdId("aps_center_title"));
        if (!TextUtils.isEmpty(mTitle)) {
            title.setText(mTitle);
            title.setVisibility(View.VISIBLE);
        } else {
            title.setVisibility(View.GONE);
        }
    }

    public void setTitle(CharSequence title) {
        mTitle = title;
        refreshTitle();
    }
}
