/*
 * Builds a row of single-character EditText boxes for entering a verification code and reports the
 * joined code once every box holds a character. The constructor reads size, color, spacing,
 * background and input-type settings from XML, then creates the boxes and makes this view the
 * text, focus and key listener of each one. Typing into a box or focusing one runs checkAndSubmit,
 * which moves focus to the first empty box or, when none is empty, joins the boxes and passes the
 * string to the OnEditChangeListener. The delete key clears the last filled box, throttled by the
 * shared endTime field.
 */
package com.baidu.hi.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.utils.LogUtil;

import java.lang.reflect.Field;

/**
 * 验证码输入框 视图
 *
 */
public class EditTextView extends LinearLayout implements TextWatcher, View.OnFocusChangeListener,
        View.OnKeyListener {
    /**
     * 监听输入过程
     */
    public interface OnEditChangeListener {
        /**
         * Called from beforeTextChanged of any box, so it fires before each text change in any of
         * them.
         */
        void onBeforeChange();

        /**
         * Receives the characters of all boxes joined left to right; it runs each time
         * checkAndSubmit finds every box filled, so it can fire again for the same code, e.g. when
         * a filled box regains focus.
         */
        void onResult(String result);
    }

    /**
     * Picked from the XML attribute by ordinal, so the declaration order here must match the
     * integer values used in layouts; setupChildEditText maps each value to an Android InputType.
     */
    public enum VCInputType {
        NUMBER,
        NUMBERPASSWORD,
        TEXT,
        TEXTPASSWORD
    }

    private Context mContext;
    private int etNumber;// 验证码个数
    private VCInputType inputType;// 输入框类型 密码 普通
    private int etWidth;// 输入框宽度
    private int etTextColor;// 输入文字颜色
    private float etTextSize;// 输入文字大小
    private int marginRight;// 输入框间距
    private int etTextBg;// 输入框背景
    private int cursorDrawable;// 光标drawable

    /**
     * Time in milliseconds of the last clear done by deleteLast; the next clear is allowed only
     * more than 100 ms after it.
     */
    private long endTime = 0;

    /**
     * Instantiates a new Edit text view.
     *
     * @param context the context
     * @param attrs   the attrs
     */
    public EditTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.editTextView);
        // Attributes are read by index into the editTextView styleable array; defaults are 4
        // boxes, number input, 120 px box width, black text and the px_30 dimension as spacing.
        etNumber = a.getInteger(3, 4);
        int type = a.getInt(2, VCInputType.NUMBER.ordinal());
        // The stored integer is used as an ordinal, so it must lie between 0 and 3; any other
        // value throws ArrayIndexOutOfBoundsException.
        inputType = VCInputType.values()[type];
        etWidth = a.getDimensionPixelSize(7, 120);
        etTextColor = a.getColor(4, Color.BLACK);
        // Default text size is 16 dp converted to pixels, e.g. 32 px at density 2;
        // setupChildEditText applies it in pixel units.
        etTextSize = a.getDimensionPixelSize(6, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics()));
        marginRight = a.getDimensionPixelSize(5, getResources().getDimensionPixelSize(R.dimen.px_30));
        // A resource id of 0 means the attribute was not given; it is passed on to each box
        // unchanged.
        etTextBg = a.getResourceId(0, 0);
        cursorDrawable = a.getResourceId(1, 0);
        a.recycle();
        // Boxes are built only here, from the field values just read.
        initView();
    }

    /**
     * Init view.
     */
    @SuppressLint("ResourceAsColor")
    private void initView() {
        for (int i = 0; i < etNumber; i++) {
            EditText editText = new EditText(mContext);
            setupChildEditText(editText, i);
            addView(editText);
            if (i == 0) {
                editText.setFocusable(true);
                // Requests an always-visible soft keyboard for the host window so the user can
                // type at once; skipped when the context is not an Activity.
                if (mContext instanceof Activity) {
                    ((Activity) mContext).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        }
    }

    /**
     * 设置输入框的属性
     *
     * @param etv   the etv
     * @param index the index
     */
    private void setupChildEditText(EditText etv, int index) {
        // Each box is a square etWidth pixels on a side, spaced by marginRight; the last box gets
        // no right margin so the row ends flush.
        LayoutParams params = new LayoutParams(etWidth, etWidth);
        params.rightMargin = marginRight;
        if (index == etNumber - 1) {
            params.rightMargin = 0;
        }
        params.gravity = Gravity.CENTER;
        etv.setLayoutParams(params);
        etv.setGravity(Gravity.CENTER);
        // Ids run from 0 to etNumber - 1, matching child order.
        etv.setId(index);
        etv.setCursorVisible(false);
        etv.setMaxEms(1);
        etv.setTextColor(etTextColor);
        etv.setTextSize(TypedValue.COMPLEX_UNIT_PX, etTextSize);
        etv.setMaxLines(1);
        // Caps each box at one character, so the joined result has exactly one character per box.
        etv.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(1)
        });
        // Maps the configured type to a keyboard class with an optional password variation; the
        // default branch falls back to numbers.
        switch (inputType) {
            case NUMBER:
                etv.setInputType(InputType.TYPE_CLASS_NUMBER);
                break;
            case NUMBERPASSWORD:
                etv.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                break;
            case TEXT:
                etv.setInputType(InputType.TYPE_CLASS_TEXT);
                break;
            case TEXTPASSWORD:
                etv.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                break;
            default:
                etv.setInputType(InputType.TYPE_CLASS_NUMBER);
        }
        // 设置输入框无padding
        etv.setPadding(0, 0, 0, 0);
        etv.setOnKeyListener(this);
        etv.setBackgroundResource(etTextBg);

        // 设置光标颜色
        try {
            // Sets TextView's private cursor drawable field by reflection; if the field cannot be
            // found or set, the exception is logged and the box keeps its default cursor.
            Field f = TextView.class.getDeclaredField("mCursorDrawableRes");
            f.setAccessible(true);
            f.set(etv, cursorDrawable);
        } catch (Exception e) {
            LogUtil.e("EditTextView", "", e);
        }
        // This view handles text, focus and key events for every box, so the handlers below serve
        // all boxes at once.
        etv.addTextChangedListener(this);
        etv.setOnFocusChangeListener(this);
        etv.setOnKeyListener(this);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        if (listener != null) {
            listener.onBeforeChange();
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * Empty text, as after a delete or clearAll, triggers no check, so focus stays where the
     * clearing code put it.
     */
    @Override
    public void afterTextChanged(Editable s) {
        if (s.length() != 0) {
            checkAndSubmit();
        }
    }

    /**
     * Focusing a box re-runs the check, which sends focus back to the first empty box; e.g.
     * tapping box 3 while box 1 is empty moves focus to box 1.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            checkAndSubmit();
        }
    }

    /**
     * Clears boxes from last to first, requesting focus on each, so focus ends on the first box;
     * the empty text triggers no submit.
     */
    public void clearAll() {
        for (int i = getChildCount() - 1; i >= 0; i--) {
            EditText et = (EditText) getChildAt(i);
            et.setText("");
            et.requestFocus();
        }
        // getChildAt(0) is null when there are no boxes, hence the check.
        EditText et = (EditText) getChildAt(0);
        if (et != null) {
            et.setFocusable(true);
            if (mContext instanceof Activity) {
                ((Activity) mContext).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
        }
    }

    /**
     * Walks the boxes left to right and focuses the first empty one; only when none is empty does
     * it build the result. With 4 boxes, typing into box 0 moves focus to box 1, and filling box 3
     * last submits the code.
     */
    private void checkAndSubmit() {
        // 检测全部按顺序有内容
        int count = this.getChildCount();
        for (int i = 0; i < count; i++) {
            EditText et = (EditText) getChildAt(i);
            if (et.getText().length() < 1) {
                et.requestFocus();
                return;
            }
        }
        // 点击具体某个框时 也可以触发是否可以提交
        // 当完成最后一个框时 + 判断之前的是否全满
        if (((EditText) getChildAt(etNumber - 1)).getText().length() > 0) {
            getResult();
        }
    }

    /**
     * 删除最后一个的字符
     */
    private void deleteLast() {
        // All boxes are tested against this one timestamp, so at most one box is cleared per call.
        long currentTime = System.currentTimeMillis();
        // 防止按住删除时间过短 出现删除过程中有跳动的现象
        for (int i = etNumber - 1; i >= 0; i--) {
            EditText et = (EditText) getChildAt(i);
            // The walk runs from the last box back, so the rightmost filled box is cleared; within
            // 100 ms of endTime nothing is cleared. E.g. a clear at 1000 ms sets endTime to 1000,
            // and a call at 1050 ms does nothing.
            if (et.getText().length() >= 1) {
                if ((currentTime - endTime) > 100) {
                    et.setText("");
                    et.requestFocus();
                    endTime = currentTime;
                    break;
                }
            }
        }
    }

    /**
     * 获取最后的结果
     */
    private void getResult() {
        // Appends each box's text in child order.
        StringBuilder res = new StringBuilder();
        for (int i = 0; i < etNumber; i++) {
            EditText et = (EditText) getChildAt(i);
            res.append(et.getText());
        }
        if (listener != null) {
            listener.onResult(res.toString());
        }
    }

    /**
     * Only keyCode is checked, not the action, so both the down and up events of one delete press
     * call deleteLast; when they come within 100 ms the second clears nothing. Returning false
     * lets the box still handle the key itself.
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // 按删除键监听
        if (keyCode == KeyEvent.KEYCODE_DEL) {
            deleteLast();
        }
        return false;
    }

    // 设置View的可用状态 eg: true表示可用

    @Override
    public void setEnabled(boolean params) {
        // Only the child boxes change; super.setEnabled is not called, so this layout's own
        // enabled flag stays as it was.
        int count = this.getChildCount();
        for (int i = 0; i < count; i++) {
            getChildAt(i).setEnabled(params);
        }
    }

    public Context getmContext() {
        return mContext;
    }

    public void setmContext(Context mContext) {
        this.mContext = mContext;
    }

    public long getEndTime() {
        return endTime;
    }

    /**
     * Resets the delete throttle; setting 0 lets the next delete clear a box at once.
     */
    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    /**
     * Null by default; every callback site checks for null, so the view works without one.
     */
    private OnEditChangeListener listener;

    public OnEditChangeListener getOnEditFinishListener() {
        return listener;
    }

    public void setOnEditchangeListener(OnEditChangeListener listener) {
        this.listener = listener;
    }

    public int getmEtNumber() {
        return etNumber;
    }

    /**
     * These setters only change fields; boxes already built in the constructor keep the values
     * they were set up with.
     */
    public void setmEtNumber(int etNumber) {
        this.etNumber = etNumber;
    }

    public VCInputType getmEtInputType() {
        return inputType;
    }

    public void setmEtInputType(VCInputType etInputType) {
        this.inputType = etInputType;
    }

    public int getmEtWidth() {
        return etWidth;
    }

    public void setmEtWidth(int etWidth) {
        this.etWidth = etWidth;
    }

    public int getmEtTextColor() {
        return etTextColor;
    }

    public void setmEtTextColor(int etTextColor) {
        this.etTextColor = etTextColor;
    }

    public float getmEtTextSize() {
        return etTextSize;
    }

    public void setmEtTextSize(float etTextSize) {
        this.etTextSize = etTextSize;
    }

    public int getmEtTextBg() {
        return etTextBg;
    }

    public void setmEtTextBg(int etTextBg) {
        this.etTextBg = etTextBg;
    }

    public int getmCursorDrawable() {
        return cursorDrawable;
    }

    public void setmCursorDrawable(int cursorDrawable) {
        this.cursorDrawable = cursorDrawable;
    }

    public int getmMarginRight() {
        return marginRight;
    }

    public void setmMarginRight(int marginRight) {
        this.marginRight = marginRight;
    }

}
