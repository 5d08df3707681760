/*
 * A chat list row that shows a message's display time as a separator. wrapView creates dateText,
 * which bindContent then fills.
 */
package com.baidu.hi.common.chat.listitem;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.widget.ChatListView;

/**
 * 时间item
 */
public class DateItem extends ChatListItemBase {

    private TextView dateText;

    public DateItem(final Context context, final int type, final ChatListView chatListView) {
        super(context, type, chatListView);

        layoutRes = R.layout.chat_listitem_date;
        // The type is fixed at 6, whatever value was passed in.
        this.type = 6;
    }

    @Override
    public void bindContent() {
        // The size adds the user's text scale to a 12 dip base; a scale of 2 gives 14 dip.
        dateText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12 + getTextScale());
        dateText.setText(chatInformation.getDisplayTime());
    }

    @Override
    public View wrapView(final View originView) {
        View view = LayoutInflater.from(context).inflate(layoutRes, null);
        dateText = (TextView) view.findViewById(R.id.chat_item_text_date);
        view.setTag(this);
        return view;
    }
}
