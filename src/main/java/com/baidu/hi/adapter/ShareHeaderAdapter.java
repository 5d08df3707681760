/*
 * Shows the chats already chosen in a RecyclerView, one row per chat with a head icon and a name.
 * The constructor flattens a SparseArray of id lists, keyed by chat type, into ChatItem pairs, and
 * that flat list is the adapter's only data. onCreateViewHolder inflates a row and
 * onBindViewHolder fills it from ConversationLogic, GroupLogic and TopicLogic lookups. Clicks are
 * passed to an ItemClickListener with the row's type, id and current layout position, so the
 * listener has to be set before rows are bound.
 */
package com.baidu.hi.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.entity.Group;
import com.baidu.hi.entity.Topic;
import com.baidu.hi.logic.ConversationLogic;
import com.baidu.hi.logic.GroupLogic;
import com.baidu.hi.logic.TopicLogic;
import com.baidu.hi.utils.ShareMultiDialogLogic;
import com.baidu.hi.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 分享多选对话框中已选会话的头像列表adapter
 */
public class ShareHeaderAdapter extends RecyclerView.Adapter {

    /**
     * Built once by the constructor and never changed afterwards; its order is the row order and
     * its size is what getItemCount reports.
     */
    private final List<ChatItem> chatItems = new ArrayList<>();
    private final Context context;
    ItemClickListener itemClickListener;

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindHeaderViewHolder((HeaderViewHolder) holder, position);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The viewType value lands in the position parameter of createHeaderViewHolder, which does
        // not read it, so every row uses the same layout.
        return createHeaderViewHolder(parent, viewType);
    }

    public interface ItemClickListener {
        /**
         * type is the SparseArray key the item came from, imid is the id taken from that key's
         * list, and position is the layout position at the moment of the click.
         */
        void onItemClick(View view, int type, long imid, int position);
    }

    public ShareHeaderAdapter(Context context, SparseArray<List<Long>> legalChatItems) {
        this.context = context;
        // SparseArray iterates its keys in ascending order, so {6: [20], 2: [10, 11]} becomes the
        // rows (2,10), (2,11), (6,20).
        for (int i = 0; i < legalChatItems.size(); i++) {
            for (long id : legalChatItems.valueAt(i)) {
                chatItems.add(new ChatItem(legalChatItems.keyAt(i), id));
            }
        }
    }

    public void setItemClickListener(ItemClickListener listener) {
        this.itemClickListener = listener;
    }

    @NonNull
    public HeaderViewHolder createHeaderViewHolder(@NonNull ViewGroup parent, int position) {
        View headItem = View.inflate(parent.getContext(), R.layout.share_multi_dialog_headers_detail_item, null);
        return new HeaderViewHolder(headItem);
    }

    public void bindHeaderViewHolder(@NonNull HeaderViewHolder holder, int position) {
        final int type = chatItems.get(position).getType();
        final long imid = chatItems.get(position).getImid();
        ShareMultiDialogLogic.loadHeadIcon(type, imid, holder.headImageView);

        Drawable flagDrawable = context.getResources().getDrawable(R.drawable.icon_qiye);
        // setCompoundDrawables draws a drawable only inside the bounds it already has, so the
        // intrinsic size must be set here before use.
        flagDrawable.setBounds(0, 0, flagDrawable.getIntrinsicWidth(), flagDrawable.getIntrinsicHeight());
        String initNickName = ConversationLogic.getInstance().getConversationName(type, imid);
        // Without this, a missing name would produce "null" in the concatenations below.
        if (initNickName == null) {
            initNickName = "";
        }
        switch (type) {
            case 2: {
                Group group = GroupLogic.getInstance().getGroup(imid);
                // Group rows and the default case append a trailing space to the name; topic rows
                // do not.
                initNickName = initNickName + " ";
                if (group != null) {
                    if (group.corpId > 0) {
                        holder.nicknameView.setCompoundDrawables(null, null, flagDrawable, null);
                    } else {
                        holder.nicknameView.setCompoundDrawables(null, null, null, null);
                    }
                }
                break;
            }
            case 6: {
                Topic topic = TopicLogic.getInstance().getTopicFromDb(imid);

                if (topic != null) {
                    StringBuilder sb = new StringBuilder();
                    // Names longer than nine characters are cut. For example, "ProjectTeamAlpha"
                    // becomes "ProjectTe" followed by the ellipsis string, and the member-count
                    // text is appended after that.
                    if (StringUtil.isNotBlank(initNickName) && initNickName.length() > 9) {
                        sb.append(initNickName, 0, 9);
                        String omit = context.getResources().getString(R.string.topic_sys_message_ellipsis);
                        sb.append(omit);

                    } else {
                        sb.append(initNickName);
                    }
                    // The number passed into the topic_member_num format is topic.notifyFlag.
                    sb.append(context.getResources().getString(R.string.topic_member_num, topic.notifyFlag));

                    initNickName = sb.toString();
                    if (topic.corpId > 0) {
                        holder.nicknameView.setCompoundDrawables(null, null, flagDrawable, null);
                    } else {
                        holder.nicknameView.setCompoundDrawables(null, null, null, null);
                    }
                }
                break;
            }
            default:
                initNickName = initNickName + " ";
                break;
        }

        holder.nicknameView.setText(initNickName);
        View itemView = holder.itemView;
        // A row bound while no listener is set gets no click handler, so setItemClickListener has
        // to be called before binding.
        if (itemClickListener != null) {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time, so it reflects the row's current place
                    // even after earlier rows have moved. The type and imid are the values
                    // captured when the row was bound.
                    int adapterPosition = holder.getLayoutPosition();
                    itemClickListener.onItemClick(holder.itemView, type, imid, adapterPosition);
                }
            });
        }

    }

    @Override
    public int getItemCount() {
        return chatItems.size();
    }

    /**
     * An immutable pair of chat type and id, one for each entry of the constructor's SparseArray
     * lists.
     */
    class ChatItem {
        private final int type;
        private final long imid;

        ChatItem(int type, long imid) {
            this.type = type;
            this.imid = imid;
        }

        int getType() {
            return type;
        }

        long getImid() {
            return imid;
        }
    }


    class HeaderViewHolder extends RecyclerView.ViewHolder {
        final TextView nicknameView;
        final ImageView headImageView;

        /**
         * Both views are looked up once per holder and then reused on every bind.
         */
        HeaderViewHolder(View itemView) {
            super(itemView);
            nicknameView = (TextView) itemView.findViewById(R.id.dialog_data_nickname);
            headImageView = (ImageView) itemView.findViewById(R.id.dialog_data_head_img);
        }

    }
}
