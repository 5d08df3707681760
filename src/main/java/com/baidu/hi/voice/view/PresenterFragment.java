/*
 * Base fragment that owns one presenter for its whole lifetime and links it to the subclass's
 * contract view, attaching it in onActivityCreated and detaching it in onDestroyView.
 */
package com.baidu.hi.voice.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.baidu.hi.voice.presenter.BasePresenter;

public abstract class PresenterFragment
        <T extends BasePresenter, U extends BaseView>
        extends Fragment {

    /**
     * Built during construction, before subclass fields are initialised, so createPresenter must
     * not read them.
     */
    private final T presenter = createPresenter();

    PresenterFragment() {}

    protected abstract U getContractView();

    protected abstract T createPresenter();

    T getPresenter() {
        return presenter;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        presenter.setView(getContractView());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        presenter.detachView(getContractView());
    }

}
