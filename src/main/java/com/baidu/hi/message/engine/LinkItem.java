/*
 * Holds text whose displayed form is a Spannable with one clickable range that opens a URL in the
 * app's web view activity. The parser builds one for the fallback engine from the combined message
 * text, the link's bounds and its ref.
 */
package com.baidu.hi.message.engine;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.activities.CommonWebView;

public class LinkItem extends TextItem {

    private Spannable styledText;
    String mUrl;

    public Spannable getStyledText() {
        return styledText;
    }

    /**
     * Replaces any earlier styled text. start and end are character offsets into midText, with end
     * exclusive; for example "see docs!" with 4 and 8 makes "docs" clickable.
     */
    public void setLinkSpan(final String midText, final int start, final int end, final String url) {
        mUrl = url;
        styledText  = new SpannableString(midText);
        styledText.setSpan(new ClickableSpan() {
            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(HiApplication.context.getResources().getColor(R.color.c_1));
                ds.setUnderlineText(false);
            }

            @Override
            public void onClick(@NonNull View widget) {
                PackageManager packageManager = widget.getContext().getPackageManager();
                Intent intent = new Intent();
                // mUrl is read from the field at click time, so the span opens the url passed to
                // the latest setLinkSpan call.
                intent.putExtra("common_webview_intent_url", mUrl);
                intent.putExtra("common_webview_intent_mode", 0);
                intent.setClass(widget.getContext(), CommonWebView.class);
                // The activity is started only when it resolves, so a click does nothing instead
                // of throwing if CommonWebView cannot be resolved.
                boolean isResolveActivity = intent.resolveActivity(packageManager) != null;
                if (isResolveActivity) {
                    widget.getContext().startActivity(intent);
                }
            }
        }, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
}
