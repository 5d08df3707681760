/*
 * Checks that a WheelView built over an ArrayWheelAdapter wraps or clamps its current item and
 * reports each change. The helper gives every wheel a listener that records each callback in the
 * shared changes list, so a test can count the callbacks and read their old and new values. JUnit
 * builds a new test instance for each test, so changes starts empty every time.
 */
package com.baidu.hi.task.views.widget;

import static org.junit.Assert.assertEquals;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WheelViewTest {

    /**
     * Each entry is {oldValue, newValue} from one onChanged call, in call order, shared by every
     * wheel built in the same test.
     */
    private final List<int[]> changes = new ArrayList<>();

    private WheelView wheel(String[] items, boolean cyclic) {
        WheelView wheel = new WheelView(RuntimeEnvironment.getApplication());
        wheel.setAdapter(new ArrayWheelAdapter<>(items));
        wheel.setCyclic(cyclic);
        wheel.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView w, int oldValue, int newValue) {
                changes.add(new int[]{oldValue, newValue});
            }
        });
        return wheel;
    }

    @Test
    public void pickingAnHourNotifiesTheListener() {
        String[] hours = new String[24];
        for (int i = 0; i < 24; i++) {
            hours[i] = String.valueOf(i);
        }
        WheelView wheel = wheel(hours, true);
        // Moving from the start item 0 to 22 must give exactly one callback, recorded as {0, 22}.
        wheel.setCurrentItem(22);
        assertEquals(22, wheel.getCurrentItem());
        assertEquals(1, changes.size());
        assertEquals(0, changes.get(0)[0]);
        assertEquals(22, changes.get(0)[1]);
    }

    @Test
    public void cyclicWheelsWrapAndOthersIgnoreOutOfRange() {
        WheelView cyclic = wheel(new String[]{"a", "b", "c"}, true);
        // On a cyclic wheel of 3 items, -1 wraps to the last index, 2.
        cyclic.setCurrentItem(-1);
        assertEquals(2, cyclic.getCurrentItem());
        // Scrolling by one item's height moves the wheel from index 2 to 0, because the cyclic
        // index wraps past the last item.
        cyclic.scrollBy(-cyclicItemHeight(cyclic));
        assertEquals(0, cyclic.getCurrentItem());

        WheelView plain = wheel(new String[]{"a", "b", "c"}, false);
        // On a non-cyclic wheel, 5 is past its 3 items, so the wheel stays at 0.
        plain.setCurrentItem(5);
        assertEquals(0, plain.getCurrentItem());
    }

    @Test
    public void shorterDataMovesTheCurrentItemToTheLastOne() {
        WheelView days = wheel(new String[]{"1", "2", "3", "4"}, false);
        days.setCurrentItem(3);
        // Swapping in 2 items while at index 3 moves the current item to the new last index, 1.
        days.setAdapter(new ArrayWheelAdapter<>(new String[]{"1", "2"}));
        assertEquals(1, days.getCurrentItem());
    }

    private static int cyclicItemHeight(WheelView wheel) {
        // Converts 40 density-independent units to pixels and truncates the result, so density 1.5
        // gives 60 and density 2 gives 80.
        return (int) (40 * wheel.getResources().getDisplayMetrics().density);
    }
}
