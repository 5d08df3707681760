/*
 * Runs a two-step privacy consent flow made of two dialogs built through DialogLogic; this Dialog
 * subclass is only a facade whose show, dismiss and isShowing forward to them. The guide dialog
 * comes first, and its left button opens the confirm dialog. The confirm dialog shows the
 * agreement page in a WebView and offers a tap-to-retry view when loading fails. Disagreeing
 * brings back the guide, now reworded and wired to reopen the confirm dialog; agreeing records
 * acceptance and asks the presenter to close the flow. Both dialogs are non-cancelable, so a
 * button is the only way out.
 */
package com.baidu.hi.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.logic.DialogLogic;
import com.baidu.hi.logic.SettingLogic;
import com.baidu.hi.ui.main.MainDialogPresenter;
import com.baidu.hi.utils.AccountPageLauncher;

public class PrivacyPolicyDialog extends Dialog {

    Dialog guideDialog;
    Dialog confirmDialog;
    RoundCornerWebView webView;
    TextView retryView;

    final Activity activity;
    final MainDialogPresenter callback;

    public PrivacyPolicyDialog(@NonNull Context context, MainDialogPresenter callback) {
        super(context);
        // The context is cast, so the caller must pass an Activity or construction throws
        // ClassCastException.
        activity = (Activity) context;
        this.callback = callback;
        buildGuideDialog();
    }

    private void buildGuideDialog() {
        // The literal check selects which of two guide text resources is shown; the left button
        // opens the agreement step.
        guideDialog = DialogLogic.getInstance().showContextDialog(activity, null, activity.getString("com.baidu.hi.duenergy".contains("duenergy") ? R.string.user_privacy_guide_de : R.string.user_privacy_guide_hi),
                activity.getString(R.string.user_privacy_op_view), new DialogLogic.DialogCallback() {
                    @Override
                    public boolean leftLogic() {
                        showConfirmDialog();
                        return true;
                    }

                    @Override
                    public boolean rightLogic() {
                        return false;
                    }
                });
        // Back presses cannot cancel the guide, so the user has to choose a button.
        guideDialog.setCancelable(false);
    }

    @SuppressLint("SetJavaScriptEnabled")
    void showConfirmDialog() {
        // The confirm dialog and its WebView are built once and reused, so the agreement page
        // loads only on the first open; later calls just show it again.
        if (confirmDialog == null) {
            confirmDialog = DialogLogic.getInstance().showContextDialogNoShow(activity, null, null, activity.getString(R.string.user_privacy_op_disagree), activity.getString(R.string.agree), new DialogLogic.DialogCallback() {
                @Override
                public boolean leftLogic() {
                    // Disagree: brings the guide dialog back if it is hidden.
                    if (guideDialog != null && !guideDialog.isShowing()) {
                        guideDialog.show();
                    }
                    return true;
                }

                @Override
                public boolean rightLogic() {
                    // Agree: releases the WebView, stores the acceptance, then asks the presenter
                    // to close the flow.
                    webView.destroy();
                    SettingLogic.getInstance().setPrivacyAccepted();
                    callback.dismissPrivacyDialog();
                    return true;
                }
            });
            confirmDialog.setCancelable(false);
            // Swaps the plain message for the embedded web view area in the confirm dialog's
            // layout.
            ViewGroup webViewLayout = confirmDialog.findViewById(R.id.dialog_webview_layout);
            webViewLayout.setVisibility(View.VISIBLE);
            confirmDialog.findViewById(R.id.dialog_msg).setVisibility(View.GONE);
            webView = confirmDialog.findViewById(R.id.dialog_webview);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    view.stopLoading();
                    if (retryView == null) {
                        retryView = new TextView(webViewLayout.getContext());
                        retryView.setGravity(Gravity.CENTER);
                        retryView.setText(R.string.user_privacy_click_to_retry);
                        retryView.setTextColor(activity.getResources().getColor(R.color.c_2));
                        TextView confirm = confirmDialog.findViewById(R.id.dialog_left_bt);
                        // Matches the retry text size to the dialog button in raw pixels, because
                        // getTextSize returns pixels.
                        retryView.setTextSize(TypedValue.COMPLEX_UNIT_PX, confirm.getTextSize());
                        retryView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Reloads the page and shows the WebView again; another failure
                                // hides it once more through onReceivedError.
                                webView.reload();
                                retryView.setVisibility(View.GONE);
                                webView.setVisibility(View.VISIBLE);
                            }
                        });
                        webViewLayout.addView(retryView);
                        // The layout params exist only after addView, and they are edited in place
                        // so the retry view fills the web view area.
                        ViewGroup.LayoutParams params = retryView.getLayoutParams();
                        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    }
                    webView.setVisibility(View.GONE);
                    retryView.setVisibility(View.VISIBLE);
                }
            });
            webView.loadUrl(AccountPageLauncher.getAgreementUrl(activity));
            webView.setHorizontalScrollBarEnabled(true);
            WebSettings settings = webView.getSettings();
            // Caching is off so each load fetches the agreement afresh, and JavaScript is enabled
            // for the page.
            settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
            settings.setJavaScriptEnabled(true);
        }
        if (!confirmDialog.isShowing()) {
            confirmDialog.show();
        }
        // Once the agreement step has opened, the guide dialog is rewritten to explain
        // disagreement. Its left button gets a new listener that hides the guide and reopens the
        // confirm dialog.
        if (guideDialog != null) {
            TextView msgView = guideDialog.findViewById(R.id.dialog_msg);
            msgView.setText("com.baidu.hi.duenergy".contains("duenergy") ? R.string.user_privacy_guide_disagree_de : R.string.user_privacy_guide_disagree_hi);
            Button confirm = guideDialog.findViewById(R.id.dialog_left_bt);
            confirm.setText(R.string.button_confirm);
            confirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (guideDialog != null && guideDialog.isShowing()) {
                        guideDialog.dismiss();
                    }
                    if (confirmDialog != null && !confirmDialog.isShowing()) {
                        confirmDialog.show();
                    }
                }
            });
        }
    }

    @Override
    public void dismiss() {
        if (guideDialog != null && guideDialog.isShowing()) {
            guideDialog.dismiss();
        }
        if (confirmDialog != null && confirmDialog.isShowing()) {
            confirmDialog.dismiss();
        }
    }

    @Override
    public boolean isShowing() {
        // Reports true while either step of the flow is visible.
        return (guideDialog != null && guideDialog.isShowing()) || (confirmDialog != null && confirmDialog.isShowing());
    }

    @Override
    public void show() {
        // Reopens only the guide step, even if the confirm dialog was the last one seen.
        if (guideDialog != null) {
            guideDialog.show();
        }
    }
}
