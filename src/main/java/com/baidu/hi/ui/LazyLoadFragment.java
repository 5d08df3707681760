/*
 * Delays onLazyLoad until both of two events have happened: the host activity has been created and
 * the fragment has first been shown to the user. Either event can come first. Later visibility
 * changes from setUserVisibleHint and onResume/onPause are sent to empty visible/invisible hooks.
 */
package com.baidu.hi.ui;

import android.os.Bundle;

/**
 * 延迟加载的Fragment：Activity创建完成并且首次对用户可见后才调用onLazyLoad
 */
public abstract class LazyLoadFragment extends NotificationFragment {

    /**
     * Activity创建与首次可见两者之一已经发生
     */
    private boolean isPrepared;


    /**
     * Lets onResume skip the first resume and react only to later ones.
     */
    private boolean firstResumePending = true;

    /**
     * Makes only the first setUserVisibleHint(true) go through loadIfPrepared.
     */
    private boolean firstShowPending = true;

    private boolean firstHidePending = true;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        loadIfPrepared();
    }

    /**
     * 当创建Fragment完毕，并且显示出来时调用
     */
    synchronized private void loadIfPrepared() {
        // The first of the two events only sets the flag; the second one loads. For example, if
        // setUserVisibleHint(true) runs before onActivityCreated, the hint sets isPrepared and
        // onActivityCreated calls onLazyLoad.
        if (isPrepared) {
            onLazyLoad();
        } else {
            isPrepared = true;
        }
    }

    void onLazyLoad() {

    }

    @Override
    public void onResume() {
        super.onResume();
        if (firstResumePending) {
            firstResumePending = false;
        } else {
            if (getUserVisibleHint()) {
                onVisible();
            }
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // The hook fires only while the fragment is marked visible to the user.
        if (getUserVisibleHint()) {
            onInvisible();
        }
    }

    private void onFirstHide() {

    }

    private void onVisible() {

    }

    private void onInvisible() {

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            if (firstShowPending) {
                firstShowPending = false;
                loadIfPrepared();
            } else {
                onVisible();
            }
        } else {
            if (firstHidePending) {
                firstHidePending = false;
                onFirstHide();
            } else {
                onInvisible();
            }
        }
    }
}
