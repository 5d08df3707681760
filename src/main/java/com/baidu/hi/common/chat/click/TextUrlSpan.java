package com.baidu.hi.common.chat.click;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.baidu.hi.R;
import com.baidu.hi.beep.BeepOrigin;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.common.chat.listitem.BaseChatItem;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.entity.AbstractUserItem;
import com.baidu.hi.logic.AppOpenLogic;
import com.baidu.hi.logic.DialogLogic;
import com.baidu.hi.logic.ContactManager;
import com.baidu.hi.logic.PublicAccountLogic;
import com.baidu.hi.menu.LongClickMenuBuilder;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.StringUtil;
import com.baidu.hi.utils.SystemIntentUtil;
import com.baidu.hi.voice.interactor.CallHandler;

/**
 * 实现的功能
 * 1.点击email，phone时弹出操作栏。
 * 2.点击消息中的链接时打开链接。
 */
public class TextUrlSpan extends ClickableSpan {

    /**
     * Package-visible and replaceable through setContext; every dialog, toast and launch uses
     * whatever value it holds at click time.
     */
    Context context;
    private final int linkType;
    /**
     * Not final: the default branch rewrites it in place with a scheme prefix, and the dialog
     * callbacks read it when an item is picked.
     */
    String mUrl;
    /**
     * Must be non-null when the span is clicked, because onClick checks its link-press state first
     * and the URL branch reads its chat list view.
     */
    private BaseChatItem listItem;
    private final ChatInformation chatInformation;

    public TextUrlSpan(Context context, String url, int linkType, final ChatInformation chatInformation, BaseChatItem listItem) {
        this.context = context;
        this.mUrl = url;
        this.linkType = linkType;
        this.chatInformation = chatInformation;
        this.listItem = listItem;
    }

    public void setContext(Context context){
        this.context = context;
    }

    public void setListItem(BaseChatItem item){
        this.listItem = item;
    }


