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
import com.baidu.hi.task.logics.OATaskLogic;
import com.baidu.hi.task.models.OATask;
import com.baidu.hi.widget.ChatListView;

/**
 * 显示我发出的待办条目.
 *
 */
public class RightTodoListItem extends ChatListAppItem {

    private LinearLayout todoContentLayout;

    /**
     * Base sizes in dp, in this order: creator, title, summary, end time, recipients, detail. Each
     * gets the text scale added.
     */
    private static final float[] textSizes = {16F, 16F, 14F, 14F, 14F, 16F};
    private TextView creatorText;
    private TextView titleText;
    private TextView summaryText;
    private TextView endTimeText;
    private TextView recipientText;
    private TextView detailText;

    /**
     * 创建一个右侧待办Item.
     *
     * @param context Context 上下文
     * @param type    int
     */
    public RightTodoListItem(Context context, int type, ChatListView chatListView) {
        super(context, type, chatListView);
        this.layoutRes = R.layout.chat_listitem_right_todo;
        // Type is 4 in group chats and 0 otherwise. This reads chatInformation right after the
        // super call, so it must be available once the parent constructor returns.
        this.type = chatInformation.isGroupChat() ? 4 : 0;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void bindContent() {
        OATask oaTask = null;
        oaTask = chatInformation.getOaTask();

        // Resource strings come from the application context, not from the item's own context
        // field.
        final Context context = HiApplication.context;
        // With no task, nothing is bound, including sizes, head icon and send state.
        if (null != oaTask) {
            // An endTime of 0 shows the non_end string; any other value goes through
            // formatTaskTime.
            String endTime = oaTask.endTime == 0 ? context.getResources().getString(R.string.non_end) : OATaskLogic.getInstance().formatTaskTime(oaTask.endTime, context);
            // 拼接创建者的人名
            creatorText.setText(OATask.resolveDisplayName(oaTask.creatorAccount) + context.getResources().getString(R.string.item_create_todo));
            titleText.setText(oaTask.title);
            // The summary is hidden when the description is null, empty or the literal text
            // "null".
            if (oaTask.description == null || oaTask.description.length() == 0 || oaTask.description.equals("null"))
                summaryText.setVisibility(View.GONE);
            else {
                summaryText.setVisibility(View.VISIBLE);
                // Shown as "label:description".
                summaryText.setText(context.getResources().getString(R.string.todo_summary) + ":" + (oaTask.description == null || oaTask.description.length() == 0 || oaTask.description.equals("null") ? context.getResources().getString(R.string.non_end) : oaTask.description));
            }
            // Produces "deadline label:" followed by the text chosen above.
            endTimeText.setText(context.getResources().getString(R.string.dead_line) + ":" + endTime);
            // Lists only the current user's display name after "@", then total_friends filled with
            // the recipient count as a string. For example, three recipients pass "3".
            recipientText.setText(context.getResources().getString(R.string.attendents) + ":@" + AccountUtil.getInstance().getNowUser().getDisplayName() + context.getResources().getString(R.string.total_friends, "" + oaTask.recipients.size()));

            // Indexes 0 to 5 follow the order documented on textSizes, and each size gets the same
            // scale added.
            creatorText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizes[0] + getTextScale());
            titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizes[1] + getTextScale());
            summaryText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizes[2] + getTextScale());
            endTimeText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizes[3] + getTextScale());
            recipientText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizes[4] + getTextScale());
            detailText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizes[5] + getTextScale());

            // Head icon and send state are refreshed only on the path where a task exists.
            super.loadHeadIcon();
            super.setSendDisplay(chatInformation);
        }
    }

    @Override
    public View wrapView(View parent) {
        View returnView = LayoutInflater.from(context).inflate(layoutRes, null);
        creatorText = (TextView) returnView.findViewById(R.id.tvCreator);
        titleText = (TextView) returnView.findViewById(R.id.chat_item_right_text_title);
        summaryText = (TextView) returnView.findViewById(R.id.chat_item_right_text_summary);
        endTimeText = (TextView) returnView.findViewById(R.id.chat_item_right_text_endtime);
        recipientText = (TextView) returnView.findViewById(R.id.chat_item_right_text_recipitent);
        todoContentLayout = (LinearLayout) returnView.findViewById(R.id.chat_content);
        sendStatusView = returnView.findViewById(R.id.chat_item_right_send_error);
        sendingIcon = (ImageView) returnView.findViewById(R.id.chat_item_sending_display);
        detailText = (TextView) returnView.findViewById(R.id.detail);
        returnView.setTag(this);

        return returnView;
    }

    @Override
    public View getBubbleView() {
        return todoContentLayout;
    }

    @Override
    public View getContentView() {
        return todoContentLayout;
    }

    @Override
    public View getErrorIndicator() {
        return sendStatusView;
    }

    @Override
    public View getExtraView() {
        return null;
    }
}
