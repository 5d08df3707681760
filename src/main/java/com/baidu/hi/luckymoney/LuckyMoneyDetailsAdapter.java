/*
 * Feeds a ListView with rows of lucky money detail items, each showing a name, an avatar, a time,
 * an amount or status text and a "best" marker. addItems appends a page and refreshes the list,
 * while clear empties the backing list without refreshing. For names and avatars, each row first
 * tries the contact record from ContactManager and falls back to the item's own fields. Rows with
 * no contact get a second avatar load that enableAvatarLoad and disableAvatarLoad switch on or
 * off.
 */
package com.baidu.hi.luckymoney;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.entity.Friend;
import com.baidu.hi.logic.ContactManager;
import com.baidu.hi.luckymoney.logic.LuckyMoneyDetailsItem;
import com.baidu.hi.utils.DateUtils;
import com.baidu.hi.utils.ImageLoader2;

import java.util.ArrayList;
import java.util.List;

class LuckyMoneyDetailsAdapter extends BaseAdapter {

    private final Context mContext;
    private final ListView listView;
    private final List<LuckyMoneyDetailsItem> items;

    /**
     * Gates only the extra loadLuckyMoneyAvatar call for rows whose uid has no Friend. It starts
     * true, so that call runs until disableAvatarLoad is called.
     */
    private boolean avatarLoadEnabled = true;

    /**
     * These three day strings are computed once, when the adapter is built. formatTime matches
     * them as prefixes of each formatted time, so the labels follow the dates as they were at
     * construction.
     */
    private final String today = DateUtils.getToday();
    private final String yesterday = DateUtils.getYesterday();
    private final String dayBeforeYesterday = DateUtils.getDayBeforeYesterday();

    public LuckyMoneyDetailsAdapter(Context context, ListView listView) {
        mContext = context;
        this.listView = listView;
        items = new ArrayList<LuckyMoneyDetailsItem>();
    }

    /**
     * Appends rather than replaces, so paging callers can add page after page.
     * notifyDataSetChanged makes the ListView rebind its visible rows.
     */
    public void addItems(List<LuckyMoneyDetailsItem> newItems) {
        items.addAll(newItems);

        //刷新
        notifyDataSetChanged();
    }

    /**
     * Does not notify the list. The rows on screen keep their old views until the next addItems or
     * another notify.
     */
    public void clear() {
        items.clear();
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id names a row slot rather than a particular item
        // once the list is cleared and refilled.
        return position;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Holder pattern: the layout is inflated and its views are looked up only for a new row. A
        // recycled convertView reuses the holder stored in its tag.
        if (convertView == null) {
            holder = new ViewHolder();

            // With a null parent, the layout params of the inflated root are not applied; the
            // SuppressLint silences the matching lint warning.
            convertView = LayoutInflater.from(mContext).inflate(R.layout.lucky_money_detail_item, null);

            holder.avatarView = (ImageView) convertView.findViewById(R.id.iv_avatar);
            holder.displayName = (TextView) convertView.findViewById(R.id.txt_displayname);
            holder.timeText = (TextView) convertView.findViewById(R.id.txt_time);

            holder.moneyText = (TextView) convertView.findViewById(R.id.txt_money);

            holder.luckyLayout = (LinearLayout) convertView.findViewById(R.id.layout_lucky);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        LuckyMoneyDetailsItem item = items.get(position);

        Friend f = ContactManager.getInstance().getFriend(item.getUid());
        if (f != null) {

            String fDisplayName = f.getShowName();
            // A contact with an empty show name still falls back to the name carried by the item.
            if (!TextUtils.isEmpty(fDisplayName)) {
                holder.displayName.setText(fDisplayName);
            } else {
                holder.displayName.setText(item.getDisplayName());
            }

            ImageLoader2.getInstance().loadImage(f.headMd5, R.drawable.default_headicon_online,
                    holder.avatarView, item.getUid(), true, "LuckyMoneyGettersAdapter");

        } else {
            holder.displayName.setText(item.getDisplayName());

            ImageLoader2.getInstance().loadImage(item.getHeaderMd5(),
                    R.drawable.default_headicon_online, holder.avatarView,
                    item.getUid(), true, "LuckyMoneyGettersAdapter");
            // Runs after the normal load from the item's header md5 and also receives the name
            // view and the ListView. disableAvatarLoad suppresses only this second call.
            if (avatarLoadEnabled) {
                ImageLoader2.getInstance().loadLuckyMoneyAvatar(
                        R.drawable.default_headicon_online, holder.avatarView,
                        holder.displayName, item.getUid(), listView, "LuckyMoneyGettersAdapter");
            }
        }

        // The time label is built from the value returned by getAmount, which formatTime reads as
        // epoch milliseconds.
        holder.timeText.setText(formatTime(item.getAmount()));

        String tempMoneyText = mContext.getString(R.string.lucky_money_item_num);
        // Only for type 3 can the status replace the amount: status 2 shows the waiting-to-open
        // text and status 4 the expired text. Every other case formats getGetMoney through the
        // lucky_money_item_num pattern.
        if (item.getType() == 3) {
            if (item.getStatus()== 2) {
                holder.moneyText.setText(mContext.getText(R.string.lucky_money_like_waiting_open));
            } else if (item.getStatus() == 4) {
                holder.moneyText.setText(mContext.getText(R.string.lucky_money_like_waiting_expired));
            } else {
                holder.moneyText.setText(String.format(tempMoneyText, item.getGetMoney()));
            }
        } else {
            holder.moneyText.setText(String.format(tempMoneyText, item.getGetMoney()));
        }

        // Both branches set the visibility because rows are recycled; without the GONE branch, a
        // reused row would keep the previous item's best marker.
        if (item.isBest()) {
            holder.luckyLayout.setVisibility(View.VISIBLE);
        } else {
            holder.luckyLayout.setVisibility(View.GONE);
        }

        return convertView;
    }


    public void enableAvatarLoad() {
        avatarLoadEnabled = true;
    }

    public void disableAvatarLoad() {
        avatarLoadEnabled = false;
    }

    /**
     * The pattern yields 16 characters, and substring(10) keeps " HH:mm" with its leading space. A
     * time on today's date becomes the today label plus " HH:mm"; a date older than the day before
     * yesterday drops the first two year digits and reads "yy-MM-dd HH:mm".
     */
    private String formatTime(long time) {
        String timeStr = DateUtils.formatTimeMillis(time, "yyyy-MM-dd HH:mm");

        if (timeStr.startsWith(today)) {
            timeStr = mContext.getString(R.string.chat_item_date_today) + timeStr.substring(10);
        } else if (timeStr.startsWith(yesterday)) {
            timeStr = mContext.getString(R.string.chat_item_date_yesterday) + timeStr.substring(10);
        } else if (timeStr.startsWith(dayBeforeYesterday)) {
            timeStr = mContext.getString(R.string.day_before_yestoday) + timeStr.substring(10);
        } else {
            timeStr = timeStr.substring(2);
        }

        return timeStr;
    }

    /**
     * Caches the five views of one inflated row and is stored as that row's tag.
     */
    final class ViewHolder {
        ImageView avatarView;
        TextView displayName;
        TextView timeText;
        TextView moneyText;

        LinearLayout luckyLayout;
    }

}
