/*
 * Shows a shared to-do task as a left-side chat bubble. wrapView caches the views. bindContent
 * fills them from the message's OATask: creator, title, optional description, deadline, and
 * whether the current user is a recipient. Without a task, only the head image is updated. Both
 * the bubble and the content view are the same content layout.
 */
package com.baidu.hi.common.chat.listitem;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.entity.ContactsSelectSort;
import com.baidu.hi.task.logics.OATaskLogic;
import com.baidu.hi.task.models.OATask;
import com.baidu.hi.widget.ChatListView;

public class TodoItem extends BaseChatListItem {

	/**
	 * Sizes in dip, indexed as creator, title, summary, end time, attendees and detail. The user's
	 * text scale is added to each.
	 */
	private static final float[] textSizes = {16F, 16F, 14F, 14F, 14F, 16F};

	private LinearLayout contentLayout;

	private TextView titleText;

	private TextView creatorText;

	private TextView summaryText;

	private TextView endTimeText;

	private TextView attendeesText;

	private TextView detailText;

	public TodoItem(Context context, int position,
                    ChatListView listView) {
		super(context, position, listView);
		layoutRes = R.layout.chat_listitem_left_todo;
		// chatInformation is read here, so it must already be set when the super constructor
		// returns. Type 4 is used for group or topic chats, and 0 otherwise.
		type = chatInformation.isGroupOrTopic() ? 4
				: 0;
	}

	@Override
	@SuppressLint("SetTextI18n")
	public void bindContent() {
		super.updateHeadImage(chatInformation);
		OATask task = chatInformation.getOaTask();
		if(task == null){
			return;
		}

		// An endTime of 0 means no deadline and shows the non_end text. Any other value is
		// formatted by OATaskLogic.
		String endTime = task.endTime == 0 ?
				HiApplication.context.getResources().getString(R.string.non_end)
				:
				OATaskLogic.getInstance().formatTaskTime(task.endTime, HiApplication.context);
		updateNameText(chatInformation);
		creatorText.setText(OATask.resolveDisplayName(task.creatorAccount) + HiApplication.context.getResources().getString(R.string.item_create_todo));
		titleText.setText(task.title);
		// A description that is null, empty, or the literal string "null" counts as absent, and
		// the summary line is hidden.
		if(task.description != null && task.description.length() != 0 && !task.description.equals("null")){
			summaryText.setText(HiApplication.context.getResources().getString(R.string.todo_summary) + ":" + ((task.description != null && task.description.length() != 0 && !task.description.equals("null")) ? task.description : HiApplication.context.getResources().getString(R.string.non_end)));
		}else{
			summaryText.setVisibility(View.GONE);
		}
		endTimeText.setText(HiApplication.context.getResources().getString(R.string.dead_line) + ":" + endTime);
		// The current user's imid is boxed as a Long, so equals compares values. The loop checks
		// every recipient and does not stop at the first match.
		boolean isInclude = false;
		for(ContactsSelectSort contactsSelectSortTmp : task.recipients){
			if(contactsSelectSortTmp.getFriendId().equals(Long.valueOf(AccountUtil.getInstance().getNowUser().imid))){
				isInclude = true;
			}
		}
		if(isInclude){
			// The total_friends string receives the recipient count as text, so three recipients
			// pass "3". When the user is not a recipient, the not_include text is shown instead.
			attendeesText.setText(HiApplication.context.getResources().getString(R.string.attendents) + ":@" + AccountUtil.getInstance().getNowUser().getDisplayName() + HiApplication.context.getResources().getString(R.string.total_friends, "" + task.recipients.size()));
		}else{
			attendeesText.setText(HiApplication.context.getResources().getString(R.string.attendents) + ":" + HiApplication.context.getResources().getString(R.string.not_include));
		}
		creatorText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizes[0] + getTextScale());
		titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizes[1] + getTextScale());
		summaryText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizes[2] + getTextScale());
		endTimeText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizes[3] + getTextScale());
		attendeesText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizes[4] + getTextScale());
		detailText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizes[5] + getTextScale());
	}

	@Override
	public View wrapView(View view) {
		View result = LayoutInflater.from(context).inflate(layoutRes, null);
		statusIcon = (ImageView) result.findViewById(R.id.chat_item_left_text_head);
		creatorText = (TextView) result.findViewById(R.id.tvCreator);
		titleText = (TextView) result.findViewById(R.id.chat_item_left_text_title);
		summaryText = (TextView) result.findViewById(R.id.chat_item_left_text_summary);
		endTimeText = (TextView) result.findViewById(R.id.chat_item_left_text_endtime);
		attendeesText = (TextView) result.findViewById(R.id.chat_item_left_text_recipitent);

		displayName = (TextView) result.findViewById(R.id.chat_item_left_text_nickname);
		contentLayout = (LinearLayout) result.findViewById(R.id.chat_content);
		detailText = (TextView) result.findViewById(R.id.detail);

		result.setTag(this);
		return result;
	}

	@Override
	public View getBubbleView() {
		return contentLayout;
	}

	@Override
	public View getContentView() {
		return contentLayout;
	}

	@Override
	public View getExtraView() {
		return null;
	}
}
