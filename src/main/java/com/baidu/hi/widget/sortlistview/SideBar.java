/*
 * Gives LetterSearchBar the 27 sort letters and passes each selected letter on to one optional
 * listener.
 */
package com.baidu.hi.widget.sortlistview;

import android.content.Context;
import android.util.AttributeSet;

import com.baidu.hi.widget.LetterSearchBar;

/**
 * The letter bar of a sorted list: A to Z, then # for the rest.
 */
public class SideBar extends LetterSearchBar {

    /**
     * A to Z and then # is the order handed to the base class.
     */
    private static final String[] SORT_LETTERS = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L",
            "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"};

    public interface LetterChangedListener {

        void onTouchingLetterChanged(String letter);
    }

    private LetterChangedListener letterChangedListener;

    public SideBar(Context context) {
        this(context, null);
    }

    public SideBar(Context context, AttributeSet attrs) {
        super(context, attrs, SORT_LETTERS);
    }

    public void setOnTouchingLetterChangedListener(LetterChangedListener listener) {
        this.letterChangedListener = listener;
    }

    /**
     * The base class handles the selection first, and then the listener gets the letter's text.
     */
    @Override
    protected void onLetterSelected(String letter, int index) {
        super.onLetterSelected(letter, index);
        if (letterChangedListener != null) {
            letterChangedListener.onTouchingLetterChanged(letter);
        }
    }
}
