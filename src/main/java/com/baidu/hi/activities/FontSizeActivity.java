/*
 * Lets the user choose a chat font size on a seek bar and previews it live on sample chat bubbles.
 * initParam reads the stored scale index and places the seek bar at 20 units per step. It styles
 * the first content child as an outgoing preview bubble and the remaining children as incoming
 * bubbles with the nickname hidden. onRangeChanged maps the bar value back to an index and saves
 * that scale through FontScaleManager. It then resizes every preview text to 16 dip plus the scale
 * offset for that index.
 */
package com.baidu.hi.activities;

import android.content.Context;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.R;
import com.baidu.hi.utils.FontScaleManager;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.widget.RangeSeekBar;

/**
 * 手动设置字体大小
 */
public class FontSizeActivity extends BaseActivity implements RangeSeekBar.OnRangeChangedListener {
    private static final String TAG = "FontSizeActivity";

    private RangeSeekBar rangeSeekBar;
    private LinearLayout content;
    private TextView rightText;
    /**
     * Holds one slot for each content child after the first, so slot i-1 holds the text view of
     * child i.
     */
    private TextView[] leftText;

    /**
     * Gives one color per seek bar label and runs parallel to textSize, so both arrays have six
     * entries.
     */
    private static final String[] textColor = new String[] {"#3c3d3e", "#9c9d9e", "#3c3d3e", "#3c3d3e", "#3c3d3e",
            "#3c3d3e"};
    private static final int[] textSize = new int[] {14, 16, 18, 20, 22, 24};

    @Override
    protected int getLayoutId() {
        return R.layout.font_size;
    }

    @Override
    protected void initView(Context context) {
        content = (LinearLayout) findViewById(R.id.content);
        rangeSeekBar = (RangeSeekBar) findViewById(R.id.range_seekbar);
    }

    @Override
    protected void initParam(Context context) {
        rangeSeekBar.setTextColor(textColor);
        rangeSeekBar.setTextSize(textSize);
        // Each scale step sits 20 bar units apart, so index 3 places the thumb at 60, and
        // onRangeChanged divides by 20 to get the index back.
        int index = FontScaleManager.getCurrentScaleIndex(this);
        rangeSeekBar.setValue(20.0f * index);
        // Child 0 is the outgoing bubble kept in rightText, so the incoming-text array needs one
        // slot fewer than the child count.
        leftText = new TextView[content.getChildCount() - 1];
        View child;

        for (int i = 0; i < content.getChildCount(); i++) {
            child = content.getChildAt(i);
            if (i == 0) { // 第一条仅仅展示效果
                rightText = (TextView) child.findViewById(R.id.chat_item_right_text_content);
                // Preview size is a 16 dip base plus the offset stored for the current index,
                // which is the same formula onRangeChanged applies.
                rightText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16.0f + FontScaleManager.FONT_SCALES[index]);
                child.findViewById(R.id.content_view).setBackgroundResource(R.drawable.chat_item_right_selector);
                rightText.setText(R.string.preview_font_size);
            } else {
                if (i == 1) {
                    leftText[i - 1] = (TextView) child.findViewById(R.id.chat_item_left_text_content);
                    leftText[i - 1].setText(R.string.drag_change_font_size);
                } else {
                    String appBusyText = getString(R.string.choose_suitable_font) +
                            ("com.baidu.hi.duenergy".contains("duenergy")?"": getString(R.string.choose_suitable_font_feedback));
                    leftText[i - 1] = (TextView) child.findViewById(R.id.chat_item_left_text_content);
                    leftText[i - 1].setText(appBusyText);
                }
                ((ImageView) child.findViewById(R.id.chat_item_left_text_head)).setImageResource(R.drawable.default_headicon_online);
                leftText[i - 1].setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16.0f + FontScaleManager.FONT_SCALES[index]);
                child.findViewById(R.id.chat_content).setBackgroundResource(R.drawable.chat_item_left_selector);
                child.findViewById(R.id.chat_item_left_text_nickname).setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected Handler initHandler() {
        return null;
    }

    @Override
    public void onRangeChanged(RangeSeekBar rangeSeekBar, float leftSize, float rightSize, boolean thumb) {
        LogUtil.D(TAG, "---onRangeChanged---" + leftSize + "    " + rightSize + "  " + thumb);
        // Acts only when thumb is false. The float-to-int cast truncates, so a value of 59.9 maps
        // to index 2, the same as 40.
        if (!thumb) {
            FontScaleManager.getInstance().setCurrentTextScaleAndNotify(this, FontScaleManager.FONT_SCALES[(int) (leftSize / 20.0f)]);
            // Child 0 updates rightText and each later child i updates leftText[i-1], which keeps
            // the same indexing used in initParam.
            for (int i = 0; i < content.getChildCount(); i++) {
                if (i == 0) {
                    rightText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16 + FontScaleManager.FONT_SCALES[(int) (leftSize / 20.0f)]);
                } else {
                    leftText[i - 1].setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16 + FontScaleManager.FONT_SCALES[(int) (leftSize / 20.0f)]);
                }
            }
        }
    }

    @Override
    protected void initListener(Context context) {
        rangeSeekBar.setOnRangeChangedListener(this);
    }
}
