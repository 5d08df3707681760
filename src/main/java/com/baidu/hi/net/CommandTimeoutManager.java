/*
 * Tracks sent commands that expect a response and reports the ones whose reply does not arrive in
 * time. addCommand works out a deadline and stores a CommandEntry in the registry by sequence
 * number. It also starts one shared Timer task that checks every 5 s; the task moves expired
 * entries to a timed-out map, posts receiver.onTimeout through the host, and cancels itself once
 * nothing is pending. findEntry matches an incoming "A" response to its entry, whether still
 * pending or already timed out, and removes it. timeoutAllNow fires every pending timeout at once
 * and empties the registry.
 */
package com.baidu.hi.net;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.baidu.hi.bean.command.ProtocolCommand;
import com.baidu.hi.bean.response.BaseResponse;
import com.baidu.hi.utils.LogUtil;

import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class CommandTimeoutManager {

    /**
     * Guards scheduling and cancelling of the timer task and the whole of timeoutAllNow; track
     * adds entries under it, so the task's empty check under it cannot miss a new entry.
     */
    private final Object lock = new Object();

    final CommandRegistry registry = new CommandRegistry();

    final NetHost host;

    final Timer timer = new Timer();

    /**
     * True while a TimeoutTask is scheduled; track flips it from false to true to schedule exactly
     * one task, and the task sets it back to false when it cancels itself.
     */
    final AtomicBoolean scheduled = new AtomicBoolean();

    /**
     * Replaced each time a task is scheduled, because a TimerTask that has been scheduled or
     * cancelled cannot be scheduled again.
     */
    TimeoutTask timeoutTask;

    CommandTimeoutManager(final @NonNull NetHost host) {
        this.host = host;
    }

    /***
     * @param command command
     * @param receiver 此条指令在超时情况下会回调各方
     */
    void addCommand(final @NonNull ProtocolCommand command, final CommandReceiver receiver) {
        // Deadline in ms is 5000 unless the command sets a positive timeout, plus any positive
        // send time; for example timeout 0 and send time 2000 give 7000, while timeout 3000 and
        // send time 0 give 3000.
        long timeout = 5000;
        if (command.getTimeout() > 0) {
            timeout = command.getTimeout();
        }

        if (command.getSendTime() > 0){
            timeout += command.getSendTime();
        }
        track(command, timeout, receiver);
    }

    private void track(final @NonNull ProtocolCommand command, final long delayValue, final CommandReceiver receiver) {
        synchronized (lock) {
            // Commands that expect no response are not tracked at all, and a second command with
            // the same seq replaces the earlier entry.
            if (command.isResponseExpected()) {
                CommandEntry entry = new CommandEntry(command, receiver, System.currentTimeMillis(), delayValue);
                registry.put(command.seq, entry);
                if (scheduled.compareAndSet(false, true)) {
                    host.logInfo("Schedule CommandTimeoutTask.");
                    timeoutTask = new TimeoutTask();
                    // Checks start 5 s after scheduling and repeat every 5 s, so a timeout can be
                    // noticed up to one period late: an entry with a 5000 ms deadline added 100 ms
                    // after a check has waited 4900 ms at the next check and is reported only at
                    // the one after, at 9900 ms.
                    timer.scheduleAtFixedRate(timeoutTask, 5000, 5000);
                }
            }
        }
    }

    @Nullable
    CommandEntry findEntry(final @NonNull BaseResponse response) {
        // Any other response type returns null without touching the registry. take looks in
        // pending first and then in timed-out, so a reply that arrives after its timeout fired
        // still finds its entry, and only once.
        if ("A".equals(response.type)) {
            return registry.take(response.seq);
        }
        return null;
    }

    void clearRegistry() {
        registry.clear();
    }

    void timeoutAllNow() {
        synchronized (lock) {
            final StringBuilder builder = new StringBuilder();
            builder.append("call onCommandTimeout Immediately => ");
            // 遍历所有发送的命令
            final Set<Map.Entry<Integer, CommandEntry>> entries = registry.entries();
            // With nothing pending, nothing is posted and the registry is left as is, but the log
            // entry is still written.
            if (!entries.isEmpty()) {
                for (final Map.Entry<Integer, CommandEntry> mapEntry : entries) {
                    final CommandEntry commandEntry = mapEntry.getValue();
                    if (commandEntry != null) {
                        builder.append(commandEntry).append("; ");
                        // Each receiver is called through host.post rather than inline; an
                        // exception from one is caught and logged, so it does not affect the
                        // others.
                        host.post(new Runnable() {
                            @Override
                            public void run() {
                                try {

                                    CommandReceiver receiver = commandEntry.getReceiver();
                                    ProtocolCommand command = commandEntry.getCommand();
                                    if (receiver != null && command != null) {
                                        receiver.onTimeout(command);
                                    }
                                } catch (final Exception ex) {
                                    host.logTimeoutError("onCommandTimeout error. ", ex);
                                }
                            }

                        });
                    }
                }
                // Also empties the timed-out map, so later responses to these commands no longer
                // find an entry.
                clearRegistry();
            }
            LogUtil.w("CommandTimeout", builder.toString());
        }
    }


    /**
     * Runs on the Timer's own thread without holding lock while entries are added and matched
     * concurrently. entries() is a live view of the pending map, so iteration is weakly consistent
     * and tolerates the removals made inside the loop.
     */
    private class TimeoutTask extends TimerTask {
        @Override
        public void run() {
            host.logInfo("CommandTimeoutTask is Running.");
            // 遍历所有发送的命令
            final Set<Map.Entry<Integer, CommandEntry>> entries = registry.entries();
            if (entries.isEmpty()) {
                synchronized (lock) {
                    // Rechecked under lock because the set is a live view: an entry that track
                    // added after the first check keeps the task alive, instead of being left with
                    // no task running.
                    if (!entries.isEmpty()) {
                        return;
                    }
                    timeoutTask.cancel();
                    timer.purge();
                    // Clearing the flag lets the next tracked command schedule a fresh
                    // TimeoutTask.
                    scheduled.set(false);
                }
                host.logTimeoutError("OnNoCommandTimeout", null);
            } else {
                final long nowMillis = System.currentTimeMillis();
                for (Map.Entry<Integer, CommandEntry> mapEntry : entries) {
                    final CommandEntry commandEntry = mapEntry.getValue();
                    final int commandId = mapEntry.getKey();
                    if (commandEntry != null) {
                        // 已等待时长
                        final long nowDelayValue = nowMillis - commandEntry.getStartTime();
                        // An entry expires once the time waited since tracking reaches its
                        // deadline; for example, start 1000 and now 8000 give 7000, which reaches
                        // a 7000 deadline but not an 8000 one.
                        if (nowDelayValue >= commandEntry.getDelayValue()) {
                            host.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {

                                        CommandReceiver receiver = commandEntry.getReceiver();
                                        ProtocolCommand command = commandEntry.getCommand();
                                        if (receiver != null && command != null) {
                                            receiver.onTimeout(command);
                                        }
                                    } catch (final Exception ex) {
                                        host.logTimeoutError("onCommandTimeout error. ", ex);
                                    }
                                }

                            });
                            // Moved rather than dropped so findEntry can still match a late
                            // response; once out of pending it is not reported again on later
                            // ticks. host.onTimeoutHandled follows once per expired entry.
                            registry.markTimedOut(commandId);
                            host.onTimeoutHandled();
                            host.logTimeoutError("OnCommandTimeout:" + commandEntry.toString() + " nowDelayValue:" + nowDelayValue + " delayValue:" + commandEntry.getDelayValue(), null);
                        } else {
                            // Entries not yet expired are logged on every tick until they expire
                            // or are matched.
                            host.logTimeoutError("OnCommandAlmostTimeout:" + commandEntry.toString() + " nowDelayValue:" + nowDelayValue, null);
                        }
                    }
                }
            }
        }
    }

    /**
     * 待检查超时的命令记录
     */
    public class CommandEntry {

        private final ProtocolCommand command;                 // 命令
        private final CommandReceiver receiver;                 // 命令执行结果监听器
        /**
         * Taken from System.currentTimeMillis() when the command is tracked; the task compares the
         * wall-clock time elapsed since then with delayValue.
         */
        private final long startTime;                             // 添加执行监听器的开始时间
        private final long delayValue;                    // 延时时间


        CommandEntry(ProtocolCommand command, CommandReceiver receiver, long startTime, long delayValue) {
            this.command = command;
            this.receiver = receiver;
            this.startTime = startTime;
            this.delayValue = delayValue;
        }

        public ProtocolCommand getCommand() {
            return command;
        }

        CommandReceiver getReceiver() {
            return receiver;
        }

        long getStartTime() {
            return startTime;
        }

        long getDelayValue() {
            return delayValue;
        }

        @Override
        public String toString() {
            return "CommandEntry{" +
                    "command=" + command +
                    ", receivedMessageAble=" + receiver +
                    ", startTimestamp=" + startTime +
                    ", delayValue=" + delayValue +
                    '}';
        }
    }

    /**
     * Holds entries by seq in two maps, pending and timed out. Every method is synchronized on the
     * registry, so markTimedOut's move and take's two lookups each happen as one step. Without
     * that, a response could run between the remove and the put and miss its entry.
     */
    class CommandRegistry {
        private final Map<Integer, CommandEntry> pending = new ConcurrentHashMap<>();
        private final Map<Integer, CommandEntry> timedOut = new ConcurrentHashMap<>();


        synchronized void put(int seq, CommandEntry entry) {
            pending.put(seq, entry);
        }

        synchronized void markTimedOut(int seq) {
            CommandEntry entry = pending.remove(seq);
            if (entry != null) {
                timedOut.put(seq, entry);
            }
        }

        synchronized CommandEntry take(int seq) {
            CommandEntry entry = pending.remove(seq);
            if (entry == null) {
                entry = timedOut.remove(seq);
            }
            return entry;
        }

        synchronized void clear() {
            pending.clear();
            timedOut.clear();
        }

        /**
         * Returns the pending map's live entry set, not a copy; callers iterate it after this
         * monitor is released and rely on ConcurrentHashMap's weakly consistent iteration.
         */
        synchronized Set<Map.Entry<Integer, CommandEntry>> entries() {
            return pending.entrySet();
        }
    }
}
