package com.baidu.hi.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;

import com.baidu.hi.R;

public abstract class StubbedFragment extends LazyLoadFragment {

    private View mView;
    private ViewStub viewStub;
    private View emptyView;

    private boolean viewInflated;

    @SuppressLint("InflateParams")
    @Nullable
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup container,
                             @Nullable final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_main_tab, null);
        viewStub = (ViewStub) view.findViewById(R.id.viewStub);
        emptyView = view.findViewById(R.id.tv_empty);
        return view;
    }

    @Override
    void onLazyLoad() {
        super.onLazyLoad();
        if (getLayoutResId() <= 0) {
            throw new Resources.NotFoundException("layout not found");
        }

        viewStub.setLayoutResource(getLayoutResId());
        emptyView.setVisibility(View.GONE);
        mView = viewStub.inflate();

        if (mView != null) {
            onRootViewInflated(mView);
            viewInflated = true;
        }
    }

    public boolean isViewReady() {
        return getRootView() != null && viewInflated;
    }

    void onRootViewInflated(View inflated) {

    }

    View getRootView() {
        return mView;
    }

    protected abstract int getLayoutResId();

    protected void startActivityIntent(Intent intent) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.startActivity(intent);
        }
    }

}
