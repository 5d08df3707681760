/*
 * Shows and hides a loading view that is inflated from a ViewStub on the first showLoading call.
 */
package com.baidu.hi.common.chat.viewstub;

import android.view.View;
import android.view.ViewStub;

import com.baidu.hi.R;

public class LuckyMoneyLoadingView implements LuckyMoneyLoadingStub {

    private ViewStub loadingStub;
    private View mLoadingView;

    /**
     * Does nothing before the first showLoading. The view argument is not used.
     */
    @Override
    public void hideLoading(View view) {
        if (mLoadingView != null) {
            mLoadingView.setVisibility(View.GONE);
        }
    }

    @Override
    public void showLoading(View view) {

        if (loadingStub == null) {
            loadingStub = (ViewStub) view.findViewById(R.id.lucky_money_loading_stub);
            if (loadingStub != null) {
                View inflated = loadingStub.inflate();
                mLoadingView = inflated.findViewById(R.id.chat_lucky_money_loading_container);
            } else {
                mLoadingView = view.findViewById(R.id.chat_lucky_money_loading_container);
            }

        }
        // Later calls reuse the bound view without looking it up again.
        if (mLoadingView != null) {
            mLoadingView.setVisibility(View.VISIBLE);
        }

    }

}
