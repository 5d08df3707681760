/*
 * Renders a sent location message as a title and address card that opens a detail screen when
 * tapped. bindContent first hides both text views, then the location engine's dispatch call
 * reports title, address and coordinates through listener callbacks. onAll installs the click
 * handler, which passes the chat information, the coordinates, the name and the address to
 * ShowLocationDetailActivity.
 */
package com.baidu.hi.common.chat.listitem;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.activities.ShowLocationDetailActivity;
import com.baidu.hi.message.engine.LocationEngine;
import com.baidu.hi.message.engine.LocationItem;
import com.baidu.hi.message.engine.MsgEngine;
import com.baidu.hi.message.engine.TextItem;
import com.baidu.hi.utils.StringUtil;
import com.baidu.hi.widget.ChatListView;

/**
 * @Description : 聊天记录项
 */
public class RightLocationItem extends ChatListAppItem {
    TextView locationTitleView;
    TextView addressView;
    RelativeLayout locationContent;

    public RightLocationItem(Context context, int type, ChatListView chatListView) {
        super(context, type, chatListView);
        this.layoutRes = R.layout.chat_listitem_right_msg_location;
        this.type = 72;
    }

    @Override
    public View wrapView(View convertView) {
        // convertView is ignored; each call inflates a new layout and caches its views in the
        // fields.
        final View v = LayoutInflater.from(context).inflate(layoutRes, null);
        sendStatusView = v.findViewById(R.id.chat_item_right_send_error);
        sendingIcon = (ImageView) v.findViewById(R.id.chat_item_sending_display);
        locationContent = (RelativeLayout) v.findViewById(R.id.chat_item_right_location_content);
        locationTitleView = (TextView) v.findViewById(R.id.tv_title);
        addressView = (TextView) v.findViewById(R.id.tv_address);
        sendingIcon.setVisibility(View.GONE);

        v.setTag(this);
        return v;
    }

    @Override
    public View getContentView() {
        return locationContent;
    }

    @Override
    public View getExtraView() {
        return null;
    }

    @Override
    public View getBubbleView() {
        return null;
    }

    @Override
    public View getErrorIndicator() {
        return sendStatusView;
    }

    /**
     * INVISIBLE rather than GONE keeps the card's size while a view has nothing to show.
     */
    private void initView() {
        locationTitleView.setVisibility(View.INVISIBLE);
        addressView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void bindContent() {
        initView();
        super.setSendDisplay(chatInformation);
        MsgEngine msg = chatInformation.getMsgEngine();
        // The cast to LocationEngine relies on isLocation; other engines leave both text views
        // hidden and install no click handler.
        if (msg != null && msg.isLocation()) {
            LocationEngine location = (LocationEngine) msg;
            location.dispatch(new MsgEngine.LocationListener() {
                @Override
                public void onTitle(TextItem item) {
                    // The title always becomes visible, and a blank title falls back to the
                    // generic location text from resources.
                    RightLocationItem.this.locationTitleView.setVisibility(View.VISIBLE);
                    if (StringUtil.hasNonBlankText(item.getContent())) {
                        RightLocationItem.this.locationTitleView.setText(item.getContent());
                    } else {
                        RightLocationItem.this.locationTitleView.setText(context.getString(R.string.location_display_msg));
                    }

                }

                @Override
                public void onAddress(TextItem item) {
                    // A blank address leaves the address view invisible, as initView set it.
                    if (StringUtil.hasNonBlankText(item.getContent())) {
                        RightLocationItem.this.addressView.setVisibility(View.VISIBLE);
                        RightLocationItem.this.addressView.setText(item.getContent());
                    }
                }

                @Override
                public void onLocation(LocationItem con) {

                }

                @Override
                public void onAll(final TextItem nameItem, final TextItem addressItem, final LocationItem locationItem) {
                    // The listener captures all three items, so a click uses the values from this
                    // bind.
                    locationContent.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Stored in a static field before the activity starts, so the opened
                            // activity can read the chat information, which is not put into the
                            // Intent.
                            ShowLocationDetailActivity.chatInformation = chatInformation;
                            Intent i = new Intent(RightLocationItem.this.context, ShowLocationDetailActivity.class);
                            // Coordinates come from the location item; name and address come from
                            // the text items' raw content, without the fallback title used above.
                            i.putExtra("latitude", locationItem.getLatitude());
                            i.putExtra("longitude", locationItem.getLongitude());
                            i.putExtra("name", nameItem.getContent());
                            i.putExtra("address", addressItem.getContent());
                            RightLocationItem.this.context.startActivity(i);
                        }
                    });
                }
            });

        }
    }
}
