/*
 * Shows a location detail screen by placing a LocationDetailFragment that receives the name,
 * address and coordinates from the intent extras. The navi bar's back button finishes the screen.
 * Its forward button passes the message held in the static chatInformation field to MessageLogic
 * for forwarding. Permission results are handed to PermissionRequester.
 */
package com.baidu.hi.activities;

import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.view.View;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.R;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.location.activity.LocationDetailFragment;
import com.baidu.hi.logic.MessageLogic;
import com.baidu.hi.utils.permission.PermissionRequester;
import com.baidu.hi.widget.NaviBar;

import java.util.ArrayList;
import java.util.List;

/*
 * 位置详情页面
 *
 */
public class ShowLocationDetailActivity extends BaseActivity {

    /** 自定义actionbar */
    private NaviBar naviBar;

    Context mContext;

    /**
     * Static, so it is shared across instances and has to be set by other code; while it is null
     * the forward button does nothing.
     */
    public static ChatInformation chatInformation;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_show_location_detail;
    }

    @Override
    protected void initView(final Context context) {
        naviBar = (NaviBar) findViewById(R.id.navibar_layout);
    }

    @Override
    protected void initParam(final Context context) {
        // Set to this activity; the forward handler casts it to SelectActivity.
        mContext = this;
        String name = getIntent().getStringExtra("name");
        String address = getIntent().getStringExtra("address");
        // Missing coordinates default to 0 and a missing name or address stays null; all four go
        // into the fragment's arguments unchanged.
        double latitude = getIntent().getDoubleExtra("latitude", 0);
        double longitude = getIntent().getDoubleExtra("longitude", 0);

        LocationDetailFragment fragment = new LocationDetailFragment();
        Bundle args = new Bundle();
        args.putString("name", name);
        args.putString("address", address);
        args.putDouble("latitude", latitude);
        args.putDouble("longitude", longitude);
        fragment.setArguments(args);

        // replace removes any fragment already in the container, so it holds only the newest
        // detail fragment.
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.show_location_framelayout, fragment);
        fragmentTransaction.commit();

    }

    @Override
    protected Handler initHandler() {
        return null;
    }

    @Override
    protected void initListener(final Context context) {
        /** 点击返回 */
        naviBar.setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                finish();
            }
        });

        naviBar.setForwardListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (chatInformation != null) {
                    List<ChatInformation> chatInfos = new ArrayList<ChatInformation>();
                    chatInfos.add(chatInformation);
                    // The single message is wrapped in a one-element list because forwardMessages
                    // takes a list.
                    MessageLogic.getInstance().forwardMessages((SelectActivity) mContext, chatInfos, false);
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] results) {
        // Results are handed to PermissionRequester's static dispatch; the base implementation is
        // not called.
        PermissionRequester.dispatchResult(requestCode, permissions, results);
    }
}
