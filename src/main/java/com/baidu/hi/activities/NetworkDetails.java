package com.baidu.hi.activities;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.R;
import com.baidu.hi.widget.NaviBar;

/**
 * What is wrong with the network, opened from the bar of the conversation list: extra "type" is
 * "bad_" (poor connection) or "no_" (no connection). It shows that, the connection the device
 * reports, and opens the system's network settings.
 */
public class NetworkDetails extends BaseActivity {

    static final String EXTRA_TYPE = "type";
    static final String TYPE_BAD = "bad_";
    static final String TYPE_NO = "no_";

    private NaviBar naviBar;
    private TextView summaryText;
    private TextView connectionText;
    private View settingsButton;

    @Override
    protected int getLayoutId() {
        return R.layout.network_details;
    }

    @Override
    protected Handler initHandler() {
        return null;
    }

    @Override
    protected void initView(Context context) {
        naviBar = (NaviBar) findViewById(R.id.network_details_navibar);
        summaryText = (TextView) findViewById(R.id.network_details_summary);
        connectionText = (TextView) findViewById(R.id.network_details_connection);
        settingsButton = findViewById(R.id.network_details_settings);
    }

    @Override
    protected void initParam(Context context) {
        String type = getIntent() == null ? null : getIntent().getStringExtra(EXTRA_TYPE);
        summaryText.setText(TYPE_NO.equals(type) ? R.string.alert_no_network_and_check
                : R.string.alert_bad_network_and_check);
        connectionText.setText(describeConnection());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Coming back from the settings shows the connection as it is now.
        connectionText.setText(describeConnection());
    }

    /**
     * The active connection as the device names it ("WIFI", "MOBILE ..."), or "-" without one.
     */
    String describeConnection() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return "-";
        }
        String subtype = info.getSubtypeName();
        return subtype == null || subtype.isEmpty() ? info.getTypeName() : info.getTypeName() + " " + subtype;
    }

    @Override
    protected void initListener(Context context) {
        naviBar.setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
            }
        });
    }
}
