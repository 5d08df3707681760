/*
 * Shows a to-do notice in the chat list, with the operation that happened, the task title,
 * attendees, summary, deadline and source. A colored badge marks the task as done, deleted or
 * expired. wrapView inflates the layout and keeps the views. bindContent reads operation data from
 * the JSON message body and task data from the chat message's OATask, then calls updateStatus to
 * draw the badge. The status and editTime fields carry values from bindContent into updateStatus.
 */
package com.baidu.hi.common.chat.listitem;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.database.OATaskAttendeeDB;
import com.baidu.hi.task.logics.OATaskLogic;
import com.baidu.hi.task.models.OATask;
import com.baidu.hi.task.models.OperationType;
import com.baidu.hi.utils.DateUtils;
import com.baidu.hi.widget.ChatListView;

import org.json.JSONException;
import org.json.JSONObject;

public class PublicTodoItem extends ChatListItemBase {

    /**
     * Sizes in dp for nine views, in order: creator line, title, editor, organizer, summary,
     * deadline, detail, status label and status time, the last at 12.
     */
    private static final float[] textSizes = new float[]{16,16,16,16,16,16,16,16,12};

    private TextView titleText;
    private TextView summaryText;
    private TextView deadlineText;
    private TextView organizerText;
    private TextView creatorText;
    private TextView detailText;
    private TextView statusTimeText;
    private TextView editorText;
    private LinearLayout totalLayout;
    private LinearLayout statusLayout;
    private TextView tvStatus;

    private long editTime;// 编辑/删除时间
    /**
     * Set by bindContent from the operation type and read by updateStatus; it keeps its previous
     * value when a bind matches none of the status rules.
     */
    private int status;