    @Override
    public void onClick(@NonNull View widget) {
        LogUtil.i("ChatItemTextURLSpan", "SplitMsg::ClickableSpan::onClick ");
        // A pressed link state turns the click into a no-op before any link type is handled.
        if (listItem.isLinkPressed()) {
            return;
        }
        switch (linkType) {
            case 2:
                // 通过会话对方的imid打开链接
                AbstractUserItem contact;
                // System messages look up the partner among cached public accounts, and other
                // messages look them up among friends; if neither lookup finds the partner, the
                // click does nothing.
                if (chatInformation.isSystemMsg()) {
                    contact = PublicAccountLogic.getInstance().getCachedPublicAccount(chatInformation.oppositeUid);
                } else {
                    contact = ContactManager.getInstance().getFriend(chatInformation.oppositeUid);
                }
                if (contact != null) {
                    PublicAccountLogic.getInstance().openPublicAccountLink(mUrl,
                            AccountUtil.getInstance().getImid(), contact.getImid());
                }
                break;
            case 3:
                LogUtil.d("ChatItemTextURLSpan", "linkify::email click!" + mUrl);
                // The builder's labels and types are parallel arrays, so the position tapped in
                // the dialog indexes types to pick the action.
                LongClickMenuBuilder builder = new LongClickMenuBuilder(context);
                builder.addMailItem().addCopyItem();
                String[] labels = builder.getLabels();
                final Integer[] types = builder.getTypes();
                DialogLogic.getInstance().showListDialogWithRequest(chatInformation.getMsgKeyOne(), context, mUrl, labels,
                        new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                                // An empty address makes every choice a no-op.
                                if (!TextUtils.isEmpty(mUrl)) {
                                    switch (types[position]) {
                                        case 1: // 复制
                                            StringUtil.copyToClipboard(context, mUrl);
                                            Toast.makeText(context, R.string.qr_diaplay_copy_success,
                                                    Toast.LENGTH_LONG).show();
                                            break;

                                        case 13: // 发邮件
                                            // A missing mail app and any other launch error end
                                            // the same way, with a log line and a not-found toast.
                                            try {
                                                /**
                                                 * 对不同类型的intent，进行没有activity处理
                                                 */
                                                SystemIntentUtil.sendMailTo(context, mUrl);
                                            } catch (ActivityNotFoundException e) {
                                                LogUtil.e("ChatItemTextURLSpan", "No Activity found to handle Intent for mailto.");
                                                CommonUtils.showToast(context.getString(R.string.send_intent_not_found_activity));
                                            } catch (Exception e) {
                                                LogUtil.e("ChatItemTextURLSpan", "Send mail intent exceptions.");
                                                CommonUtils.showToast(context.getString(R.string.send_intent_not_found_activity));
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                        });
                break;
            case 4:
                LogUtil.d("ChatItemTextURLSpan", "linkify::phone click!" + mUrl);
                // Phone links reuse the builder variable with call, SMS, copy and export items;
                // types2 again maps the tapped position to an action.
                builder = new LongClickMenuBuilder(context);
                builder.addCallItem().addShortMessageItem().addCopyItem().addExportItem();
                labels = builder.getLabels();
                final Integer[] types2 = builder.getTypes();
                DialogLogic.getInstance().showListDialogWithRequest(chatInformation.getMsgKeyOne(), context, mUrl, labels,
                        new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                                if (!TextUtils.isEmpty(mUrl)) {
                                    switch (types2[position]) {
                                        case 1: // 复制
                                            StringUtil.copyToClipboard(context, mUrl);
                                            Toast.makeText(context, R.string.qr_diaplay_copy_success,
                                                    Toast.LENGTH_LONG).show();
                                            break;

                                        case 15: // 打电话
                                            try {
                                                // The call handler is notified of a system call
                                                // before the dialer opens, so the notice has already
                                                // been sent even if dialing then throws.
                                                CallHandler.getInstance().startSystemCall();
                                                SystemIntentUtil.dialNumber(context, mUrl);
                                            } catch (ActivityNotFoundException e) {
                                                LogUtil.e("ChatItemTextURLSpan", "No Activity found to handle Intent for tel.");
                                                CommonUtils.showToast(context.getString(R.string.send_intent_not_found_activity));
                                            } catch (Exception e) {
                                                LogUtil.e("ChatItemTextURLSpan", "Send tel request intent exceptions.");
                                                CommonUtils.showToast(context.getString(R.string.send_intent_not_found_activity));
                                            }
                                            break;
                                        case 16: // 发短信
                                            try {
                                                // The SMS body is left empty; only the number is
                                                // filled in.
                                                SystemIntentUtil.sendSms(context, mUrl, "");
                                            } catch (ActivityNotFoundException e) {
                                                LogUtil.e("ChatItemTextURLSpan", "No Activity found to handle Intent for smsto.");
                                                CommonUtils.showToast(context.getString(R.string.send_intent_not_found_activity));
                                            } catch (Exception e) {
                                                LogUtil.e("ChatItemTextURLSpan", "Send smsto request intent exceptions.");
                                                CommonUtils.showToast(context.getString(R.string.send_intent_not_found_activity));
                                            }
                                            break;
                                        case 17: // 保存到通讯录
                                            try {
                                                // Opens an insert screen with the number in the
                                                // phone extra; any failure shows the not-found
                                                // toast.
                                                Intent intent = new Intent("android.intent.action.INSERT");
                                                intent.setType("vnd.android.cursor.dir/person");
                                                intent.setType("vnd.android.cursor.dir/contact");
                                                intent.setType("vnd.android.cursor.dir/raw_contact");
                                                intent.putExtra("phone", mUrl);
                                                context.startActivity(intent);
                                            } catch (ActivityNotFoundException e) {
                                                LogUtil.e("ChatItemTextURLSpan", "No Activity found to handle Intent for save to contacts.");
                                                CommonUtils.showToast(context.getString(R.string.send_intent_not_found_activity));
                                            } catch (Exception e) {
                                                LogUtil.e("ChatItemTextURLSpan", "Send save contacts request intent exceptions.");
                                                CommonUtils.showToast(context.getString(R.string.send_intent_not_found_activity));
                                            }
                                            break;

                                        default:
                                            break;
                                    }
                                }
                            }
                        });
                break;
            default:
                if (!mUrl.startsWith("http://") && !mUrl.startsWith("https://") && !mUrl.startsWith("ftp://")) {
                    mUrl = "http://" + mUrl;
                }
                // The chat list view is handed to AppOpenLogic before it tries the URL as an agent
                // link; if that attempt returns false, the URL opens through the general opener.
                AppOpenLogic.getInstance().setChatListView(listItem.getChatListView());
                if (!AppOpenLogic.getInstance().tryOpenAgentUrl(context, mUrl)) {
                    CommonUtils.openUrl(context, mUrl, null);
                }

                // A URL containing the QR API path also marks BeepOrigin as coming from a chat
                // link; this check runs on the URL after any prefix has been added.
                if(mUrl.contains("im.baidu.com/api/qr?p=")) {
                    BeepOrigin.getInstance().setFromChatLink(true);
                }
                break;
        }
    }

}
