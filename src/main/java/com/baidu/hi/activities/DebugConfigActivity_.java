/*
 * Runtime wiring for the annotated debug settings screen, built on the AndroidAnnotations API.
 * onCreate registers this class as a view-change listener and then sets the layout. Each
 * setContentView call notifies it, and onViewChanged looks up every annotated view, attaches the
 * click and checked-change listeners and calls init. Methods marked to run in the background or on
 * the UI thread are overridden here to wrap the parent body in a task for BackgroundExecutor or
 * UiThreadExecutor. A nested IntentBuilder starts the screen from a context, a platform fragment
 * or a support fragment.
 */
package com.baidu.hi.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.baidu.hi.R;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

@SuppressLint("Registered")
public final class DebugConfigActivity_
    extends DebugConfigActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * Per-instance notifier; it collects listeners only while it is the current global notifier
     * during onCreate.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swap in this instance's notifier so the registration in init_ lands on it, then restore
        // the previous one after super.onCreate, leaving the global notifier as it was before.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Setting the layout here goes through the override below, whose notification runs
        // onViewChanged to bind views and call init.
        setContentView(R.layout.activity_debug_config);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Unchecked cast: a view of the wrong type fails with ClassCastException at the cast in
        // onViewChanged, not here.
        return ((T) findViewById(id));
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        // Each overload notifies after the view tree changes, so any later setContentView call
        // rebinds all fields and runs init again.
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

    /**
     * Entry points for starting the screen; IntentBuilder.startForResult decides which object
     * launches it.
     */
    public static DebugConfigActivity_.IntentBuilder intent(Context context) {
        return new DebugConfigActivity_.IntentBuilder(context);
    }

    public static DebugConfigActivity_.IntentBuilder intent(Fragment fragment) {
        return new DebugConfigActivity_.IntentBuilder(fragment);
    }

    public static DebugConfigActivity_.IntentBuilder intent(android.support.v4.app.Fragment supportFragment) {
        return new DebugConfigActivity_.IntentBuilder(supportFragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each field is reassigned from the current view tree; an id missing from the layout
        // leaves that field null.
        connectCb = ((CheckBox) hasViews.internalFindViewById(R.id.debug_config_connect_cb));
        ipEdit = ((EditText) hasViews.internalFindViewById(R.id.debug_config_ip_edit));
        portEdit = ((EditText) hasViews.internalFindViewById(R.id.debug_config_port_edit));
        confirmBtn = ((Button) hasViews.internalFindViewById(R.id.debug_config_connect_btn));
        passportDomain = ((RadioGroup) hasViews.internalFindViewById(R.id.debug_config_passport_domain_rg));
        onlineDomain = ((RadioButton) hasViews.internalFindViewById(R.id.debug_config_passport_online_domain_rb));
        rdDomain = ((RadioButton) hasViews.internalFindViewById(R.id.debug_config_passport_rd_domain_rb));
        qaDomain = ((RadioButton) hasViews.internalFindViewById(R.id.debug_config_passport_qa_domain_rb));
        replacementCb = ((CheckBox) hasViews.internalFindViewById(R.id.debug_config_host_replacement_cb));
        urlEdit = ((EditText) hasViews.internalFindViewById(R.id.host_replacement_url_edit));
        // Listeners are attached only to views that were found; the checked-change handlers ignore
        // the boolean and read isChecked from the button itself.
        if (confirmBtn != null) {
            confirmBtn.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    DebugConfigActivity_.this.onConnectBtnClicked();
                }
            });
        }
        if (connectCb != null) {
            connectCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {


                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    DebugConfigActivity_.this.onConnectCheckBoxChanged(buttonView);
                }
            });
        }
        if (replacementCb!= null) {
            replacementCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {


                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    DebugConfigActivity_.this.onHostReplacementCheckBoxChanged(buttonView);
                }
            });
        }
        // init runs last, after every field and listener is in place, so a box ticked later by
        // initViews fires its handler.
        init();
    }

    @Override
    void initViews(final boolean hasConfigFile, final boolean hasReplacement) {
        // Queues the parent body on the main thread with an empty id and no delay, so background
        // methods can update views through it; arguments are captured as finals for the deferred
        // run.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                DebugConfigActivity_.super.initViews(hasConfigFile, hasReplacement);
            }

        }, 0L);
    }

    @Override
    void showSetDebugConfigFileResult(final int resId) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                DebugConfigActivity_.super.showSetDebugConfigFileResult(resId);
            }

        }, 0L);
    }

    @Override
    void initDebugSetConfig() {
        // Runs the parent body on BackgroundExecutor with empty id and serial and no delay; a
        // Throwable thrown there is handed to the thread's default uncaught-exception handler.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    DebugConfigActivity_.super.initDebugSetConfig();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    void clearDebugSet() {
        // Same background wrapping; the parent body posts its own toast back through the UI-thread
        // wrapper.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    DebugConfigActivity_.super.clearDebugSet();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    void clearReplacement() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    DebugConfigActivity_.super.clearReplacement();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    void setDebugConfigFile(final String url, final String port, final String domain) {
        // The three strings were read from the fields on the UI thread and are captured here, so
        // the task does not touch views.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    DebugConfigActivity_.super.setDebugConfigFile(url, port, domain);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    void setReplacementFile(final String url) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    DebugConfigActivity_.super.setReplacementFile(url);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * Builds the launch intent for DebugConfigActivity_; each constructor sets at most one of the
     * fragment fields, and that choice later picks the starter.
     */
    public static class IntentBuilder
            extends ActivityIntentBuilder<DebugConfigActivity_.IntentBuilder>
    {

        private android.support.v4.app.Fragment supportFragment;
        private Fragment fragment;

        public IntentBuilder(Context context) {
            super(context, DebugConfigActivity_.class);
        }

        public IntentBuilder(Fragment fragment) {
            // The fragment's activity becomes the context, so the fragment must be attached when
            // the builder is created.
            super(fragment.getActivity(), DebugConfigActivity_.class);
            this.fragment = fragment;
        }

        public IntentBuilder(android.support.v4.app.Fragment supportFragment) {
            super(supportFragment.getActivity(), DebugConfigActivity_.class);
            this.supportFragment = supportFragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Order of choice: support fragment, then platform fragment, then an Activity context,
            // then any other context. Only the first three pass requestCode; a plain context just
            // starts the screen. Options are passed to the fragment and context calls only from
            // API 16, where those overloads exist.
            if (supportFragment!= null) {
                supportFragment.startActivityForResult(intent, requestCode);
            } else {
                if (fragment!= null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        fragment.startActivityForResult(intent, requestCode, lastOptions);
                    } else {
                        fragment.startActivityForResult(intent, requestCode);
                    }
                } else {
                    if (context instanceof Activity) {
                        ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            context.startActivity(intent, lastOptions);
                        } else {
                            context.startActivity(intent);
                        }
                    }
                }
            }
            // The returned starter lets the caller chain a transition after the start.
            return new PostActivityStarter(context);
        }

    }

}
