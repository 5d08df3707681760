/*
 * Shows global-search results in a RecyclerView, one row per SearchRecord, using a holder class
 * picked from the record's source text. getItemViewType turns that text into a hash code, and
 * onCreateViewHolder matches the hash against known type strings to build the holder. Every holder
 * inflates the same row layout and differs only in how bindItem fills the name and avatar from the
 * record's extras map. The caller replaces the list with setData or drops single rows with
 * removeItem, and row taps go to the one OnResultClickListener given at construction.
 */
package com.baidu.hi.search;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.activities.FriendData;
import com.baidu.hi.activities.SelfData;
import com.baidu.hi.activities.SpecialFriendData;
import com.baidu.hi.adapter.GlobalSearchAdapter;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.entity.Group;
import com.baidu.hi.logic.ContactManager;
import com.baidu.hi.logic.GlobalSearchLogic;
import com.baidu.hi.mdc.interpreter.utils.StringUtils;
import com.baidu.hi.search.entity.SearchRecord;
import com.baidu.hi.search.highlight.SearchHighlighter;
import com.baidu.hi.utils.ImageLoader2;
import com.baidu.hi.utils.ImageLoaderManager;
import com.baidu.hi.utils.StringUtil;
import com.baidu.hi.voice.utils.DisplayNameSuffix;
import com.baidu.hi.widget.CircleImageView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SearchResultAdapter extends RecyclerView.Adapter<SearchResultAdapter.SearchResultViewHolder> {
    /**
     * Owned by the adapter and filled only through setData and removeItem, so the caller's list is
     * never changed by this class.
     */
    private final List<SearchRecord> results = new ArrayList<>();
    /**
     * Passed to every holder on each bind; row clicks call it without a null check, so it must not
     * be null.
     */
    private final OnResultClickListener listener;

    /**
     * Callback for a tap on a whole row; it receives the record bound at the time of the tap and
     * the holder that showed it.
     */
    public interface OnResultClickListener {
        /**
         * 点击事件
         *
         * @param record record
         * @param holder holder
         */
        void onResultClick(SearchRecord record, RecyclerView.ViewHolder holder);
    }

    public SearchResultAdapter(OnResultClickListener listener) {
        this.listener = listener;
    }

    /**
     * Matches viewType against the hash codes of known source-text strings, the same values that
     * getItemViewType returns. For example, a record whose source text is "type_groups" gets a
     * GroupViewHolder. Any text not in the chain, including an unknown one, falls back to
     * EappViewHolder, so no position is left without a holder.
     */
    @NonNull
    @Override
    public SearchResultViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == "type_eapp".hashCode()) {
            return new EappViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_global_recent, parent, false));
        } else if (viewType == "type_topics".hashCode()) {
            return new TopicViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_global_recent, parent, false));
        } else if (viewType == "type_search_topics".hashCode()) {
            return new SearchTopicViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_global_recent, parent, false));
        } else if (viewType == "type_groups".hashCode()) {
            return new GroupViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_global_recent, parent, false));
        } else if (viewType == "type_search_groups".hashCode()) {
            return new SearchGroupViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_global_recent, parent, false));
        } else if (viewType == "type_public".hashCode()) {
            return new PublicViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_global_recent, parent, false));
        } else if (viewType == "type_friends".hashCode()) {
            return new FriendViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_global_recent, parent, false));
        } else if (viewType == "type_staffs".hashCode()) {
            return new StaffViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_global_recent, parent, false));
        } else if (viewType == "type_meetings".hashCode()) {
            return new MeetingViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_global_recent, parent, false));
        } else if (viewType == "type_hi_phone_contact".hashCode()) {
            return new PhoneContactViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_global_recent, parent, false));
        } else {
            return new EappViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_global_recent, parent, false));
        }
    }

    /**
     * Delegates to the holder's bind, which sets the row click first and then the type-specific
     * content.
     */
    @Override
    public void onBindViewHolder(@NonNull SearchResultViewHolder holder, int position) {
        holder.bind(getItem(position), listener, position);
    }

    /**
     * The view type is the hash code of the source text, which is why onCreateViewHolder compares
     * against string hash codes rather than small integer constants.
     */
    @Override
    public int getItemViewType(int position) {
        return getItem(position).getSourceText().hashCode();
    }

    private SearchRecord getItem(int position) {
        return results.get(position);
    }

    @Override
    public int getItemCount() {
        return results.size();
    }

    /**
     * Clears before copying, so the adapter then holds exactly the given records in their order.
     * The copy means later changes to the caller's list do not reach the adapter. A full data-set
     * change is signalled because positions are not tracked between old and new lists.
     */
    public void setData(List<SearchRecord> results) {
        this.results.clear();
        this.results.addAll(new ArrayList<SearchRecord>(results));
        notifyDataSetChanged();
    }

    /**
     * 根据记录信息,移除条目
     * @param record record
     */
    public void removeItem(@NonNull SearchRecord record) {
        // Compares extras with GlobalSearchLogic.isSameRecord rather than object identity, so an
        // equal record built elsewhere still matches. Only the first match is removed. If nothing
        // matches, the list is unchanged and no change is signalled.
        Iterator<SearchRecord> iterator = results.iterator();
        while (iterator.hasNext()) {
            SearchRecord item = iterator.next();
            if (GlobalSearchLogic.isSameRecord(item.getExtras(), record.getExtras())) {
                iterator.remove();
                notifyDataSetChanged();
                return;
            }
        }
    }

    /**
     * Base for every row holder; it looks up the name text and the circular avatar once, from the
     * shared row layout.
     */
    abstract static class SearchResultViewHolder extends RecyclerView.ViewHolder {
        final TextView nameView;
        final CircleImageView avatarView;

        SearchResultViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.text_name);
            avatarView = itemView.findViewById(R.id.image_avatar);
        }

        /**
         * The click listener is replaced on every bind because holders are recycled. The anonymous
         * class captures this call's record, so a tap always reports the row's current record and
         * not an earlier one.
         */
        void bind(final SearchRecord record, final OnResultClickListener listener, final int position) {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onResultClick(record, SearchResultViewHolder.this);
                }
            });
            bindItem(record, listener, position);
        }

        /**
         * Subclasses fill nameView and avatarView from the record's extras; listener and position
         * are passed through for them.
         */
        abstract void bindItem(SearchRecord record, OnResultClickListener listener, int position);
    }

    /**
     * Public-account rows show the "name" extra and load the "head_url" extra through the public
     * head-icon loader.
     */
    static class PublicViewHolder extends SearchResultViewHolder {
        PublicViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        void bindItem(SearchRecord record, OnResultClickListener listener, int position) {
            String name = GlobalSearchLogic.getValueOrEmpty(record.getExtras(), "name");
            nameView.setText(name);

            String url = GlobalSearchLogic.getValueOrEmpty(record.getExtras(), "head_url");
            ImageLoaderManager.getInstance().displayHeadiconPublic(url, avatarView);
        }
    }

    /**
     * Group rows from search results; the name is read from "group_name" and the avatar hash from
     * "picmd5".
     */
    static class SearchGroupViewHolder extends SearchResultViewHolder {
        SearchGroupViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        void bindItem(SearchRecord record, OnResultClickListener listener, int position) {
            // The highlighted result is turned into a String before display, so only its string
            // form is shown.
            String groupName = SearchHighlighter.buildHighlight(GlobalSearchLogic.getValueOrEmpty(record.getExtras(), "group_name")).toString();
            // parseLong throws on a missing or non-numeric value, so each record of this type
            // needs a numeric "_id".
            final long id = Long.parseLong(GlobalSearchLogic.getValueOrEmpty(record.getExtras(), "_id"));
            // When the group name is blank, setText is skipped and the recycled view keeps
            // whatever text it already had.
            if (StringUtil.isNotBlank(groupName)) {
                nameView.setText(groupName);
            }

            String headMd5 =
                    Group.normalizeHeadName(GlobalSearchLogic.getValueOrEmpty(record.getExtras(), "picmd5"));

            // 小助手特殊处理
            if (id == 1001L) {
                avatarView.setImageResource(R.drawable.ic_conversation_assistant);
            } else {
                GlobalSearchAdapter.loadGroupHead(id, headMd5, groupName, avatarView);
            }
        }


    }

    /**
     * Group rows from the local list; a user-set "remark" wins over "group_name", and the avatar
     * hash comes from "head".
     */
    static class GroupViewHolder extends SearchResultViewHolder {
        GroupViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        void bindItem(SearchRecord record, OnResultClickListener listener, int position) {
            String remark = GlobalSearchLogic.getValueOrEmpty(record.getExtras(), "remark");
            String groupName = GlobalSearchLogic.getValueOrEmpty(record.getExtras(), "group_name");
            // Like the search variant, this throws unless "_id" holds a number.
            final long id = Long.parseLong(GlobalSearchLogic.getValueOrEmpty(record.getExtras(), "_id"));

            if (StringUtil.isNotBlank(remark)) {
                nameView.setText(remark);
            } else if (StringUtil.isNotBlank(groupName)) {
                nameView.setText(groupName);
            }

            String headMd5 =
                    Group.normalizeHeadName(GlobalSearchLogic.getValueOrEmpty(record.getExtras(), "head"));

            // The name chosen by Group.getDisplayName is passed to the head loader, which can
            // differ from the text shown when both values are blank.
            String displayName = Group.getDisplayName(remark, groupName);

            // 小助手特殊处理
            if (id == 1001L) {
                avatarView.setImageResource(R.drawable.ic_conversation_assistant);
            } else {
                GlobalSearchAdapter.loadGroupHead(id, headMd5, displayName, avatarView);
            }
        }

    }

    /**
     * Topic rows from search results; the name is highlighted and flattened to a String, and the
     * avatar hash comes from "picmd5".
     */
    static class SearchTopicViewHolder extends SearchResultViewHolder {
        SearchTopicViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        void bindItem(SearchRecord record, OnResultClickListener listener, int position) {
            String name = SearchHighlighter.buildHighlight(GlobalSearchLogic.getValueOrEmpty(record.getExtras(), "name")).toString();
            nameView.setText(name);

            String headMd5 = GlobalSearchLogic.getValueOrEmpty(record.getExtras(), "picmd5");

            long topicId;
            // Without an "_id" the avatar is neither tagged nor loaded, so the view keeps its
            // previous image.
            if (record.getExtras().containsKey("_id")) {
                topicId = Long.parseLong(record.getExtras().get("_id"));
                // The topic id is stored under tag_imageview_id before loading, so the view
                // carries the id that the loader was given.
                avatarView.setTag(R.id.tag_imageview_id, topicId);
                GlobalSearchAdapter.loadTopicHead(avatarView, topicId, headMd5, null);
                avatarView.setClickable(false);
            }
        }

    }

    /**
     * Topic rows from the local list, the same as SearchTopicViewHolder except for a plain name
     * and the "head" key for the avatar hash.
     */
    static class TopicViewHolder extends SearchResultViewHolder {
        TopicViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        void bindItem(SearchRecord record, OnResultClickListener listener, int position) {
            String name = GlobalSearchLogic.getValueOrEmpty(record.getExtras(), "name");
            nameView.setText(name);

            String headMd5 = GlobalSearchLogic.getValueOrEmpty(record.getExtras(), "head");

            long topicId;
            if (record.getExtras().containsKey("_id")) {
                topicId = Long.parseLong(record.getExtras().get("_id"));
                avatarView.setTag(R.id.tag_imageview_id, topicId);
                GlobalSearchAdapter.loadTopicHead(avatarView, topicId, headMd5, null);
                avatarView.setClickable(false);
            }
        }

    }

    /**
     * App rows show "name". The logo is loaded only when "logo" is non-empty; otherwise the avatar
     * keeps its previous image.
     */
    static class EappViewHolder extends SearchResultViewHolder {
        EappViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        void bindItem(SearchRecord record, OnResultClickListener listener, int position) {
            String name = GlobalSearchLogic.getValueOrEmpty(record.getExtras(), "name");
            String logo = GlobalSearchLogic.getValueOrEmpty(record.getExtras(), "logo");

            nameView.setText(name);
            if (!StringUtils.isEmpty(logo)) {
                ImageLoaderManager.getInstance().displayEapp(logo, avatarView);
            }
        }

    }

    /**
     * Friend rows; the avatar is set up through setHeadImage and the shown name is taken from the
     * first non-blank of several extras.
     */
    static class FriendViewHolder extends SearchResultViewHolder {
        FriendViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        void bindItem(SearchRecord record, OnResultClickListener listener, int position) {
            // Reads "_id" straight from the map, so a missing key or a non-numeric value makes
            // parseLong throw.
            final long imId = Long.parseLong(record.getExtras().get("_id"));
            String headmd5 = GlobalSearchLogic.getValueOrEmpty(record.getExtras(), "head_md5");

            // Click type 1 is passed, so the dimming in setHeadImage depends only on the app's
            // offline status.
            setHeadImage(avatarView, imId, headmd5, 1, false);

            String nickName = GlobalSearchLogic.getValueOrEmpty(record.getExtras(), "monickername");
            String detailName = GlobalSearchLogic.getValueOrEmpty(record.getExtras(), "staff_detail");
            String name = GlobalSearchLogic.getValueOrEmpty(record.getExtras(), "nickname");
            String baiduId = GlobalSearchLogic.getValueOrEmpty(record.getExtras(), "baiduid");

            // The name falls back in order: "monickername", "staff_detail", "nickname", then
            // "baiduid". For example, with a blank monickername and staff_detail set to "Li", the
            // row shows "Li". The baiduid is used even when it is blank itself.
            String displayName = nickName;
            if (!StringUtil.isNotBlank(displayName)) {
                if (StringUtil.isNotBlank(detailName)) {
                    displayName = detailName;
                } else if(StringUtil.isNotBlank(name)) {
                    displayName = name;
                } else {
                    displayName = baiduId;
                }
            }

            nameView.setText(displayName);
        }

        /**
         * Sets up an avatar for a user id: a profile-opening click handler, clickability, alpha
         * and the image load. A null imageView makes the call do nothing.
         */
        public void setHeadImage(ImageView imageView, final long imId, String headMd5, int clickType,
                                 boolean mUserEditSwitch) {
            if (imageView != null) {
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The handler acts only when imId is not the logged-in account's id.
                        if (AccountUtil.getInstance().getImid() != imId) {
                            Intent intent = null;
                            // The profile id comes from the view's tag under tag_imageview_id, not
                            // from imId; a tag of 0 opens nothing.
                            long id = (long) v.getTag(R.id.tag_imageview_id);
                            if (id != 0) {
                                if (imId == AccountUtil.getInstance().getImid()) {
                                    intent =
                                            new Intent(HiApplication.context, SelfData.class);
                                    intent.putExtra("info_type", 0);
                                    intent.putExtra("im_id", id);
                                    Activity activity = BaseActivity.getTopActivity();
                                    if (activity != null) {
                                        activity.startActivity(intent);
                                    }
                                } else {
                                    // Special friends open SpecialFriendData with just "im_id";
                                    // others open FriendData with "info_type" 1. The activity
                                    // starts only if BaseActivity reports a top activity.
                                    if (ContactManager.getInstance().isSpecialFriend(id)) {
                                        intent = new Intent(BaseActivity.getTopActivity(), SpecialFriendData.class);
                                        intent.putExtra("im_id", id);
                                    } else {
                                        intent = new Intent(HiApplication.context, FriendData.class);
                                        intent.putExtra("info_type", 1);
                                        intent.putExtra("im_id", id);
                                    }
                                    Activity activity = BaseActivity.getTopActivity();
                                    if (activity != null) {
                                        activity.startActivity(intent);
                                    }
                                }
                            }
                        }
                    }
                });
                // The click listener is attached, but the view is clickable only when
                // mUserEditSwitch is true, and bindItem passes false.
                imageView.setClickable(mUserEditSwitch);

                // Dim the avatar for click types 4 to 6 or while offline
                if ((clickType == 5) || (clickType == 6) || (clickType == 4) ||
                        HiApplication.getAppStatus2() ==
                                HiApplication.AppStatus.OFFLINE) {
                    // ImageView.setAlpha(int) takes 0 to 255, so 65 is roughly a quarter of full
                    // opacity and 255 is fully opaque. For example, click type 1 while the app
                    // status is OFFLINE gives 65.
                    imageView.setAlpha(65);
                } else {
                    imageView.setAlpha(255);
                }

                // For the logged-in account the current user's head value is used, and for anyone
                // else the record's head hash.
                String headUrl = AccountUtil.getInstance().getImid() == imId
                        ? AccountUtil.getInstance().getNowUser().head
                        : headMd5;

                // Loads with default_headicon_online as the placeholder, passing imId and the
                // "friends" label along to ImageLoader2.
                ImageLoader2.getInstance().loadImage(headUrl, R.drawable.default_headicon_online, imageView,
                        imId, true, "friends");
            }
        }
    }

    /**
     * Staff rows; the avatar comes from the "headUrl" extra through the online head-icon loader.
     */
    static class StaffViewHolder extends SearchResultViewHolder {
        StaffViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        void bindItem(SearchRecord record, OnResultClickListener listener, int position) {
            String url = GlobalSearchLogic.getValueOrEmpty(record.getExtras(), "headUrl");
            ImageLoaderManager.getInstance().displayHeadiconOnline(url, avatarView);

            String name = GlobalSearchLogic.getValueOrEmpty(record.getExtras(), "name");
            String dept = "";
            // The name is shown unless StringUtil.isNull reports it, in which case "dept" is
            // shown.
            if (StringUtil.isNull(name)) {
                dept = GlobalSearchLogic.getValueOrEmpty(record.getExtras(), "dept");
            } else {
                dept = name;
            }
            // The variable dept holds whichever of name or "dept" was picked; it is highlighted
            // and shown as a plain String.
            nameView.setText(SearchHighlighter.buildHighlight(dept).toString());
        }

    }

    /**
     * Phone-contact rows show the contact's name when it has non-blank text, and the "phone_num"
     * extra otherwise.
     */
    static class PhoneContactViewHolder extends SearchResultViewHolder {
        PhoneContactViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        void bindItem(SearchRecord record, OnResultClickListener listener, int position) {
            String name = GlobalSearchLogic.getValueOrEmpty(record.getExtras(), "name");
            String phone = GlobalSearchLogic.getValueOrEmpty(record.getExtras(), "phone_num");

            if (StringUtil.hasNonBlankText(name)) {
                // phone is reused to hold the chosen display text, so both the avatar label and
                // the name use the same value.
                phone = name;
            }
            // A flat color resource is the avatar background, with the chosen text's tail, as
            // returned by DisplayNameSuffix.tailOf, drawn on top.
            avatarView.setImageResource(R.color.record_call_2);
            avatarView.setCenterText(DisplayNameSuffix.tailOf(phone));
            nameView.setText(SearchHighlighter.buildHighlight(phone).toString());
        }

    }

    /**
     * Meeting rows always use the fixed meeting_head drawable and show the highlighted "name"
     * extra as a plain String.
     */
    static class MeetingViewHolder extends SearchResultViewHolder {
        MeetingViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        void bindItem(SearchRecord record, OnResultClickListener listener, int position) {
            String name = GlobalSearchLogic.getValueOrEmpty(record.getExtras(), "name");
            avatarView.setImageResource(R.drawable.meeting_head);
            nameView.setText(SearchHighlighter.buildHighlight(name).toString());
        }

    }
}
