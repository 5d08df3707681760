package com.baidu.hi.beep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.baidu.hi.R;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.entity.UserAccount;
import com.baidu.hi.utils.permission.PermissionGroups;
import com.baidu.hi.webapp.core.webview.views.HiAppActivity_;
import com.baidu.hi.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BeepGestureActivityTest {

    /**
     * The gesture lock page asks the gesture plugin whether a gesture is set; with no plugin
     * installed it shows none. Turning the lock on first sends the user to the identity check.
     */
    @Test
    public void turningTheGestureLockOnStartsTheIdentityCheck() {
        AccountUtil.getInstance().setNowUser(new UserAccount(1008L));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionGroups.storagePermissions);
        BeepGestureActivity page = Robolectric.buildActivity(BeepGestureActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        Switch lock = (Switch) page.findViewById(R.id.beep_gesture_switch);
        assertFalse(lock.getChecked());
        assertEquals(View.GONE, page.findViewById(R.id.beep_gesture_edit).getVisibility());

        lock.setChecked(true);
        ShadowLooper.idleMainLooper();
        Intent next = shadowOf(page).getNextStartedActivity();
        assertEquals(HiAppActivity_.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getStringExtra(HiAppActivity_.HI_APP_URL_EXTRA).endsWith("hi_client_data=127"));
        assertFalse(page.isFinishing());
    }
}
