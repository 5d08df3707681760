/*
 * onCreate makes this activity's notifier the current one and registers the activity on it while
 * super.onCreate runs, then restores the prior notifier and sets the layout. Each setContentView
 * override lets the superclass install the content first and then fires the notifier, which calls
 * onViewChanged to fill the view fields and run init. Results from other activities arrive in
 * onActivityResult, which passes on only request code 12.
 */
package com.baidu.hi.task.views;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.widget.NaviBar;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * The annotation-processed form of {@link TaskSelectContactsActivity} (written out like the other
 * generated activities of the app): sets the layout, binds the @ViewById fields, runs the
 * @AfterViews method and routes @OnActivityResult.
 */
@SuppressLint("Registered")
public final class TaskSelectContactsActivity_
    extends TaskSelectContactsActivity
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The prior notifier is put back right after super.onCreate, so the registration lands on
        // this activity's notifier alone.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        setContentView(R.layout.todo_select_contacts);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Unchecked cast: the caller's T must match the view found under id, or a
        // ClassCastException appears where the result is assigned.
        return ((T) findViewById(id));
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Every call, repeats included, looks up the fields and runs init again.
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
        // An id missing from the layout leaves its field null; init runs only after all six
        // lookups.
        btAdd = ((Button) hasViews.internalFindViewById(R.id.btAdd));
        ivCHeader = ((ImageView) hasViews.internalFindViewById(R.id.ivCHeader));
        naviBar = ((NaviBar) hasViews.internalFindViewById(R.id.naviBar));
        tvCName = ((TextView) hasViews.internalFindViewById(R.id.tvCName));
        listContacts = ((ListView) hasViews.internalFindViewById(R.id.listContacts));
        alay = ((LinearLayout) hasViews.internalFindViewById(R.id.alay));
        init();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 12:
                TaskSelectContactsActivity_.this.onResult(resultCode, data);
                break;
            default:
                break;
        }
    }
}
