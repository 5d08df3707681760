package com.baidu.hi.common.chat.listitem;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.eapp.entity.DepartmentEntity;
import com.baidu.hi.entity.Friend;
import com.baidu.hi.entity.Group;
import com.baidu.hi.entity.ShareInfo;
import com.baidu.hi.entity.ShareAppInfo;
import com.baidu.hi.logic.ContactManager;
import com.baidu.hi.logic.GroupLogic;
import com.baidu.hi.logic.ShareLogic;
import com.baidu.hi.share.ContentType;
import com.baidu.hi.utils.ImageLoader2;
import com.baidu.hi.utils.ImageLoaderManager;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.widget.ChatListView;
import com.baidu.hi.widget.CircleImageView;

import java.util.List;

/**
 * 右侧名片 ListItem
 *
 */
public class RightVcardListItem extends ChatListAppItem implements ShareLogic.ShareInfoCallback {
    /**
     * Base sizes in dp for typeText, titleText and nameText, in that order; each gets the text
     * scale added.
     */
    private static final float[] textSizes = {14F, 16F, 14F};
    private LinearLayout shareLayout;
    private TextView typeText;
    private TextView titleText;
    private CircleImageView headerImage;
    private TextView nameText;
    private ImageView corpLogo;

    /**
     * 创建 RightVcardListItem.
     */
    public RightVcardListItem(Context context, int type, ChatListView chatListView) {
        super(context, type, chatListView);
        this.layoutRes = R.layout.chat_listitem_right_vcard_new;
        this.type = 28;
    }

