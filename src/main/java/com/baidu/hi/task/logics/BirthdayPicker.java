/*
 * Shows a three-wheel date dialog for picking a birthday and reports the choice, with an age, to
 * an OnDateSetListener. showPicker first fills the static year and month label arrays, then
 * showDialog parses the incoming year-month-day string into starting wheel positions, wires the
 * wheels and builds the dialog. The year and month wheels share one change listener that
 * recomputes the age text and rebuilds the day list whenever either moves. Most state sits in
 * static fields shared by every caller of the single instance, and setListener must be called
 * before a button that reports a date is pressed.
 */
package com.baidu.hi.task.logics;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnticipateOvershootInterpolator;
import android.widget.TextView;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.logic.DialogLogic;
import com.baidu.hi.task.views.widget.ArrayWheelAdapter;
import com.baidu.hi.task.views.widget.OnWheelChangedListener;
import com.baidu.hi.task.views.widget.WheelView;
import com.baidu.hi.utils.DateUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@SuppressLint("InflateParams")
public class BirthdayPicker {
    static int currentYear;

    private static volatile BirthdayPicker sInstance;
    private static long lastSelectTime = 0;
    static String[] yearItems = null;
    static String[] monthItems = null;
    static String[] dayItems = null;
    private static final List<String> pendingItems = new ArrayList<>();

    static int yearIndex = 0;
    private static int monthIndex = 0;
    static int dayIndex = 0;

    static boolean isShowing = false;
    static final String[] noEndLabel = {HiApplication.context.getString(R.string.non_end)};
    OnDateSetListener listener;
    Dialog dialog;

    /**
     * Lazily creates the shared instance with double-checked locking on the class; every call also
     * clears isShowing, whether or not the instance is new.
     */
    public static BirthdayPicker getInstance() {
        if (sInstance == null) {
            synchronized(BirthdayPicker.class) {
                if (sInstance == null) {
                    sInstance = new BirthdayPicker();
                }
            }
        }
        isShowing = false;
        return sInstance;
    }

    /**
     * initItems must run first because showDialog computes wheel positions from yearItems.length.
     * date is expected as year-month-day; defaultAge is only the text first placed in the age
     * label when a year is set.
     */
    public void showPicker(Context context, String date, String defaultAge) {
        initItems(context);
        showDialog(context, date, defaultAge);
    }

    public void setListener(OnDateSetListener listener) {
        this.listener = listener;
    }

    public interface OnDateSetListener {
        void setDate(String birthday, long age);
    }

    /**
     * Builds one label per day, up to the count DateUtils.getMonthMaxDay returns for the given
     * year and 1-based month, so position i holds day i + 1.
     */
    private static String[] buildDayItems(Context context, int year, int month) {
        String[] items = new String[DateUtils.getMonthMaxDay(year, month)];
        for (int i = 0; i < items.length; i++) {
            items[i] = (i + 1) + context.getString(R.string.day_after);
        }
        return items;
    }

    /**
     * Year labels run from 1900 up to the year before the current one: in 2024, length is 124,
     * giving 1900 through 2023, so position i is year 1900 + i. Month labels are 1 through 12,
     * each with its suffix.
     */
    private void initItems(Context context) {
        Calendar c = Calendar.getInstance();
        currentYear = c.get(Calendar.YEAR);

        int length = currentYear - 1900;
        yearItems = new String[length];
        for (int i = 0; i < length; i++) {
            yearItems[i] = (1900 + i) + context.getString(R.string.year_after);
        }

        int index = 0;
        monthItems = new String[12];
        for (int i = index; i < 12; i++) {
            monthItems[i] = (i + 1) + context.getString(R.string.month_after);
        }
    }

