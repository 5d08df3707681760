/*
 * Opens whatever a shared chat item points to. A URL without an http or https prefix is parsed as
 * a JSON array of app entries; the first Android or mobile entry with a numeric agent id that
 * launches ends the call, otherwise a failure toast is shown. If parsing throws, the text is
 * opened as a page in HiAppActivity_. An http or https URL is reported to statistics and opened,
 * after resolving an enterprise or group app when agentId is a non-zero number.
 */
package com.baidu.hi.common.chat.listitem;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.baidu.hi.R;
import com.baidu.hi.eapp.entity.EappEntity;
import com.baidu.hi.eapp.entity.json.EappMsgUrlJsonEntity;
import com.baidu.hi.eapp.logic.CorpLogic;
import com.baidu.hi.eapp.logic.EappLogic;
import com.baidu.hi.group.api.GroupAppLogic;
import com.baidu.hi.group.bean.GroupApp;
import com.baidu.hi.logic.AppOpenLogic;
import com.baidu.hi.logic.MessageLogic;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.StatEventReportUtil;
import com.baidu.hi.webapp.core.webview.views.HiAppActivity_;

import java.util.List;
import java.util.Locale;

public class ChatItemShare {
    public void shareChatItem(final Context context, long targetImid ,int type, final String url,
            final String share , final String agentId) {
        // A null or empty URL does nothing.
        if (!TextUtils.isEmpty(url)) {
            LogUtil.d("ChatItemShare", url);
            if (!url.startsWith("http://") && !url.startsWith("https://")) {
                try {
                    // Any text that is not a JSON array makes this throw, which sends control to
                    // the web view branch below.
                    List<EappMsgUrlJsonEntity> msgList = JSON.parseArray(url, EappMsgUrlJsonEntity.class);
                    if (msgList != null) {
                        for (EappMsgUrlJsonEntity entity : msgList) {
                            if (entity == null) {
                                continue;
                            }
                            // A null terminal stays null and matches neither value. Otherwise it
                            // is lower-cased with the default locale, so "Android" matches.
                            String terminal = entity.getTerminal() == null ? entity.getTerminal() : entity.getTerminal().toLowerCase(Locale
                                    .getDefault());
                            if ("android".equals(terminal) || "mobile".equals(terminal)) {
                                if (!TextUtils.isEmpty(entity.getAgentid())) {
                                    try {
                                        // A non-numeric agentid throws here; the exception is
                                        // caught below and the loop moves on to the next entry.
                                        long id = Long.parseLong(entity.getAgentid());
                                        if (CorpLogic.getInstance()
                                                .isCurrentCorpAuthed()) {
                                            // Returns only when the launch succeeds. A false
                                            // result lets the loop try the next entry.
                                            if (EappLogic.getInstance().startEappByMenuType(context, id, entity.getType(), entity.getUrl())) {
                                                return;
                                            }
                                        } else {
                                            // When the current enterprise is not authorised, the
                                            // first matching entry shows this toast and ends the
                                            // call without trying the others.
                                            Toast.makeText(
                                                    context,
                                                    R.string.open_eapp_noauth,
                                                    Toast.LENGTH_LONG)
                                                    .show();
                                            return;
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                    // Reached when the list is null or empty, or when no entry launched.
                    Toast.makeText(context,
                            R.string.open_eapp_fail,
                            Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    // Any exception from the JSON branch ends up here, and the text is then opened
                    // as the web page's URL.
                    StatEventReportUtil.reportPicTextClick("#" + MessageLogic.getInstance().getReportTag() + "#" + url);
                    Intent intent = new Intent(context, HiAppActivity_.class);
                    if (!TextUtils.isEmpty(share)) {
                        intent.putExtra("common_webview_intent_share", share);
                    }
                    intent.putExtra("hi_app_url", url);
                    intent.putExtra("is_root", true);
                    intent.putExtra("type", 0);
                    context.startActivity(intent);
                }
            } else {
                StatEventReportUtil.reportPicTextClick("#" + MessageLogic.getInstance().getReportTag() + "#" + url);
                final Bundle extras = new Bundle();
                if (!TextUtils.isEmpty(share)) {
                    extras.putString("common_webview_intent_share", share);
                }
                // An empty agentId, "0", or one with non-digit characters skips the app lookup;
                // "123" is looked up as 123. A digit string beyond the long range makes parseLong
                // throw out of this method.
                if ((!TextUtils.isEmpty(agentId)) && !"0".equals(agentId) && TextUtils.isDigitsOnly(agentId)) {
                    final long agentKey = Long.parseLong(agentId);
                    // extras is shared with the callbacks, which add hiAppKey only once an app has
                    // resolved.
                    EappLogic.getInstance().loadEappByAgentId(agentKey, new EappLogic.EappDetailCallback() {
                        @Override
                        public void onFail() {
                            // If the enterprise lookup fails, the same key is tried as a group
                            // app. If that also fails, a toast is shown and the URL is not opened.
                            GroupAppLogic.getInstance().getGroupAppById(agentKey, new GroupAppLogic.AppDetailCallback() {
                                @Override
                                public void onSuccess(GroupApp groupApp) {
                                    extras.putString("hiAppKey", agentId);
                                    CommonUtils.openUrl(context, url, extras);
                                }

                                @Override
                                public void onFail() {
                                    Toast.makeText(context, R.string.group_app_notify, Toast.LENGTH_LONG).show();
                                }
                            });
                        }

                        @Override
                        public void onEappLoaded(EappEntity eapp) {
                            extras.putString("hiAppKey", agentId);
                            CommonUtils.openUrl(context, url, extras);
                        }
                    });
                } else if (!AppOpenLogic.getInstance().tryOpenAgentUrl(context, url)) {
                    CommonUtils.openUrl(context, url, extras);
                }
            }
        }
    }
}
