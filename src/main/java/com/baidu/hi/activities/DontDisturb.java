/*
 * Settings screen for do-not-disturb: a switch turns it on or off, and two rows open hour and
 * minute wheel pickers for the start and end times. Times are stored in SettingLogic as
 * millisecond offsets from the day start, with 22 and 8 hours as defaults. Each row click reloads
 * the stored value into startTime or endTime, which the wheel listeners then edit in place. The
 * matching callback's rightLogic writes that value back only if it differs, then refreshes the
 * labels through setDontDisturb. On exit, push is re-initialised for a logged-in user.
 */
package com.baidu.hi.activities;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnticipateOvershootInterpolator;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.logic.DialogLogic;
import com.baidu.hi.logic.SettingLogic;
import com.baidu.hi.net.HybridPushManager;
import com.baidu.hi.task.views.widget.ArrayWheelAdapter;
import com.baidu.hi.task.views.widget.OnWheelChangedListener;
import com.baidu.hi.task.views.widget.WheelView;
import com.baidu.hi.utils.DateUtils;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.widget.Switch;

public class DontDisturb extends BaseActivity implements
		View.OnClickListener, CompoundButton.OnCheckedChangeListener {

	private Switch dontDisturbSwitch;
	private View dontDisturbStartLayout;
	private View dontDisturbEndLayout;
	private TextView dontDisturbStartTimeTV;
	private TextView dontDisturbEndTimeTV;
	private View dontDisturbTimeView;
	
	private Dialog startTimeDialog;
	private Dialog endTimeDialog;
	
	private StartTimeLogic startClickLogic;
	private EndTimeLogic endClickLogic;
	
	/**
	 * Working copies edited by the wheel listeners; null until the first click on the matching
	 * row, and the listeners and callbacks skip them while null.
	 */
	TimeOfDay startTime;
	TimeOfDay endTime;
	
	/**
	 * Plain Handler on the thread that builds the activity; the callbacks use it to queue a label
	 * refresh instead of running setDontDisturb inline.
	 */
	final Handler handler = new Handler();
	
	@Override
	protected int getLayoutId() {
		return R.layout.dont_disturb_setting;
	}

	@Override
	protected void initView(Context context) {
		dontDisturbSwitch = (Switch)findViewById(R.id.dont_disturb_switch);
		dontDisturbStartTimeTV = (TextView)findViewById(R.id.dont_disturb_start_time);
		dontDisturbEndTimeTV = (TextView)findViewById(R.id.dont_disturb_end_time);
		dontDisturbStartLayout = findViewById(R.id.dont_disturb_start_layout);
		dontDisturbEndLayout = findViewById(R.id.dont_disturb_end_layout);
		dontDisturbTimeView = findViewById(R.id.dont_disturb_time);
	}

	@Override
	protected void initParam(Context context) {
        setDontDisturb();
	}
	
	/**
	 * Re-reads every value from SettingLogic rather than from startTime or endTime, so the labels
	 * show only what was actually saved.
	 */
	void setDontDisturb(){
		if (SettingLogic.getInstance().isDoNotDisturb()) {
			dontDisturbSwitch.setChecked(true);
			dontDisturbTimeView.setVisibility(View.VISIBLE);
			
			long today = DateUtils.getDayStartMillis();
			// The default offset 22 * 60 * 60 * 1000 = 79,200,000 ms is 22 hours past the day
			// start; the end default of 8 hours is 28,800,000 ms.
			long startTimeMillis = today + SettingLogic.getInstance().getDndStartTime(22 * 60 * 60 * 1000L);
			long endTimeMillis = today + SettingLogic.getInstance().getDndEndTime(8 * 60 * 60 * 1000L);
			dontDisturbStartTimeTV.setText(SettingLogic.getInstance().formatTime(startTimeMillis));
			dontDisturbEndTimeTV.setText(SettingLogic.getInstance().formatTime(endTimeMillis));
		}else {
			dontDisturbSwitch.setChecked(false);
			dontDisturbTimeView.setVisibility(View.GONE);
		}
	}
	
	@Override
	protected Handler initHandler() {
		return null;
	}

	@Override
	protected void initListener(Context context) {
		dontDisturbSwitch.setOnCheckedChangeListener(this);
		dontDisturbStartLayout.setOnClickListener(this);
		dontDisturbEndLayout.setOnClickListener(this);
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// Every touch event is routed through BaseActivity's dispatchTouchProcess instead of the
		// default dispatch.
		return dispatchTouchProcess(event);
	}
	
	@Override
	protected void checkFling(int keyCode) {
		// Any other keyCode leaves the screen open.
		if (keyCode == 4) {
			finish();
		}
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		
		long today = DateUtils.getDayStartMillis();
		long time;
		int hourOfDay;
		int minuteOfHour;
		
		switch (id) {
		case R.id.dont_disturb_start_layout:
			// The picker always starts from the stored time, and startTime is overwritten with it,
			// so edits left from a previously dismissed picker are discarded.
			time = today + SettingLogic.getInstance().getDndStartTime(  22 * 60 * 60 * 1000L  );
			hourOfDay = (int)DateUtils.getHourOfDay(time);
			minuteOfHour = (int)DateUtils.getMinuteOfHour(time);
			
			if (startTime == null) {
				startTime = new TimeOfDay(hourOfDay, minuteOfHour);
			}else {
				startTime.hour = hourOfDay;
				startTime.minute = minuteOfHour;
			}
			
			if (startClickLogic == null) {
				startClickLogic = new StartTimeLogic();
			}
			
			// Closes a picker that is still open before making a new one, so at most one start
			// picker is tracked at a time.
			if (startTimeDialog!=null && startTimeDialog.isShowing()) {
				startTimeDialog.dismiss();
			}
			
			startTimeDialog = showTimePicker(
					this, 
					hourOfDay, 
					minuteOfHour, 
					true,
					startClickLogic);
			break;
		case R.id.dont_disturb_end_layout:
			time = today + SettingLogic.getInstance().getDndEndTime(  8 * 60 * 60 * 1000L  );
			hourOfDay = (int)DateUtils.getHourOfDay(time);
			minuteOfHour = (int)DateUtils.getMinuteOfHour(time);
			
			if (endTime == null) {
				endTime = new TimeOfDay(hourOfDay, minuteOfHour);
			}else {
				endTime.hour = hourOfDay;
				endTime.minute = minuteOfHour;
			}
			
			if (endClickLogic == null) {
				endClickLogic = new EndTimeLogic();
			}
			if (endTimeDialog!=null && endTimeDialog.isShowing()) {
				endTimeDialog.dismiss();
			}
			
			endTimeDialog = showTimePicker(
					this, 
					hourOfDay, 
					minuteOfHour, 
					false,
					endClickLogic);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Confirm path for the start picker. It recomputes the stored hour and minute and saves only
	 * when the wheel values differ. The offset saved is getTimeOfDayMillis minus the day start.
	 * Both methods return true for every input.
	 */
	class StartTimeLogic implements DialogLogic.DialogCallback {
		@Override
		public boolean rightLogic() {
			if (startTime!=null) {
				long today = DateUtils.getDayStartMillis();
				long time = today + SettingLogic.getInstance().getDndStartTime(  22 * 60 * 60 * 1000L  );
				int hourOfDay = (int)DateUtils.getHourOfDay(time);
				int minuteOfHour = (int)DateUtils.getMinuteOfHour(time);
				
				if (hourOfDay!=startTime.hour || minuteOfHour!=startTime.minute) {
					long millis = DateUtils.getTimeOfDayMillis(startTime.hour, startTime.minute);
					SettingLogic.getInstance().setDndStartTime(  millis - today );
					
					LogUtil.I("dontdisturb", "设置免打扰起始时间 "+startTime.hour + " " + startTime.minute);
					
					// The label refresh is queued rather than run inside the callback.
					handler.post(new Runnable() {
						@Override
						public void run() {
							setDontDisturb();
						}
					});
				}
			}
			return true;
		}
		@Override
		public boolean leftLogic() {
			return true;
		}
	}
	
	/**
	 * Mirror of StartTimeLogic for the end time, using the 8-hour default and setDndEndTime.
	 */
	class EndTimeLogic implements DialogLogic.DialogCallback {
		@Override
		public boolean rightLogic() {
			if (endTime!=null) {
				long today = DateUtils.getDayStartMillis();
				long time = today + SettingLogic.getInstance().getDndEndTime(  8 * 60 * 60 * 1000L  );
				int hourOfDay = (int)DateUtils.getHourOfDay(time);
				int minuteOfHour = (int)DateUtils.getMinuteOfHour(time);
				
				if (hourOfDay!=endTime.hour || minuteOfHour!=endTime.minute) {
					long millis = DateUtils.getTimeOfDayMillis(endTime.hour, endTime.minute);
					SettingLogic.getInstance().setDndEndTime(  millis - today );
					
					LogUtil.I("dontdisturb", "设置免打扰结束时间 "+endTime.hour + " " + endTime.minute);
					
					handler.post(new Runnable() {
						@Override
						public void run() {
							setDontDisturb();
						}
					});
				}
			}
			return true;
		}
		@Override
		public boolean leftLogic() {
			return true;
		}
	}
	
	/**
	 * Mutable hour and minute pair shared between the wheel listeners and the confirm callbacks.
	 */
	private class TimeOfDay{
		int hour;
		int minute;
		
		TimeOfDay(int hour, int minute){
			this.hour = hour;
			this.minute = minute;
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
		// Toggling saves the flag first, so setDontDisturb then reads the new state and shows or
		// hides the time rows.
		switch (arg0.getId()) {
		case R.id.dont_disturb_switch:
			SettingLogic.getInstance().setDoNotDisturb(isChecked);
			setDontDisturb();
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onDestroy() {
		// Skipped when there is no current user or the user is not logged in.
		if (HiApplication.currentUser!=null && HiApplication.currentUser.loggedIn) {
			//退出时重新连接push
			LogUtil.i("HybridPushManager", "onLoginSuccess since of doNotDisturb changed");
			HybridPushManager.getInstance().onLoginSuccess(HiApplication.context);
		}
		super.onDestroy();
	}
	
	@SuppressLint("InflateParams")
    private Dialog showTimePicker(
			final Context context,
			int hourOfDay,
			int minuteOfHour,
			final boolean isStart,
			final DialogLogic.DialogCallback cb) {
		
		// Builds one picker whose wheels write straight into startTime or endTime, chosen by
		// isStart, and returns the dialog DialogLogic shows with cb attached.
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View view =  inflater.inflate(R.layout.time_picker2, null);
	
		WheelView hourWheel = (WheelView) view.findViewById(R.id.hourwheel);
		// Labels are "0" to "23", so a wheel index equals the hour it shows;
		// setCurrentItem(hourOfDay) and newValue in the listener both use that index directly.
		String[] hours = new String[24];
		for (int i = 0; i < 24; i++) {
			hours[i] = String.valueOf(i);
		}
		hourWheel.setAdapter(new ArrayWheelAdapter(hours));
		hourWheel.setCurrentItem(hourOfDay);
		// Cyclic, so scrolling past 23 wraps to 0.
		hourWheel.setCyclic(true);
		hourWheel.setInterpolator(new AnticipateOvershootInterpolator());
		hourWheel.addChangingListener(new OnWheelChangedListener() {
			@Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
				if (isStart) {
					// A change event whose old and new values match does not touch the working
					// copy.
					if (startTime!=null && oldValue != newValue) {
						startTime.hour = newValue;
					}
				}else {
					if (endTime!=null && oldValue != newValue) {
						endTime.hour = newValue;
					}
				}
            }
        });
		
		
		WheelView minuteWheel = (WheelView) view.findViewById(R.id.minutewheel);
		// Same scheme as the hours: index i is labelled i for minutes 0 to 59.
		String[] minutes = new String[60];
		for (int i =0;i<60;i++) {
			minutes[i] = String.valueOf(i);
		}

		minuteWheel.setAdapter(new ArrayWheelAdapter(minutes));
		minuteWheel.setCurrentItem(minuteOfHour);
		minuteWheel.setCyclic(true);
		minuteWheel.setInterpolator(new AnticipateOvershootInterpolator());
		minuteWheel.addChangingListener(new OnWheelChangedListener() {
			@Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
				if (isStart) {
					if (startTime!=null && oldValue != newValue) {
						startTime.minute = newValue;
					}
				}else {
					if (endTime!=null && oldValue != newValue) {
						endTime.minute = newValue;
					}
				}
            }
        });

		return DialogLogic.getInstance().showViewDialogIfActive(this, "",
				view, getString(R.string.button_cancel),
				getString(R.string.button_confirm), cb);
	} 
}
