/*
 * Page indicator: 10 or more pages get a seek bar, fewer get a row of dots whose enabled state
 * marks the current page. Both styles keep the current page in selected. Dragging the seek bar, or
 * tapping or sliding over the dots, reports the new page and style to the listener; setSelected
 * moves the indicator itself and reaches the listener only through the seek bar's progress
 * callback.
 */
package com.baidu.hi.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.baidu.hi.R;
import com.baidu.hi.utils.CommonUtils;

@SuppressLint("ViewConstructor")
public class EmotionIndicator extends LinearLayout implements View.OnTouchListener {
	/**
	 * Filled only in dot style; seekBar is created only in seek bar style.
	 */
	private View[] dots;

    private SeekBar seekBar;
	int selected = 0;
	// style 1: seek bar, style 2: dots
	private final int style;
	private int dotMargin;
	private final int pageSize;

	OnIndicatorSelectedListener changeListener;

    @SuppressLint("ClickableViewAccessibility")
	private EmotionIndicator(Context context, int style, int pageSize) {
		super(context);
        this.style = style;
        this.pageSize = pageSize;
		setOrientation(LinearLayout.HORIZONTAL);
        // Each dot is a 7 dp square with 5 dp on both sides; start and end in onTouch rely on that
        // margin.
        if(isDotStyle()){
            setOnTouchListener(this);
			int dimen = (int) CommonUtils.dimenToPx(TypedValue.COMPLEX_UNIT_DIP, 7.0F);
			dotMargin = (int) CommonUtils.dimenToPx(TypedValue.COMPLEX_UNIT_DIP, 5.0F);
			LayoutParams params = new LayoutParams(dimen, dimen);
            params.setMargins(dotMargin, 0, dotMargin, 0);
			dots = new View[pageSize];
			for (int i = 0; i < pageSize; ++i) {
				dots[i] = new View(context);
				dots[i].setBackgroundResource(R.drawable.chat_expressitem_dot_selector);
				dots[i].setLayoutParams(params);
				dots[i].setEnabled(false);
				addView(dots[i]);
			}
			// Dot style needs a pageSize of at least 1, since the first dot is enabled here.
			dots[0].setEnabled(true);
            setGravity(Gravity.CENTER_HORIZONTAL);
        }else{
            setOnTouchListener(null);
            ContextThemeWrapper ctw = new ContextThemeWrapper(context,R.style.EmotionIndicatorSeekBar );
            seekBar = new SeekBar(ctw, null, 0);
            // Progress runs from 0 to pageSize - 1, so it equals the page index.
            seekBar.setMax(pageSize - 1);
            LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            seekBar.setOnTouchListener(this);
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // selected follows the progress only while a listener is set.
                    if(changeListener != null){
                        changeListener.onPageSelected(getStyle(),progress);
                        selected = progress;
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });
            addView(seekBar,params);
        }
	}

	public EmotionIndicator(Context context, int pageSize) {
		// 12 pages pick style 1, the seek bar; 5 pages pick style 2, dots.
		this(context, (pageSize >= 10) ? 1 : 2, pageSize);
	}

	public void setSelected(int index) {
		// Out-of-range indexes are ignored: with 5 pages, index 5 does nothing.
		if (index < 0 || index > pageSize - 1) {
			return;
		}

        if (index != selected) {
            if(isDotStyle() && dots != null){
                dots[selected].setEnabled(false);
                dots[index].setEnabled(true);
            }else if (!isDotStyle() && seekBar != null){
                // setProgress fires onProgressChanged, which reports the page to the listener and
                // updates selected.
                seekBar.setProgress(index);
            }
            selected = index;
        }
	}

	public int getSelected() {
		return selected;
	}

	public void setEmotionIndicatorChangeListener(OnIndicatorSelectedListener changeListener) {
		this.changeListener = changeListener;
	}

    private boolean isDotStyle(){
        return style != 1;
    }

	int getStyle(){
		// Any style value other than 1 or 2 is reported as 2.
		return style==2||style==1?style:2;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
        if(!isDotStyle() && v.equals(seekBar)){
          // Stops parents from taking over the drag, and returns false so the seek bar still
          // handles the touch.
          if(getParent()!=null)  getParent().requestDisallowInterceptTouchEvent(true);
            return false;
        } else if (dots == null || dots.length <= 1 || dots[0] == null || dots[dots.length - 1] == null) {
            // With fewer than two dots the touch is consumed and nothing changes.
            return true;
		} else {
			int start = dots[0].getLeft() - dotMargin;
			int end = dots[dots.length - 1].getRight() + dotMargin;
			double x = event.getX();
			if (x < start || x > end) {
				return true;
			}

			// Splits the span from first to last dot into equal slots: start 0, end 100 and 5 dots
			// give 20 px slots, so x 45 maps to 2 and x 100 maps to 5, clamped below to 4.
			int position = (int) (x - start) / ((end - start) / dots.length);
			if (position < 0) {
				position = 0;
			}

			if (position > dots.length - 1) {
				position = dots.length - 1;
			}

			if (position == selected) {
				return true;
			}

			dots[selected].setEnabled(false);
			dots[position].setEnabled(true);

			selected = position;
            if(changeListener!=null){
                changeListener.onPageSelected(getStyle(),selected);
            }
			// Every touch over the dots is consumed, so a slide keeps moving the selection.
			return true;
		}
	}


	/**
	 * @return the first dot, or null in seek bar style
	 */
	public View  getFirstChild (){
		return isDotStyle() && dots != null && dots.length > 0 ? dots[0] : null;
	}

	public interface OnIndicatorSelectedListener {
		void onPageSelected(int style, int position);
	}
}
