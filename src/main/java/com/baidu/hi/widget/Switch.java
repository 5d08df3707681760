package com.baidu.hi.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;

/**
 * A switch whose change listeners can be held back while the code itself sets the state, so that a
 * state synced from the server is not sent back as a user change.
 */
public class Switch extends android.widget.Switch {

    /** Set by callers on touch, to mark the next change as the user's own. */
    public boolean keepToggle = false;

    private OnCheckedChangeListener listener;
    private OnCheckedChangeListener listenerExt;
    private boolean listenerPaused = false;
    private boolean toggleEnabled = true;
    private boolean settingFast = false;

    public Switch(Context context) {
        super(context);
        init();
    }

    public Switch(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public Switch(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        super.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (listenerPaused) {
                    return;
                }
                if (listener != null) {
                    listener.onCheckedChanged(buttonView, isChecked);
                }
                if (listenerExt != null && !settingFast) {
                    listenerExt.onCheckedChanged(buttonView, isChecked);
                }
            }
        });
    }

    @Override
    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Sets a listener that hears the changes made by the user, not those made by
     * {@link #setCheckedFast(boolean)}.
     */
    public void setOnCheckedChangeListenerExt(OnCheckedChangeListener listener) {
        this.listenerExt = listener;
    }

    /**
     * Sets the state at once, without the thumb's animation.
     */
    public void setCheckedFast(boolean checked) {
        settingFast = true;
        try {
            setChecked(checked);
            jumpDrawablesToCurrentState();
        } finally {
            settingFast = false;
        }
    }

    public boolean getChecked() {
        return isChecked();
    }

    /**
     * @return 1 when checked, else 0
     */
    public int getValue() {
        return isChecked() ? 1 : 0;
    }

    @Override
    public void toggle() {
        if (toggleEnabled) {
            super.toggle();
        }
    }

    /** Clicks no longer change the state. */
    public void disableToggle() {
        toggleEnabled = false;
    }

    public void enableToggle() {
        toggleEnabled = true;
    }

    /** Holds the listeners back until {@link #resumeListener()}. */
    public void pauseListener() {
        listenerPaused = true;
    }

    public void resumeListener() {
        listenerPaused = false;
    }

    public void suspendListener() {
        pauseListener();
    }

    public void lock() {
        pauseListener();
    }

    public void unlock() {
        resumeListener();
    }

    public void beginUpdate() {
        pauseListener();
    }

    public void endUpdate() {
        resumeListener();
    }

    public void beginStateChange() {
        pauseListener();
    }

    public void endStateChange() {
        resumeListener();
    }
}
