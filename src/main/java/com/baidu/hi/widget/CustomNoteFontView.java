/*
 * Offers a fixed palette of ten colours as a grid of check boxes. The hex strings are parsed to
 * ints, and each box's compound drawable is tinted. Rows hold five 35 dp boxes separated by
 * weighted spacers, and blank views pad the last row. Touching a box checks it, unchecks the rest
 * and passes its hex string to the listener. setSelectedColor checks a box by hex string without
 * notifying the listener.
 */
package com.baidu.hi.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.baidu.hi.R;
import com.baidu.hi.utils.CommonUtils;

public class CustomNoteFontView extends LinearLayout implements View.OnTouchListener {

    /**
     * Array order is the index shared by colors, colorBoxes and the grid, read row by row.
     */
    private static final String colorHexes[] = {"#2b3138", "#909090", "#eb0027", "#f6b60a", "#f87912",
            "#1789fd", "#26d5c7", "#33ad3f", "#ee47c7", "#8511f4"};

    /**
     * Static, and refilled by every constructor call.
     */
    private static int colors[];

    private int columnCount;

    private ColorSelectListener selectListener;

    private final CheckBox colorBoxes[] = new CheckBox[colorHexes.length];

    public CustomNoteFontView(Context context) {
        this(context, null);
    }

    public CustomNoteFontView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomNoteFontView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        parseColors();
        buildGrid(5, CommonUtils.dpToPx(35));
    }

    private void parseColors() {
        colors = new int[colorHexes.length];
        for (int i = 0; i < colorHexes.length; i++) {
            colors[i] = Color.parseColor(colorHexes[i]);
        }
    }

    private void buildGrid(int columnCount, int boxSize) {
        this.columnCount = columnCount;
        removeAllViews();
        // Ceiling division. For 10 colours in 5 columns this gives (10-1)/5+1 = 2 rows; with 3
        // columns it gives 4 rows, the last holding one box and two blanks.
        int rowCount = (colors.length - 1) / columnCount + 1;
        for(int i = 0; i < rowCount; i++) {
            LinearLayout rowLayout = new LinearLayout(getContext());
            LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            layoutParams.weight = 1;
            layoutParams.gravity = Gravity.CENTER_VERTICAL;
            rowLayout.setLayoutParams(layoutParams);
            addView(rowLayout);

            for(int j = 0; j < columnCount; j++){
                // Cells past the last colour get a blank view of box size, so the columns stay
                // aligned.
                if(i * columnCount + j >= colors.length) {
                    View view = new View(getContext());
                    LayoutParams params = new LayoutParams(boxSize, boxSize);
                    view.setLayoutParams(params);
                    view.setFocusable(false);
                    rowLayout.addView(view);
                    // Spacers go only between columns, so in every row the child order is box,
                    // spacer, box and so on. Box k therefore sits at child index 2k, which onTouch
                    // relies on.
                    if (j != columnCount - 1) {
                        addSpacer(rowLayout);
                    }
                    continue;
                }

                addColorBox(rowLayout, i, j, rowCount, boxSize);
                if (j != columnCount - 1) {
                    addSpacer(rowLayout);
                }
            }
        }
    }

    @SuppressLint({"ClickableViewAccessibility", "InflateParams"})
    private void addColorBox(LinearLayout rowLayout, final int row, final int col, final int rowCount, int boxHeight) {
        CheckBox colorBox = (CheckBox) LayoutInflater.from(getContext()).inflate(R.layout.custom_notes_image, null, false);
        // Indexes the box the same way as colorHexes. The box's left compound drawable must be a
        // GradientDrawable, because it is cast and tinted with the colour at that index.
        colorBoxes[row * columnCount + col] = colorBox;
        LayoutParams colorParams = new LayoutParams(boxHeight, boxHeight);
        colorParams.gravity = Gravity.CENTER_VERTICAL;
        colorBox.setLayoutParams(colorParams);
        ((GradientDrawable) colorBox.getCompoundDrawables()[0]).setColor(colors[row * columnCount + col]);
        colorBox.setOnTouchListener(this);
        rowLayout.addView(colorBox);
        // The first colour starts out checked.
        if (row == 0 && col == 0) {
            colorBox.setChecked(true);
        }
    }

    private void addSpacer(LinearLayout targetLayout) {
        View colorSpacer = new View(getContext());
        LayoutParams spaceParams = new LayoutParams(0, LayoutParams.MATCH_PARENT);
        spaceParams.weight = 1;
        colorSpacer.setLayoutParams(spaceParams);
        targetLayout.addView(colorSpacer);
    }

    /**
     * On DOWN, checks the touched box and unchecks every other one. It returns true for all
     * events, so the CheckBox's own touch handling never toggles it.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            int index = 0;
            for (int i = 0; i < getChildCount(); i++) {
                if (getChildAt(i) instanceof ViewGroup) {
                    ViewGroup rowLayout = (ViewGroup) getChildAt(i);

                    //toggle check to view
                    for (int j = 0; j < rowLayout.getChildCount(); j++) {
                        View child = rowLayout.getChildAt(j);

                        //toggle check
                        if (child instanceof CheckBox) {
                            if (child != view) {
                                ((CheckBox)rowLayout.getChildAt(j)).setChecked(false);
                            } else {
                                ((CheckBox)child).setChecked(true);
                            }
                        }

                        if (rowLayout.getChildAt(j) == view) {
                            // Since boxes sit at even child indexes, integer division removes the
                            // spacers. For example, in row 1 with 5 columns, child 4 gives
                            // (10+4)/2 = 7. The index stays 0 when no child matches.
                            index = (2 * i * columnCount + j) / 2;
                        }
                    }
                }
            }

            if (selectListener != null) {
                selectListener.onSelect(colorHexes[index]);
            }
            return true;
        }
        return true;
    }

    public void setOnSelectListener(ColorSelectListener selectListener) {
        this.selectListener = selectListener;
    }

    /**
     * Matching is exact string equality, so an unknown string unchecks every box. The listener is
     * not called.
     */
    public void setSelectedColor(String color) {
        for (int i = 0; i < colorHexes.length; i++) {
            if (colorHexes[i].equals(color)) {
                colorBoxes[i].setChecked(true);
            } else if (colorBoxes[i].isChecked()) {
                colorBoxes[i].setChecked(false);
            }
        }
    }

    public interface ColorSelectListener {
        void onSelect(String color);
    }
}
