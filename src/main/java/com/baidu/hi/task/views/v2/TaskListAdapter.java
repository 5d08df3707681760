/*
 * Backs a RecyclerView of tasks. Unfinished tasks come first and finished tasks follow, and the
 * two lists are addressed as one run of adapter positions. Each row's view type comes from the
 * task's startTime and finishTime. Three holders bind rows and send taps, deletes, restores and
 * toggles to a TaskActionListener. The static showFinished flag links the toggle row's label and
 * clicks to addFinishedTask. Data-changing methods other than removeTasks and onUpdateMoreButton
 * do not notify the adapter, so callers follow them with a notify call or with refreshAfterInsert.
 */
package com.baidu.hi.task.views.v2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.mdc.interpreter.utils.StringUtils;
import com.baidu.hi.task.logics.OATaskLogic;
import com.baidu.hi.task.models.OATask;
import com.baidu.hi.utils.ShareContentUtil;
import com.baidu.hi.widget.GifView;
import com.baidu.hi.widget.list.SwipeRevealLayout;
import com.baidu.hi.widget.list.recyler.BaseTipsAdapter;
import com.baidu.hi.widget.list.recyler.ExtendRecyclerView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TaskListAdapter extends BaseTipsAdapter implements ExtendRecyclerView.ListStateProvider {

    /**
     * First block of adapter positions (0 to size-1). It holds unfinished tasks, and TaskToggle
     * can insert into it and remove from it.
     */
    private final List<OATask> currentTasks = new ArrayList<>();
    /**
     * Second block of adapter positions, starting right after the last entry of currentTasks.
     */
    private final List<OATask> finishedTasks = new ArrayList<>();
    private final TaskActionListener listener;
    /**
     * Receives currentTasks itself, and returns the index it changed, or -1 when nothing changed.
     */
    private final TaskToggle helper;
    /**
     * Static, so every adapter instance and every MoreViewHolder read and write the same value,
     * even without an adapter reference. The constructor resets it, so each new adapter starts
     * collapsed.
     */
    static boolean showFinished;

    public TaskListAdapter(final TaskActionListener listener, Context context) {
        super(context);
        this.listener = listener;
        helper = new TaskToggle();
        showFinished = false;
    }

    @NonNull
    public TaskViewHolder createTaskViewHolder(@NonNull final ViewGroup parent, final int viewType) {
        // Case values match the codes returned by getItemViewType: 0 current, 1 finished, 2 toggle
        // row.
        TaskViewHolder viewHolder = null;
        switch (viewType) {
            case 0:
                viewHolder = new CurrentViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_task_current, parent, false));
                break;
            case 1:
                viewHolder = new FinishedViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_task_finished, parent, false));
                break;
            case 2:
                viewHolder = new MoreViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_task_more, parent, false));
                break;
            default:
        }
        return viewHolder;
    }

    public void bindViewHolder(@NonNull final TaskViewHolder holder, final int position) {
        // The position passed here is frozen into the holder's delete callback, so rows must be
        // rebound whenever positions shift.
        holder.bind(getTask(position), listener, position);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return createTaskViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((TaskViewHolder) holder, position);
    }

    private OATask getTask(final int position) {
        // Maps one position onto the two lists. With 3 current and 2 finished tasks, position 4
        // gives finishedTasks index 4 - 3 = 1.
        return position < currentTasks.size() ? currentTasks.get(position) : finishedTasks.get(position - currentTasks.size());
    }

    @Override
    public int getItemCount() {
        return currentTasks.size() + finishedTasks.size();
    }

    @Override
    public int getItemViewType(final int position) {
        final OATask task = getTask(position);
        // The type depends on the task's fields, not on which list holds it. A startTime of 0
        // gives 2 whatever finishTime is; otherwise a finishTime of 0 gives 0, and any other value
        // gives 1.
        return task.startTime == 0 ? 2 : task.finishTime == 0 ? 0 : 1;
    }

    /**
     * Swaps in fresh copies by taskId, but only for tasks already in currentTasks. Only the first
     * match is replaced, incoming tasks with no match are dropped, and finishedTasks is never
     * touched. The adapter is not notified.
     */
    public void updateTasks(final List<OATask> tasks) {
        for (OATask curTask: tasks) {
            for (int i = 0; i < currentTasks.size(); i++) {
                if (currentTasks.get(i).taskId == curTask.taskId) {
                    currentTasks.set(i, curTask);
                    break;
                }
            }
        }
    }

    /**
     * Replaces the current block wholesale. When show is true, the helper is asked to add its row
     * to the new list. The caller must notify the adapter.
     */
    public void onDataOverride(final List<OATask> tasks, final boolean show) {
        currentTasks.clear();
        currentTasks.addAll(tasks);
        if (show) {
            helper.addTask(currentTasks);
        }
    }

    /**
     * Replaces the finished block without notifying. An empty list simply leaves it cleared.
     */
    public void setFinishedTasks(List<OATask> tasks) {
        finishedTasks.clear();
        if (tasks.size() > 0) {
            finishedTasks.addAll(tasks);
        }
    }
    /**
     * 移除指定 id 的任务并刷新列表
     */
    public void removeTasks(List<Long> ids, boolean removeTask) {
        // isUpdate records whether any id matched, so an empty or unmatched id list triggers no
        // refresh at all.
        boolean isUpdate = false;
        // pos counts every task examined before removal, so it equals an adapter position. For a
        // single id it is only read in the animated branch.
        int pos = -1;
        for (int i = 0; i < ids.size(); i++) {
            boolean found = false;
            Iterator<OATask> cit = currentTasks.iterator();
            Iterator<OATask> fit = finishedTasks.iterator();
            while (cit.hasNext()) {
                // The increment comes before the match test, so a hit at currentTasks index k
                // leaves pos at k.
                pos++;
                OATask task = cit.next();
                if (task.taskId == ids.get(i)) {
                    cit.remove();
                    isUpdate = true;
                    found = true;
                    break;
                }
            }
            // The finished block is searched only when the id was absent from the current block.
            // The count continues, so with 3 current tasks a match at finished index 1 gives pos 2
            // + 2 = 4, which is 3 + 1.
            if (!found) {
                while (fit.hasNext()) {
                    pos++;
                    OATask task = fit.next();
                    if (task.taskId == ids.get(i)) {
                        fit.remove();
                        isUpdate = true;
                        found = true;
                        break;
                    }
                }
            }
        }
        if (isUpdate) {
            // A full refresh is used when the caller asks for no removal animation, when more
            // than one id is given, or when nothing is left to animate.
            if (!removeTask || getItemCount() == 0 || ids.size() > 1) {
                notifyDataSetChanged();
            } else {
                // Rebinding from pos onward refreshes the positions frozen into the delete
                // callbacks of rows that moved up by one.
                notifyItemRemoved(pos);
                notifyItemRangeChanged(pos, Math.max(1, getItemCount()));
            }
        }
    }

    public interface TaskActionListener {
        void onTaskClick(final OATask task);

        void onTaskChecked(final OATask task);

        void onRestoreTask(final OATask task);

        void onDelete(final OATask task, int pos);

        void onMoreToggled(final boolean show);

        void onItemClick(final OATask task);
    }

    abstract static class TaskViewHolder extends RecyclerView.ViewHolder {
        TaskViewHolder(final View itemView) {
            super(itemView);
        }

        /**
         * The whole-row click is set before bindItem runs, so a subclass can override it or add
         * handlers to inner views.
         */
        void bind(final OATask task, final TaskListAdapter.TaskActionListener listener, final int position) {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onTaskClick(task);
                }
            });
            bindItem(task, listener, position);
        }

        /**
         * Called on every bind of a recycled holder. Implementations must reset all visibility,
         * icons and listeners they may have changed for an earlier task.
         */
        abstract void bindItem(final OATask task, final TaskListAdapter.TaskActionListener listener, final int position);
    }

    static class CurrentViewHolder extends TaskViewHolder {
        final SwipeRevealLayout swipeLayout;
        final ImageView ringImage;
        private final TextView mTitle;
        private final TextView alertText;
        private final TextView endText;
        private final TextView alertEndText;
        private final View deleteLayout;
        private final View itemLayout;

        CurrentViewHolder(final View v) {
            super(v);
            // The inflated layout's root must be a SwipeRevealLayout, or this cast throws.
            swipeLayout = (SwipeRevealLayout) v;
            ringImage = v.findViewById(R.id.image_ring);
            mTitle = v.findViewById(R.id.text_title);
            alertText = v.findViewById(R.id.text_alert);
            endText = v.findViewById(R.id.text_end);
            alertEndText = v.findViewById(R.id.text_alert_and_end);
            deleteLayout = v.findViewById(R.id.layout_delete);
            itemLayout = v.findViewById(R.id.layout_item);
        }

        @Override
        void bindItem(final OATask task, final TaskListAdapter.TaskActionListener listener, final int position) {
            // The icon is reset here because the click below changes it and the holder may be
            // reused for another task.
            ringImage.setImageResource(R.drawable.icon_task_current);
            ringImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The icon switches at once as visual feedback. Moving the task between lists
                    // is left to onTaskChecked.
                    ringImage.setImageResource(R.drawable.icon_task_restore);
                    listener.onTaskChecked(task);
                }
            });
            mTitle.setText(cleanText(task.title));
            // All three date views start hidden, and at most one is shown below: the combined view
            // when both times are set, otherwise the single one that is nonzero. A time of 0 means
            // not set.
            alertText.setVisibility(View.GONE);
            endText.setVisibility(View.GONE);
            alertEndText.setVisibility(View.GONE);
            // 如果既有提醒又有截止时间
            if (task.remindTime != 0L && task.endTime != 0L) {
                alertEndText.setVisibility(View.VISIBLE);
                String alert = HiApplication.context.getString(R.string.task_format_alert, getTimeString(task.remindTime));
                String end = HiApplication.context.getString(R.string.task_format_end, getTimeString(task.endTime));
                // Built as a span string so the reminder part and the end part can be colored
                // separately in one TextView.
                SpannableStringBuilder ssb = new SpannableStringBuilder();
                ssb.append(alert);
                ssb.append("  ");
                ssb.append(end);
                //截止和到期时间都过时
                if (task.endTime < System.currentTimeMillis() && task.remindTime < System.currentTimeMillis()) {
                    setColorSpans(ssb, alert.length(), "  ".length(), R.color.remind, R.color.endtime);
                } else {
                    // Only one side is overdue here. An overdue end is colored endtime while the
                    // reminder stays task_c_3, and an overdue reminder is colored remind while the
                    // end stays task_c_3; otherwise both stay task_c_3.
                    if (task.endTime < System.currentTimeMillis()) {
                        setColorSpans(ssb, alert.length(), "  ".length(), R.color.task_c_3, R.color.endtime);
                    } else {
                        if (task.remindTime < System.currentTimeMillis()) {
                            setColorSpans(ssb, alert.length(), "  ".length(), R.color.remind, R.color.task_c_3);
                        } else {
                            setColorSpans(ssb, alert.length(), "  ".length(), R.color.task_c_3, R.color.task_c_3);
                        }
                    }
                }
                alertEndText.setText(ssb);
            } else if (task.remindTime != 0L) {
                final String alert = HiApplication.context.getString(R.string.task_format_alert, getTimeString(task.remindTime));
                alertText.setText(alert);
                alertText.setVisibility(View.VISIBLE);
                // Times are compared with System.currentTimeMillis(), so they are epoch
                // milliseconds. Color is set in both branches so a recycled view never keeps the
                // previous task's color.
                if (task.remindTime < System.currentTimeMillis()) {
                    alertText.setTextColor(HiApplication.getInstance().getResources().getColor(R.color.remind));
                } else {
                    alertText.setTextColor(HiApplication.getInstance().getResources().getColor(R.color.task_c_3));
                }
            } else if (task.endTime != 0L) {
                final String end = HiApplication.context.getString(R.string.task_format_end, getTimeString(task.endTime));
                endText.setText(end);
                endText.setVisibility(View.VISIBLE);
                if (task.endTime < System.currentTimeMillis()) {
                    endText.setTextColor(HiApplication.getInstance().getResources().getColor(R.color.endtime));
                } else {
                    endText.setTextColor(HiApplication.getInstance().getResources().getColor(R.color.task_c_3));
                }
            }

            swipeLayout.setOnAction(new SwipeRevealLayout.OnActionListener() {
                @Override
                public void onAction(boolean revealed) {
                    // Pushes the reported reveal state back into the same layout.
                    swipeLayout.setRevealed(revealed, true);
                }
            });
            deleteLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // Reports the position frozen at bind time, which is why removeTasks rebinds
                    // the rows below a removed one.
                    listener.onDelete(task, position);
                }
            });
            //任务点击
            itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(task);
                }
            });
        }
    }

    static class FinishedViewHolder extends TaskViewHolder {
        private final TextView mTitle;
        private final TextView alertText;
        private final TextView endText;
        private final TextView alertEndText;
        final SwipeRevealLayout swipeLayout;
        private final View deleteLayout;
        private final View itemLayout;
        private final ImageView ringImage;

        FinishedViewHolder(final View v) {
            super(v);
            mTitle = v.findViewById(R.id.text_title);
            alertText = v.findViewById(R.id.text_alert);
            endText = v.findViewById(R.id.text_end);
            alertEndText = v.findViewById(R.id.text_alert_and_end);
            swipeLayout = (SwipeRevealLayout) v;
            deleteLayout = v.findViewById(R.id.layout_delete);
            itemLayout = v.findViewById(R.id.layout_item);
            ringImage = v.findViewById(R.id.image_ring);
        }

        @SuppressLint("SetTextI18n")
        @Override
        void bindItem(final OATask task, final TaskListAdapter.TaskActionListener listener, final int position) {
            mTitle.setText(cleanText(task.title));
            alertText.setVisibility(View.GONE);
            endText.setVisibility(View.GONE);
            alertEndText.setVisibility(View.GONE);
            // Only the creator gets a clickable restore icon. The listener is cleared in the other
            // case so a recycled holder cannot keep a previous task's restore handler.
            if (!task.isCreator()) {
                ringImage.setImageResource(R.drawable.icon_task_finished);
                ringImage.setOnClickListener(null);
            } else {
                ringImage.setImageResource(R.drawable.icon_task_restore);
                ringImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onRestoreTask(task);
                    }
                });
            }
            // 如果既有提醒又有截止时间
            if (task.remindTime != 0L && task.endTime != 0L) {
                alertEndText.setVisibility(View.VISIBLE);
                String alert = HiApplication.context.getString(R.string.task_format_alert, getTimeString(task.remindTime));
                String end = HiApplication.context.getString(R.string.task_format_end, getTimeString(task.endTime));
                // Finished rows show the same date text as current rows, but without overdue
                // colors.
                alertEndText.setText(alert + "  " + end);
            } else if (task.remindTime != 0L) {
                alertText.setVisibility(View.VISIBLE);
                String alert = HiApplication.context.getString(R.string.task_format_alert, getTimeString(task.remindTime));
                alertText.setText(alert);
            } else if (task.endTime != 0L) {
                endText.setVisibility(View.VISIBLE);
                String end = HiApplication.context.getString(R.string.task_format_end, getTimeString(task.endTime));
                endText.setText(end);
            }

            swipeLayout.setOnAction(new SwipeRevealLayout.OnActionListener() {
                @Override
                public void onAction(boolean revealed) {
                    swipeLayout.setRevealed(revealed, true);
                }
            });
            deleteLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    listener.onDelete(task, position);
                }
            });
            //任务点击
            itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(task);
                }
            });
        }
    }

    static class MoreViewHolder extends TaskViewHolder {
        final TextView mView;

        MoreViewHolder(final View v) {
            super(v);
            this.mView = v.findViewById(R.id.text_more);
        }

        @Override
        void bindItem(final OATask task, final TaskListAdapter.TaskActionListener listener, final int position) {
            // The label reflects the shared flag as it was at bind time and changes only when this
            // row is rebound.
            if (showFinished) {
                mView.setText(R.string.task_list_close);
            } else {
                mView.setText(R.string.task_list_open);
            }
            mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Flips the shared flag first so that onMoreToggled and later calls to
                    // addFinishedTask see the new value. Reloading the list is left to the
                    // listener.
                    showFinished = !showFinished;
                    listener.onMoreToggled(showFinished);
                }
            });
        }
    }

    /**
     * Returns an empty string for empty input and for input that is empty once stripped, so
     * setText always gets text. Otherwise it returns the HTML-cleaned title, trimmed.
     */
    static String cleanText(final String oldString) {
        String res = "";
        if (StringUtils.isEmpty(oldString)) {
            return res;
        }
        res = ShareContentUtil.getInstance().cleanHtml(oldString).trim();
        if (StringUtils.isEmpty(res)) {
            res = "";
        }
        return res;
    }

    /**
     * Colors [0, leftStart) and [leftStart + rightStart, end), leaving the separator between them
     * uncolored. For an alert text of length 7 followed by two spaces, the right span starts at 9.
     */
    static void setColorSpans(SpannableStringBuilder ssb, final int leftStart, final int rightStart,
                              final int leftColor, final int rightColor) {
        ssb.setSpan(new ForegroundColorSpan(HiApplication.getInstance().getResources().getColor(leftColor)), 0,
                leftStart, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        ssb.setSpan(new ForegroundColorSpan(HiApplication.getInstance().getResources().getColor(rightColor)), leftStart + rightStart,
                ssb.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
    }

    static String getTimeString(long time) {
        // All date text goes through OATaskLogic with the application context, so current and
        // finished rows format times the same way.
        return OATaskLogic.getInstance().formatTaskTime(time, HiApplication.context);
    }

    @Override
    public View createLoadingView() {
        // The loading, empty and error views inflate the same layout and differ only in the type
        // passed to GifView and in the error view's click handler.
        final View view = View.inflate(mContext, R.layout.common_gif_view, null);
        view.setVisibility(View.VISIBLE);
        GifView gifView = view.findViewById(R.id.gif_view);
        if (gifView != null) {
            gifView.setType(0);
        }
        return view;
    }

    @Override
    public View createEmptyView() {
        final View view = View.inflate(mContext, R.layout.common_gif_view, null);
        view.setVisibility(View.VISIBLE);
        GifView gifView = view.findViewById(R.id.gif_view);
        if (gifView != null) {
            gifView.setType(10);
        }
        return view;
    }

    @Override
    public View createErrorView(View.OnClickListener onClickListener) {
        final View view = View.inflate(mContext, R.layout.common_gif_view, null);
        view.setVisibility(View.VISIBLE);
        GifView gifView = view.findViewById(R.id.gif_view);
        if (gifView != null) {
            gifView.setType(1);
        }
        // The whole error view calls the supplied listener, so a tap anywhere on it reaches the
        // caller.
        view.setOnClickListener(onClickListener);
        return view;
    }

    public boolean isShowFinished() {
        return showFinished;
    }

    /**
     * Pairs with addCurrentTask and addFinishedTask. An index of -1, meaning nothing was inserted,
     * leads to no notify when scrollToBottom is true. When the list now holds a single item, the
     * whole data set is refreshed instead of one insertion.
     */
    public void refreshAfterInsert(int index, boolean scrollToBottom) {
        if (!scrollToBottom) {
            notifyDataSetChanged();
        } else if (index > -1) {
            if (getItemCount() == 1) {
                notifyDataSetChanged();
            } else {
                notifyItemInserted(index);
            }
        }
    }

    /**
     * Puts the task at the head of the current block and always reports position 0 for
     * refreshAfterInsert.
     */
    public int addCurrentTask(final OATask task) {
        currentTasks.add(0, task);
        return 0;
    }

    /**
     * Inserts only while finished tasks are shown. When they are hidden it returns -1, and
     * refreshAfterInsert then skips the insertion notify when scrollToBottom is true.
     */
    public int addFinishedTask(final OATask task) {
        int index = -1;
        if (showFinished) {
            index = 0;
            finishedTasks.add(0, task);
        }
        return index;
    }

    /**
     * Adds or removes the helper's row in currentTasks and notifies from the index returned. An
     * index of -1 means no change, and 0 falls back to a full refresh.
     */
    public void onUpdateMoreButton(final boolean show) {
        int toggledIndex;
        if (show) {
            toggledIndex = helper.addTask(currentTasks);
            if (toggledIndex != -1) {
                // Adding the row resets the shared flag, so the row starts out with the open
                // label.
                showFinished = false;
                if (toggledIndex == 0) {
                    notifyDataSetChanged();
                } else {
                    notifyItemInserted(toggledIndex);
                    notifyItemChanged(toggledIndex);
                }
            }
        } else {
            toggledIndex = helper.removeTask(currentTasks);
            if (toggledIndex != -1) {
                if (toggledIndex == 0) {
                    notifyDataSetChanged();
                } else {
                    notifyItemRemoved(toggledIndex);
                    // Rebinds the row that moved into the removed slot so it picks up its new
                    // position.
                    notifyItemRangeChanged(toggledIndex, 1);
                }
            }
        }
    }
}