    @SuppressLint({"ResourceAsColor", "SetTextI18n"})
    @Override
    public void bindContent() {
        final ShareInfo shareInfo = (ShareInfo) chatInformation.getShareMessage();
        if (shareInfo != null && !TextUtils.isEmpty(shareInfo.param)) {
            // Stays 0 when parsing fails for a phone contact, which is the only type allowed past
            // a bad param.
            long uid = 0L;
            try {
                uid = Long.valueOf(shareInfo.param);
            } catch (Exception e) {
                // For other types a bad param shows the placeholder and returns early, so text
                // sizes, head icon and send display are not updated.
                if (shareInfo.getContentType() != ContentType.PHONE_CONTACT) {
                    String msg = "shareInfo.param is illegal";
                    corpLogo.setVisibility(View.GONE);
                    typeText.setText(HiApplication.getInstance().getString(R.string.vcard_op));
                    titleText.setText(HiApplication.getInstance().getString(R.string.vcard_op));
                    nameText.setVisibility(View.GONE);
                    headerImage.setImageResource(R.drawable.default_headicon_online);
                    LogUtil.E("ChatListitemRightVcard", "ChatListitemRightVcard::setViewParamAccordingtoChatData::" + msg);
                    return;
                } else {
                    LogUtil.D("ChatListitemRightVcard", "ChatListitemRightVcard::shareInfo.param is illegal and contentType is phoneContact");
                }
            }

            // A null or whitespace-only title falls back to the generic card text. Branches below
            // may overwrite it.
            if (shareInfo.getTitle() == null || shareInfo.getTitle().trim().length() == 0) {
                titleText.setText(HiApplication.getInstance().getString(R.string.vcard));
            } else {
                titleText.setText(shareInfo.getTitle());
            }

            switch (shareInfo.getContentType()) {
                case VCARDFRIEND:
                    corpLogo.setVisibility(View.GONE);
                    nameText.setText(context.getResources().getString(R.string.vcard_account_prefix) + shareInfo.getDigest());
                    // Passed to displayVCardFriend so it can also fill the title when the share
                    // carried none.
                    boolean needSetFriendTitle = false;
                    if (TextUtils.isEmpty(shareInfo.getTitle())) {
                        nameText.setVisibility(View.GONE);
                        needSetFriendTitle = true;
                    } else {
                        nameText.setVisibility(View.VISIBLE);
                        nameText.setText(context.getResources().getString(R.string.vcard_account_prefix) + shareInfo.getDigest());
                    }
                    // Looks up the friend locally by the parsed id. When found, its display name
                    // replaces the title.
                    Friend f = ContactManager.getInstance().getFriend(uid);
                    if (f != null) {
                        titleText.setText(f.getShowName());
                        // Only corporate users see the department line. It uses the first locally
                        // known department, or asks ShareLogic to fill it when there are none.
                        if (AccountUtil.getInstance().getNowUser().isCorpUser()) {
                            List<DepartmentEntity> departs = f.getDepartments();
                            if (departs != null && departs.size() > 0) {
                                corpLogo.setVisibility(View.VISIBLE);
                                nameText.setVisibility(View.VISIBLE);
                                nameText.setText(context.getResources().getString(R.string.vcard_group_dept_prefix) + departs.get(0).getDepartmentName());
                            } else {
                                ShareLogic.getInstance().displayVCardDept(uid, nameText, corpLogo);
                            }
                        }
                    } else {
                        // For an unknown friend, ShareLogic fills the title, name line and logo.
                        ShareLogic.getInstance().displayVCardFriend(uid, titleText, nameText, corpLogo, needSetFriendTitle);
                    }
                    typeText.setText(HiApplication.getInstance().getString(R.string.vcard_friend));
                    // The avatar key is the content MD5 plus ".jpg". For example, an MD5 of "abc"
                    // gives "abc.jpg"; with no MD5 the key stays empty.
                    String avatar = "";
                    if (!TextUtils.isEmpty(shareInfo.getContentMd5())) {
                        avatar = shareInfo.getContentMd5() + ".jpg";
                    }
                    LogUtil.i("VCardShare", avatar);
                    // Parses param again as the id for the loader. It is known to be numeric here,
                    // because a failed parse for this type already returned.
                    ImageLoader2.getInstance().loadImage(avatar, R.drawable.default_headicon_online,
                        headerImage, Long.valueOf(shareInfo.param).longValue(), true, "chat_head");
                    break;
                // Topic and group cards share this branch and its group avatar default.
                case VCARDTOPIC:
                case VCARDGROUP:

                    corpLogo.setVisibility(View.GONE);
                    nameText.setText(context.getResources().getString(R.string.vcard_group_account_prefix) + shareInfo.param);
                    Group group = GroupLogic.getInstance().getGroup(uid);
                    // The logo appears only when the group is known locally, the current user is a
                    // corporate user and the group's corpId equals 1.
                    if (group != null && AccountUtil.getInstance().getNowUser().isCorpUser() && group.corpId == 1) {
                        corpLogo.setVisibility(View.VISIBLE);
                    }
                    typeText.setText(HiApplication.getInstance().getString(R.string.vcard_group));
                    String avatar2 = "";
                    if (!TextUtils.isEmpty(shareInfo.getContentMd5())) {
                        avatar2 = shareInfo.getContentMd5() + ".jpg";
                    }
                    LogUtil.i("VCardShare", avatar2);
                    // Unlike the friend branch, the title is also passed to the loader here.
                    ImageLoader2.getInstance().loadImageWithUrl(avatar2, shareInfo.getTitle(), R.drawable.default_headicon_group,
                        headerImage, Long.valueOf(shareInfo.param).longValue(), true, "groups");
                    break;
                case VCARDPUBLIC:
                    nameText.setText(shareInfo.getDigest());
                    corpLogo.setVisibility(View.GONE);
                    typeText.setText(HiApplication.getInstance().getString(R.string.vcard_public));
                    // An inline base64 thumbnail is decoded and shown when present. If it decodes
                    // to no bytes, the image is left as it was. Without inline data, the thumbnail
                    // URL is loaded instead.
                    if (shareInfo.getThumbBase64() != null && shareInfo.getThumbBase64().length() > 0) {
                        byte[] headicon = shareInfo.getThumbData();
                        if (headicon != null && headicon.length > 0) {
                            headerImage.setImageBitmap(BitmapFactory.decodeByteArray(headicon, 0, headicon.length));
                        }
                    } else {
                        ImageLoaderManager.getInstance().displayHeadiconPublic(shareInfo.getThumbUrl(), headerImage);
                    }
                    break;
                case PHONE_CONTACT:
                    corpLogo.setVisibility(View.GONE);
                    typeText.setText(HiApplication.getInstance().getString(R.string.vcard_phone_contact));
                    nameText.setVisibility(View.GONE);
                    // Phone contacts get a transparent fill and a plain colour, with text drawn in
                    // the centre.
                    headerImage.setFillColorResource(android.R.color.transparent);
                    headerImage.setImageResource(R.color.call_stranger_head);

                    String phoneNumber = shareInfo.getTitle();
                    if (phoneNumber != null) {
                        // Titles of four or more characters keep only their last four; for example
                        // "5551234" shows "1234". Shorter titles are shown whole.
                        if (phoneNumber.length() >= 4) {
                            phoneNumber = phoneNumber.substring(phoneNumber.length() - 4);
                        }

                        headerImage.setCenterText(phoneNumber);
                    }
                    break;
                default:
                    break;
            }

            // Reached for every content type, including ones the switch ignores, as long as the
            // early return was not taken.
            typeText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizes[0] + getTextScale());
            titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizes[1] + getTextScale());
            nameText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizes[2] + getTextScale());

            super.loadHeadIcon();
            super.setSendDisplay(chatInformation);
        } else {
            // Same placeholder as the bad-param case, also without updating sizes, head icon or
            // send display.
            corpLogo.setVisibility(View.GONE);
            typeText.setText(HiApplication.getInstance().getString(R.string.vcard_op));
            titleText.setText(HiApplication.getInstance().getString(R.string.vcard_op));
            nameText.setVisibility(View.GONE);
            headerImage.setImageResource(R.drawable.default_headicon_online);
        }
    }

    @Override
    public View getBubbleView() {
        return shareLayout;
    }

    @Override
    public View getContentView() {
        return shareLayout;
    }

    @Override
    public View getErrorIndicator() {
        return sendStatusView;
    }

    @Override
    public View getExtraView() {
        return null;
    }

    @Override
    public View wrapView(View parent) {
        View returnView;
        returnView = LayoutInflater.from(context).inflate(layoutRes, null);

        titleText = (TextView) returnView.findViewById(R.id.vcard_title);
        nameText = (TextView) returnView.findViewById(R.id.vcard_name);
        typeText = (TextView) returnView.findViewById(R.id.vcard_type);
        shareLayout = (LinearLayout) returnView.findViewById(R.id.chat_item_right_share_layout);
        sendStatusView = returnView.findViewById(R.id.chat_item_right_send_error);
        sendingIcon = (ImageView) returnView.findViewById(R.id.chat_item_sending_display);
        headerImage = (CircleImageView) returnView.findViewById(R.id.vcard_header);
        corpLogo = (ImageView) returnView.findViewById(R.id.corp_logo);
        returnView.setTag(this);

        return returnView;
    }

    @Override
    public void onInfoReceived(ShareAppInfo response) {
    }

    @Override
    public void onFail(int errorCode, String errMsg) {
    }

}
