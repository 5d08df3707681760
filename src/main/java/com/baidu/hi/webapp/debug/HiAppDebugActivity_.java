/*
 * Subclass of HiAppDebugActivity that binds its annotated view fields and then calls init.
 * onCreate swaps in this instance's notifier while init_ registers the activity, so the
 * registration lands on that notifier, and then it restores the previous one. The later
 * setContentView call makes the notifier call onViewChanged, which looks up each view by id and
 * runs init. Each setContentView overload notifies again, so calling any of them later rebinds the
 * fields and runs init a second time.
 */
package com.baidu.hi.webapp.debug;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.baidu.hi.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

@SuppressLint("Registered")
public final class HiAppDebugActivity_ extends HiAppDebugActivity
        implements HasViews, OnViewChangedListener {

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The swap must wrap both init_ and super.onCreate; restoring afterwards leaves any outer
        // notifier as it was.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Comes after super.onCreate because binding the fields and running init need the inflated
        // layout.
        setContentView(R.layout.hi_app_debug);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // The cast is unchecked, so a view of the wrong type fails at the assignment in
        // onViewChanged.
        return (T) findViewById(id);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        inputUrlEdit = hasViews.internalFindViewById(R.id.input_url_edit);
        downloadBtn = hasViews.internalFindViewById(R.id.download_btn);
        replaceBtn = hasViews.internalFindViewById(R.id.replace_btn);
        defaultDevBtn = hasViews.internalFindViewById(R.id.default_dev_btn);
        busRadio = hasViews.internalFindViewById(R.id.debug_radio_bus);
        newsRadio = hasViews.internalFindViewById(R.id.debug_radio_news);
        webviewVersion = hasViews.internalFindViewById(R.id.webview_ersion);
        agentIdEdit = hasViews.internalFindViewById(R.id.et_agentid);
        naviBar = hasViews.internalFindViewById(R.id.navibar_layout);
        // init runs only after every field above is assigned, because it reads them.
        init();
    }

}
