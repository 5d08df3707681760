/*
 * Renders each approval event as a list card: the source app's name and logo come from a cached
 * app lookup, the creation time is shown relative to the current day, and up to four key/value
 * rows come from the event's parsed message data. Rows are recycled through a holder kept in the
 * row's tag, so every bind resets the visibility, text and colors that an earlier item may have
 * changed. Deleting takes two taps: tapping the icon swaps it for a fading-in text, and tapping
 * that text reports the item to the OnDeleteListener, together with the adapter's owner id and
 * source type.
 */
package com.baidu.hi.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.bean.response.PinEventListResponse;
import com.baidu.hi.eapp.entity.EappEntity;
import com.baidu.hi.eapp.logic.EappLogic;
import com.baidu.hi.utils.ImageLoaderManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class ApprovalCardAdapter extends BaseAdapter {
    /**
     * ownerId and sourceType are not used for display; they are only passed back unchanged in
     * every onItemDelete call. The int sourceType from the constructor is widened to long here.
     */
    final long ownerId;
    final long sourceType;
    /**
     * Null until setItems is called, and getCount then reports 0 rows. setItems only swaps the
     * reference and makes no notify call itself.
     */
    private List<PinEventListResponse.PinEvent> items;
    private final Context context;
    final OnDeleteListener deleteListener;
    /**
     * Both formats use the device's default locale and are created once per adapter; formatTime
     * picks between them.
     */
    private final SimpleDateFormat dateTimeFormat;
    private final SimpleDateFormat timeFormat;
    private final LayoutInflater mInflater;

    public List<PinEventListResponse.PinEvent> getItems() {
        return items;
    }

    public void setItems(List<PinEventListResponse.PinEvent> items) {
        this.items = items;
    }

    public ApprovalCardAdapter(long ownerId, int sourceType,
                               @NonNull Context context, @NonNull OnDeleteListener deleteListener) {
        this.ownerId = ownerId;
        this.sourceType = sourceType;
        this.items = null;
        this.context = context;
        this.mInflater = LayoutInflater.from(context);
        this.dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
        this.timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        this.deleteListener = deleteListener;
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        // Assumes items has been set and position is below getCount.
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as its id, so ids do not stay with an item when the list
        // changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ApprovalViewHolder viewHolder = null;

        // Views are looked up only once per inflated row; recycled rows reuse the holder stored in
        // the tag.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_erp_approval_card, parent, false);

            viewHolder = new ApprovalViewHolder();
            viewHolder.icon = (ImageView) convertView.findViewById(R.id.card_icon);
            viewHolder.source = (TextView) convertView.findViewById(R.id.card_source);
            viewHolder.time = (TextView) convertView.findViewById(R.id.card_time);
            viewHolder.title = (TextView) convertView.findViewById(R.id.card_title);

            // first line
            viewHolder.firstLine = convertView.findViewById(R.id.first_line);
            viewHolder.firstLineKey = (TextView) convertView.findViewById(R.id.first_line_key);
            viewHolder.firstLineValue = (TextView) convertView.findViewById(R.id.first_line_value);
            // second line
            viewHolder.secondLine = convertView.findViewById(R.id.second_line);
            viewHolder.secondLineKey = (TextView) convertView.findViewById(R.id.second_line_key);
            viewHolder.secondLineValue = (TextView) convertView.findViewById(R.id.second_line_value);
            // third line
            viewHolder.thirdLine = convertView.findViewById(R.id.third_line);
            viewHolder.thirdLineKey = (TextView) convertView.findViewById(R.id.third_line_key);
            viewHolder.thirdLineValue = (TextView) convertView.findViewById(R.id.third_line_value);
            // forth line
            viewHolder.forthLine = convertView.findViewById(R.id.forth_line);
            viewHolder.forthLineKey = (TextView) convertView.findViewById(R.id.forth_line_key);
            viewHolder.forthLineValue = (TextView) convertView.findViewById(R.id.forth_line_value);

            // Each value view's original colors are captured right after inflation, before any
            // highlight is applied, so a recycled row can restore them when its new item is not
            // highlighted.
            viewHolder.firstLineValueColor = viewHolder.firstLineValue.getTextColors();
            viewHolder.secondLineValueColor = viewHolder.secondLineValue.getTextColors();
            viewHolder.thirdLineValueColor = viewHolder.thirdLineValue.getTextColors();
            viewHolder.forthLineValueColor = viewHolder.forthLineValue.getTextColors();

            viewHolder.deleteIcon = (ImageView) convertView.findViewById(R.id.delete_icon);
            viewHolder.deleteText = (TextView) convertView.findViewById(R.id.delete_text);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ApprovalViewHolder) convertView.getTag();
        }

        PinEventListResponse.PinEvent item = items.get(position);

        // App details come only from a cache lookup. When nothing is cached for this
        // agentId/corpId pair, the source name and icon are cleared here.
        EappEntity eapp = EappLogic.getInstance().getEappCached(item.agentId, item.corpId);
        if (eapp != null) {
            viewHolder.source.setText(eapp.getName());
            ImageLoaderManager.getInstance().displayEapp(eapp.getLogo(), viewHolder.icon);
        } else {
            viewHolder.source.setText("");
            viewHolder.icon.setImageDrawable(null);
        }

        // Every bind returns the delete control to its first state, with the icon shown and the
        // text hidden, because a recycled row may still show the text revealed for a previous
        // item. A fresh listener ties the click to this row's item.
        viewHolder.deleteIcon.setVisibility(View.VISIBLE);
        viewHolder.deleteText.setVisibility(View.GONE);
        viewHolder.deleteIcon.setOnClickListener(new DeleteClickListener(viewHolder.deleteIcon, viewHolder.deleteText, item));

        PinEventListResponse.MsgData data = item.parseMsgData();

        // The label is computed against the clock at bind time, so it only changes when the row is
        // bound again.
        String timestamp = formatTime(item.createTime, System.currentTimeMillis());
        viewHolder.time.setText(timestamp);
        viewHolder.title.setText(data.title);

        // first line
        if (data.content.size() >= 1) {
            // Rows are filled from content entries 0 to 3 in order, each only when content has
            // enough entries. With two entries, rows one and two are shown and rows three and four
            // are set to GONE, so a recycled row keeps no stale lines.
            JSONObject object = data.content.get(0);
            viewHolder.firstLine.setVisibility(View.VISIBLE);
            String keys = object.optString("key", "");
            // The key always ends with exactly one added colon: "Amount" becomes "Amount:",
            // "Amount:" stays as it is, and a missing key shows as ":".
            if (!keys.endsWith(":")) {
                keys += ":";
            }
            viewHolder.firstLineKey.setText(keys);
            viewHolder.firstLineValue.setText(object.optString("value", ""));
            // Only valueHighlight == 1 applies the c_1 color. Any other value, or a missing field
            // (default 0), restores the value's original text color.
            int highLight = object.optInt("valueHighlight", 0);
            if (highLight == 1) {
                viewHolder.firstLineValue.setTextColor(context.getResources().getColor(R.color.c_1));
            } else {
                viewHolder.firstLineValue.setTextColor(viewHolder.firstLineValueColor);
            }
        } else {
            viewHolder.firstLine.setVisibility(View.GONE);
        }

        // second line
        if (data.content.size() >= 2) {
            // Rows two to four repeat row one's steps with content[1] to content[3] and each row's
            // own saved color, so a change to one block must be made in all four.
            JSONObject object = data.content.get(1);
            viewHolder.secondLine.setVisibility(View.VISIBLE);
            String keys = object.optString("key", "");
            if (!keys.endsWith(":")) {
                keys += ":";
            }
            viewHolder.secondLineKey.setText(keys);
            viewHolder.secondLineValue.setText(object.optString("value", ""));
            int highLight = object.optInt("valueHighlight", 0);
            if (highLight == 1) {
                viewHolder.secondLineValue.setTextColor(context.getResources().getColor(R.color.c_1));
            } else {
                viewHolder.secondLineValue.setTextColor(viewHolder.secondLineValueColor);
            }
        } else {
            viewHolder.secondLine.setVisibility(View.GONE);
        }

        // third line
        if (data.content.size() >= 3) {
            JSONObject object = data.content.get(2);
            viewHolder.thirdLine.setVisibility(View.VISIBLE);
            String keys = object.optString("key", "");
            if (!keys.endsWith(":")) {
                keys += ":";
            }
            viewHolder.thirdLineKey.setText(keys);
            viewHolder.thirdLineValue.setText(object.optString("value", ""));
            int highLight = object.optInt("valueHighlight", 0);
            if (highLight == 1) {
                viewHolder.thirdLineValue.setTextColor(context.getResources().getColor(R.color.c_1));
            } else {
                viewHolder.thirdLineValue.setTextColor(viewHolder.thirdLineValueColor);
            }
        } else {
            viewHolder.thirdLine.setVisibility(View.GONE);
        }

        // forth line
        if (data.content.size() >= 4) {
            JSONObject object = data.content.get(3);
            viewHolder.forthLine.setVisibility(View.VISIBLE);
            String keys = object.optString("key", "");
            if (!keys.endsWith(":")) {
                keys += ":";
            }
            viewHolder.forthLineKey.setText(keys);
            viewHolder.forthLineValue.setText(object.optString("value", ""));
            int highLight = object.optInt("valueHighlight", 0);
            if (highLight == 1) {
                viewHolder.forthLineValue.setTextColor(context.getResources().getColor(R.color.c_1));
            } else {
                viewHolder.forthLineValue.setTextColor(viewHolder.forthLineValueColor);
            }
        } else {
            viewHolder.forthLine.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * Holds the views found once per inflated row, plus each value view's default colors captured
     * at inflation.
     */
    static class ApprovalViewHolder {
        ImageView icon;
        TextView source;
        ImageView deleteIcon;
        TextView deleteText;
        TextView time;
        TextView title;
        View firstLine;
        TextView firstLineKey;
        TextView firstLineValue;
        View secondLine;
        TextView secondLineKey;
        TextView secondLineValue;
        View thirdLine;
        TextView thirdLineKey;
        TextView thirdLineValue;
        View forthLine;
        TextView forthLineKey;
        TextView forthLineValue;
        ColorStateList firstLineValueColor;
        ColorStateList secondLineValueColor;
        ColorStateList thirdLineValueColor;
        ColorStateList forthLineValueColor;
    }

    /**
     * Returns the yestoday string plus HH:mm for the calendar day before currentTimeMillis, HH:mm
     * alone for the same day, and yyyy-MM-dd HH:mm otherwise, comparing day-of-year and year in
     * the default time zone. For example, with now at 09:00, an event at 23:30 the previous day
     * gives the yestoday string plus " 23:30", and one at 08:10 today gives "08:10".
     */
    public String formatTime(long timestamp, long currentTimeMillis) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date(timestamp));

        Calendar now = Calendar.getInstance();
        now.setTime(new Date(currentTimeMillis));

        Calendar lastDay = Calendar.getInstance();
        lastDay.setTime(new Date(currentTimeMillis));
        // Subtracting a day through Calendar rolls over year boundaries: on the first day of a
        // year, lastDay lands on the last day of the previous year, which is why lastDay's YEAR is
        // compared rather than now's.
        lastDay.add(Calendar.DAY_OF_YEAR, -1);

        if (cal.get(Calendar.DAY_OF_YEAR) == lastDay.get(Calendar.DAY_OF_YEAR)
                && cal.get(Calendar.YEAR) == lastDay.get(Calendar.YEAR)) {
            return context.getString(R.string.yestoday) + " " + timeFormat.format(timestamp);
        } else if (cal.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR)
                && cal.get(Calendar.YEAR) == now.get(Calendar.YEAR)) {
            return timeFormat.format(timestamp);
        } else {
            // Older days, and any later day such as a future timestamp, get the full date and
            // time.
            return dateTimeFormat.format(timestamp);
        }
    }

    /**
     * A new listener is built on each bind with the row's own views and item, so the delete
     * reported is for the item shown when the icon was tapped.
     */
    private class DeleteClickListener implements View.OnClickListener {

        final ImageView deleteIcon;
        final TextView deleteText;
        final PinEventListResponse.PinEvent item;

        DeleteClickListener(ImageView deleteIcon, TextView deleteText,
                            PinEventListResponse.PinEvent item) {
            this.deleteIcon = deleteIcon;
            this.deleteText = deleteText;
            this.item = item;
        }

        @Override
        public void onClick(View v) {
            // The first tap only reveals the confirmation text; nothing is reported yet.
            deleteIcon.setVisibility(View.GONE);
            deleteText.setVisibility(View.VISIBLE);

            // Fades the text in from fully transparent to opaque over 500 ms along an
            // accelerate-decelerate curve.
            AlphaAnimation animation = new AlphaAnimation(0, 1);
            animation.setInterpolator(new AccelerateDecelerateInterpolator());
            animation.setDuration(500);
            deleteText.setAnimation(animation);
            animation.start();

            // The second tap reports the deletion; the adapter itself does not remove the item
            // from items.
            deleteText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteListener.onItemDelete(ownerId, sourceType, item);
                }
            });
        }
    }

    /**
     * Receives the adapter's ownerId and sourceType along with the event whose delete text was
     * tapped.
     */
    public interface OnDeleteListener {
        void onItemDelete(long ownerId, long sourceType, PinEventListResponse.PinEvent item);
    }
}
