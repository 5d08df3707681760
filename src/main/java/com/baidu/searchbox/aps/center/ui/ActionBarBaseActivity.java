/*
 * Wraps each subclass screen in a shared frame: a title bar layout from the host resources on top,
 * the subclass content in a vertical column filling the remaining height, and a toolbar with a
 * back button beneath that content. Both setContentView overloads end in the View overload, which
 * builds the frame, wires the back controls to finish, and hands the frame to the platform. finish
 * then applies closing animations chosen by the UI callback from CenterCallbackController.
 */
package com.baidu.searchbox.aps.center.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.searchbox.aps.base.utils.ResourceUtils;
import com.baidu.searchbox.aps.center.callback.CenterCallbackController;

public class ActionBarBaseActivity extends Activity
{
    /**
     * Assigned only inside setContentView(View), so setCenterTitle relies on content having been
     * set first.
     */
    private TextView mCenter;
    private TextView mLeft;
    private ImageView mBack;
    private View mDivier;
    private View mToolbar;

    @Override
    public void finish() {
        super.finish();
        // Runs after super.finish so these animations replace the default closing transition; both
        // resources come from the UI callback.
        overridePendingTransition(CenterCallbackController.getInstance(this).getUICallback().getEndEnterAnim(this),
                CenterCallbackController.getInstance(this).getUICallback().getEndExitAnim(this));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before any content is set, since window features cannot be requested after
        // setContentView; the built-in title is dropped in favour of the custom title bar.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    protected void setCenterTitle (int resId) {
        mCenter.setText (resId);
    }

    @Override
    public void setContentView(int layoutResID) {
        // Inflated without a parent, then wrapped in the frame by the View overload below.
        View view = getLayoutInflater().inflate(layoutResID, null);
        view.setBackgroundColor(ResourceUtils.getHostColor("aps_center_actionbar_activity_layout_bg"));
        setContentView(view);
    }

    @Override
    public void setContentView(View view) {
        LayoutInflater inflater = getLayoutInflater();
        // Cast to RelativeLayout because the content column is later placed with a BELOW rule
        // against the title bar container.
        RelativeLayout parent = (RelativeLayout) inflater.inflate(ResourceUtils.getHostLayoutId("aps_center_actionbar_activity_layout"), null);
        parent.setBackgroundColor(ResourceUtils.getHostColor("aps_center_actionbar_activity_layout_bg"));

        mLeft = (TextView) parent.findViewById(ResourceUtils.getHostIdId("aps_center_title_text"));
        mLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mLeft.setTextColor(ResourceUtils.getHostColor("aps_action_bar_operation_btn_selector"));
        mLeft.setVisibility(View.GONE);

        mCenter = (TextView) parent.findViewById(ResourceUtils.getHostIdId("aps_center_title_text_center"));
        mCenter.setTextColor(ResourceUtils.getHostColor("aps_center_title_bar_title_style_txt_color"));
        mDivier = parent.findViewById(ResourceUtils.getHostIdId("aps_center_title_shadow"));
        mDivier.setBackground(ResourceUtils.getHostDrawable("aps_action_bar_divider_drawable"));

        mToolbar = inflater.inflate(ResourceUtils.getHostLayoutId("aps_toolbar"), null);
        mToolbar.setBackground(ResourceUtils.getHostDrawable("aps_common_tool_bar_bg_normal"));

        if (mToolbar != null) {
            // Consumes every touch so taps on empty toolbar space do not reach views underneath.
            mToolbar.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
            mBack = (ImageView) mToolbar.findViewById(ResourceUtils.getHostIdId("back"));
            mBack.setImageDrawable(ResourceUtils.getHostDrawable("aps_action_bar_back_selector"));
            if (mBack != null) {
                mBack.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
            }
        }

        /** 将contentLayout添加到标题栏下方 */
        LinearLayout contentLayout = new LinearLayout(this);
        contentLayout.setBackgroundColor(ResourceUtils.getHostColor("aps_center_actionbar_activity_layout_bg"));
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams contentParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        // Weight 1 beside a WRAP_CONTENT toolbar lets the content take whatever height the toolbar
        // leaves, keeping the toolbar at the bottom.
        contentParam.weight = 1;
        contentLayout.addView(view, contentParam);

        if (mToolbar != null) {
            LinearLayout.LayoutParams toolbarParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            contentLayout.addView(mToolbar, toolbarParam);
        }
        RelativeLayout.LayoutParams parentParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        parentParams.addRule(RelativeLayout.BELOW, ResourceUtils.getHostIdId("aps_center_title_bar_container"));
        // Index 1 inserts the column after the first child; the BELOW rule keeps it under the
        // title bar container.
        parent.addView(contentLayout, 1, parentParams);

        // Calls the platform version directly, because calling this class's setContentView would
        // recurse into this method.
        super.setContentView(parent);
    }
}
