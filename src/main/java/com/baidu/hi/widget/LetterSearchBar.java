package com.baidu.hi.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * A column of index letters beside a list: touching or sliding over a letter tells the listener
 * which one, and shows it large in the given text view while the finger is down.
 */
public class LetterSearchBar extends View {

    /**
     * The first entry stands for the top of the list, the second for the rows put first (the @
     * picker's frequently mentioned members, the call chooser's first row); the letters follow.
     */
    static final String[] LETTERS = {"↑", "☆", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
            "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"};

    public interface OnLetterSearchListener {

        /**
         * @param letter the letter touched
         * @param index  its place in the bar; 0 is the top of the list
         */
        void onLetterSelected(String letter, int index);
    }

    private final String[] letters;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int choose = -1;
    private TextView textDialog;
    private OnLetterSearchListener listener;

    public LetterSearchBar(Context context) {
        this(context, null);
    }

    public LetterSearchBar(Context context, AttributeSet attrs) {
        this(context, attrs, LETTERS);
    }

    protected LetterSearchBar(Context context, AttributeSet attrs, String[] letters) {
        super(context, attrs);
        this.letters = letters;
        paint.setColor(Color.GRAY);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 11,
                context.getResources().getDisplayMetrics()));
    }

    /**
     * @param textDialog shows the touched letter while the finger is down; may be null
     */
    public void setTextView(TextView textDialog) {
        this.textDialog = textDialog;
    }

    public void setOnTouchingLetterChangedListener(OnLetterSearchListener listener) {
        this.listener = listener;
    }

    String[] getLetters() {
        return letters;
    }

    /** wrap_content takes a strip 24dp wide; a given width stays. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int strip = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics());
        setMeasuredDimension(resolveSize(strip, widthMeasureSpec), getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int height = getHeight();
        int width = getWidth();
        if (letters.length == 0 || height == 0) {
            return;
        }
        float singleHeight = height / (float) letters.length;
        for (int i = 0; i < letters.length; i++) {
            paint.setFakeBoldText(i == choose);
            canvas.drawText(letters[i], width / 2f, singleHeight * i + singleHeight * 0.75f, paint);
        }
    }

    /**
     * @return the index of the letter at the given y, kept inside the bar
     */
    int letterIndexAt(float y) {
        int height = getHeight();
        if (height <= 0) {
            return -1;
        }
        int index = (int) (y / height * letters.length);
        return Math.max(0, Math.min(index, letters.length - 1));
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        final int action = event.getAction();
        final int index = letterIndexAt(event.getY());
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            choose = -1;
            if (textDialog != null) {
                textDialog.setVisibility(View.INVISIBLE);
            }
            invalidate();
            return true;
        }
        if (index >= 0 && index != choose) {
            choose = index;
            onLetterSelected(letters[index], index);
            if (textDialog != null) {
                textDialog.setText(letters[index]);
                textDialog.setVisibility(View.VISIBLE);
            }
            invalidate();
        }
        return true;
    }

    protected void onLetterSelected(String letter, int index) {
        if (listener != null) {
            listener.onLetterSelected(letter, index);
        }
    }
}
