/*
 * Checks the two listeners of Switch: the standard checked-change listener and the extended one
 * set with setOnCheckedChangeListenerExt. A user click reaches both; a fast set reaches only the
 * standard one; beginUpdate/endUpdate and lock/unlock silence it; disableToggle keeps the state on
 * click.
 */
package com.baidu.hi.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CompoundButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SwitchTest {

    private Switch aSwitch;
    /**
     * Every value heard by the standard checked-change listener.
     */
    private final List<Boolean> heard = new ArrayList<>();
    /**
     * Every value heard by the extended listener.
     */
    private final List<Boolean> heardExt = new ArrayList<>();

    @Before
    public void setUp() {
        aSwitch = new Switch(RuntimeEnvironment.getApplication());
        aSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                heard.add(isChecked);
            }
        });
        aSwitch.setOnCheckedChangeListenerExt(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                heardExt.add(isChecked);
            }
        });
    }

    @Test
    public void aClickIsHeardByBothListeners() {
        aSwitch.performClick();

        assertTrue(aSwitch.getChecked());
        // The value is expected to be 1 when checked and 0 when not.
        assertEquals(1, aSwitch.getValue());
        assertEquals(1, heard.size());
        assertEquals(1, heardExt.size());
    }

    @Test
    public void stateSetByCodeIsNotHeardAsTheUsersChange() {
        // A state set in code is expected to reach the standard listener but not the extended one.
        aSwitch.setCheckedFast(true);

        assertTrue(aSwitch.isChecked());
        assertEquals(1, heard.size());
        assertTrue(heardExt.isEmpty());
    }

    @Test
    public void pausedListenersHearNothingUntilResumed() {
        aSwitch.beginUpdate();
        aSwitch.setChecked(true);
        aSwitch.endUpdate();
        // Nothing is heard between beginUpdate and endUpdate, nor is the change reported at
        // endUpdate.
        assertTrue(heard.isEmpty());

        aSwitch.lock();
        aSwitch.setChecked(false);
        aSwitch.unlock();
        // lock and unlock silence the listener in the same way.
        assertTrue(heard.isEmpty());

        aSwitch.setChecked(true);
        // Once both pauses have ended, a change is heard again.
        assertEquals(1, heard.size());
    }

    @Test
    public void disabledToggleKeepsTheStateOnClick() {
        // With toggling disabled, a click must leave the state and the value unchanged;
        // enableToggle restores it.
        aSwitch.disableToggle();
        aSwitch.performClick();
        assertFalse(aSwitch.isChecked());
        assertEquals(0, aSwitch.getValue());

        aSwitch.enableToggle();
        aSwitch.performClick();
        assertTrue(aSwitch.isChecked());
    }
}
