/*
 * A TextView that, after each measure, tells its listener the line count and the character offset
 * where the visible text ends. When the layout has exactly the maximum number of lines (5 below
 * API 16), it measures the last line one character at a time to find how many fit in the measured
 * width; otherwise it reports the end of the final line. setCallback must be called before the
 * first measure, because onMeasure calls the listener on every pass.
 */
package com.baidu.hi.msgsearch;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.support.annotation.Nullable;
import android.text.Layout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

@SuppressLint("AppCompatCustomView")
public class SpannableTextView extends TextView {
    private LineEndListener callback;

    public SpannableTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressLint("ObsoleteSdkInt")
    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        Layout layout = getLayout();
        int lineCount = layout.getLineCount();
        TextPaint paint = getPaint();

        // Below API 16 there is no getMaxLines, so 5 is assumed.
        int maxLines = Build.VERSION.SDK_INT >= 16 ? getMaxLines() : 5;
        if (lineCount == maxLines) {
            // The end of the second-to-last line is the start of the last one; this needs at least
            // two lines.
            int lineStart = layout.getLineEnd(lineCount - 2);
            String lastLine = getText().subSequence(lineStart, getText().length()).toString();
            int startPosition = 0;
            float width = 0;
            // count the characters of the last line that fit into the measured width
            while (startPosition < lastLine.length()) {
                width += paint.measureText(lastLine, startPosition, startPosition + 1);
                // Example: width 100 and characters 30 wide give sums 30, 60, 90, 120; the loop
                // stops at 120 with startPosition 3, so lineStart + 3 is reported.
                if (width > getMeasuredWidth()) {
                    break;
                }
                startPosition++;
            }
            callback.onLineEnd(lineCount, lineStart + startPosition);
        } else {
            // Below the maximum, every character is laid out, so the end offset of the final line
            // is reported.
            callback.onLineEnd(lineCount, layout.getLineEnd(lineCount - 1));
        }
    }

    public void setCallback(LineEndListener callback) {
        this.callback = callback;
    }

    public interface LineEndListener {
        void onLineEnd(int fullTextLineCount, long occurpyCount);
    }
}
