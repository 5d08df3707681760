/*
 * Base activity that gets its presenter in the constructor from getPresenter, binds it to the view
 * from getListener in onCreate, and detaches it in onDestroy.
 */
package com.baidu.hi.voice.view;

import android.app.Activity;
import android.os.Bundle;

import com.baidu.hi.voice.presenter.BasePresenter;

/**
 * 语音BaseActivity
 * @param <T> P层
 * @param <U> V层
 */
public abstract class VoiceBaseActivity<T extends BasePresenter<U>, U extends BaseView> extends Activity {
    private final T presenter;

    protected VoiceBaseActivity() {
        // Runs before subclass fields are initialised, so getPresenter must not rely on them.
        presenter = getPresenter();
    }

    abstract T getPresenter();

    abstract U getListener();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter.setView(getListener());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        presenter.detachView(getListener());
    }
}
