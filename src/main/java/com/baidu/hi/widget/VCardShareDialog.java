/*
 * Builds a confirmation dialog for sending a shared contact card to a target. It shows the card's
 * avatar, type label and name, and forwards the two button taps to the caller's callback. The
 * setters must be called before createDialog, which inflates the layout, fills the texts, sets the
 * avatar by content type and wires the buttons, in that order. initView reads vCard directly, so a
 * null card fails there. The returned Dialog is the one created in the constructor, and outside
 * taps do not close it.
 */
package com.baidu.hi.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.entity.ShareInfo;
import com.baidu.hi.logic.DialogLogic;
import com.baidu.hi.share.ContentType;
import com.baidu.hi.utils.ImageLoaderManager;
import com.baidu.hi.utils.ImageLoader2;

public class VCardShareDialog {
    private final Context context;
    private ShareInfo vCard;
    private String targetName;
    private String displayName;

    private CircleImageView headerView;
    private TextView typeView;
    private Button leftButton;
    private Button rightButton;
    private final Dialog dialog;

    final DialogLogic.DialogCallback callback;

    public VCardShareDialog(Context context, DialogLogic.DialogCallback callback) {
        this.context = context;
        this.callback = callback;
        dialog = new Dialog(context, R.style.hi_dialog_style);
    }

    public void setVCard(ShareInfo vCard) {
        this.vCard = vCard;
    }

    public void setTargetName(String targetName) {
        this.targetName = targetName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    private void initView() {
        dialog.setContentView(R.layout.vcard_share_dialog);
        TextView title = (TextView) dialog.findViewById(R.id.dialog_title);
        headerView = (CircleImageView) dialog.findViewById(R.id.vcard_header);
        typeView = (TextView) dialog.findViewById(R.id.vcard_type);
        TextView name = (TextView) dialog.findViewById(R.id.vcard_name);
        leftButton = (Button) dialog.findViewById(R.id.dialog_left_bt);
        rightButton = (Button) dialog.findViewById(R.id.dialog_right_bt);

        // targetName fills the placeholder in the send-to format string.
        title.setText(String.format(context.getResources().getString(R.string.vcard_share_dialog_send_to), targetName));
        // Friend cards show the caller-given display name; every other type uses the card title.
        if (vCard.getContentType() == ContentType.VCARDFRIEND) {
            name.setText(displayName);
        } else {
            name.setText(vCard.getTitle());
        }
    }

    private void initHead() {
        // Cards without a content type keep the layout's default avatar and type text.
        if (vCard == null || vCard.getContentType() == null)
            return;

        // Clears the center text, so only phone contacts show digits over the avatar.
        headerView.setCenterText(null);
        switch (vCard.getContentType()) {
            case VCARDFRIEND:
                typeView.setText(HiApplication.getInstance().getString(R.string.vcard_friend));
                // The image key is md5 + "." + time when an md5 exists, otherwise empty; md5
                // "ab12" with time 5 gives "ab12.5". param must parse as a long, or Long.valueOf
                // throws NumberFormatException.
                String key = "";
                if (!TextUtils.isEmpty(vCard.getContentMd5()))
                    key = vCard.getContentMd5() + "." + vCard.getContentTime();
                ImageLoader2.getInstance().loadImage(key,
                        R.drawable.default_headicon_online, headerView, Long.valueOf(vCard.param).longValue(), true
                        ,"VcardShareDialog");
                break;
            case VCARDGROUP:
                typeView.setText(HiApplication.getInstance().getString(R.string.vcard_group));
                String key2 = "";
                if (!TextUtils.isEmpty(vCard.getContentMd5()))
                    key2 = vCard.getContentMd5() + "." + vCard.getContentTime();
                ImageLoader2.getInstance().loadImageWithUrl(key2, vCard
                        .getTitle(), R.drawable.default_headicon_group, headerView, Long.valueOf(vCard.param).longValue()
                        , true, "groups");
                break;
            case VCARDPUBLIC:
                typeView.setText(HiApplication.getInstance().getString(R.string.vcard_public));
                // Public accounts load from the thumbnail URL when there is no base64 thumbnail.
                // Otherwise the decoded thumbnail bytes are drawn directly, and empty bytes leave
                // the avatar unchanged.
                if (vCard.getThumbBase64() == null || vCard.getThumbBase64().length() <= 0) {
                    ImageLoaderManager.getInstance().displayHeadiconPublic(vCard.getThumbUrl(), headerView);
                    break;
                }
                byte[] imageData = vCard.getThumbData();
                if (imageData != null && imageData.length > 0) {
                    headerView.setImageBitmap(BitmapFactory.decodeByteArray(imageData, 0, imageData.length));
                }
                break;
            case PHONE_CONTACT:
                typeView.setText(HiApplication.getInstance().getString(R.string.vcard_phone_contact));
                headerView.setFillColorResource(android.R.color.transparent);
                headerView.setImageResource(R.color.call_stranger_head);
                String number = vCard.getTitle();
                if (number != null) {
                    String str;
                    // Shows the last four characters of the title as the avatar text, so "5551234"
                    // gives "1234"; shorter titles are shown whole.
                    if (number.length() >= 4) {
                        str = number.substring(number.length() - 4);
                    } else {
                        str = number;
                    }
                    headerView.setCenterText(str);
                }
                break;
            default:
                break;
        }

    }

    private void initListener() {

        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The results of leftLogic and rightLogic are ignored, and this class never
                // dismisses the dialog, so closing is left to the callback.
                callback.leftLogic();
            }
        });

        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.rightLogic();
            }
        });

    }

    public Dialog createDialog() {
        initView();
        initHead();
        initListener();
        dialog.setCanceledOnTouchOutside(false);
        return dialog;

    }
}
