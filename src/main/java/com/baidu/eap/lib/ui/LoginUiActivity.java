/*
 * Base class for login activities: createLayout installs a LoginLayout and keeps it so that
 * findViewByTagId can search it by "id:<name>" tags. getTagId reverses a tag back to its name,
 * which lets click handling dispatch on names.
 */
package com.baidu.eap.lib.ui;

import android.support.annotation.Nullable;
import android.view.View;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * use for manager login activity layout
 */
public abstract class LoginUiActivity extends BaseActivity {
    static Pattern idTagPattern = Pattern.compile("id:(\\w+)", 0);

    private LoginLayout loginLayout;

    public View createLayout() {
        loginLayout = new LoginLayout(this);
        return loginLayout;
    }

    @Nullable
     public <T extends View> T findViewByTagId(String controlName) {
        //noinspection unchecked
        return (T) loginLayout.findViewWithTag("id:" + controlName);
    }

    @Nullable
    public String getTagId(View view) {
        Object tag = view.getTag();
        if (tag instanceof String) {
            Matcher matcher = idTagPattern.matcher((String) tag);
            // find returns the first "id:" match anywhere in the tag; a tag without one, or one
            // that is not a String, yields null.
            if (matcher.find()) {
                return matcher.group(1);
            }
        }
        return null;
    }
}
