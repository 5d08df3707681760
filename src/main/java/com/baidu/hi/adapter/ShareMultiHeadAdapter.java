/*
 * Shows one avatar per share target in the multi-session forward dialog. The constructor flattens
 * a SparseArray, keyed by target type, of id lists into a fixed list of (type, id) items. Binding
 * passes each item's type to a loader: type 2 uses group data, 6 topic data and 7 public account
 * data, and any other type uses friend data. Each loader looks the id up through its logic
 * singleton and hands the result to an image loader with a type-specific placeholder.
 */
package com.baidu.hi.adapter;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.baidu.hi.R;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.entity.Friend;
import com.baidu.hi.entity.Group;
import com.baidu.hi.entity.PublicAccount;
import com.baidu.hi.entity.Topic;
import com.baidu.hi.logic.ContactManager;
import com.baidu.hi.logic.GroupLogic;
import com.baidu.hi.logic.PublicAccountLogic;
import com.baidu.hi.logic.TopicLogic;
import com.baidu.hi.utils.ImageLoader2;
import com.baidu.hi.utils.ImageLoaderManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 转发——多会话转发——头像部分
 */
public class ShareMultiHeadAdapter extends RecyclerView.Adapter {

    /**
     * Filled only in the constructor, so the item count stays fixed for the adapter's lifetime.
     */
    private final List<HeadItem> items = new ArrayList<>();

    public ShareMultiHeadAdapter(SparseArray<List<Long>> src) {
        // SparseArray iterates keys in ascending order, and ids keep their list order within a
        // key. For example, {2: [10, 11], 0: [5]} becomes (0,5), (2,10), (2,11). Duplicate ids are
        // kept as separate heads.
        for (int index = 0; index < src.size(); index++) {
            List<Long> imids = src.valueAt(index);
            for (long imid : imids) {
                items.add(new HeadItem(src.keyAt(index), imid));
            }
        }
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return createHeadHolder(parent, viewType);
    }

    @NonNull
    public HeadViewHolder createHeadHolder(@NonNull ViewGroup parent, int viewType) {
        View rootView = View.inflate(parent.getContext(), R.layout.share_multi_dialog_header_item, null);
        return new HeadViewHolder(rootView);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindHolder((HeadViewHolder) holder, position);
    }

    public void bindHolder(@NonNull HeadViewHolder headViewHolder, int position) {
        // Only the item's type and id drive binding, and nothing is cached on the holder.
        loadAvatar(items.get(position).getType(), items.get(position).getImid(), headViewHolder.headView);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    class HeadViewHolder extends RecyclerView.ViewHolder {
        final ImageView headView;

        HeadViewHolder(View rootView) {
            super(rootView);
            headView = (ImageView) rootView.findViewById(R.id.dialog_data_head_img);
        }
    }

    /*
     * 加载头像数据
     */
    private static void loadAvatar(int type, long imid, ImageView headView) {
        switch (type) {
            case 2:
                loadGroupAvatar(headView, imid);
                break;
            case 6:
                loadTopicAvatar(headView, imid);
                break;
            case 7:
                loadPublicAccountAvatar(headView, imid);
                break;
            default:
                loadFriendAvatar(headView, imid);
                break;
        }
    }

    private static void loadFriendAvatar(ImageView headView, long imid) {
        String url = getAvatarUrl(imid);
        ImageLoader2.getInstance().loadImage(url, R.drawable.default_headicon_online, headView, imid, true, "chat_head");
    }

    /**
     * An unknown group still goes through loadImageWithUrl, with empty URL and name, so the group
     * placeholder is shown.
     */
    private static void loadGroupAvatar(ImageView headView, long imid) {
        Group g = GroupLogic.getInstance().getGroup(imid);
        if (g != null) {
            ImageLoader2.getInstance().loadImageWithUrl(g.getHeadFileName(), g.groupName, R.drawable.default_headicon_group, headView, imid, true, "Group");
        } else {
            ImageLoader2.getInstance().loadImageWithUrl("", "", R.drawable.default_headicon_group, headView, imid, true, "Group");
        }
    }

    private static void loadPublicAccountAvatar(ImageView headView, long imid) {
        PublicAccount pa = PublicAccountLogic.getInstance().getCachedPublicAccount(imid);
        // The literal string "null" in the status text counts as no avatar and shows the default
        // public icon.
        if (pa != null && !"null".equals(pa.getStatusText())) {
            ImageLoaderManager.getInstance().displayHeadiconPublic(pa.getStatusText(), headView);
        } else {
            headView.setImageResource(R.drawable.default_headicon_public);
        }
    }

    //TOPIC
    private static void loadTopicAvatar(ImageView headView, long imid) {
        Topic t = TopicLogic.getInstance().getTopicOrFetch(imid);
        // Passes both the group and the topic default icons. A false flag is used here, where the
        // other loaders pass true.
        ImageLoader2.getInstance().loadImageWithFallback(t.getHeadFileName(), R.drawable.default_headicon_group, R.drawable.ic_default_headicon_topic, headView, imid, false, "Topic");
    }

    /**
     * Your own id takes the current user's head value. Other ids use the friend's headMd5, and if
     * that is null the lookup is retried through findFriend. When getFriend returns nothing, null
     * is returned without trying findFriend.
     */
    private static String getAvatarUrl(long imid) {
        if (imid == AccountUtil.getInstance().getImid()) {
            return AccountUtil.getInstance().getNowUser().head;
        } else {
            Friend f = ContactManager.getInstance().getFriend(imid);
            if (f != null) {
                String url = f.headMd5;
                if (url == null) {
                    f = ContactManager.getInstance().findFriend(imid);
                    if (f != null) {
                        url = f.headMd5;
                    }
                }
                return url;
            }
            return null;
        }

    }

    /**
     * An immutable pair of target type and id, created once per head in the constructor.
     */
    class HeadItem {
        private final int type;
        private final long imid;

        HeadItem(int type, long imid) {
            this.type = type;
            this.imid = imid;
        }

        int getType() {
            return this.type;
        }

        long getImid() {
            return this.imid;
        }
    }

}
