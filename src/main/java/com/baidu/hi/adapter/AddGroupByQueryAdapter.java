/*
 * Shows the groups found by a search, one row each, with an avatar, a name, an optional
 * description and a button. The button's target depends on a per-gid joined flag. The constructor
 * fills that flag map by asking GroupLogic whether it holds a local group for each gid.
 * updateJoinState, setJoined, setUnjoined and refreshJoinStates change the map afterwards. None of
 * them calls notifyDataSetChanged, so visible rows change only on the next getView. Clicking an
 * unjoined row records its gid in selectedGid before opening the unjoined-group screen.
 */
package com.baidu.hi.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.support.v4.util.LongSparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.activities.GroupInfo;
import com.baidu.hi.activities.GroupUnjoinedInfo;
import com.baidu.hi.entity.Group;
import com.baidu.hi.logic.GroupLogic;
import com.baidu.hi.utils.ActivityNavigator;
import com.baidu.hi.utils.ImageLoader2;
import com.baidu.hi.utils.StringUtil;

import java.util.List;

/**
 * 查询到的群数据列表adapter 
 * 
 */
public class AddGroupByQueryAdapter extends BaseAdapter {
    private final Context context;
    /**
     * The constructor casts the context, so it must be an Activity or construction throws
     * ClassCastException; the click listeners use it to start screens.
     */
    final Activity activity;
    
    // 数据集合
    private final List<Group> groupList;
    
    // 已加入标记
    public final LongSparseArray<Boolean> joinedStates;
    
    /**
     * Not final because getView fetches the inflater again if it is null.
     */
    private LayoutInflater inflater;
    
    /**
     * Starts at 0 and holds the gid of the last unjoined row whose button was clicked; nothing in
     * this class reads it.
     */
    public long selectedGid;
    
    /**
     * 构造函数
     * 
     */
    public AddGroupByQueryAdapter(Context context, List<Group> globalNOList) {
        // The list is held by reference, not copied, so clearAll empties the caller's list too.
        this.context = context;
        this.activity = (Activity) context;
        groupList = globalNOList;
        joinedStates = new LongSparseArray<>();
        // The loop reads the list without a null check, so it must be non-null here. Each gid gets
        // an explicit true or false, and duplicate gids share one entry.
        for (Group group : globalNOList) {
            // 初始化已加入标记
            if (GroupLogic.getInstance().getGroup(group.gid) != null) {
                joinedStates.put(group.gid,true);
            } else {
                joinedStates.put(group.gid,false);
            }
        }
        inflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        selectedGid = 0;
    }

    // 更新指定群的已加入状态
    // param：group 更新的群
    public void updateJoinState(Group group) {
        // Writes an entry even when the group is not in groupList; refreshJoinStates later drops
        // such entries.
        if (GroupLogic.getInstance().getGroup(group.gid) != null) {
            joinedStates.put(group.gid,true);
        } else {
            joinedStates.put(group.gid,false);
        }
    }
    
    // 重新刷新群状态
    public void refreshJoinStates() {
        if (groupList != null && joinedStates != null) {
            // Clearing first removes entries for gids no longer in the list; the loop then
            // rebuilds one entry per listed gid from GroupLogic.
            joinedStates.clear();
            for (Group group : groupList) {
                // 初始化已加入标记
                if (GroupLogic.getInstance().getGroup(group.gid) != null) {
                    joinedStates.put(group.gid,true);
                } else {
                    joinedStates.put(group.gid,false);
                }
            }
        }
    }

    /**
     * 设置群状态为已加入
     * 
     * @param gid
     *            群id
     */
    public void setJoined(long gid) {
        // Sets the flag without asking GroupLogic. A gid not in the list changes nothing, and
        // matching duplicates all write the same key.
        if (groupList != null) {
            for (Group group : groupList) {
                if (group.gid == gid) {
                    joinedStates.put(group.gid,true);
                }
            }
        }
    }
    
    /**
     * 设置群状态为未加入
     * 
     * @param gid
     *            群id
     */
    public void setUnjoined(long gid) {
        // Mirror of setJoined: only gids present in groupList are set to false.
        if (groupList != null) {
            for (Group group : groupList) {
                if (group.gid == gid) {
                    joinedStates.put(group.gid,false);
                }
            }
        }
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the list view shows no rows.
        return groupList == null ? 0 : groupList.size();
    }

    // 位置越界时返回最后一项，列表为空时返回null
    @Override
    public Object getItem(int position) {
        Group group;
        // Clamps the index: with 3 groups, position 5 returns the group at index 2, while a
        // negative position or an empty list returns null.
        if (position >= 0 && groupList != null) {
            if (groupList.size() > position) {
                group = groupList.get(position);
            } else {
                if (groupList.size() == 0) {
                    group = null;
                } else {
                    group = groupList.get(groupList.size()-1);
                }
            }
        } else {
            group = null;
        }
        return group;
    }

