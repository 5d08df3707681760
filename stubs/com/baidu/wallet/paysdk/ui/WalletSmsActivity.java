// Stand-in for com.baidu.wallet.paysdk.ui.WalletSmsActivity, the maker's payment SDK: its SMS-code screen. Without the wallet service there is no code to check: it closes at once.
package com.baidu.wallet.paysdk.ui;

import android.app.Activity;
import android.os.Bundle;

public class WalletSmsActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
