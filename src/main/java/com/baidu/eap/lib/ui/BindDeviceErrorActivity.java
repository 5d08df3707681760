/*
 * Shows the bind_device_error layout and looks up its four text views by name through
 * findViewByName. Nothing else is set on those views here.
 */
package com.baidu.eap.lib.ui;

import android.os.Bundle;
import android.widget.TextView;

import com.baidu.eap.lib.R;

public final class BindDeviceErrorActivity extends BaseBindDeviceActivity {

    private TextView infoView;
    private TextView titleView;
    private TextView contentView;
    private TextView subContentView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bind_device_error);

        this.infoView = findViewByName("textViewInfo");
        this.titleView = findViewByName("textViewTitle");
        this.contentView = findViewByName("textViewContent");
        this.subContentView = findViewByName("textViewSubContent");
    }
}
