/*
 * Turns an activity's expression area into a reduced panel that shows only the normal face tab and
 * one page of expressions. The constructor finds the views; setupExpressionView hides the other
 * tabs and the market container and creates the adapter that refreshSpacing and setAdapterEnabled
 * later use. setExpressListener and restoreExpressListener swap the static listener held by
 * ExpressGridView, putting back the previous one only when it was a Chat.
 */
package com.baidu.hi.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.baidu.hi.R;
import com.baidu.hi.activities.Chat;
import com.baidu.hi.adapter.ExpressionPagerAdapter;
import com.baidu.hi.kpswitch.util.KeyboardUtil;
import com.baidu.hi.listener.ExpressClickListener;
import com.baidu.hi.widget.ExpressGridView;
import com.baidu.hi.widget.ExpressionViewPage;

import java.util.ArrayList;
import java.util.List;

public class ExpressionPanel {
    private RadioGroup expressRadioGroup;
    private RelativeLayout marketContainer;
    private ExpressionViewPage expressionPages;
    private ExpressionPagerAdapter mAdapter;
    private final Activity mActivity;
    private ExpressClickListener savedListener;

    public ExpressionPanel(Activity activity) {
        mActivity = activity;
        if (mActivity == null) {
            throw new NullPointerException("Activity must not Null");
        }
        // Any of these views may be null if the layout lacks it; setupExpressionView checks each
        // one before use.
        expressRadioGroup = (RadioGroup) mActivity.findViewById(R.id.express_radio_group);
        marketContainer = (RelativeLayout) activity.findViewById(R.id.express_market_containner);
        expressionPages = (ExpressionViewPage) activity.findViewById(R.id.express_pages);
    }

    public void setExpressListener(ExpressClickListener listener) {
        // Only a Chat listener is saved for restoreExpressListener; any other previous listener is
        // replaced and not restored.
        ExpressClickListener callBackClick = ExpressGridView.getCallBackClick();
        if (callBackClick instanceof Chat) {
            savedListener = callBackClick;
        }
        ExpressGridView.setBaseExpressListener(listener);
    }

    public void restoreExpressListener() {
        if (savedListener != null) {
            ExpressGridView.setBaseExpressListener(savedListener);
            savedListener = null;
        }
    }

    @SuppressLint("InflateParams")
    public void setupExpressionView() {
        if (expressRadioGroup != null) {
            for (int i = 0; i < expressRadioGroup.getChildCount(); i++) {
                View child = expressRadioGroup.getChildAt(i);
                if (child != null && child.getId() != R.id.face_normal_btn) {
                    child.setVisibility(View.GONE);
                }
            }
        }

        if (marketContainer != null) {
            marketContainer.setVisibility(View.GONE);
        }

        List<View> pagerList = new ArrayList<>();
        pagerList.add(mActivity.getLayoutInflater().inflate(R.layout.expression_page, null));
        mAdapter = new ExpressionPagerAdapter(pagerList, mActivity.getApplicationContext());
        // Vertical spacing comes from PreferenceUtil.getSoftKeyboardHeight, which is given the
        // default panel height from KeyboardUtil.
        int padding = PreferenceUtil.getSoftKeyboardHeight(KeyboardUtil.getDefaultPanelHeight(mActivity.getResources()));
        mAdapter.setVerticalSpacing(padding);
        if (expressionPages != null) {
            expressionPages.setAdapter(mAdapter);
        }
    }

    /**
     * Requires setupExpressionView to have run first, since mAdapter is only created there.
     */
    public void refreshSpacing() {
        int padding = PreferenceUtil.getSoftKeyboardHeight(KeyboardUtil.getDefaultPanelHeight(mActivity.getResources()));
        mAdapter.setVerticalSpacing(padding);
        mAdapter.notifyDataSetChanged();
    }

    public void setAdapterEnabled(boolean isEnabled) {
        if (mAdapter != null) {
            mAdapter.setExpressEnabled(isEnabled);
            mAdapter.notifyDataSetChanged();
        }
    }
}
