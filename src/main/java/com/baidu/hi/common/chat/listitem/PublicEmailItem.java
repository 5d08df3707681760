/*
 * Shows a public email notice in the chat list as a bubble with the sender and the subject.
 * wrapView inflates the layout and keeps the container and both text views. bindContent then
 * parses the message body as JSON into an email notification, fills the two texts and sizes them.
 * getBubbleView returns the container as the item's bubble.
 */
package com.baidu.hi.common.chat.listitem;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.email.models.EmailMsgNotify;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.widget.ChatListView;

import org.json.JSONException;
import org.json.JSONObject;

public class PublicEmailItem extends ChatListItemBase {

    private static final float[] textSizes = new float[]{18, 16};

    private RelativeLayout containerLayout;
    private TextView senderText;
    private TextView subjectText;

    public PublicEmailItem(Context context, int position, ChatListView view) {
        super(context, position, view);
        layoutRes = R.layout.chat_listitem_public_email;
        // Item type code 47, with the email layout.
        type = 47;
    }

    @Override
    public void bindContent() {
        try {
            // A body that is not valid JSON is logged, and both text filling and sizing are
            // skipped, so the views stay as inflated.
            JSONObject jsonObject = new JSONObject(chatInformation.getMsgBody());
            EmailMsgNotify emailMsgNotify = EmailMsgNotify.fromJson(jsonObject);
            // When fromJson yields null, the texts keep their inflated content, but the sizes
            // below are still applied.
            if (emailMsgNotify != null) {
                senderText.setText(emailMsgNotify.getSender());
                subjectText.setText(emailMsgNotify.getSubject());
            }
            // Sizes are in dp: 18dp for the sender and 16dp for the subject,
            // plus the text-scale offset.
            senderText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizes[0] + getTextScale());
            subjectText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizes[1] + getTextScale());
        } catch (JSONException e) {
            LogUtil.d("ChatListitemPublicEmail", "NotifyMail::Shown email msg has json exception. ");
            e.printStackTrace();
        }
    }

    @Override
    public View wrapView(View itemView) {
        // Inflates a fresh layout without a parent, ignoring the passed-in view.
        itemView = LayoutInflater.from(context).inflate(layoutRes, null);

        containerLayout = (RelativeLayout) itemView.findViewById(R.id.container);
        senderText = (TextView) itemView.findViewById(R.id.sender);
        subjectText = (TextView) itemView.findViewById(R.id.subject);

        itemView.setTag(this);
        return itemView;
    }

    @Override
    public View getBubbleView() {
        // The bubble is the container found in wrapView, so it is null until wrapView has run.
        return containerLayout;
    }
}
