/*
 * Base for dialog-style activities: clears needStatusBarFullScreen before BaseActivity's
 * onPostCreate reads it.
 */
package com.baidu.hi.activities;

import android.os.Bundle;

import com.baidu.hi.BaseActivity;

public abstract class DialogActivity extends BaseActivity {
    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {
        needStatusBarFullScreen = false;
        super.onPostCreate(savedInstanceState);
    }
}
