/*
 * Shows a scrolling list of friend and group verification notices and lets the user accept some of
 * them. The list view is bound in initView, and then initData builds the adapter over the shared
 * messageList and requests page 1. Each later loadMore requests the next page. A weakly held
 * MessageHandler applies results. It changes an entry's status by verId, shows toasts, replaces
 * the whole list and sets whether more pages can be pulled, and loads group avatars into rows
 * found by tag. SysMessageAdapter draws each entry by its display type and wires the buttons to
 * SystemMessageLogic. A font-scale listener, registered in onCreate and removed in onDestroy,
 * redraws rows with the new sizes.
 */
package com.baidu.hi.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.R;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.entity.Friend;
import com.baidu.hi.entity.Group;
import com.baidu.hi.entity.SysMessage;
import com.baidu.hi.logic.ContactManager;
import com.baidu.hi.logic.GroupLogic;
import com.baidu.hi.logic.SystemMessageLogic;
import com.baidu.hi.logic.VerifyBoxLogic;
import com.baidu.hi.ui.SysMessageListView;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.DateUtils;
import com.baidu.hi.utils.FontScaleManager;
import com.baidu.hi.utils.ImageLoader2;
import com.baidu.hi.utils.ImageLoaderManager;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.NetworkUtil;
import com.baidu.hi.utils.StringUtil;
import com.baidu.hi.widget.PullRefreshListViewFooter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 系统通知界面
 */
public class SystemMessage extends BaseActivity implements FontScaleManager.FontScaleListener {
	
    private static final String TAG = "SystemMessage";
	/**
	 * Middle part of the avatar view tag, built as seq + GROUP_TAG + gid. For example, seq 3 and
	 * gid 1001 give "3GROUP1001". setGroupHead finds views by that tag, and the same value is
	 * passed to the image loader.
	 */
	public static final String GROUP_TAG = "GROUP";

	SysMessageListView systemMsgItems;
	SysMessageAdapter systemMsgAdapter;
	/**
	 * The adapter keeps this same reference, so the handler changes the list in place and then
	 * calls notifyDataSetChanged. Assigning a new list here would leave the adapter drawing the
	 * old one.
	 */
	List<SysMessage> messageList;
	/**
	 * The page number last requested. It starts at 1 for initData and only goes up, in loadMore.
	 */
	int page = 1;
    /**
     * Created when the field is initialised so initHandler can return the same single instance. It
     * holds the activity only through a weak reference.
     */
    private final MessageHandler handler = new MessageHandler(this);

    /**
     * Extra dip added to every base size in setFontSize. The adapter constructor seeds it from
     * FontScaleManager, and onFontChange updates it later.
     */
    float mCurrentFontScale;

	/**
	 * Sets the normal and the immediate pull-down flags together so they never disagree. Only the
	 * 12567 handler case calls this, after a reload.
	 */
	void listViewRefreshAble(boolean refreshAble) {
		systemMsgItems.setPullDownRefreshEnable(refreshAble);
		systemMsgItems.setPullDownRefreshEnableImmediate(refreshAble);
	}

	/**
	 * Ends both the refresh and the load-more states so the list stops showing progress once new
	 * data has been applied.
	 */
	void resetListViewFooter() {
		systemMsgItems.stopRefresh();
		systemMsgItems.stopLoadMore();
	}

	/**
	 * Only loadMore does work; state changes and pull-down refresh are ignored.
	 */
	private final PullRefreshListViewFooter.PullRefreshListViewListener pullRefreshListViewListener = new PullRefreshListViewFooter.PullRefreshListViewListener() {

		@Override
		public void onStateChanged(int state) {
		}

		@Override
		public void onRefresh() {
		}

		@Override
		public void loadMore() {
			// Incremented before the request so the next page is asked for. After the first load
			// page is 1, so the first loadMore requests page 2.
			page++;
			VerifyBoxLogic.getInstance().requestVerifyList(page);
		}

	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    // Paired with the unregister call in onDestroy.
	    FontScaleManager.getInstance().registerOnFontChangeListener(this);
	}
	
	@Override
	protected void onResume() {
	    super.onResume();
	}
	
	/**
	 * The null check builds the list and adapter only once, so a second call rebinds the existing
	 * adapter and requests the current page again. This method dereferences systemMsgItems, so
	 * initView must already have run.
	 */
	private void initData() {
		if (systemMsgAdapter == null) {
			messageList = new ArrayList<>();
			systemMsgAdapter = new SysMessageAdapter(this , messageList);
		}
		systemMsgItems.setAdapter(systemMsgAdapter);
		VerifyBoxLogic.getInstance().requestVerifyList(page);
	}

