/*
 * Renders an incoming location message in a chat list row as a title, an address and a tap target
 * that opens a location detail screen. wrapView inflates the layout and caches the views.
 * bindContent hides the title and address and refreshes the avatar and name. When the engine is a
 * location engine, it lets the engine dispatch title, address and combined callbacks, which fill
 * the texts and install the click handler.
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
 * Title:聊天界面位置消息
 */
public class LeftLocationItem extends BaseChatListItem {

    TextView titleText;
    TextView addressText;
    RelativeLayout locationContent;

    public LeftLocationItem(final Context context, final int viewType, final ChatListView listView) {
        super(context, viewType, listView);
        layoutRes = R.layout.chat_listitem_left_msg_location;
        type = 73;
    }

    /**
     * Uses INVISIBLE rather than GONE, so both lines keep their space while hidden.
     */
    private void initView() {
        titleText.setVisibility(View.INVISIBLE);
        addressText.setVisibility(View.INVISIBLE);

    }

    @Override
    public void bindContent() {
        initView();
        super.updateHeadImage(chatInformation);
        updateContactNameText(chatInformation);

        MsgEngine item = chatInformation.getMsgEngine();
        if (item != null && item.isLocation()) {
            LocationEngine locationEngine = (LocationEngine) item;

            locationEngine.dispatch(new MsgEngine.LocationListener() {
                @Override
                public void onAddress(TextItem item) {
                    // Only a non-blank address is shown. Otherwise the line stays invisible, as
                    // initView left it.
                    if (StringUtil.hasNonBlankText(item.getContent())) {
                        addressText.setVisibility(View.VISIBLE);
                        addressText.setText(item.getContent());
                    }
                }

                @Override
                public void onTitle(TextItem item) {
                    // The title line is always shown, and a blank title falls back to a generic
                    // location string.
                    titleText.setVisibility(View.VISIBLE);
                    if (StringUtil.hasNonBlankText(item.getContent())) {
                        titleText.setText(item.getContent());
                    } else {
                        titleText.setText(context.getString(R.string.location_display_msg));
                    }
                }

                @Override
                public void onLocation(LocationItem item) {

                }

                @Override
                public void onAll(final TextItem title, final TextItem address, final LocationItem location) {
                    // The click handler is installed only here, where the title, address and
                    // coordinates arrive together.
                    locationContent.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The chat record is handed to the detail screen through a static
                            // field, while the coordinates, name and address travel as intent
                            // extras. The name extra is the raw title content, not the fallback
                            // string.
                            ShowLocationDetailActivity.chatInformation = chatInformation;
                            Intent intent = new Intent(context, ShowLocationDetailActivity.class);
                            intent.putExtra("latitude", location.getLatitude());
                            intent.putExtra("longitude", location.getLongitude());
                            intent.putExtra("name", title.getContent());
                            intent.putExtra("address", address.getContent());
                            context.startActivity(intent);

                        }
                    });
                }
            });

        }

    }

    @Override
    public View wrapView(final View convertView) {
        // Ignores convertView and inflates a fresh layout each time.
        final View view = LayoutInflater.from(context).inflate(layoutRes, null);
        statusIcon = (ImageView) view.findViewById(R.id.chat_item_left_text_head);
        displayName = (TextView) view.findViewById(R.id.chat_item_left_text_nickname);
        locationContent = (RelativeLayout) view.findViewById(R.id.chat_item_left_location_content);
        titleText = (TextView) view.findViewById(R.id.tv_title);
        addressText = (TextView) view.findViewById(R.id.tv_address);
        view.setTag(this);
        return view;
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
    public View getContentView() {
        return locationContent;
    }

}
