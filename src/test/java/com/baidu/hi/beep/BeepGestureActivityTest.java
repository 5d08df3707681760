package com.baidu.hi.beep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.baidu.hi.R;
import com.baidu.hi.beep.entity.BeepEntity;
import com.baidu.hi.beep.entity.BeepStatus;
import com.baidu.hi.beep.logic.BeepLogic;
import com.baidu.hi.database.SignedInUser;
import com.baidu.hi.utils.permission.PermissionGroups;
import com.baidu.hi.webapp.core.webview.views.HiAppActivity_;
import com.baidu.hi.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BeepGestureActivityTest {

    /**
     * The gesture lock page asks the gesture plugin whether a gesture is set; with no plugin
     * installed it shows none. Turning the lock on first sends the user to the identity check.
     */
    @Test
    public void turningTheGestureLockOnStartsTheIdentityCheck() {
        SignedInUser.signIn(1008L);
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

    /**
     * Verifying a sign-in with the gesture lock: the code goes to the lock's server; with no server
     * there the request fails as timed out, the user is told so and the lock goes back to its
     * first state.
     */
    @Test
    public void verifyingWithNoServerFails() {
        SignedInUser.signIn(1012L);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionGroups.storagePermissions);
        BeepGestureActivity page = Robolectric.buildActivity(BeepGestureActivity.class).setup().get();
        BeepEntity entity = new BeepEntity();
        entity.setCode("123456");

        BeepLogic.getInstance().verifyCode(entity, page);
        for (int i = 0; i < 250 && ShadowToast.getTextOfLatestToast() == null; i++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            ShadowLooper.idleMainLooper();
        }
        assertEquals(page.getString(R.string.timeout), ShadowToast.getTextOfLatestToast());
        assertEquals(BeepStatus.DEFAULT, BeepLogic.getInstance().getStatus());
    }
}