    @Override
    public long getItemId(int position) {
        // Row ids are just positions, so they are not stable when the list changes.
        return position;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            if (inflater == null) {
                inflater = (LayoutInflater) context.getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
            }
            convertView = inflater.inflate(R.layout.add_group_item, null);
            viewHolder.avatarView = (ImageView) convertView
                    .findViewById(R.id.iv_avatar);
            viewHolder.groupName = (TextView) convertView
                    .findViewById(R.id.tv_name);
            viewHolder.descView = (TextView) convertView
                    .findViewById(R.id.tv_desc);
            viewHolder.statusView = (TextView) convertView
                    .findViewById(R.id.add_group_status);
            viewHolder.searchButton = convertView
                    .findViewById(R.id.search_group);
            // The holder is stored under a resource-id key so the plain view tag stays free.
            convertView.setTag(R.id.tag_viewholder, viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView
                    .getTag(R.id.tag_viewholder);
        }

        // Unlike getItem, there is no clamping here; position must be within the list.
        Group group = groupList.get(position);
        if (null != group) {
            // The avatar view carries its group as a tag.
            viewHolder.avatarView.setTag(group);
            viewHolder.groupName.setText(group.getDisplayName());
            // 群描述
            if (StringUtil.isNotBlank(group.desc)) {
                viewHolder.descView.setText(group.desc);
                viewHolder.descView.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE keeps the description's space, so rows with and without text keep the
                // same layout.
                viewHolder.descView.setVisibility(View.INVISIBLE);
            }
            
            // 操作按钮区域
            if (joinedStates != null 
                    && joinedStates.indexOfKey(group.gid) >= 0) {
                // The stored Boolean is unboxed. An entry is known to exist from the indexOfKey
                // check above.
                if (joinedStates.get(group.gid)) {
                    // 群详情按钮，已加入
                    viewHolder.statusView
                            .setText(R.string.join_group_add_joined);
                    viewHolder.statusView.setVisibility(View.VISIBLE);
                    viewHolder.searchButton.setOnClickListener(
                            new GroupJoinedClickListener(group.gid));
                } else {
                    // 未加入，查看未加入群的资料
                    viewHolder.statusView.setVisibility(View.GONE);
                    // Passes the whole Group so the unjoined screen can receive it as a
                    // parcelable.
                    viewHolder.searchButton.setOnClickListener(
                            new GroupUnjoinedClickListener(group));
                }
            }
            
            // 设置头像
            convertView.setTag(R.id.tag_image_id,
                    "AddGroupByQueryListAdapter" + group.gid);
            ImageLoader2.getInstance().loadImageWithUrl(group.getHeadFileName(),
                    group.getDisplayName(),
                    R.drawable.default_headicon_group,
                    viewHolder.avatarView,
                    group.gid,
                    true,
                    "AddGroupByQueryListAdapter");
        }
        
        return convertView;
    }
    
    /**
     * Caches the child views of one row so findViewById runs only when a row is first inflated.
     */
    static class ViewHolder {
        ImageView avatarView; // 头像
        TextView groupName;  // 群名称
        TextView descView; // 描述
        TextView statusView; // 已加群
        View searchButton; // 查找按钮
    }
    
    /**
     * 清除所有数据
     */
    public void clearAll() {
        // Both the flag map and the shared group list are emptied. The flag map is cleared first.
        joinedStates.clear();
        groupList.clear();
    }
    
    // 未加入按钮监听事件
    private class GroupUnjoinedClickListener implements View.OnClickListener {
    	// 对应群信息
    	final Group group;
    	
    	/**
         * 构造函数
         * 
         */
    	GroupUnjoinedClickListener(Group group) {
    		this.group = group;
    	}
    	
		@Override
		public void onClick(View v) {
		    // Recorded before navigation so the caller can read which group was opened.
		    selectedGid = group.gid;
			ActivityNavigator.startActivityWithParcelable(activity,
					GroupUnjoinedInfo.class,
					"chat_intent_group_entity", group);
		}
    }
    
    // 已加入按钮监听事件
    private class GroupJoinedClickListener implements View.OnClickListener {
    	// 对应群id
    	final long gid;
    	
    	/**
         * 构造函数
         * 
         */
    	GroupJoinedClickListener(long gid) {
    		this.gid = gid;
    	}
    	@Override
		public void onClick(View v) {
		    // Opens the joined-group screen with the gid as the chat id, plus the calling
		    // activity's class name under "is_from".
		    ActivityNavigator.startActivityWithStringExtra(
		            activity, GroupInfo.class, "chat_intent_chatId",
                    gid, "is_from", activity.getClass().getName());
		}
    }
}
