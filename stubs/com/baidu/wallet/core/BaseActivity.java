// Stand-in for com.baidu.wallet.core.BaseActivity, the maker's payment SDK: the base of its screens.
package com.baidu.wallet.core;

import android.app.Activity;
import android.content.Intent;

public class BaseActivity extends Activity {
    public Activity getActivity() {
        return this;
    }

    public void startActivityWithoutAnim(Intent intent) {
        startActivity(intent);
        overridePendingTransition(0, 0);
    }
}
