// Stand-in for com.baidu.wallet.personal.ui.ActionBarMenu, the maker's payment SDK: the menu of a wallet page's title bar.
package com.baidu.wallet.personal.ui;

import android.view.View;

import com.baidu.wallet.base.widget.BdMenu;

public class ActionBarMenu extends BdMenu {
    public ActionBarMenu(View anchor) {
        super(anchor);
    }
}