	/**
	 * 设置群聊头像
	 * @param group 群组信息
	 * @param seq 序号
	 */
	void setGroupHead(Group group, int seq) {
		if (null == group) {
			return;
		}
		String headIconTag = seq + GROUP_TAG + group.gid;
		ImageView view = (ImageView) systemMsgItems.findViewWithTag(headIconTag);
		if (view != null) {
			String headName = Group.normalizeHeadName(group.head);
			view.setTag(R.id.tag_imageview_header, headName);
			ImageLoader2.getInstance().loadImageWithUrl(headName,
					Group.getDisplayName(group.remark, group.groupName),
					R.drawable.default_headicon_group, view, group.gid, true,
					GROUP_TAG);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		FontScaleManager.getInstance().unRegisterOnFontChangeListener(this);
	}

	/**
	 * 界面初始化
	 */
	@Override
	protected void initView(Context context) {
		systemMsgItems = (SysMessageListView) findViewById(R.id.system_msg_items);
	}

    /**
     * Takes a View so it fits the onClick handler signature. It just closes the screen.
     */
    public void backView(View view) {
        finish();
    }

	@Override
	protected int getLayoutId() {
		return R.layout.conversation_system_msg;
	}

	@Override
	protected void initParam(Context context) {
		initData();		
	}

	@Override
	protected Handler initHandler() {
		return handler;
	}

	@Override
	protected void initListener(Context context) {
		systemMsgItems.setPullRefreshListViewListener(pullRefreshListViewListener);
		systemMsgItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
			}
		});
	}
	
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return ev.getPointerCount() > 1 ? dispatchDoubleTouchProcess(ev) : dispatchTouchProcess(ev);
    }
    
    @Override
    protected void checkFling(int fling) {
        if (4 == fling) {
            finish();
        }
    }
    
    @Override
    public void onFontChange(float currentFontScale) {
        LogUtil.d(TAG, "FontSize::system--->onFontChange : " + currentFontScale);
        this.mCurrentFontScale = currentFontScale;
        systemMsgAdapter.notifyDataSetChanged();
    }
	
    /**
     * 设置字体大小
     * @param views TextView 合集
     * @param defVals 默认字体大小
     */
    void setFontSize(ArrayList<TextView> views, float[] defVals){
        for (int i = 0; i < views.size(); i++) {
        	TextView view = views.get(i);
            view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, defVals[i] + mCurrentFontScale);
        }
    }

    /**
     * A static class with a WeakReference, so queued messages do not hold a finished activity in
     * memory. Once the activity has been collected, every message returns without effect.
     */
    private static final class MessageHandler extends Handler {
        private final WeakReference<SystemMessage> activityRef;

        MessageHandler(SystemMessage mainActivity) {
            this.activityRef = new WeakReference<>(mainActivity);
        }

        @Override
        public void handleMessage(final Message msg) {
            final SystemMessage activity = this.activityRef.get();
            if (activity == null) {
                return;
            }
            // Status values written here are read back in getView's status switches: 1 shows
            // agreed or added, 2 shows rejected, and 3 shows ignored. Status 5 reaches the default
            // branches, which hide the status text.
            switch (msg.what) {

    			case 769:
    			// Marks the first entry whose id equals the bundle's verId. A missing verId reads
    			// as 0. If no entry matches, nothing changes, but the list is still redrawn.
    			case 772: { // 处理成功，标记为已同意
    				Bundle b = msg.getData();
    				if (null != b) {
    					long verId = b.getLong("verId");
    					for (SysMessage m : activity.messageList) {
    						if (m.getId() == verId) {
    							m.setStatus(1);
    							break;
    						}
    					}
    				}
    				activity.systemMsgAdapter.notifyDataSetChanged();
    				break;
    			}
    			case 770:
    			// Uses the same lookup as the success case but sets status 5, and it also shows a
    			// failure toast.
    			case 771: { // 处理失败
    				Bundle b = msg.getData();
    				if (null != b) {
    					long verId = b.getLong("verId");
    					for (SysMessage m : activity.messageList) {
    						if (m.getId() == verId) {
    							m.setStatus(5);
    							break;
    						}
    					}
    				}
    				activity.systemMsgAdapter.notifyDataSetChanged();
    				CommonUtils.showToast(R.string.system_handle_failed);
    				break;
    			}
    			// Uses the same lookup pattern and sets status 2.
    			case 12565: { // 标记为已拒绝
    				Bundle b = msg.getData();
    				if (null != b) {
    					long verId = b.getLong("verId");
    					for (SysMessage m : activity.messageList) {
    						if (m.getId() == verId) {
    							m.setStatus(2);
    							break;
    						}
    					}
    				}
    				activity.systemMsgAdapter.notifyDataSetChanged();
    				break;
    			}
				// Uses the same lookup pattern and sets status 3.
				case 12563: { // 标记为已忽略
					Bundle b = msg.getData();
					if (null != b) {
						long verId = b.getLong("verId");
						for (SysMessage m : activity.messageList) {
							if (m.getId() == verId) {
								m.setStatus(3);
								break;
							}
						}
					}
					activity.systemMsgAdapter.notifyDataSetChanged();
					break;
				}
    			// msg.obj must hold a String, because it is cast before being shown as a toast.
    			case 12564: {
    				CommonUtils.showToast((String)msg.obj);
    				break;
    			}
    			// Re-sends the same bundle under 12567 rather than handling it here. sendMessage
    			// appends to the end of the queue, so the list replacement runs after messages
    			// already waiting.
    			case 12566: { // 转发给列表刷新处理
    				Message forwardMsg = obtainMessage(12567);
    				forwardMsg.setData(msg.getData());
    				sendMessage(forwardMsg);
    				break;
    			}

    			// Replaces the whole list with the bundle's "messageList", decides whether more
    			// pages can be pulled, and restores the scroll position. A null bundle or a
    			// missing list leaves everything unchanged, including the footer state.
    			case 12567: {

    				Bundle bundle = msg.getData();
    				if (bundle != null) {
    					// Read before the data changes so the same first row can be shown again
    					// after the reload.
    					final int firstVisible = activity.systemMsgItems.getFirstVisiblePosition();
    					@SuppressWarnings("unchecked")
    					ArrayList<SysMessage> resultList = bundle.getParcelableArrayList("messageList");
    					if (resultList != null) {
    						// Pull stays enabled if forceHasMore is set, or if hasMore is set and
    						// this load changed the count. For example, 20 entries followed by 40
    						// with hasMore keeps it on, but 40 followed by 40 turns it off even
    						// when hasMore is true.
    						int oldSize = activity.messageList.size();
    						activity.messageList.clear();
    						activity.messageList.addAll(resultList);
    						int newSize = activity.messageList.size();
    						activity.systemMsgAdapter.notifyDataSetChanged();
    						activity.resetListViewFooter();
    						boolean hasMoreMessage = bundle.getBoolean("hasMore");
    						boolean forceHasMore = bundle.getBoolean("forceHasMore");
    						if (forceHasMore
    								|| (hasMoreMessage && oldSize != newSize)) {
    							activity.listViewRefreshAble(true);
    						} else {
    							activity.listViewRefreshAble(false);
    						}
    						// Posted rather than called directly, so it runs after the current
    						// message, once the data change has been handled. The row that was
    						// first visible is placed at the top with offset 0.
    						activity.systemMsgItems.postDelayed(new Runnable() {
    							public void run() {
    								activity.systemMsgItems.setSelectionFromTop(
    										firstVisible, 0);
    							}
    						}, 0);
    					}
    				}
    				break;
    			}
    			// obj must be a Group, and arg1 carries the seq that was encoded in the avatar
    			// tag.
    			case 12338: { // 群头像
    				if (msg.obj != null) {
    					activity.setGroupHead((Group) msg.obj, msg.arg1);
    				}
    				break;
    			}

              }
            super.handleMessage(msg);
        }

    }

	/**
	 * Reads the activity's messageList through a shared reference and draws each row according to
	 * its display type. Every bind reapplies the font sizes and resets visibility, because views
	 * are recycled between entries.
	 */
	private class SysMessageAdapter extends BaseAdapter {
		private final Context context;
		private final List<SysMessage> messageList;
		/**
		 * Base dip sizes, taken by position in the order getView adds views: validate, time,
		 * content, info, group message, postscript, and body.
		 */
		private final float[] fontSizes = {
            13.0f, 13.0f, 14.0f, 14.0f, 14.0f, 14.0f, 14.0f, 14.0f
		};
		SysMessageAdapter(Context context, List<SysMessage> messageList) {
			this.context = context;
			this.messageList = messageList;
            // Seeds the font scale when the adapter is built, before any onFontChange callback has
            // arrived.
            SystemMessage.this.mCurrentFontScale = FontScaleManager.getCurrentFontSize(context);
		}

		@Override
		public int getCount() {
			return messageList != null ? messageList.size() : 0;
		}

		@Override
		public Object getItem(int index) {
			return messageList != null ? messageList.get(index) : null;
		}

		@Override
		public long getItemId(int index) {
			// The position doubles as the id, so ids follow list order rather than the entries
			// themselves.
			return index;
		}

		@SuppressLint("SetTextI18n")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Uses the view-holder pattern: a newly inflated view stores its holder as its tag,
			// and a recycled view reuses that holder.
			SystemMsgViewHolder holder = null;
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.conversation_system_msg_item, parent, false);
				holder = new SystemMsgViewHolder();
				holder.layoutBg = (LinearLayout) convertView.findViewById(R.id.system_msg_bg);
				holder.timeText = (TextView) convertView.findViewById(R.id.system_msg_time);
				holder.contentText = (TextView) convertView.findViewById(R.id.system_msg_content);
				holder.bodyText = (TextView) convertView.findViewById(R.id.system_msg_body);
				holder.statusText = (TextView) convertView.findViewById(R.id.system_msg_status);
				holder.actionButton = (Button) convertView.findViewById(R.id.system_msg_arrow);

				// 系统群验证信息
				holder.validateMsgText = (TextView) convertView.findViewById(R.id.system_msg_validate_msg);
				holder.postscriptText = (TextView) convertView.findViewById(R.id.system_msg_postscript); // 验证附言
				holder.infoText = (TextView) convertView.findViewById(R.id.system_msg_info);
				holder.groupMsgText = (TextView) convertView.findViewById(R.id.system_group_msg_content);

				holder.avatarImage = (ImageView) convertView.findViewById(R.id.system_msg_avatar);
				convertView.setTag(holder);
			} else {
				holder = (SystemMsgViewHolder) convertView.getTag();
			}

            // The order must match fontSizes, because setFontSize pairs them by index.
            ArrayList<TextView> views = new ArrayList<>();
            views.add(holder.validateMsgText);
            views.add(holder.timeText);
            views.add(holder.contentText);
            views.add(holder.infoText);
            views.add(holder.groupMsgText);
            views.add(holder.postscriptText);
            views.add(holder.bodyText);
            setFontSize(views, fontSizes);

            // Today's date string, compared below with the entry's date to choose between a date
            // and a time-only display.
            String nowTime = DateUtils.getToday();
			final SysMessage m = messageList.get(position);
			final long fromId = m.getFromUid();// 这条消息由fromUser 发出。
			// msgTime must be a numeric millisecond string; Long.parseLong throws
			// NumberFormatException otherwise.
			final long fromTime = Long.parseLong(m.getMsgTime());
			String postscriptStr = m.getMessage();
			String fromName = m.getFromName();
			String fromAccount = m.getFromAccount();
			// Treats an empty account and the literal text "null" (in any case) as no account.
			fromAccount = TextUtils.isEmpty(fromAccount) || "null".equalsIgnoreCase(fromAccount) ? "" : fromAccount;
			final long toId = m.getToUid();
			String toName = m.getToName();
			String toAccount = m.getToAccount();
			final int verifyType = m.getVerType();
			int contentType = m.getDisplayType();
			int status = m.getStatus();

			int autoValidate = m.getAutoValidate(); // 自动验证 0 手动验证 1 自动验证
			long finisherId = m.getFinisherUid();
			String finisherAccount = m.getFinisher();
			String finisherName = m.getFinisherName();
			String icon = m.getPicture();

			String groupName = "";
			long gid = 0;
			Group group = null;
			// For verify type 2, toAccount must parse as the group id. The group is looked up to
			// fill in the name when toName is blank and to supply the avatar.
			if (verifyType == 2) {
				gid = Long.parseLong(m.getToAccount());
				groupName = m.getToName();
				
				// 取群组头像和群组名
				group = GroupLogic.getInstance().getGroupForced(gid);
				if (StringUtil.isNull(groupName) && group != null) {
					groupName = group.groupName;
				}
			}
			if (TextUtils.isEmpty(groupName)) {
				groupName = "--";
			}
			String itemTime = DateUtils.formatTimeMillis(fromTime, "yyyy-MM-dd");

			// Follows the same rules as getDisName. A name and an account give "Name<acct>";
			// otherwise the stored contact is used, then "--".
			if (!TextUtils.isEmpty(fromName) && !TextUtils.isEmpty(fromAccount)) {
				fromName += "<" + fromAccount + ">";
			} else {
				Friend friend = ContactManager.getInstance().findContact(fromId);
				if (friend != null) {
					fromName = friend.getDisplayName();
					fromAccount = friend.baiduId;
				} else if (TextUtils.isEmpty(fromName)) {
					fromName = "--";
				}
				if (!TextUtils.isEmpty(fromAccount)) {
					fromName += "<" + fromAccount + ">";
				}
			}

			// Verify type 1 gets the friend label, and every other type gets the group label.
			if (verifyType == 1) {
				holder.validateMsgText.setText(R.string.system_validate_msg);
			} else {
				holder.validateMsgText.setText(R.string.system_group_validate_msg);
			}

			// Display types above 6 show a group avatar; types 0 to 6 show the sender's icon.
			// Without a group id, only the default group placeholder is shown.
			if (contentType > 6) { // 静态显示非好友申请信息
				if (gid != 0) {
					holder.avatarImage.setTag(R.id.tag_imageview_id, gid);
					String groupHead = null;
					if (group != null) {
						groupHead = group.getHeadFileName();
						holder.avatarImage.setTag(R.id.tag_imageview_header,
								groupHead);
						// With the group at hand, its head name is known now, so the tag uses seq
						// 0.
						holder.avatarImage.setTag("0GROUP" + gid);
					} else {
						// 如果放在holder中的UID和tag为头像名称的UID相同，那么拿出头像显示，否则依然插入0GROUPXXX，显示默认头像
						Object headTag = holder.avatarImage.getTag(R.id.tag_imageview_header);
						Long recyUid = (Long) holder.avatarImage.getTag(R.id.tag_imageview_id);
						if (recyUid == null) {
							recyUid = 0L;
						}

						if (headTag != null && recyUid != 0L && recyUid == gid) {
							// UID值相同
							groupHead = (String) headTag;
							holder.avatarImage.setTag("0GROUP" + gid);
						} else {
							int seq = GroupLogic.getInstance().findGroupSeq(gid);
							holder.avatarImage.setTag(seq + "GROUP" + gid);
						}
					}

					ImageLoader2.getInstance().loadImageWithUrl(groupHead, groupName, R.drawable.default_headicon_group,
							holder.avatarImage, gid, false, GROUP_TAG);
					LogUtil.I(TAG,"Try to get group info.");
				} else {
					ImageLoader2.getInstance().loadDefaultPlaceholder(R.drawable.default_headicon_group, holder.avatarImage);
					LogUtil.I(TAG,"Can not get group info.");
				}
			} else { // 显示好友申请信息
				ImageLoaderManager.getInstance().displayHeadiconOnline(icon,
						holder.avatarImage);
			}

			// Reset on every bind because views are recycled. Each display type below then makes
			// visible only what it uses.
			holder.contentText.setVisibility(View.INVISIBLE);
			holder.infoText.setVisibility(View.GONE);
			holder.groupMsgText.setVisibility(View.GONE); // 群清信息隐藏
			
			// Entries from today show the time only, for example "14:03:27"; older entries keep
			// the "yyyy-MM-dd" date.
			if(itemTime.equals(nowTime))
			{
				itemTime = DateUtils.formatTimeMillis(fromTime, "HH:mm:ss");
                LogUtil.i("BaseResponse", "time 2", "" + fromTime);
			}
			switch (contentType) {
			// The name shown comes from the target fields (toName, toAccount, toId), while the tag
			// still holds the sender's id.
			case 0: { // 表示拒绝
				holder.contentText.setVisibility(View.VISIBLE);
				holder.infoText.setVisibility(View.VISIBLE);
				holder.timeText.setVisibility(View.VISIBLE);

				holder.actionButton.setVisibility(View.INVISIBLE);
				holder.statusText.setVisibility(View.INVISIBLE);

				holder.bodyText.setVisibility(View.GONE);
				holder.postscriptText.setVisibility(View.GONE);
				
				holder.timeText.setText(itemTime);

				Resources resources = context.getResources();
				String info = resources.getString(R.string.system_deny_your_request);
				String name = getDisName(toName, toAccount, toId);
				holder.contentText.setText(name);
				holder.contentText.setTag(String.valueOf(fromId));
				holder.infoText.setText(info);
				break;
			}
			case 1:
			// Uses the same layout as case 0 but with the passed text.
			case 3:{ // 被请求的人通过请求 
				holder.contentText.setVisibility(View.VISIBLE);
				holder.infoText.setVisibility(View.VISIBLE);
				holder.timeText.setVisibility(View.VISIBLE);

				holder.actionButton.setVisibility(View.INVISIBLE);
				holder.statusText.setVisibility(View.INVISIBLE);

				holder.bodyText.setVisibility(View.GONE);
				holder.postscriptText.setVisibility(View.GONE);
				
				holder.timeText.setText(itemTime);

				String info, name;
				Resources resources = context.getResources();

				info = resources.getString(R.string.system_passed_your_request);
				name = getDisName(toName, toAccount, toId);
				holder.contentText.setText(name);
				holder.contentText.setTag(String.valueOf(fromId));
				holder.infoText.setText(info);
				break;
			}
			// Status is a local copy, so forcing it to 1 for auto-validated entries, or when the
			// sender is already a friend, changes only the display and not the stored entry.
			case 2: {
				holder.contentText.setVisibility(View.VISIBLE);
				holder.infoText.setVisibility(View.VISIBLE);
				holder.timeText.setVisibility(View.VISIBLE);
				holder.bodyText.setVisibility(View.VISIBLE);
				holder.postscriptText.setVisibility(View.VISIBLE);
				String info = "";
				Resources resources = null;
				if (autoValidate == 1) {
					status = 1;
					resources = context.getResources();
					info = resources.getString(R.string.system_add_your_request);
				} else {
					resources = context.getResources();
					info = resources.getString(R.string.system_content);
				}
				holder.timeText.setText(itemTime);
				holder.contentText.setText(fromName);
				holder.contentText.setTag(String.valueOf(fromId));
				holder.infoText.setText(info);
				if (StringUtil.hasNonBlankText(postscriptStr)) {
					holder.bodyText.setText(postscriptStr);
					holder.bodyText.setVisibility(View.VISIBLE);
				} else {
					holder.postscriptText.setVisibility(View.GONE);
					holder.bodyText.setVisibility(View.GONE);
				}
				// 已是好友则按已同意显示
				if (ContactManager.getInstance().findFriend(fromId) != null) {
					status = 1;
				}

				// Only status 0 shows the enabled agree button, which calls agreeRequest with this
				// row's entry.
				switch (status) {
				case 0: {
					holder.actionButton.setVisibility(View.VISIBLE);
					holder.actionButton.setEnabled(true);
					holder.actionButton.setText(R.string.agree);

					holder.statusText.setVisibility(View.INVISIBLE);

					holder.actionButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							agreeRequest(m);
						}
					});
					break;
				}

				case 1: {
					holder.actionButton.setVisibility(View.INVISIBLE);
					holder.statusText.setVisibility(View.VISIBLE);
					holder.statusText.setText(R.string.agreed);
					break;
				}

				case 2: {
					holder.actionButton.setVisibility(View.INVISIBLE);
					holder.statusText.setVisibility(View.VISIBLE);
					holder.statusText.setText(R.string.rejected);
					break;
				}
				case 3: {
					holder.actionButton.setVisibility(View.INVISIBLE);
					holder.statusText.setVisibility(View.VISIBLE);
					holder.statusText.setText(R.string.ignored);
					break;
				}
				case 4: {
					holder.actionButton.setVisibility(View.INVISIBLE);
					holder.statusText.setVisibility(View.VISIBLE);
					holder.statusText.setText(R.string.overtime);
					break;
				}
				default:
					holder.actionButton.setVisibility(View.INVISIBLE);
					holder.statusText.setVisibility(View.INVISIBLE);
					break;
				}
				break;
			}
			// Unlike case 2, this case ignores autoValidate. A sender who is already a friend
			// shows "added" whatever the stored status is.
			case 5: {
				// 其他人申请添加我
				holder.contentText.setVisibility(View.VISIBLE);
				holder.infoText.setVisibility(View.VISIBLE);
				holder.timeText.setVisibility(View.VISIBLE);
				holder.bodyText.setVisibility(View.VISIBLE);
				holder.postscriptText.setVisibility(View.VISIBLE);
				holder.timeText.setText(itemTime);

				if (StringUtil.hasNonBlankText(postscriptStr)) {
					holder.bodyText.setText(postscriptStr);
					holder.bodyText.setVisibility(View.VISIBLE);
				} else {
					holder.postscriptText.setVisibility(View.GONE);
					holder.bodyText.setVisibility(View.GONE);
				}

				Resources resources = context.getResources();
				String info = resources.getString(R.string.system_add_your_request);
				holder.contentText.setText(fromName);
				holder.contentText.setTag(String.valueOf(fromId));
				holder.infoText.setText(info);
				if (null != ContactManager.getInstance().findFriend(fromId)) {
					holder.actionButton.setVisibility(View.INVISIBLE);
					holder.statusText.setVisibility(View.VISIBLE);
					holder.statusText.setText(R.string.added);
				} else {
					switch (status) {
					case 0: {
						holder.statusText.setVisibility(View.INVISIBLE);
						holder.actionButton.setVisibility(View.VISIBLE);
						holder.actionButton.setText(R.string.add);
						holder.actionButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								agreeRequest(m);
							}
						});

						break;
					}

					case 1: {
						holder.actionButton.setVisibility(View.INVISIBLE);
						holder.statusText.setVisibility(View.VISIBLE);
						holder.statusText.setText(R.string.added);
						break;
					}

					case 4: {
						holder.actionButton.setVisibility(View.INVISIBLE);
						holder.statusText.setVisibility(View.VISIBLE);
						holder.statusText.setText(R.string.overtime);
						break;
					}
					case 3: {
						holder.actionButton.setVisibility(View.INVISIBLE);
						holder.statusText.setVisibility(View.VISIBLE);
						holder.statusText.setText(R.string.ignored);
						break;
					}
					default:
						holder.actionButton.setVisibility(View.INVISIBLE);
						holder.statusText.setVisibility(View.INVISIBLE);
						break;
					}
				}

				break;
			}
			// Uses the sender's icon because the type is 6, not above 6. With autoValidate 1, only
			// a success sentence is shown and no controls.
			case 6:{	// 被邀请人收到群验证消息
				holder.groupMsgText.setVisibility(View.VISIBLE);
				holder.timeText.setVisibility(View.VISIBLE);
				holder.bodyText.setVisibility(View.VISIBLE);
				holder.postscriptText.setVisibility(View.VISIBLE);	// 群验证附言显示
				holder.timeText.setText(itemTime);
				if (StringUtil.hasNonBlankText(postscriptStr)) {
					holder.bodyText.setText(postscriptStr);
					holder.bodyText.setVisibility(View.VISIBLE);
				} else {
					holder.postscriptText.setVisibility(View.GONE);
					holder.bodyText.setVisibility(View.GONE);
				}
				
				if (autoValidate == 1) { // 系统默认验证 不显示按钮
					holder.actionButton.setVisibility(View.INVISIBLE);
					holder.statusText.setVisibility(View.INVISIBLE);
					Resources resources = context.getResources();
					String info = resources.getString(R.string.system_group_other_add_success, fromName, groupName);
					holder.groupMsgText.setText(info);
				} else {
					Resources resources = context.getResources();
					String info = resources.getString(R.string.system_group_req_add, fromName, groupName);
					holder.groupMsgText.setText(info);
					// The listener is attached for every status, but the switch below shows the
					// button only for status 0.
					holder.actionButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							sendGroupSysMsgAgree(m);
						}
					});
					switch (status) {
					case 0: {
						holder.actionButton.setVisibility(View.VISIBLE);
						holder.actionButton.setEnabled(true);
						holder.actionButton.setText(R.string.agree);
						holder.statusText.setVisibility(View.INVISIBLE);
						break;
					}
					case 1: {
						holder.actionButton.setVisibility(View.INVISIBLE);
						holder.statusText.setVisibility(View.VISIBLE);
						holder.statusText.setText(R.string.agreed);
						break;
					}
					case 2: {
						holder.actionButton.setVisibility(View.INVISIBLE);
						holder.statusText.setVisibility(View.VISIBLE);
						holder.statusText.setText(R.string.rejected);
						break;
					}
					case 3: {
						holder.actionButton.setVisibility(View.INVISIBLE);
						holder.statusText.setVisibility(View.VISIBLE);
						holder.statusText.setText(R.string.ignored);
						break;
					}
					case 4: {
						holder.actionButton.setVisibility(View.INVISIBLE);
						holder.statusText.setVisibility(View.VISIBLE);
						holder.statusText.setText(R.string.overtime);
						break;
					}
					default:
						holder.statusText.setVisibility(View.INVISIBLE);
						break;
					}
				}
				break;
			}
			// Status 1 picks the success text and any other status picks the failure text. Both
			// texts name the finisher through getDisName.
			case 7: { // 入群结果信息
				holder.groupMsgText.setVisibility(View.VISIBLE);
				holder.timeText.setVisibility(View.VISIBLE);
				holder.actionButton.setVisibility(View.INVISIBLE);
				holder.statusText.setVisibility(View.INVISIBLE);
				holder.bodyText.setVisibility(View.GONE);
				holder.postscriptText.setVisibility(View.GONE);
				holder.timeText.setText(itemTime);

				String info;
				Resources resources = context.getResources();
				if (status == 1) {
					String finisherDisplay = getDisName(finisherName, finisherAccount, finisherId);
					info = resources.getString(R.string.system_group_add_success, finisherDisplay);				
				} else {
					String finisherDisplay = getDisName(finisherName, finisherAccount, finisherId);
					info = resources.getString(R.string.system_group_add_failure, finisherDisplay);
				}
				holder.groupMsgText.setText(info);
				break;
			}
			case 8: { // 目标的被踢成功信息
				holder.groupMsgText.setVisibility(View.VISIBLE);
				holder.timeText.setVisibility(View.VISIBLE);
				holder.bodyText.setVisibility(View.GONE);
				holder.postscriptText.setVisibility(View.GONE);
				holder.timeText.setText(itemTime);

				holder.actionButton.setVisibility(View.INVISIBLE);
				holder.statusText.setVisibility(View.INVISIBLE);
				Resources resources = context.getResources();
				String info = resources.getString(R.string.system_group_out, groupName);
				holder.groupMsgText.setText(info);
				break;
			}
			case 9: {
				holder.groupMsgText.setVisibility(View.VISIBLE);
				holder.timeText.setVisibility(View.VISIBLE);
				holder.bodyText.setVisibility(View.GONE);
				holder.postscriptText.setVisibility(View.GONE);
				holder.timeText.setText(itemTime);

				holder.actionButton.setVisibility(View.INVISIBLE);
				holder.statusText.setVisibility(View.INVISIBLE);
				Resources resources = context.getResources();
				String info = resources.getString(R.string.system_group_msg2, groupName);

				// Shows the "you" string when the finisher is the signed-in account, and otherwise
				// the finisher's display name.
				String finisherDisplay;
				if (finisherId == AccountUtil.getInstance().getImid()) {
					finisherDisplay = context.getResources().getString(R.string.you);
				} else {
					finisherDisplay = getDisName(finisherName, finisherAccount, finisherId);
				}
				String infoPart = context.getResources().getString(R.string.system_group_msg1, finisherDisplay, info);
				holder.groupMsgText.setText(infoPart);
				break;
			}

			case 10: {
				holder.groupMsgText.setVisibility(View.VISIBLE);
				holder.timeText.setVisibility(View.VISIBLE);
				holder.bodyText.setVisibility(View.GONE);
				holder.postscriptText.setVisibility(View.GONE);
				holder.timeText.setText(itemTime);

				holder.actionButton.setVisibility(View.INVISIBLE);
				holder.statusText.setVisibility(View.INVISIBLE);

				Resources resources = context.getResources();
				String info = resources.getString(R.string.system_group_msg4, groupName);
				// Uses the same rule for naming the finisher as case 9.
				String finisherDisplay;
				if (finisherId == AccountUtil.getInstance().getImid()) {
					finisherDisplay = context.getResources().getString(R.string.you);
				} else {
					finisherDisplay = getDisName(finisherName, finisherAccount, finisherId);
				}
				String infoPart = context.getResources().getString(R.string.system_group_msg3, finisherDisplay, info);
				holder.groupMsgText.setText(infoPart);
				break;
			}
			// The agree button here calls acceptGroupInvite directly, rather than going through
			// agreeRequest or sendGroupSysMsgAgree.
			case 11:{
				holder.groupMsgText.setVisibility(View.VISIBLE);
				holder.timeText.setVisibility(View.VISIBLE);
				holder.statusText.setVisibility(View.INVISIBLE);
				holder.bodyText.setVisibility(View.VISIBLE);
				holder.postscriptText.setVisibility(View.VISIBLE);	// 群验证附言显示
				holder.timeText.setText(itemTime);
				if(StringUtil.hasNonBlankText(postscriptStr)){	
					holder.bodyText.setText(postscriptStr);
					holder.bodyText.setVisibility(View.VISIBLE);
				}else{
					holder.postscriptText.setVisibility(View.GONE);
    				holder.bodyText.setVisibility(View.GONE);
				}
	
				Resources resources = context.getResources();
				String info = resources.getString(R.string.system_transfer_to_you,fromName,groupName);
				holder.groupMsgText.setText(info);
				switch (status) {
				case 0: {
					holder.actionButton.setVisibility(View.VISIBLE);
					holder.statusText.setVisibility(View.INVISIBLE);
					holder.actionButton.setText(R.string.agree);
					holder.actionButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							SystemMessageLogic.getInstance().acceptGroupInvite(m);
						}
					});
					break;
				}
				case 1: {
					holder.actionButton.setVisibility(View.INVISIBLE);
					holder.statusText.setVisibility(View.VISIBLE);
					holder.statusText.setText(R.string.agreed);
					break;
				}
				case 2: {
					holder.actionButton.setVisibility(View.INVISIBLE);
					holder.statusText.setVisibility(View.VISIBLE);
					holder.statusText.setText(R.string.rejected);
					break;
				}
				case 3: {
					holder.actionButton.setVisibility(View.INVISIBLE);
					holder.statusText.setVisibility(View.VISIBLE);
					holder.statusText.setText(R.string.ignored);
					break;
				}
				case 4: {
					holder.actionButton.setVisibility(View.INVISIBLE);
					holder.statusText.setVisibility(View.VISIBLE);
					holder.statusText.setText(R.string.overtime);
					break;
				}
				default:
					holder.actionButton.setVisibility(View.INVISIBLE);
					break;
				}
				break;
			}
			// Status 1 shows the accepted text and any other status shows the refused text, both
			// naming the finisher and the group.
			case 12:{
				holder.groupMsgText.setVisibility(View.VISIBLE);
				holder.timeText.setVisibility(View.VISIBLE);
				holder.actionButton.setVisibility(View.INVISIBLE);
				holder.statusText.setVisibility(View.INVISIBLE);
				holder.bodyText.setVisibility(View.GONE);
				holder.postscriptText.setVisibility(View.GONE);
				holder.timeText.setText(itemTime);
				if(status==1){
					String finisherDisplay = getDisName(finisherName, finisherAccount, finisherId);
					String info = context.getResources().getString(R.string.system_accept_transfer_request,finisherDisplay,groupName);
					holder.groupMsgText.setText(info);
				}else{
					String finisherDisplay = getDisName(finisherName, finisherAccount, finisherId);
					String info = context.getResources().getString(R.string.system_refuse_transfer_request,finisherDisplay,groupName);
					holder.groupMsgText.setText(info);
				}
				break;
			}
			case 13:{
				holder.groupMsgText.setVisibility(View.VISIBLE);
				holder.timeText.setVisibility(View.VISIBLE);
				holder.actionButton.setVisibility(View.INVISIBLE);
				holder.statusText.setVisibility(View.INVISIBLE);
				holder.bodyText.setVisibility(View.GONE);
				holder.postscriptText.setVisibility(View.GONE);
				holder.timeText.setText(itemTime);
				Resources resources = context.getResources();
				String info = resources.getString(R.string.system_disband_group, groupName);
				holder.groupMsgText.setText(info);
				break;
			}
			// The postscript appears below the sentence only if it has non-blank text.
			case 14:{
				holder.groupMsgText.setVisibility(View.VISIBLE);
				holder.timeText.setVisibility(View.VISIBLE);
				holder.bodyText.setVisibility(View.GONE);
				holder.postscriptText.setVisibility(View.GONE);
				holder.timeText.setText(itemTime);
				
				holder.actionButton.setVisibility(View.INVISIBLE);
				holder.statusText.setVisibility(View.INVISIBLE);
				Resources resc = context.getResources();
				String subject = fromName;
				String predicate = resc.getString(R.string.system_group_msg6, subject, groupName);
				holder.groupMsgText.setText(predicate);
				if(StringUtil.hasNonBlankText(postscriptStr)){
					holder.bodyText.setText(postscriptStr);
					holder.postscriptText.setVisibility(View.VISIBLE);
					holder.bodyText.setVisibility(View.VISIBLE);
    			}else{
    				holder.postscriptText.setVisibility(View.GONE);
    				holder.bodyText.setVisibility(View.GONE);
    			}
				break;
			}
			case 15:{
				holder.timeText.setVisibility(View.VISIBLE);
				holder.actionButton.setVisibility(View.INVISIBLE);
				holder.statusText.setVisibility(View.INVISIBLE);
				holder.bodyText.setVisibility(View.GONE);
				holder.postscriptText.setVisibility(View.GONE);
				holder.timeText.setText(itemTime);
				holder.groupMsgText.setVisibility(View.VISIBLE);
				Resources resources = context.getResources();
				String verify1 = resources.getString(R.string.group_sys_msg1);
				String verify2 = resources.getString(R.string.group_sys_msg2);
				// The group name is placed between two fixed strings by plain concatenation.
				holder.groupMsgText.setText(verify1+groupName+verify2);
				break;
			}
			case 16:{
				holder.groupMsgText.setVisibility(View.VISIBLE);
				holder.timeText.setVisibility(View.VISIBLE);
				holder.actionButton.setVisibility(View.INVISIBLE);
				holder.statusText.setVisibility(View.INVISIBLE);
				holder.bodyText.setVisibility(View.GONE);
				holder.postscriptText.setVisibility(View.GONE);
				holder.timeText.setText(itemTime);
				Resources resc = context.getResources();
				String msg2 = resc.getString(R.string.group);
				String msg3 = resc.getString(R.string.system_quit_group);
				String msg4 = resc.getString(R.string.you);
				String subject = fromName;
				// Shows the "you" string as the subject when the sender is the signed-in account.
				if(fromId == AccountUtil.getInstance().getImid()){
					subject = msg4;
				}
				// The "group" word and the group name are joined and then formatted into the quit
				// string. The subject is placed in front of the result.
				String predicate = String.format(msg3, msg2+groupName);
				holder.groupMsgText.setText(subject+predicate);
				break;
		    }
			// Unknown types only hide the button and the status. The text views keep the
			// visibility set by the reset above.
			default: {
				holder.actionButton.setVisibility(View.INVISIBLE);
				holder.statusText.setVisibility(View.INVISIBLE);
				break;
			}
			}

			// Replaced on every bind, and it captures this row's entry. A tap opens
			// SystemMsgDetail with the entry itself as the "message" extra.
			holder.layoutBg.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(SystemMessage.this, SystemMsgDetail.class);
					intent.putExtra("message", m);
					startActivity(intent);
				}
			});

			return convertView;
		}

		/**
		 * When there is no network connection, shows a toast and returns without sending anything.
		 * Otherwise passes the entry on for friend verification handling.
		 */
		void agreeRequest(SysMessage m) {
			if (!NetworkUtil.isConnected()) {
				CommonUtils.showToast(R.string.chat_net_fail);
				return;
			}
			SystemMessageLogic.getInstance().handleIncomingFriendVerify(m);
		}
		/**
		 * Has the same connectivity guard as agreeRequest but accepts a group join request.
		 */
		void sendGroupSysMsgAgree(SysMessage m){
			if(!NetworkUtil.isConnected()){
				CommonUtils.showToast(R.string.chat_net_fail);
				return;
			}
			SystemMessageLogic.getInstance().acceptGroupJoinRequest(m);
		}
		
		/**
		 * 获取显示名称，格式为 名称&lt;账号&gt;
		 */
		private String getDisName(String name, String account, long uid) {
			if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(account)) {
				name += "<" + account + ">";
			} else {
				Friend friend = ContactManager.getInstance().findContact(uid);
				if (friend != null) {
					name = friend.getDisplayName();
					account = friend.baiduId;
				} else if (TextUtils.isEmpty(name)) {
					name = "--";
				}
				if (!TextUtils.isEmpty(account)) {
					name += "<" + account + ">";
				}
			}
			return name;
		}
	}
	
    /**
     * Holds the views found once at inflation; it is kept as the row view's tag.
     */
    static class SystemMsgViewHolder {
        LinearLayout layoutBg;
        TextView contentText;
        TextView infoText;
        TextView statusText;
        Button actionButton;
        ImageView avatarImage;
        TextView bodyText; // 验证附言
        TextView timeText;
        TextView validateMsgText; // 系统群验证信息
        /**
         * Its text is never set here; getView only shows or hides it together with bodyText.
         */
        TextView postscriptText; // 验证附言
        TextView groupMsgText; // 群操作消息
    }

}
