/*
 * Schedules a delayed avatar recall for each conference member. Each status update picks a delay
 * from the member's status and state. When that delay passes with no different status arriving,
 * the presenter's view is asked to show the member's id. Tasks are keyed by imid in activeTasks
 * and all run on one shared Timer thread, so the view call happens off the main thread.
 * updateStatuses drives the scheduling. clearAllTasks cancels the Timer itself, and any scheduling
 * after that throws IllegalStateException.
 */
package com.baidu.hi.voice.utils;

import android.support.v4.util.LongSparseArray;

import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.voice.entities.ConferenceMember;
import com.baidu.hi.voice.presenter.ConferencePresenter;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class AvatarRecallScheduler {
    final ConferencePresenter callback;

    private final Timer timer = new Timer();
    /**
     * Holds at most one task per imid. A task stays here after it has fired, until it is replaced,
     * cancelled or dropped by removeTask.
     */
    private final LongSparseArray<AvatarRecallTask> activeTasks
            = new LongSparseArray<AvatarRecallTask>();

    public AvatarRecallScheduler(ConferencePresenter conferencePresenter) {
        this.callback = conferencePresenter;
    }

    public synchronized void updateStatuses(List<ConferenceMember> members) {
        for (ConferenceMember member : members) {
            updateMember(member);
        }
    }

    private void updateMember(ConferenceMember member) {
        if (member == null) {
            return;
        }
        long imid = member.imid;
        int amr = member.getStatus();

        AvatarRecallTask task = activeTasks.get(imid, null);
        // Status 1 depends on the state: states 1 and 4 give 2000 ms, and state 2 resets the
        // status to 0 and leaves any existing task untouched. Any other state waits
        // VoipConfig.multiVoipIncomingTimeout plus 5000 ms, so a timeout of 30000 gives 35000 ms.
        // Statuses 2 and 100 give 2000 ms, and every other status cancels the task.
        switch (amr) {
            case 1:
                switch (member.getState()) {
                    case 1:
                        scheduleRecall(member, task, 2000L);
                        break;
                    case 2:
                        member.setStatus(0);
                        break;
                    case 4:
                        scheduleRecall(member, task, 2000L);
                        break;
                    default:
                        scheduleRecall(member, task, VoipConfig.multiVoipIncomingTimeout + 5000L);
                        break;
                }
                break;
            case 2:
                scheduleRecall(member, task, 2000L);
                break;
            case 100:
                scheduleRecall(member, task, 2000L);
                break;
            default:
                cancelRecall(member, task);
                break;
        }
    }

    private void scheduleRecall(ConferenceMember member, AvatarRecallTask task, long recallMS) {
        long imid = member.imid;
        int amr = member.getStatus();

        if (task != null) {
            // A task already held for the same status is kept, so repeated updates with an
            // unchanged status neither restart its delay nor schedule it again after it has fired.
            if (task.status == amr) {
                return;
            }
            activeTasks.remove(imid);
            task.cancel();
            LogUtil.voip("MultiConfAvatarHelper",
                    imid + " :: remove old timer, old status = " + task.status);
        }
        // When recall is disabled, the old task is still cancelled above, but no new one replaces
        // it.
        if (!member.isRecallDisabled()) {
            task = new AvatarRecallTask(imid, amr);
            activeTasks.put(imid, task);
            timer.schedule(task, recallMS);
            LogUtil.voip("MultiConfAvatarHelper",
                    imid + " add new timer:: status = " + amr);
        }
    }

    private void cancelRecall(ConferenceMember member, AvatarRecallTask task) {
        long imid = member.imid;

        if (task != null) {
            activeTasks.remove(imid);
            task.cancel();
            LogUtil.voip("MultiConfAvatarHelper",
                    imid + " :: remove old timer, old status = " + task.status);
        }
    }

    /**
     * Drops the entry without cancelling the task, so a pending task can still fire. The next
     * update for this imid then schedules a new task, even if the status is the same.
     */
    public void removeTask(long imid) {
        activeTasks.remove(imid);
    }

    public void clearAllTasks() {
        LogUtil.d("MultiConfAvatarHelper", "clearAllTask() :: remove all timers");
        timer.cancel();
        activeTasks.clear();
    }

    private class AvatarRecallTask extends TimerTask {
        boolean recalled = false;
        final long imid;
        final int status;

        AvatarRecallTask(long imid, int status) {
            this.imid = imid;
            this.status = status;
        }

        @Override
        public void run() {
            LogUtil.d("MultiConfAvatarHelper",
                    imid + " :: timer task avatar to recall, status = " + status);
            if (callback.getView() != null) {
                ((ConferencePresenter.ConferenceView) callback.getView()).showConferenceId(imid);
                recalled = true;
            }
        }
    }
}
