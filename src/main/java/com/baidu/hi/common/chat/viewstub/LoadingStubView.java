/*
 * Shows and hides a chat loading overlay that is inflated lazily from a ViewStub inside the given
 * view.
 */
package com.baidu.hi.common.chat.viewstub;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.utils.CommonUtils;

public class LoadingStubView implements LoadingIndicator {

    private ViewStub loadingStub;
    private View loadingLayout;

    /**
     * Hides the overlay if it is bound. A non-empty text is shown as a toast whether or not the
     * overlay was bound.
     */
    @Override
    public void hideLoading(View view, String textRes) {
        if (loadingLayout != null) {
            loadingLayout.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(textRes)) {
            CommonUtils.showToast(textRes);
        }
    }

    @Override
    public void showLoading(final View view, String textRes) {

        if (loadingStub == null) {
            loadingStub = (ViewStub) view.findViewById(R.id.common_chat_loading_stub);
            if (loadingStub != null) {
                View inflated = loadingStub.inflate();
                loadingLayout = inflated.findViewById(R.id.common_chat_loading_layout);
            } else {
                loadingLayout = view.findViewById(R.id.common_chat_loading_layout);
            }

        }
        // The overlay is shown only for non-empty text. With empty or null text, showLoading binds
        // the views but leaves the overlay as it was.
        if (!TextUtils.isEmpty(textRes) && loadingLayout != null) {
            TextView loadingText = (TextView) loadingLayout.findViewById(R.id.loading_text);
            if (loadingText != null) {
                loadingText.setText(textRes);
            }
            loadingLayout.setVisibility(View.VISIBLE);
        }

    }
}
