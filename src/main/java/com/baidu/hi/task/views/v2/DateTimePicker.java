/*
 * Builds a three-wheel day/hour/minute picker over a given view, turns the chosen wheel items back
 * into epoch milliseconds, and checks deadline and reminder times against the clock and against
 * each other. The public bind methods wrap the caller's Callback and pass the wrapper to bind.
 * bind wires the wheel, remove and commit listeners, then fills and preselects the wheels. Commits
 * and clears come back out through the wrapper, which runs the caller's isTimeValid check before
 * forwarding a commit. The class has no fields, so one instance can serve several panels.
 */
package com.baidu.hi.task.views.v2;

import android.view.View;
import android.widget.TextView;

import com.aigestudio.wheelpicker.WheelPicker;
import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.DateUtils;
import com.baidu.hi.widget.showcase.ShowcaseDateUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

class DateTimePicker {

    public DateTimePicker() {

    }

    /**
     * Treats parent as an overlay that is shown at once and hidden by a tap on itself, by a valid
     * commit or by a clear; the picker lives in its child childId. A commit rejected by
     * callback.isTimeValid leaves the overlay open. Wheel movement is not forwarded to the caller,
     * and this wrapper's own isTimeValid is never consulted, because bind calls only
     * onDateSelected, onCleared and onTimeChanged.
     */
    public void bindPickerToChild(final View parent, int childId, String title, long time, final Callback callback) {
        parent.setVisibility(View.VISIBLE);
        parent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                parent.setVisibility(View.GONE);
            }
        });
        View child = parent.findViewById(childId);
        bind(child, title, new Callback() {
                    @Override
                    public void onDateSelected(long time) {
                        if (callback.isTimeValid(time)) {
                            callback.onDateSelected(time);
                            parent.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onCleared() {
                        callback.onCleared();
                        parent.setVisibility(View.GONE);
                    }

                    @Override
                    public void onTimeChanged(long time) {

                    }

                    @Override
                    public boolean isTimeValid(long time) {
                        return false;
                    }
                },
                time);
    }


    /**
     * Binds the picker in place, with no overlay. Wheel changes and validation pass straight
     * through to the caller's callback. The remove link is shown only while a positive time has
     * been committed.
     */
    public void bindPicker(final View pickerView, String title, final Callback callback, long time) {
        bind(pickerView,
                title,
                new Callback() {
                    @Override
                    public void onDateSelected(long time) {
                        // This isTimeValid is the wrapper's own, which delegates to callback; an
                        // invalid time is dropped without forwarding and without touching the
                        // remove link.
                        if (isTimeValid(time)) {
                            callback.onDateSelected(time);
                            if (time > 0) {
                                pickerView.findViewById(R.id.text_remove).setVisibility(View.VISIBLE);
                            } else {
                                pickerView.findViewById(R.id.text_remove).setVisibility(View.INVISIBLE);
                            }
                        }
                    }

                    @Override
                    public void onCleared() {
                        callback.onCleared();
                        pickerView.findViewById(R.id.text_remove).setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onTimeChanged(long time) {
                        callback.onTimeChanged(time);
                    }

                    @Override
                    public boolean isTimeValid(long time) {
                        return callback.isTimeValid(time);
                    }
                },
                time);
    }

    /**
     * Wires all listeners first, then fills and preselects the wheels. The commit handler re-reads
     * the three wheels at click time instead of caching the last change, so it always sends what
     * is on screen, or -1 if the wheels cannot be read.
     */
    private void bind(final View pickerView, String title, final Callback callback, long time) {
        ((TextView) pickerView.findViewById(R.id.text_title)).setText(title);
        final WheelPicker leftWheel = (WheelPicker) pickerView.findViewById(R.id.main_wheel_left);
        final WheelPicker centerWheel = (WheelPicker) pickerView.findViewById(R.id.main_wheel_center);
        final WheelPicker rightWheel = (WheelPicker) pickerView.findViewById(R.id.main_wheel_right);

        // One listener is shared by all three wheels and reads all of them, so any single wheel
        // move reports the full combined time.
        WheelPicker.OnItemSelectedListener listener = new WheelPicker.OnItemSelectedListener() {
            @Override
            public void onItemSelected(WheelPicker wheelPicker, Object o, int position) {
                long time = readSelectedTime(leftWheel,
                        centerWheel,
                        rightWheel);
                callback.onTimeChanged(time);
            }
        };
        leftWheel.setOnItemSelectedListener(listener);
        centerWheel.setOnItemSelectedListener(listener);
        rightWheel.setOnItemSelectedListener(listener);

        pickerView.findViewById(R.id.text_remove).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onCleared();
            }
        });

        pickerView.findViewById(R.id.text_commit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long time = readSelectedTime(leftWheel,
                        centerWheel,
                        rightWheel);
                LogUtil.d("DateView", "commit:" + ShowcaseDateUtils.formatFullTime(time));
                callback.onDateSelected(time);
            }
        });


        //数据初始化逻辑
        //分钟间隔为五分钟
        Calendar current = Calendar.getInstance();
        // The step must divide 60 so that minuteStepIndex lines up with the list from
        // buildMinuteItems; 5 gives 12 entries, 0 through 55.
        int step = 5;
        int today = current.get(Calendar.DAY_OF_MONTH);
        // Spans one year less a day. For example, on 2024-03-10 the items run from 2024.3.10
        // (shown with the today label) to 2025.3.9. On the 1st of a month, day 0 rolls back to the
        // previous month's last day: 2024-03-01 runs to 2025-02-28.
        leftWheel.setData(buildDateItems(current.get(Calendar.YEAR), current.get(Calendar.MONTH) + 1, today,
                current.get(Calendar.YEAR) + 1, current.get(Calendar.MONTH) + 1, today - 1));
        centerWheel.setData(buildHourItems());
        rightWheel.setData(buildMinuteItems(step));
        // With a positive saved time, current moves to it so the preselection below targets that
        // time; otherwise the wheels start at the present moment.
        if (time > 0) {
            current.setTimeInMillis(time);
            pickerView.findViewById(R.id.text_remove).setVisibility(View.VISIBLE);
        } else {
            pickerView.findViewById(R.id.text_remove).setVisibility(View.INVISIBLE);
        }

        // A saved time before today gives a negative count, which is clamped to the first item.
        int dayIndex = Math.max(0, daysFromToday(current));
        int currentHour = current.get(Calendar.HOUR_OF_DAY);
        int currentMinute = current.get(Calendar.MINUTE);
        leftWheel.setSelectedItemPosition(dayIndex);

        // Rounds the minute up to the next 5-minute slot. At 14:37 the index is 8 (:40). At 14:57
        // rounding reaches :60, so it gives -1 and the picker shows 15:00. At 23:58 it rolls over
        // to 00:00 on the next day's item.
        int minuteStepIndex = minuteStepIndex(currentMinute, step, 60);
        if (minuteStepIndex == -1) {
            rightWheel.setSelectedItemPosition(0);
            if (currentHour == 23) {
                centerWheel.setSelectedItemPosition(0);
                leftWheel.setSelectedItemPosition(dayIndex + 1);
            } else {
                centerWheel.setSelectedItemPosition(currentHour + 1);
            }
        } else {
            rightWheel.setSelectedItemPosition(minuteStepIndex);
            centerWheel.setSelectedItemPosition(currentHour);
        }
    }

    /**
     * A reminder must be strictly after now and, when a deadline is set (deadTime > 0), no later
     * than that deadline. Each rejection shows its own toast before returning false.
     */
    public boolean isValidRemindTime(long time, long deadTime) {
        boolean result;
        if (time <= System.currentTimeMillis()) {
            result = false;
            CommonUtils.showToast(R.string.time_before);
        } else {
            result = true;
            if (deadTime > 0 && time > deadTime) {
                result = false;
                CommonUtils.showToast(R.string.reminder_time_ealier_than_deadline);
            }
        }
        return result;
    }

    /**
     * A deadline must be more than 5 minutes (300000 ms) after now and not earlier than alerTime.
     * An alerTime of 0 always passes the second test, because the first test already requires a
     * time after now.
     */
    public boolean isValidDeadline(long time, long alerTime) {
        boolean result;
        if (time <= (System.currentTimeMillis() + 1000 * 60 * 5)) {
            result = false;
            CommonUtils.showToast(R.string.time_short);
        } else {
            result = true;
            if (time < alerTime) {
                result = false;
                CommonUtils.showToast(R.string.reminder_time_ealier_than_deadline);
            }
        }
        return result;
    }

    /**
     * Emits one year.month.day label per day from the from date through the to date inclusive. The
     * label for the device's current date is replaced by the today string resource.
     */
    private List<String> buildDateItems(int fromYear, int fromMonth, int fromDay,
                                        int toYear, int toMonth, int toDay) {
        List<String> result = new ArrayList<>();

        Calendar from = Calendar.getInstance();
        from.clear();
        from.set(fromYear, fromMonth - 1, fromDay);

        Calendar to = Calendar.getInstance();
        to.clear();
        to.set(toYear, toMonth - 1, toDay);
        // Moving to to 01:00 lets the loop, whose from stays at midnight, still emit to's own day
        // before from.before(to) turns false.
        to.set(Calendar.HOUR, 1);

        Calendar today = Calendar.getInstance();
        StringBuilder builder = new StringBuilder();
        // The first day is added before any check, so the list is never empty, even when to is not
        // after from.
        while (true) {
            builder.delete(0, builder.length());
            if (from.get(Calendar.YEAR) == today.get(Calendar.YEAR)
                    && from.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR)) {
                builder.append(HiApplication.context.getString(R.string.today));
            } else {
                builder.append(from.get(Calendar.YEAR))
                        .append(".")
                        .append(from.get(Calendar.MONTH) + 1)
                        .append(".")
                        .append(from.get(Calendar.DAY_OF_MONTH));
            }
            result.add(builder.toString());
            from.add(Calendar.DAY_OF_MONTH, 1);
            if (from.before(to)) {
                continue;
            } else {
                break;
            }
        }
        return result;
    }

    private List<Integer> buildHourItems() {
        List<Integer> result = new ArrayList<>();
        int before = 0;
        int after = 23;
        for (int i = before; i <= after; i++) {
            result.add(i);
        }
        return result;
    }

    /**
     * With step 5 this yields 0, 5, ... 55; an item's position equals minute / step, which
     * minuteStepIndex relies on.
     */
    private List<Integer> buildMinuteItems(int step) {
        List<Integer> result = new ArrayList<>();
        int before = 0;
        int after = 60;
        for (int i = before; i < after; i += step) {
            result.add(i);
        }
        return result;
    }

    /**
     * Starts from the current date and overrides day, hour and minute with the selected items,
     * zeroing seconds and milliseconds. For example, "2024.3.10", 9, 5 gives 2024-03-10
     * 09:05:00.000 local time. Any failure, such as a non-numeric part, is caught and the method
     * returns -1.
     */
    long readSelectedTime(WheelPicker dayPicker, WheelPicker hourPicker, WheelPicker minutePicker) {
        long result = -1;
        try {
            String day = dayPicker.getData()
                    .get(dayPicker.getCurrentItemPosition())
                    .toString();
            String hour = hourPicker.getData()
                    .get(hourPicker.getCurrentItemPosition())
                    .toString();
            String minute = minutePicker.getData()
                    .get(minutePicker.getCurrentItemPosition())
                    .toString();

            Calendar calendar = Calendar.getInstance();

            // A label equal to this literal, or one that does not split into exactly three parts,
            // keeps today's date from the Calendar.
            if (!day.equals("今天")) {
                String[] temp = day.split("\\.");
                if (temp.length == 3) {
                    calendar.set(Integer.valueOf(temp[0]), Integer.valueOf(temp[1]) - 1, Integer.valueOf(temp[2]));
                }
            }
            calendar.set(Calendar.HOUR_OF_DAY, Integer.valueOf(hour));
            calendar.set(Calendar.MINUTE, Integer.valueOf(minute));
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            result = calendar.getTimeInMillis();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns the list index of minute rounded up to the next multiple of step, or -1 when
     * rounding up reaches unit. For example, minute 35 gives 7, minute 36 gives 8, and minute 56
     * gives 12, which is at least 60/5, so -1.
     */
    private int minuteStepIndex(int minute, int step, int unit) {
        int result;
        if (minute % step == 0) {
            result = minute / step;
        } else {
            int multi = (minute % step);
            result = (minute + (step - multi)) / step;
            if (result >= unit / step) {
                result = -1;
            }
        }
        return result;
    }

    /**
     * Counts whole days from DateUtils.getDayStartMillis() to the midnight that starts target's
     * day. Rounding the quotient instead of truncating it keeps a 23- or 25-hour day from shifting
     * the count. For example, a target of 18:00 a full day after that start gives exactly 24 h,
     * which is 1.
     */
    private int daysFromToday(Calendar target) {
        long start = DateUtils.getDayStartMillis();
        Calendar end = (Calendar) target.clone();
        end.set(Calendar.HOUR_OF_DAY, 0);
        end.set(Calendar.MINUTE, 0);
        end.set(Calendar.SECOND, 0);
        end.set(Calendar.MILLISECOND, 0);
        return (int) Math.round((end.getTimeInMillis() - start) / (24d * 60 * 60 * 1000));
    }


    /**
     * The contract between a picker and its owner. onDateSelected gets the committed time in epoch
     * milliseconds, onCleared fires from the remove link, onTimeChanged fires on every wheel move,
     * and isTimeValid decides whether a commit is accepted.
     */
    public interface Callback {

        void onDateSelected(long l);

        void onCleared();

        void onTimeChanged(long l);

        boolean isTimeValid(long l);

    }
}
