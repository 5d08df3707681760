/*
 * Base list adapter for per-group or per-topic message settings, with one nested subclass for
 * Group items and one for Topic items. The constructor and updateItems sort the incoming list in
 * place by scheme, then by name, and keep their own copy. Subclasses supply the scheme, the sort
 * name and the row binding. Each row shows a divider header before the first item of a scheme run,
 * with schemes 2 and 4 treated as one. A click on a row redraws its scheme icon and passes the
 * item id and scheme to the GroupEventListener.
 */
package com.baidu.hi.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.activities.GroupSetting;
import com.baidu.hi.entity.Group;
import com.baidu.hi.entity.Topic;
import com.baidu.hi.utils.ImageLoader2;
import com.baidu.hi.utils.StatEventReportUtil;
import com.baidu.hi.utils.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public abstract class GroupSettingAdapter <T> extends BaseAdapter {

    /**
     * The sorted copy shown by the list; the constructor or the Runnable posted from updateItems
     * replaces its whole contents.
     */
    final List<T> items = new ArrayList<T>();

    private final Context context;

    /**
     * Receives row clicks through SchemeClickListener; when it is null, clicks do nothing.
     */
    final GroupSetting.GroupEventListener listener;

    /**
     * Used only to post updates to the list's thread; with a null ListView, updateItems changes
     * nothing shown.
     */
    private final ListView listView;

    GroupSettingAdapter(Context context, ListView listView,
                        List<T> items, GroupSetting.GroupEventListener listener) {
        this.context = context;
        this.items.clear();
        if (items != null) {
            // The caller's list is sorted in place before it is copied.
            sortItems(items);
            this.items.addAll(items);
        }
        this.listener = listener;
        this.listView = listView;
    }

    /**
     * For schemes 1 to 5 the order is 1, then 2 and 4 mixed together, then 5, then 3; within one
     * group, names compare as strings.
     */
    private void sortItems(List<T> items) {
        Collections.sort(items, new Comparator<T>() {
            @Override
            public int compare(T lhs, T rhs) {
                int result = -1;
                int lScheme = getScheme(lhs);
                int rScheme = getScheme(rhs);
                // schemes 2 and 4 are ordered as one group, sorted by name
                if (lScheme == rScheme
                    || (lScheme == 2 && rScheme == 4)
                    || (rScheme == 2 && lScheme == 4)) {
                    String lName = getSortName(lhs);
                    String rName = getSortName(rhs);
                    // Empty or null names go after named items, and two empty names compare equal.
                    if (TextUtils.isEmpty(lName) && TextUtils.isEmpty(rName)) {
                        result = 0;
                    } else if (TextUtils.isEmpty(lName)) {
                        result = 1;
                    } else if (TextUtils.isEmpty(rName)) {
                        result = -1;
                    } else {
                        result = lName.compareTo(rName);
                    }
                } else if (rScheme == 3
                           || (rScheme == 5 && lScheme != 3)
                           || ((rScheme == 2 || rScheme == 4) && lScheme == 1)) {
                    // lhs goes first when rhs is 3, when rhs is 5 and lhs is not 3, or when rhs is
                    // 2 or 4 and lhs is 1. Example: lScheme 3 with rScheme 5 meets none of these,
                    // so 1 is returned and the scheme 5 item comes first.
                    result = -1;
                } else {
                    result = 1;
                }
                return result;
            }
        });
    }

    protected abstract int getScheme(T item);

    protected abstract String getSortName(T item);

    /**
     * Decides whether a row starts a new scheme section. Position 0 and a row after a null item
     * get a divider, a null item itself gets none, and otherwise the schemes of this row and the
     * one before are compared with 4 mapped to 2. Example: previous 2 and current 4 give no
     * divider; previous 1 and current 2 give one.
     */
    boolean isDividerNeeded(int position) {
        boolean result = true;
        if (position == 0) {
            result = true;
        } else {
            T prevObject = (T) getItem(position - 1);
            T object = (T) getItem(position);
            if (prevObject == null) {
                result = true;
            } else {
                if (object == null) {
                    result = false;
                } else {
                    int prevScheme = getScheme(prevObject);
                    prevScheme = (prevScheme == 4) ? 2 : prevScheme;
                    int scheme = getScheme(object);
                    scheme = (scheme == 4) ? 2 : scheme;
                    result = prevScheme != scheme;
                }
            }
        }
        return result;
    }

    /**
     * Sorts the caller's list in place on the calling thread, then posts the swap and
     * notifyDataSetChanged to the ListView, so the adapter's list changes on the thread that draws
     * it; a null list clears the adapter.
     */
    public void updateItems(final List<T> items) {
        if (items != null) {
            sortItems(items);
        }
        if (listView != null) {
            listView.post(new Runnable() {
                @Override
                public void run() {
                    if (items != null) {
                        GroupSettingAdapter.this.items.clear();
                        GroupSettingAdapter.this.items.addAll(items);
                        notifyDataSetChanged();
                    } else {
                        GroupSettingAdapter.this.items.clear();
                        notifyDataSetChanged();
                    }
                }
            });
        }
    }

    /**
     * Clicks are handled instead by the OnClickListener that bindView sets on each row view.
     */
    @Override
    public boolean isEnabled(int position) {
        // items are not selectable
        return false;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        // Out-of-range positions give null, which isDividerNeeded handles explicitly.
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View retView = convertView;
        if (retView == null) {
            retView = View.inflate(context, R.layout.setting_group_item, null);
        }
        // A holder is created whenever the view has no tag, not only right after inflating;
        // bindView then fills the row.
        GroupSettingViewHolder holder = (GroupSettingViewHolder) retView.getTag();
        if (holder == null) {
            holder = new GroupSettingViewHolder();
            holder.headImage = (ImageView) retView.findViewById(R.id.group_head_image);
            holder.nameText = (TextView) retView.findViewById(R.id.group_display_name);
            holder.schemeImage = (ImageView) retView.findViewById(R.id.group_setting);
            holder.dividerView = retView.findViewById(R.id.group_scheme_divider);
            holder.dividerText = (TextView) retView.findViewById(R.id.group_scheme_divider_text);

            retView.setTag(holder);
        }

        bindView(position, retView, parent, (T) getItem(position), holder);
        return retView;
    }

    /**
     * Sets the icon for a scheme: 2 and 4 share one icon, and unknown values use the
     * receive-message icon. Schemes 1 to 4 also report a stat event on each call, so every bind
     * and every click of such a row reports one. The view must be an ImageView.
     */
    static void setSchemeIcon(View view, int scheme) {
        switch (scheme) {
            case 1:
                StatEventReportUtil.reportGroupMsgSetting("msg_scheme_enable");
                ((ImageView) view).setImageResource(R.drawable.group_rcv_msg_icon);
                break;
            case 4:
            case 2:
                StatEventReportUtil.reportGroupMsgSetting("msg_show_num_only");
                ((ImageView) view).setImageResource(R.drawable.group_notify_msg_icon);
                break;
            case 3:
                StatEventReportUtil.reportGroupMsgSetting("msg_scheme_disable");
                ((ImageView) view).setImageResource(R.drawable.shield);
                break;
            case 5:
                ((ImageView) view).setImageResource(R.drawable.ic_scheme_assistant);
                break;
            default:
                ((ImageView) view).setImageResource(R.drawable.group_rcv_msg_icon);
                break;
        }
    }

    protected abstract void bindView(int position, View view, ViewGroup parent,
                                     T item, GroupSettingViewHolder holder);

    /**
     * Captures the item id, scheme and icon view at bind time; a click redraws the icon for that
     * same scheme and hands the id and scheme to the listener, but only when a listener exists.
     */
    class SchemeClickListener implements View.OnClickListener {

        private final long gid;
        private final int scheme;
        private final ImageView schemeIcon;

        SchemeClickListener(long aGid, int scheme, ImageView schemeIcon) {
            this.gid = aGid;
            this.scheme = scheme;
            this.schemeIcon = schemeIcon;
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                setSchemeIcon(schemeIcon, scheme);
                listener.onGroupEvent(gid, scheme);
            }
        }
    }

    static class GroupSettingViewHolder {

        ImageView headImage;

        TextView nameText;

        ImageView schemeImage;

        View dividerView;

        TextView dividerText;
    }

    public static class GroupSettingItemAdapter extends GroupSettingAdapter<Group> {

        private final Drawable flagIcon;
        public GroupSettingItemAdapter(Context context, ListView listView, List<Group> items, GroupSetting.GroupEventListener listener) {
            super(context, listView, items, listener);
            // setCompoundDrawables draws with the drawable's bounds, so they are set once here to
            // its intrinsic size.
            flagIcon = context.getResources().getDrawable(R.drawable.e_flag_icon);
            flagIcon.setBounds(0, 0, flagIcon.getIntrinsicWidth(), flagIcon.getIntrinsicHeight());

        }

        @Override
        protected int getScheme(Group item) {
            return item.scheme;
        }

        @Override
        protected String getSortName(Group item) {
            return item.orderName;
        }

        @Override
        public void bindView(int position, View view, ViewGroup parent, Group item, GroupSettingViewHolder holder) {
            long gid = item.gid;
            // Items with a positive corpId show the flag to the right of the name; others clear
            // it, which matters for recycled rows.
            if (item.corpId > 0) {
                holder.nameText.setCompoundDrawables(null, null, flagIcon, null);
            } else {
                holder.nameText.setCompoundDrawables(null, null, null, null);
            }
            String groupName = item.remark;
            String originalName = item.groupName;
            // A non-blank remark is shown in place of the group name.
            if (StringUtil.isNotBlank(groupName)) {
                holder.nameText.setText(groupName);
            } else {
                holder.nameText.setText(originalName);
            }
            String headName = item.head;
            ImageLoader2.getInstance().loadImageWithUrl(
                Group.normalizeHeadName(headName),
                Group.getDisplayName(groupName, originalName),
                R.drawable.default_headicon_group,
                holder.headImage,
                gid,
                true,
                "GroupSettingAdapter");
            // The head view's tag holds the group id.
            holder.headImage.setTag(Long.valueOf(gid));

            int scheme = item.scheme;
            setSchemeIcon(holder.schemeImage, scheme);
            // Picks the section tip for the scheme, with 2 and 4 sharing one; the bracketed note
            // is then appended, so for scheme 1 the divider reads as the enable tip followed by
            // that note in parentheses.
            switch (scheme) {
                case 3 : {
                    holder.dividerText.setText(R.string.msg_scheme_disable_tip);
                    break;
                }
                case 2 : {
                    holder.dividerText.setText(R.string.msg_scheme_shownum_tip);
                    break;
                }
                case 4 : {
                    holder.dividerText.setText(R.string.msg_scheme_shownum_tip);
                    break;
                }
                case 1 : {
                    holder.dividerText.setText(R.string.msg_scheme_enable_tip);
                    break;
                }
                case 5 : {
                    holder.dividerText.setText(R.string.msg_scheme_assistant_tip);
                    break;
                }
            }
            holder.dividerText.append(" (");
            holder.dividerText.append(HiApplication.context.getResources().getString(R.string.group_assistant_only_mobile_effect));
            holder.dividerText.append(")");

            // The divider and its tip are visible only on the first row of a scheme section.
            if (isDividerNeeded(position)) {
                holder.dividerView.setVisibility(View.VISIBLE);
            } else {
                holder.dividerView.setVisibility(View.GONE);
            }

            // Clicking anywhere on the row fires the listener with this group's gid and its scheme
            // at bind time.
            view.setOnClickListener(new SchemeClickListener(gid, scheme, holder.schemeImage));
        }
    }

    /**
     * Same row layout as the group adapter, but the name comes from the topic's display name and
     * no head name is passed to the image loader.
     */
    public static class TopicSettingAdapter extends GroupSettingAdapter<Topic> {

        final Drawable flagIcon;
        public TopicSettingAdapter(Context context, ListView listView, List<Topic> items, GroupSetting.GroupEventListener listener) {
            super(context, listView, items, listener);
            flagIcon = context.getResources().getDrawable(R.drawable.e_flag_icon);
            flagIcon.setBounds(0, 0, flagIcon.getIntrinsicWidth(), flagIcon.getIntrinsicHeight());
        }

        @Override
        protected int getScheme(Topic item) {
            return item.scheme;
        }

        @Override
        protected String getSortName(Topic item) {
            return item.orderName;
        }

        @Override
        public void bindView(int position, View view, ViewGroup parent,
                                Topic topic, GroupSettingViewHolder holder) {
            long tid = topic.tid;

            int corpId = topic.corpId;
            String topicName = topic.getDisplayName();
            holder.nameText.setText(topicName);
            if (corpId > 0) {
                holder.nameText.setCompoundDrawables(null, null, flagIcon, null);
            } else {
                holder.nameText.setCompoundDrawables(null, null, null, null);
            }

            // With a null name, the load is given default_headicon_group and
            // ic_default_headicon_topic as its drawables.
            ImageLoader2.getInstance().loadImageWithFallback(
                null,
                R.drawable.default_headicon_group,
                R.drawable.ic_default_headicon_topic,
                holder.headImage,
                topic.tid,
                false,
                "GroupSettingAdapter");
            holder.headImage.setTag(Long.valueOf(tid));

            int scheme = getScheme(topic);
            setSchemeIcon(holder.schemeImage, scheme);
            switch (scheme) {
                case 3 : {
                    holder.dividerText.setText(R.string.msg_scheme_disable_tip);
                    break;
                }
                case 2 : {
                    holder.dividerText.setText(R.string.msg_scheme_shownum_tip);
                    break;
                }
                case 4 : {
                    holder.dividerText.setText(R.string.msg_scheme_shownum_tip);
                    break;
                }
                case 1 : {
                    holder.dividerText.setText(R.string.msg_scheme_enable_tip);
                    break;
                }
                case 5 : {
                    holder.dividerText.setText(R.string.msg_scheme_assistant_tip);
                    break;
                }
            }
            holder.dividerText.append(" (");
            holder.dividerText.append(HiApplication.context.getResources().getString(R.string.group_assistant_only_mobile_effect));
            holder.dividerText.append(")");

            if (isDividerNeeded(position)) {
                holder.dividerView.setVisibility(View.VISIBLE);
            } else {
                holder.dividerView.setVisibility(View.GONE);
            }

            // The topic id goes to the listener in the same argument the group adapter uses for
            // gid.
            view.setOnClickListener(new SchemeClickListener(tid, scheme, holder.schemeImage));
        }
    }
}
