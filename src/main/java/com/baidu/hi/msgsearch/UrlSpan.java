/*
 * A link span for message text. Clicking it makes sure the URL has a scheme, offers it to
 * AppOpenLogic first and, if that declines, opens it with CommonUtils. It also draws its text in
 * the c_1 color.
 */
package com.baidu.hi.msgsearch;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.baidu.hi.R;
import com.baidu.hi.beep.BeepOrigin;
import com.baidu.hi.logic.AppOpenLogic;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.LogUtil;

public class UrlSpan extends ClickableSpan {

    private final Context context;
    private String mUrl;

    public UrlSpan(Context contextArg, String url) {
        context = contextArg;
        mUrl = url;
    }

    @Override
    public void onClick(@NonNull View view) {
        LogUtil.i("UrlSpanListener", "SplitMsg::ClickableSpan::onClick ");
        if (!mUrl.startsWith("http://")
                && !mUrl.startsWith("https://")
                && !mUrl.startsWith("ftp://")) {
            mUrl = "http://" + mUrl;
        }
        if (!(AppOpenLogic.getInstance().tryOpenAgentUrl(context, mUrl))) {
            CommonUtils.openUrl(context, mUrl, null);
        }
        // URLs containing this path fragment set BeepOrigin's from-chat-link flag after opening.
        if (mUrl.contains("im.messenger.example/api/qr?p=")) {
            BeepOrigin.getInstance().setFromChatLink(true);
        }
    }

    @Override
    public void updateDrawState(@NonNull TextPaint ds) {
        // Keeps the standard link styling from the parent, then overrides only the text color.
        super.updateDrawState(ds);
        ds.setColor(context.getResources().getColor(R.color.c_1));
    }
}
