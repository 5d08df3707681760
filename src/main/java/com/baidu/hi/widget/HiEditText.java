/*
 * A FrameLayout that wraps an inflated EditText, a clear-all button and a counter showing how many
 * characters remain under a length limit. Every constructor chains to the three-argument one. It
 * inflates the layout, wires the button, and registers a TextWatcher that recomputes the counter.
 * Only then does it read the styled attributes. Because the watcher exists before initAttributes
 * sets the initial text, that text already updates the counter.
 */
package com.baidu.hi.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.hi.R;

/**
 * 含清空按钮的输入框.
 */
public class HiEditText extends FrameLayout implements View.OnClickListener {

    private final EditText editText; //原生输入框
    final TextView countView;        //字数限制
    int limitNum = 0;       //限制字数

    /**
     * 构造器.
     */
    public HiEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Inflating with this as the root attaches the layout to this view and returns this, so
        // the lookups below search its own children.
        View root = LayoutInflater.from(context).inflate(R.layout.widget_superedittext, this);
        editText = (EditText) root.findViewById(R.id.superedittext_text);
        countView = (TextView) root.findViewById(R.id.superedittext_count);
        ImageView clearall = (ImageView) root.findViewById(R.id.superedittext_clearall);
        clearall.setOnClickListener(this);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @SuppressLint("SetTextI18n")
            @Override
            public void afterTextChanged(Editable s) {
                // Example: limit 20 with 15 characters shows 5; at 20 characters it shows 0 in
                // red. Clamping keeps the counter from going negative.
                int left = limitNum - s.length();
                if (left <= 0) {
                    left = 0;
                }
                countView.setText("" + left);
                if (left == 0) {
                    countView.setTextColor(getResources().getColor(R.color.color_red_normal));
                } else {
                    countView.setTextColor(getResources().getColor(R.color.sys_msg_content_bg));
                }
            }
        });

        initAttributes(context, attrs);
    }

    public HiEditText(Context context) {
        this(context, null);
    }

    public HiEditText(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * 初始化属性.
     *
     * @param context Context
     * @param attrs   attrs
     */
    private void initAttributes(Context context, AttributeSet attrs) {
        // The indices 0–5 below are positions in the R.styleable.HiEditText array and must follow
        // the order in which those attributes are declared.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.HiEditText);

        CharSequence hint = typedArray.getText(4);
        CharSequence text = typedArray.getText(3);

        ColorStateList hintColor = typedArray.getColorStateList(2);
        ColorStateList textColor = typedArray.getColorStateList(1);

        // 0 means no size attribute was given; the value is already in pixels, so it is applied
        // with COMPLEX_UNIT_PX.
        int textSize = typedArray.getDimensionPixelSize(0, 0);
        // Defaults to 20 when absent; a negative value skips setLimitNum, so limitNum stays 0 and
        // no length filter is installed.
        int limit = typedArray.getInt(5, 20);

        if (hint != null) {
            setHint(hint);
        }

        if (hintColor != null) {
            editText.setHintTextColor(hintColor);
        }

        if (textColor != null) {
            editText.setTextColor(textColor);
        }

        if (textSize != 0) {
            editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }

        if (limit >= 0) {
            setLimitNum(limit);
        }

        // The text is set after the limit, so the length filter trims it and the watcher computes
        // the counter against the final limit.
        if (text != null) {
            setText(text);
        }

        // The TypedArray is returned to the shared pool; no value may be read from it after this.
        typedArray.recycle();
    }

    /**
     * 设置输入的内容.
     *
     * @param text text
     */
    private void setText(CharSequence text) {
        editText.setText(text);
    }

    /**
     * 获取输入的内容.
     *
     * @return 输出内容
     */
    public String getText() {
        return editText.getText().toString();
    }

    /**
     * 获取输入框.
     *
     * @return EditText
     */
    public EditText getEditText() {
        return editText;
    }

    /**
     * 设置输入的提示.
     *
     * @param hint hint
     */
    private void setHint(CharSequence hint) {
        editText.setHint(hint);
    }

    /**
     * 输入字数限制，并在单元上展示出来.
     *
     * @param limitNum int
     */
    private void setLimitNum(int limitNum) {
        this.limitNum = limitNum;
        // Before any typing the counter shows the full limit; after that the watcher keeps it
        // current.
        countView.setText(String.valueOf(this.limitNum));
        // setFilters replaces any filters already on the inner EditText with this single
        // LengthFilter, which also trims text passed to setText.
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(this.limitNum)});
    }

    @Override
    public void onClick(View v) {
        // Clearing fires the watcher, which resets the counter to the full limit.
        editText.setText("");
    }
}