    public PublicTodoItem(Context context, int position, ChatListView view) {
        super(context, position, view);
        layoutRes = R.layout.chat_listitem_public_todo;
        // The item type depends only on the chat kind: 4 for group chats, 0 otherwise.
        type = chatInformation.isGroupChat() ? 4 : 0;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void bindContent() {

        JSONObject jsonObject = null;
        try {
            // Only this constructor can throw JSONException here, since the opt getters below fall
            // back to 0 or an empty string for missing keys.
            jsonObject = new JSONObject(chatInformation.getMsgBody());
            OATask oaTask = chatInformation.getOaTask();

            long editor = jsonObject.optLong("editor");
            String editorName = jsonObject.optString("editor_name");
            String creator = jsonObject.optString("creator");
            editTime = jsonObject.optLong("edit_time");

            // Prefers the attendee table's display name for the creator id. When that name is
            // empty, it falls back to creator_name from the body and also stores it as the task's
            // creatorName.
            String creatorDisplayName = OATaskAttendeeDB.getInstance().getSortByImid(Long.parseLong(creator)).getDisplayName();
            if (creatorDisplayName == null || creatorDisplayName.length() == 0) {
                creatorDisplayName = jsonObject.optString("creator_name");
                if (oaTask != null) {
                    oaTask.creatorName = creatorDisplayName;
                }
            }

            int members = jsonObject.optInt("members");
            String edit ;
            String creatTime = null;
            int type = jsonObject.optInt("type");

            // DEADLINE maps to 3 and DELETE to 6. FINISH maps to 4 only when the current user is
            // the editor, and AllFINISHED maps to 4. Any other type leaves status unchanged.
            if (type == OperationType.DEADLINE.getValue()) {
                status = 3;
            } else if (type == OperationType.DELETE.getValue()) {
                status = 6;
            } else if (type == OperationType.FINISH.getValue() && editor == AccountUtil.getInstance().getNowUser().imid) {
                status = 4;
            } else if (type == OperationType.AllFINISHED.getValue()) {
                status = 4;
            }

            // All texts are only filled when the message has an OATask; the sizes and badge below
            // depend on the same check separately.
            if (oaTask != null) {
                // An endTime of 0 is shown as the no-end string instead of a formatted time.
                if (oaTask.endTime == 0) {
                    creatTime = HiApplication.context.getResources().getString(R.string.non_end);
                } else {
                    creatTime = OATaskLogic.getInstance().formatTaskTime(oaTask.endTime, HiApplication.context);
                }
                // Deadline, reminder and all-finished operations show only the operation name.
                // Others prefix the resolved editor name, giving text shaped like "name
                // operation:".
                if (type == OperationType.DEADLINE.getValue() || type == OperationType.REMIND.getValue() || type == OperationType.AllFINISHED.getValue()) {
                    creatorText.setText(OperationType.getStringValue(type) + ":");
                } else {
                    edit = OATask.resolveDisplayName(editorName);
                    creatorText.setText(edit + " " + OperationType.getStringValue(type) + ":");
                }

                titleText.setText(oaTask.title);
                // For a DELETED operation, the attendee line says not included. Otherwise it names
                // the current user with "@" and adds the total from the members count.
                if (type == OperationType.DELETED.getValue()) {
                    organizerText.setText(HiApplication.context.getResources().getString(R.string.attendents) + ":" + HiApplication.context.getResources().getString(R.string.not_include));
                } else {
                    organizerText.setText(HiApplication.context.getResources().getString(R.string.attendents) + ":@" + AccountUtil.getInstance().getNowUser().getDisplayName()
                            + " " + HiApplication.context.getResources().getString(R.string.total_friends, Integer.toString(members)));
                }
                // The summary row is hidden when the task has no description, and otherwise shows
                // it after the summary label.
                if (oaTask.description == null || oaTask.description.length() ==0) {
                    summaryText.setVisibility(View.GONE);
                }else {
                    summaryText.setText(HiApplication.context.getResources().getString(R.string.todo_summary) + ":" + ((oaTask.description != null && oaTask.description.length() > 0)? oaTask.description : HiApplication.context.getResources().getString(R.string.non_end)));
                }
                // The deadline line uses the time computed above, either the no-end string or the
                // formatted end time.
                deadlineText.setText(HiApplication.context.getResources().getString(R.string.end_time) + ":" + creatTime);
                editorText.setText(HiApplication.context.getResources().getString(R.string.from)+":"+creatorDisplayName);
            }

            // Sizes are applied on every bind, even when the message has no task.
            creatorText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizes[0] + getTextScale());
            titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizes[1] + getTextScale());
            editorText.setTextSize(TypedValue.COMPLEX_UNIT_DIP,textSizes[2]+getTextScale());
            organizerText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizes[3] + getTextScale());
            summaryText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizes[4] + getTextScale());
            deadlineText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizes[5] + getTextScale());
            detailText.setTextSize(TypedValue.COMPLEX_UNIT_DIP,textSizes[6]+getTextScale());
            tvStatus.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizes[7]+getTextScale());
            statusTimeText.setTextSize(TypedValue.COMPLEX_UNIT_DIP,textSizes[8]+getTextScale());

            if(oaTask != null){
                // The badge is only updated when a task exists, using whatever status now holds.
                updateStatus(oaTask.taskId,status);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public View wrapView(View itemView) {
        // Inflates a fresh layout without a parent, ignoring the passed-in view.
        itemView = LayoutInflater.from(context).inflate(layoutRes, null);

        titleText = (TextView)itemView.findViewById(R.id.title);
        summaryText = (TextView)itemView.findViewById(R.id.tvSummary);
        deadlineText = (TextView)itemView.findViewById(R.id.tvDeadTime);
        creatorText = (TextView)itemView.findViewById(R.id.tvCreator);
        organizerText = (TextView)itemView.findViewById(R.id.tvOrgnizer);
        detailText = (TextView) itemView.findViewById(R.id.detail);
        totalLayout = (LinearLayout) itemView.findViewById(R.id.lay_total_todo);
        statusLayout = (LinearLayout) itemView.findViewById(R.id.statusLay);
        tvStatus = (TextView) itemView.findViewById(R.id.tvStatus);
        statusTimeText = (TextView) itemView.findViewById(R.id.tvStatusTime);
        editorText = (TextView) itemView.findViewById(R.id.tvEditor);

        itemView.setTag(this);
        return itemView;
    }

    @Override
    public View getBubbleView() {
        return totalLayout;
    }

    // status: 4 已完成, 6 已删除, 3 已过期
    private void updateStatus(long taskId, int status) {
        if (status == 4) {
            statusLayout.setVisibility(View.VISIBLE);
            statusLayout.setBackgroundResource(R.drawable.circle_green);
            ColorStateList colorStateList = context.getResources().getColorStateList(R.color.s_12);
            tvStatus.setTextColor(colorStateList);
            statusTimeText.setTextColor(colorStateList);
            tvStatus.setText(context.getResources().getString(R.string.todo_done));
            statusTimeText.setText(DateUtils.formatTimeMillis(editTime * 1000,"yyyy-MM-dd").substring(2));
        } else if (status == 6) {
            statusLayout.setVisibility(View.VISIBLE);
            statusLayout.setBackgroundResource(R.drawable.circle_grey);
            ColorStateList colorStateList = context.getResources().getColorStateList(R.color.c_6);
            tvStatus.setTextColor(colorStateList);
            statusTimeText.setTextColor(colorStateList);
            tvStatus.setText(context.getResources().getString(R.string.todo_deleted));
            statusTimeText.setText(DateUtils.formatTimeMillis(editTime * 1000,"yyyy-MM-dd").substring(2));
        } else if (status == 3) {
            statusLayout.setVisibility(View.VISIBLE);
            statusLayout.setBackgroundResource(R.drawable.circle_red);
            ColorStateList colorStateList = context.getResources().getColorStateList(R.color.s_5);
            tvStatus.setTextColor(colorStateList);
            statusTimeText.setTextColor(colorStateList);
            tvStatus.setText(context.getResources().getString(R.string.todo_expired));
            statusTimeText.setText(DateUtils.formatTimeMillis(editTime * 1000,"yyyy-MM-dd").substring(2));
        }
    }
}
