/*
 * Draws a filled circle whose color reflects a HiDevice's status, with an optional white outline.
 * updateState picks the fill color and requests a redraw. setStroke switches onDraw between a
 * plain circle and a white circle with a slightly smaller colored circle inside it.
 */
package com.baidu.hi.hpOfficeScreen.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.baidu.hi.hpOfficeScreen.model.HiDevice;

/**
 * 无线设备状态指示View
 */
public class DeviceStateView extends View {

	private Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint strokePaint;
	private boolean stroke;

	public DeviceStateView(Context context) {
		this(context, null);
	}

	public DeviceStateView(Context context, @Nullable AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public DeviceStateView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		this(context, attrs, defStyleAttr, 0);
	}

	public DeviceStateView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		fillPaint.setStyle(Paint.Style.FILL);
		strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		strokePaint.setColor(Color.WHITE);
		strokePaint.setStyle(Paint.Style.FILL);
		// Starts in the offline color, because a null device is treated as OFFLINE.
		updateState(null);
	}

	public void updateState(@Nullable HiDevice device) {
		String stateColor = null;
		HiDevice.STATUS state = (device == null ? HiDevice.STATUS.OFFLINE : device.getStatus());
		switch (state) {
			case READY:
				// 空闲
				stateColor = "#33AA43";
				break;
			case BUSY:
				// 繁忙
				stateColor = "#F96E75";
				break;
			// Every status other than READY and BUSY shares this color.
			default:
				stateColor = "#D6DBE1";
		}
		fillPaint.setColor(Color.parseColor(stateColor));
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int width = getWidth();
		int height = getHeight();
		if (stroke) {
			// The circle is centered and fits the shorter side. For a 20 by 16 view the center is
			// (10, 8) and the radius 8; in stroke mode the colored circle has radius 7, leaving a
			// one-pixel white ring.
			canvas.drawCircle(width >> 1, height >> 1, Math.min(width, height) / 2, strokePaint);
			canvas.drawCircle(width >> 1, height >> 1, Math.min(width, height) / 2 - 1, fillPaint);
		} else {
			canvas.drawCircle(width >> 1, height >> 1, Math.min(width, height) / 2, fillPaint);
		}
	}

	public void setStroke(boolean stroke) {
		this.stroke = stroke;
		invalidate();
	}
}
