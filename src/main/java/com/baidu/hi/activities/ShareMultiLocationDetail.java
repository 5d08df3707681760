/*
 * Shows one shared location inside the share dialog. initParam copies name, address, latitude and
 * longitude from the intent extras into a LocationDetailFragment's arguments, under the same keys.
 * It then places the fragment in show_location_framelayout. The back button goes through the
 * inherited back handling. Permission results are forwarded to PermissionRequester, so permission
 * requests made while this screen is showing get their answers.
 */
package com.baidu.hi.activities;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.LinearLayout;

import com.baidu.hi.R;
import com.baidu.hi.location.activity.LocationDetailFragment;
import com.baidu.hi.utils.permission.PermissionRequester;

/**
 * 消息转发对话框 - 位置点详情
 */
public class ShareMultiLocationDetail extends DialogActivity {

    /**
     * 返回按钮
     */
    private LinearLayout back;

    @Override
    protected int getLayoutId() {
        return R.layout.share_multi_dialog_location_detail;
    }

    @Override
    protected void initView(final Context context) {
        back = (LinearLayout) findViewById(R.id.back);
    }

    @Override
    protected void initParam(final Context context) {
        String locationName = getIntent().getStringExtra("name");
        String locationAddr = getIntent().getStringExtra("address");
        // Missing coordinates default to 0, so an intent without them gives the point (0, 0).
        double latitude = getIntent().getDoubleExtra("latitude", 0);
        double longtitude = getIntent().getDoubleExtra("longitude", 0);
        LocationDetailFragment fragment = new LocationDetailFragment();

        // The fragment receives the values under the same keys they were read from.
        Bundle bundle = new Bundle();
        bundle.putString("name", locationName);
        bundle.putString("address", locationAddr);
        bundle.putDouble("latitude", latitude);
        bundle.putDouble("longitude", longtitude);
        fragment.setArguments(bundle);

        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // replace removes any fragment already in the container, so a repeated call still leaves
        // one location fragment.
        transaction.replace(R.id.show_location_framelayout, fragment);
        // commit is asynchronous; the fragment is attached when the main thread runs the
        // transaction, not when this call returns.
        transaction.commit();

    }

    @Override
    protected Handler initHandler() {
        // Returns null because this screen posts no messages.
        return null;
    }

    @Override
    protected void initListener(final Context context) {
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShareMultiLocationDetail.this.onBackPressed();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Keeps the default Activity back behaviour.
        super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions,
            @NonNull final int[] grantResults) {
        // Results go to PermissionRequester instead of super.
        PermissionRequester.dispatchResult(requestCode, permissions, grantResults);
    }
}