    private void showDialog(Context context, String date, String defaultAge) {
        LayoutInflater inflater = (LayoutInflater)HiApplication.getInstance()
                                                               .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View contentView = inflater.inflate(R.layout.date_picker, null);

        final TextView ageText = (TextView)contentView.findViewById(R.id.age);
        final TextView noset = (TextView) contentView.findViewById(R.id.noset);
        final Calendar c = Calendar.getInstance();

        noset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the birthday reports the all-zero date and age 0; dialog is checked
                // because DialogLogic may not have shown one.
                listener.setDate("0-0-0", 0L);
                if(dialog != null) {
                    dialog.dismiss();
                }
            }
        });
        // A null date is treated like the unset form, so the split below still yields three parts.
        if(date == null) {
            date = "0-0-0";
        }
        String[] dates = date.split("-");

        // Any other shape leaves the static indices from the previous showing in place.
        // Non-numeric parts make Integer.valueOf throw.
        if(dates.length == 3) {
            // For an unset year the year wheel starts 25 positions from the end: with 124 year
            // items, monthIndex is 99, which is 1999, and onChanged later computes the age as 124
            // - 99 = 25.
            if("0".equals(dates[0])) {
                ageText.setText(context.getString(R.string.age_tip, "25"));
                monthIndex = (yearItems.length - 25);
                yearIndex = 0;
                dayIndex = 0;
            } else  {
                ageText.setText(context.getString(R.string.age_tip, defaultAge));
                // monthIndex positions the year wheel, yearIndex the month wheel and dayIndex the
                // day wheel. Example in 2024 with "1990-5-12": monthIndex = 124 - 34 = 90 (1990),
                // yearIndex = 4 (May), dayIndex = 11 (the 12th).
                monthIndex = (yearItems.length - (c.get(Calendar.YEAR) - Integer.valueOf(dates[0]) ));
                yearIndex = (Integer.valueOf(dates[1]) - 1);
                dayIndex = (Integer.valueOf(dates[2]) - 1);

            }
        }

        final WheelView monthWheel = (WheelView)contentView.findViewById(R.id.monthwheel);
        final WheelView hourWheel = (WheelView)contentView.findViewById(R.id.hourwheel);
        final WheelView minuteWheel = (WheelView)contentView.findViewById(R.id.minutewheel);

        final OnWheelChangedListener changeListener = new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {

                // Age is counted back from the end of the year list, so the last item, the
                // previous year, gives 1.
                int age = yearItems.length - monthWheel.getCurrentItem();
                ageText.setText(context.getString(R.string.age_tip, String.valueOf(age)));
                //更新天的adapter
                final int year = monthWheel.getCurrentItem() + 1900;
                final int month = hourWheel.getCurrentItem() + 1;

                dayItems = buildDayItems(context, year, month);
                minuteWheel.setAdapter(new ArrayWheelAdapter(dayItems));
                // dayIndex is read from the day wheel after the adapter swap; a position at or
                // past the new last index is pinned to that index, so the 31st moved onto a
                // 30-item list lands on the 30th.
                dayIndex = minuteWheel.getCurrentItem();
                if (dayIndex >= (dayItems.length - 1)) {
                    minuteWheel.setCurrentItem((dayItems.length - 1));
                } else {
                    minuteWheel.setCurrentItem(dayIndex);
                }
            }
        };
        monthWheel.setAdapter(new ArrayWheelAdapter(yearItems));
        monthWheel.setCurrentItem(monthIndex);
        monthWheel.setInterpolator(new AnticipateOvershootInterpolator());
        // Only the year and month wheels get the listener; turning the day wheel updates nothing
        // else.
        monthWheel.addChangingListener(changeListener);

        hourWheel.setAdapter(new ArrayWheelAdapter(monthItems));
        hourWheel.setCurrentItem(yearIndex);
        hourWheel.setCyclic(true);
        hourWheel.setInterpolator(new AnticipateOvershootInterpolator());
        hourWheel.addChangingListener(changeListener);

        // The day list is sized for the preset year and month; onChanged resizes it later.
        dayItems = buildDayItems(context, monthWheel.getCurrentItem() + 1900,
                hourWheel.getCurrentItem() + 1);
        minuteWheel.setAdapter(new ArrayWheelAdapter(dayItems));
        minuteWheel.setCurrentItem(dayIndex);
        minuteWheel.setCyclic(true);
        minuteWheel.setInterpolator(new AnticipateOvershootInterpolator());

        // The left (cancel) callback only returns true; the right one reads the three wheels and
        // reports the picked date.
        dialog = DialogLogic.getInstance().showViewDialogIfActive(context, "", contentView,
                        context.getString(R.string.cancel), context.getString(R.string.ok),
                        new DialogLogic.DialogCallback() {
                            @Override
                            public boolean leftLogic() {
                                return true;
                            }
                            @Override
                            public boolean rightLogic() {
                                int monthIndex = monthWheel.getCurrentItem();
                                int hourIndex = hourWheel.getCurrentItem();
                                int minutelIndex = minuteWheel.getCurrentItem();
                                // Joins the year, then the month and day converted from 0-based
                                // positions, with the year_after_line and month_after_line
                                // strings, and passes the age computed the same way as in
                                // onChanged.
                                listener.setDate(monthIndex + 1900 + context.getString(R.string.year_after_line) + (hourIndex + 1) + context.getString(R.string.month_after_line) + (minutelIndex + 1) ,yearItems.length - monthWheel.getCurrentItem());
                                return true;
                            }
                        });
    }
}
